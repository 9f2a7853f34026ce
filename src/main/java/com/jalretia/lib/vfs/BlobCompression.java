/*
 * Maps compression kinds to short codes, with lookups from a code or a case-insensitive name.
 */
package com.jalretia.lib.vfs;

public enum BlobCompression {
  NO_COMPRESSION((short) 0),
  GZIP((short) 1);

  private final short mValue;

  BlobCompression(short value) {
    mValue = value;
  }

  public short toShort() {
    return mValue;
  }

  public static BlobCompression fromShort(short value) {
    switch (value) {
      case 0:
        return NO_COMPRESSION;
      case 1:
        return GZIP;
      default:
        // Unknown codes throw rather than defaulting.
        throw new UnsupportedOperationException();
    }
  }

  public static BlobCompression fromName(final String value) {
    for (final BlobCompression compression : values()) {
      if (compression.name().equalsIgnoreCase(value)) {
        return compression;
      }
    }

    // Names match ignoring case, so 'gzip' gives GZIP; unknown or null names reach this throw.
    throw new UnsupportedOperationException("Unsupported compression type " + value);
  }
}
