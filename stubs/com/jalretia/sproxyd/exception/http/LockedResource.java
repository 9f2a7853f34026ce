// Stand-in for the sproxyd client library's "423 Locked" error (com.jalretia.sproxyd), which no
// registry serves.
package com.jalretia.sproxyd.exception.http;

/**
 * Another upload of the same key is still running.
 */
public class LockedResource extends SproxydException {

    public LockedResource(String key) {
        super("Object is locked by another upload: " + key);
    }
}
