/*
 * Mutable WriteInfo backed by plain fields; the defaults describe a new, uncompressed write of
 * zero bytes with no digests. Setting the pre-compression length also marks the info as
 * compressed, and while it is not compressed the getter falls back to the written length.
 */
package com.jalretia.lib.vfs;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WriteInfoImpl implements WriteInfo {
    private long mWrittenLength = 0;
    private long mLengthBeforeCompression = 0;
    private boolean mIsNew = true;
    private Map<String, String> mDigests = new HashMap<>();
    private boolean mIsCompressed = false;


    public WriteInfoImpl(){}

    public WriteInfoImpl(long writtenLength) {
        mWrittenLength = writtenLength;
    }
    public WriteInfoImpl(long writtenLength, boolean isNew) {
        mWrittenLength = writtenLength;
        mIsNew = isNew;
    }

    /**
     * Example: with 100 bytes written, setLengthBeforeCompression(400) makes this return 400; a
     * later setCompressed(false) makes it return 100 again, while 400 stays stored.
     */
    @Override
    public long getLengthBeforeCompression() {
        if( !isCompressed() ){
            return mWrittenLength;
        }
        return mLengthBeforeCompression;
    }

    @Override
    public WriteInfo setLengthBeforeCompression(long lengthBeforeCompression) {
        mLengthBeforeCompression = lengthBeforeCompression;
        mIsCompressed = true;
        return this;
    }

    @Override
    public long getWrittenLength(){
        return mWrittenLength;
    }

    @Override
    public WriteInfo setWrittenLength(long writtenLength) {
        mWrittenLength = writtenLength;
        return this;
    }

    @Override
    public boolean isNew() {
        return mIsNew;
    }

    @Override
    public WriteInfo setIsNew(boolean isNew) {
        mIsNew = isNew;
        return this;
    }

    @Override
    public boolean isCompressed() {
        return mIsCompressed;
    }

    @Override
    public WriteInfo setCompressed(boolean isCompressed) {
        mIsCompressed = isCompressed;
        return this;
    }

    @Override
    public String getDigest(String algorithm){
        // A missing algorithm throws rather than returning null; check getDigests or hasDigest
        // first when a digest may be absent.
        if( !mDigests.containsKey( algorithm )){
            throw new UnsupportedOperationException("Digest for algorithm " + algorithm + " is not available.");
        }
        return mDigests.get(algorithm);
    }

    @Override
    public Map<String, String> getDigests() {

        // Returns the live map, so changes made by a caller show up here and in equals and
        // hashCode.
        return mDigests;
    }

    @Override
    public WriteInfo setDigests(Map<String, String> digests) {
        // Stores the given map itself rather than a copy.
        mDigests = digests;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode cover the same five fields, so equal instances hash alike; because
        // every field is mutable, an instance changed while in a hash-based collection can no
        // longer be found there.
        if( this == o ){
            return true;
        }

        if( o == null || getClass() != o.getClass() ){
            return false;
        }

        WriteInfoImpl writeInfo = (WriteInfoImpl) o;
        return  mWrittenLength == writeInfo.mWrittenLength &&
                mLengthBeforeCompression == writeInfo.mLengthBeforeCompression &&
                mIsNew == writeInfo.mIsNew &&
                mIsCompressed == writeInfo.mIsCompressed &&
                Objects.equals(mDigests, writeInfo.mDigests)
        ;
    }

    @Override
    public int hashCode() {

        return Objects.hash(mWrittenLength, mLengthBeforeCompression, mIsNew, mDigests, mIsCompressed);
    }

    @Override
    public boolean hasDigest(){
        return ! mDigests.isEmpty();
    }
}
