// Stand-in for the sproxyd client library's "404 Not Found" error (com.jalretia.sproxyd), which no
// registry serves.
package com.jalretia.sproxyd.exception.http;

/**
 * The store holds no object under the key.
 */
public class NotFound extends SproxydException {

    public NotFound(String key) {
        super("Object not found: " + key);
    }
}
