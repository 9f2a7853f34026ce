package com.jalretia.lib.vfs;

/**
 * Wraps the readers and writers a file opens, to add work to its streams.
 */
public interface StreamWrapper
{
   FileStreamReader wrap(FileStreamReader reader);

   FileStreamWriter wrap(FileStreamWriter writer);
}
