// Stand-in for the sproxyd client library's base error (com.jalretia.sproxyd), which no registry
// serves: an unchecked failure reported by the store.
package com.jalretia.sproxyd.exception.http;

/**
 * A request the store refused or could not serve.
 */
public class SproxydException extends RuntimeException {

    public SproxydException(String message) {
        super(message);
    }

    public SproxydException(String message, Throwable cause) {
        super(message, cause);
    }
}
