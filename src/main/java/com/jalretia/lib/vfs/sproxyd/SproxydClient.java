/*
 * Wraps a low-level Sproxyd connection with a metadata cache keyed by object key, so that
 * existence checks, size and time lookups can reuse metadata already fetched, uploaded or created.
 * Writes put fresh metadata into the cache, while deletes and copies invalidate the affected key
 * before or after the remote call. Existence and metadata lookups share one cache loader, so
 * whichever runs first fills the entry for the other.
 */
package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.vfs.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.ObjectStorageClientCache;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsLog;
import com.jalretia.lib.vfs.VfsUtils;
import com.jalretia.sproxyd.Sproxyd;
import com.jalretia.sproxyd.exception.http.NotFound;
import com.jalretia.sproxyd.exception.http.SproxydException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class SproxydClient {

    public Sproxyd getLowLevelAccess() {
        return sproxyd;
    }

    private final Sproxyd sproxyd;

    private final ObjectStorageClientCache<String, SproxydMetadataWrapper> cache;

    /**
     * The test flag only picks which cache constructor is used; the Sproxyd handle is shared
     * either way.
     */
    public SproxydClient(Sproxyd sproxyd, boolean test) {
        this.sproxyd = sproxyd;
        if (test) {
            cache = new ObjectStorageClientCache<>();
        } else {
            cache = new ObjectStorageClientCache<>(18000L);
        }
    }

    public SproxydClient(Sproxyd sproxyd) {
        this(sproxyd, false);
    }


    /**
     * Hands the cache a callback that deletes each key it is given from storage. An IOException on
     * one key is swallowed so the callback still runs for the keys after it.
     */
    void purgeFromCache() {
       cache.exec((key, metadata) ->{
          try { sproxyd.delete(key); } catch (IOException ignored) {  }
       });
    }

    /**
     * Availability is probed by fetching the remote configuration; any exception is logged as a
     * warning and reported as false instead of being thrown.
     */
    public boolean checkAvailability() {
        try {
            sproxyd.getConfig();
        } catch (Exception e) {
            VfsLog.Log.warn(VfsUtils.exceptionToString(e));
            return false;
        }
        return true;
    }

    public InputStream get(String key) throws IOException, SproxydException {
        VfsLog.Log.debug("Get object " + key);
        return sproxyd.get(key);
    }

    /**
     * Bounded reads are not offered by this client; every call throws
     * UnsupportedOperationException.
     */
    public InputStream get(String key, int bound) {
        throw new UnsupportedOperationException();
    }


    /**
     * The lambda fetches metadata from Sproxyd only when the cache has to load the key, so
     * repeated calls for one key can be served without a remote request.
     */
    public ObjectMetadataWrapper getMetadata(String key) {
        return cache.get(key, () -> {
            VfsLog.Log.debug("Retrieving metadata of " + key);
            return new SproxydMetadataWrapper (sproxyd.metadata(key));
        });
    }

    private void deleteRequest(List<String> toDelete, Collection<String> notDeleted) {
        VfsLog.Log.debug("Deleting " + String.join(", ", toDelete));
        toDelete.forEach(key -> {
            try {
                sproxyd.delete(key);
            } catch (Exception e) {
                notDeleted.add(key);
            }
        });
    }

    public void delete(Iterator<String> keyIterator) {
        Collection<String> notDeleted = new HashSet<>();
        // Every key is tried. Only an IOException is collected, and any other exception stops the
        // loop. As in delete(String), each cache entry is dropped before the remote delete.
        String key = "";
        while (keyIterator.hasNext()) {
            try {
                key = keyIterator.next();
                cache.invalidate(key);
                sproxyd.delete(key);
            } catch (IOException e) {
                notDeleted.add(key);
            }
        }
        if (!notDeleted.isEmpty()) {
            throw new RuntimeException("Cannot delete objects: " + String.join(", ", notDeleted));
        }
    }

    /**
     * Same loop as delete(Iterator), but keys that failed with an IOException are returned to the
     * caller instead of being raised as a RuntimeException; an empty collection means every key
     * was deleted.
     */
    public Collection<String> deleteAndGetNotDeleted(Iterator<String> keyIterator) {
        Collection<String> notDeleted = new HashSet<>();
        String key = "";
        while (keyIterator.hasNext()) {
            try {
                key = keyIterator.next();
                cache.invalidate(key);
                sproxyd.delete(key);
            } catch (IOException e) {
                notDeleted.add(key);
            }
        }
        return notDeleted;
    }

    public void delete(String key) throws IOException {
        VfsLog.Log.debug("Delete " + key);
        // The cache entry is dropped before the remote delete, so even if the delete fails, the
        // next lookup goes back to storage.
        cache.invalidate(key);
        sproxyd.delete(key);
    }

    /**
     * No prefix listing is offered here; the result is always empty, whatever the prefix or recur
     * flag.
     */
    protected Iterator<String> getKeysWithPrefix(String prefix, boolean recur) {
        return Collections.emptyIterator();
    }

    /**
     * The metadata cached is the caller's object, not anything returned by the upload, so its
     * length and time are whatever the caller put in it.
     */
    public SproxydMetadataWrapper upload(String key, InputStream inputStream, SproxydMetadataWrapper metadata) throws IOException {
        VfsLog.Log.debug("Uploading " + key);
        sproxyd.upload(inputStream, key);
        cache.put(key, metadata);
        return metadata;
    }

    public SproxydMetadataWrapper upload(String key, InputStream inputStream) throws IOException {
        VfsLog.Log.debug("Uploading " + key);
        // Here the cached metadata is built from the upload's own response.
        final SproxydMetadataWrapper metadata = new SproxydMetadataWrapper(sproxyd.upload(inputStream, key));
        cache.put(key, metadata);
        return metadata;
    }

    public long copy(SproxydFile src, SproxydFile dst) throws VfsError {
        VfsLog.Log.debug("Copy source " + src.getName() + " destination " + dst.getName());
        try {
            // The source is streamed through its own reader into the destination key, so the bytes
            // pass through this process. The destination entry is invalidated rather than filled,
            // so the next metadata lookup for it reads storage. The returned value is the content
            // length reported by the upload.
            final SproxydMetadataWrapper metadata = new SproxydMetadataWrapper(sproxyd.upload(src.openInputStreamWrapper(), dst.getFileKey()));
            cache.invalidate(dst.getFileKey());
            return metadata.getContentLength();
        } catch (Exception e) {
            throw VfsError.wrapIfNeeded(e);
        }
    }

    public boolean checkExists(String key) {
        VfsLog.Log.debug("Check exists " + key);
        try {
            // Loading through the cache means a successful check also leaves the metadata cached
            // for later size or time lookups. A NotFound from the load means absent; any other
            // failure is rethrown as a RuntimeException.
            cache.get(key, () -> new SproxydMetadataWrapper(sproxyd.metadata(key)));
            return true;
        } catch (NotFound e) {
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two clients are equal when they wrap the same Sproxyd instance; their caches are not
        // compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SproxydClient that = (SproxydClient) o;
        return Objects.equals(sproxyd, that.sproxyd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sproxyd);
    }

    public void touch(String directoryKey) throws IOException {
        // Only an absent key gets an empty object. Its metadata is built locally with length 0 and
        // the current time and goes into the cache without asking Sproxyd.
        if (!checkExists(directoryKey)) {
            SproxydMetadataWrapper objectMetadata = new SproxydMetadataWrapper(0L, System.currentTimeMillis());
            upload(directoryKey, new ByteArrayInputStream(new byte[0]), objectMetadata);
            cache.get(directoryKey, () -> objectMetadata);
        }
    }

    public String getEndpoint() {
        return sproxyd.getEndpointString();
    }
}
