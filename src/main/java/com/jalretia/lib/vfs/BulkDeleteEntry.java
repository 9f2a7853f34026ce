/*
 * One path to delete, with a flag telling whether it is a directory and an optional message. The
 * message is the only mutable part: setMessage changes it in place and returns the same entry,
 * whereas withMessage returns a new entry.
 */
package com.jalretia.lib.vfs;

import java.util.Objects;

public class BulkDeleteEntry
{
   private final String path;
   private final boolean isDir;
   private String message;

   public String getPath()
   {
      return path;
   }

   public boolean isDirectory()
   {
      return isDir;
   }

   public String getMessage()
   {
      return message;
   }

   public BulkDeleteEntry setMessage(String message)
   {
      this.message = message;
      return this;
   }

   public boolean hasMessage()
   {
      return message != null;
   }

   public BulkDeleteEntry(String path, boolean  isDirectory)
   {
      this(path, isDirectory, null);
   }

   public BulkDeleteEntry(String path, Boolean isDirectory, String message)
   {
      this.path = path;
      // The Boolean is unboxed here, so a null isDirectory throws NullPointerException.
      this.isDir = isDirectory;
      this.message = message;
   }

   public BulkDeleteEntry withMessage(String newMessage)
   {
      return new BulkDeleteEntry(this.getPath(), this.isDirectory(), newMessage);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      BulkDeleteEntry that = (BulkDeleteEntry) o;
      // The message takes part in equality and in hashCode, so setting it changes both.
      return isDir == that.isDir && path.equals(that.path) && Objects.equals(message, that.message);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(path, isDir, message);
   }
}
