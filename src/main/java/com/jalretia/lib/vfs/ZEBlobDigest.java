/*
 * Computes and holds three digests of a blob (SHA-1, SHA-256, SHA-384), plus a byte count. The
 * hashing is delegated to VfsUtils. Each calculate variant takes the first three values from the
 * returned set's iterator and stores them as SHA-256, SHA-1 and SHA-384, in that order. The
 * getters return null until a calculate method has run. Equality and compareWith count a match on
 * either SHA-1 or SHA-256.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ZxError;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class ZEBlobDigest
{
  private String mSha1;
  private String mSha256;
  private String mSha384;
  private Long   mBytesRead;


  public long calculatePlainStream( InputStream uncompressedStream ) throws IOException
  {
    try
    {
      Pair<Set<String>, Long> digestsAndSize = VfsUtils.computeUncompressedDigest( uncompressedStream );
      Iterator<String> digests = digestsAndSize.getKey().iterator();
      mSha256 = digests.next();
      mSha1 = digests.next();
      mSha384 = digests.next();
      mBytesRead = digestsAndSize.getValue();
      return digestsAndSize.getValue();
    }
    catch( VfsError vfsError )
    {
      // Converts the VfsError so that callers see only the IOException the method declares.
      throw vfsError.toIOException();
    }
  }

  public long calculate(InputStream inputStream, long fileSize, long uncompressedSize) throws IOException
  {
    try
    {
      Pair<Set<String>, Long> digestsAndSize = VfsUtils.computeDigests( inputStream, fileSize, uncompressedSize );
      Iterator<String> digests = digestsAndSize.getKey().iterator();
      mSha256 = digests.next();
      mSha1 = digests.next();
      mSha384 = digests.next();
      mBytesRead = digestsAndSize.getValue();
      return digestsAndSize.getValue();
    }
    catch( VfsError vfsError )
    {
      throw vfsError.toIOException();
    }
  }

  /**
   * Unlike the stream variants, this one stores the three digests but not mBytesRead. The size it
   * returns comes straight from VfsUtils.
   */
  public long calculate( File file, AbstractBlobInfo info ) throws ZxError
  {
    Pair<Set<String>, Long> digestsAndSize = VfsUtils.computeDigests( file, info.getSize() );
    Iterator<String> digests = digestsAndSize.getKey().iterator();
    mSha256 = digests.next();
    mSha1 = digests.next();
    mSha384 = digests.next();
    return digestsAndSize.getValue();
  }

  public String getDigestSHA1()
  {
    return mSha1;
  }

  public String getDigestSHA256()
  {
    return mSha256;
  }

  /**
   * Calls equals on otherDigest, so it must be non-null. It returns true when otherDigest matches
   * either the SHA-1 or the SHA-256 value.
   */
  public boolean compareWith( String otherDigest )
  {
    if( otherDigest.equals( getDigestSHA1() ) )
    {
      return true;
    }
    if( otherDigest.equals( getDigestSHA256() ) )
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj == null || getClass() != obj.getClass() )
    {
      return false;
    }
    // SHA-256 is compared first, and SHA-1 only if SHA-256 differs. Either match makes the two
    // objects equal.
    if( ( (ZEBlobDigest) obj ).getDigestSHA256().equals( getDigestSHA256() ) )
    {
      return true;
    }
    else if( ( (ZEBlobDigest) obj ).getDigestSHA1().equals( getDigestSHA1() ) )
    {
      return true;
    }
    return false;
  }

  @Override
  public String toString()
  {
    return getDigestSHA256();
  }

  public long getSize()
  {
    // Unboxes mBytesRead, which only the stream variants of calculate assign.
    return mBytesRead;
  }
}
