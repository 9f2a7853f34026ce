/*
 * A StreamWrapper that adds no work: files using it read and write through their own streams.
 */
package com.jalretia.lib.vfs;

/**
 * Hands readers and writers back unchanged.
 */
public class StubStreamWrapper implements StreamWrapper
{
   @Override
   public FileStreamReader wrap(FileStreamReader reader)
   {
      return reader;
   }

   @Override
   public FileStreamWriter wrap(FileStreamWriter writer)
   {
      return writer;
   }
}
