/*
 * Contract for a virtual file system. It covers the root directory, space and read/write
 * capability queries, store type and name, bulk deletes, path normalization, sub-file-systems and
 * startup. Its defaults report no copy support and listing as supported.
 */
package com.jalretia.lib.vfs;

/**
 * Virtual file system with a root directory, space information and bulk delete support
 */
public interface ZxVFS
{
  String PATH_SEPARATOR = "/";
  char PATH_SEPARATOR_CHAR = '/';
  /**
   * Two separators in a row, for example "//".
   */
  String DOUBLE_SEPATOR = PATH_SEPARATOR + PATH_SEPARATOR;

  /**
   * Holds the NUL character (0x00).
   */
  char[] ILLEGAL_CHARACTERS = new char[]{ 0x00 };

  Directory getRoot();

  long getAvailableSpace();
  long getTotalSpace();

  boolean hasReadCapability();
  boolean hasWriteCapability();

  default boolean supportCopy()
  {
    return false;
  }

  default boolean supportCopy( ZxVFS otherVFS ){
    return false;
  }

  StoreType getStoreType();

  BulkDeleteEntries delete( BulkDeleteEntries entries );

  String getName();

  /**
   * Implementations report here how many entries they take per delete call.
   */
  int getBulkDeleteSize();

  String normalizePath( AbsolutePath path );

  ZxVFS subFS( String path );

  void startup();

  default boolean isListingSupported()
  {
    return true;
  }
}
