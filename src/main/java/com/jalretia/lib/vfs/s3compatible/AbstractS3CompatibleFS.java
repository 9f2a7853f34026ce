package com.jalretia.lib.vfs.s3compatible;

import com.amazonaws.services.s3.model.StorageClass;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

/**
 * Base for object-store file systems. It holds the storage-class settings and builds directory and
 * file instances for the concrete store.
 */
public abstract class AbstractS3CompatibleFS implements ZxVFS {

  private final long    mInfrequentAccessThreshold;
  private final boolean mUseInfrequentAccess;
  private final boolean mIntelligentTiering;


  public AbstractS3CompatibleFS(long infrequentAccessThreshold, boolean useInfrequentAccess,
      boolean intelligentTiering) {
    mInfrequentAccessThreshold = infrequentAccessThreshold;
    mUseInfrequentAccess = useInfrequentAccess;
    mIntelligentTiering = intelligentTiering;
  }

  /**
   * Returns the activity manager used to spawn the file operations.
   */
  public abstract ActivityManager getActivityManager();

  /**
   * Returns the used client.
   */
  public abstract AbstractS3CompatibleClient getClient();

  /**
   * Returns the name of the used s3 compatible bucket.
   */
  public abstract String getBucketName();

  /**
   * Wraps an exception to a VfsError if needed.
   *
   * @param e The exception to wrap.
   * @return The created VfsError.
   */
  public abstract VfsError wrapException(Throwable e);

  /**
   * Build a new AbstractS3CompatibleDirectory.
   *
   * @param path Path of the new Directory.
   * @return New AbstractS3CompatibleDirectory instance.
   */
  public abstract AbstractS3CompatibleDirectory buildDirectoryInstance(AbsolutePath path);

  /**
   * Build a new AbstractS3CompatibleFile.
   *
   * @param path Path of the new File.
   * @return New AbstractS3CompatibleFile instance.
   */
  public abstract AbstractS3CompatibleFile buildFileInstance(AbsolutePath path);

  /**
   * Every known store type must be listed here. An unlisted type throws instead of defaulting to
   * either answer.
   */
  @Override
  public final boolean supportCopy() {
    switch (getStoreType()) {
      case SCALITY_S3:
      case CEPH:
      case YANDEX:
      case ALIBABA:
      case S3:
      case MINIO:
        return true;
      case CLOUDIAN:
      case CUSTOM_S3:
      case EMC:
        return false;
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public boolean supportCopy(ZxVFS zxVFS) {
    // Copying within the store requires this store to support it, the same store type on both
    // sides, and the subclass's suitable() check.
    return supportCopy() && getStoreType().equals(zxVFS.getStoreType()) && suitable(zxVFS);
  }

  /**
   * Check if the ZxVFS can be used to do a copy.
   *
   * @return True if is suitable, otherwise false.
   */
  protected abstract boolean suitable(ZxVFS zxVFS);

  /**
   * Check if is active the use of Infrequent Access.
   *
   * @return True if the usage is active, otherwise false.
   */
  public boolean useInfrequentAccess() {
    return mUseInfrequentAccess;
  }

  /**
   * Returns the infrequent access threshold.
   *
   * @return A threshold in bytes.
   */
  public long getInfrequentAccessThreshold() {
    return this.mInfrequentAccessThreshold;
  }

  /**
   * Check if the Intelligent Tiering is enabled.
   *
   * @return True if enabled, otherwise false.
   */
  public boolean useIntelligentTiering() {
    return this.mIntelligentTiering;
  }

  /**
   * Returns the correct storage class for a given object with given size.
   */
  public String getStorageClassForObjectWithSize(long size) {
    return getStorageClass(size);
  }

  /**
   * Returns the storage class with the file size set to -1.
   */
  public String getStorageClass() {
    return getStorageClass(-1);
  }

  /**
   * Returns the storage class for the given file size.
   */
  private String getStorageClass(long size) {
    StorageClass amazonStorageClass;

    if (useIntelligentTiering()) {
      amazonStorageClass = StorageClass.IntelligentTiering;
    } else if (useInfrequentAccess() && (size == -1 || size >= getInfrequentAccessThreshold())) {
      amazonStorageClass = StorageClass.StandardInfrequentAccess;
    } else {
      amazonStorageClass = StorageClass.Standard;
    }

    return amazonStorageClass.toString();
  }
}
