/*
 * Describes the outcome of a write: bytes written, length before compression, whether the target
 * was new, compression state and digests keyed by algorithm name. Setters return a WriteInfo, so
 * calls can be chained.
 */
package com.jalretia.lib.vfs;

import java.util.Map;

public interface WriteInfo {
    long getLengthBeforeCompression();
    WriteInfo setLengthBeforeCompression(long lengthBeforeCompression);

    long getWrittenLength();
    WriteInfo setWrittenLength(long writtenLength);

    boolean isNew();
    WriteInfo setIsNew(boolean isNew);

    boolean isCompressed();
    WriteInfo setCompressed(boolean compressed);

    String getDigest(String algorithm);
    Map<String, String> getDigests();
    WriteInfo setDigests(Map<String, String> digests);


    boolean hasDigest();
}
