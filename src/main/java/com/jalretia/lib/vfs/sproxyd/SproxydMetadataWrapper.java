package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.vfs.ObjectMetadataWrapper;
import com.jalretia.sproxyd.Sproxyd;

/**
 * The length and last modified time of a stored object. A wrapper is only built for an object the
 * store has found or just stored (a missing key fails with NotFound first), so it always exists.
 * Sproxyd has no storage classes, so the storage class is null.
 */
public class SproxydMetadataWrapper implements ObjectMetadataWrapper {

    private final long length;
    private final long lastModified;

    public SproxydMetadataWrapper(Sproxyd.Metadata metadata) {
        this(metadata.getLength(), metadata.getLastModified());
    }

    public SproxydMetadataWrapper(long length, long lastModified) {
        this.length = length;
        this.lastModified = lastModified;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public long getContentLength() {
        return length;
    }

    @Override
    public long getLastModifiedTime() {
        return lastModified;
    }

    @Override
    public String getStorageClass() {
        return null;
    }
}
