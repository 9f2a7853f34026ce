// Stand-in for the sproxyd client library (com.jalretia.sproxyd), which no registry serves, and for
// the sproxyd server behind it: each object is one file in a local folder given to it.
package com.jalretia.sproxyd;

import com.jalretia.sproxyd.exception.http.LockedResource;
import com.jalretia.sproxyd.exception.http.NotFound;
import com.jalretia.sproxyd.exception.http.SproxydException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * A flat key-value object store in one folder. The key is URL-encoded into the file name, so "a/b"
 * and "a/b/" are two objects. An upload is written to a part file and moved into place when its
 * stream ends, so readers never see half an object; a second upload of a key still being uploaded
 * fails with LockedResource.
 */
public class Sproxyd {

    private static final String OBJECT_SUFFIX = ".obj";
    private static final long EMPTY_READ_WAIT_NANOS = 200_000L;

    private final Path folder;
    private final Set<String> uploading = ConcurrentHashMap.newKeySet();

    public Sproxyd(Path folder) {
        this.folder = folder.toAbsolutePath();
    }

    /**
     * What the store reports about one object.
     */
    public static class Metadata {
        private final long length;
        private final long lastModified;

        public Metadata(long length, long lastModified) {
            this.length = length;
            this.lastModified = lastModified;
        }

        public long getLength() {
            return length;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    private Path object(String key) {
        return folder.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8) + OBJECT_SUFFIX);
    }

    public InputStream get(String key) throws IOException {
        try {
            return Files.newInputStream(object(key));
        } catch (NoSuchFileException e) {
            throw new NotFound(key);
        }
    }

    public Metadata metadata(String key) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(object(key), BasicFileAttributes.class);
            return new Metadata(attributes.size(), attributes.lastModifiedTime().toMillis());
        } catch (NoSuchFileException e) {
            throw new NotFound(key);
        } catch (IOException e) {
            throw new SproxydException("Cannot read the metadata of " + key, e);
        }
    }

    /**
     * Reads the stream to its end and closes it. A read of 0 bytes means the stream is still being
     * filled, so the upload waits a little and reads again.
     */
    public Metadata upload(InputStream inputStream, String key) throws IOException {
        if (!uploading.add(key)) {
            throw new LockedResource(key);
        }
        Path part = null;
        try (InputStream in = inputStream) {
            part = Files.createTempFile(folder, "upload-", ".part");
            try (OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer, 0, buffer.length)) >= 0) {
                    if (read == 0) {
                        LockSupport.parkNanos(EMPTY_READ_WAIT_NANOS);
                    } else {
                        out.write(buffer, 0, read);
                    }
                }
            }
            Files.move(part, object(key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return metadata(key);
        } finally {
            if (part != null) {
                Files.deleteIfExists(part);
            }
            uploading.remove(key);
        }
    }

    /**
     * A missing object fails with NoSuchFileException.
     */
    public void delete(String key) throws IOException {
        Files.delete(object(key));
    }

    /**
     * The store's settings; fails when its folder cannot be reached.
     */
    public Map<String, String> getConfig() throws IOException {
        if (!Files.isDirectory(folder)) {
            throw new SproxydException("The store folder cannot be reached: " + folder);
        }
        return Map.of(
                "endpoint", getEndpointString(),
                "usableSpace", Long.toString(Files.getFileStore(folder).getUsableSpace()));
    }

    public String getEndpointString() {
        return folder.toUri().toString();
    }
}
