package com.jalretia.lib.vfs.s3compatible;

import com.jalretia.lib.vfs.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.VfsError;

import java.util.Iterator;

/**
 * Client of one bucket of an S3 compatible object store. Keys are relative, without a leading
 * "/", and a key ending in "/" names a prefix rather than an object.
 */
public abstract class AbstractS3CompatibleClient {

  /**
   * Checks whether an object is stored under the key.
   *
   * @param key The object key.
   * @return True if the object exists, false if the store answers that it is missing.
   */
  public abstract boolean checkExists(String key);

  /**
   * Returns the metadata of the object stored under the key.
   *
   * @param key The object key.
   * @return The metadata of the stored object.
   * @throws VfsError If the object is missing or the store cannot be asked.
   */
  public abstract ObjectMetadataWrapper getMetadata(String key) throws VfsError;

  /**
   * Stores an empty object under the key if no object is stored there. An existing object is left
   * untouched.
   *
   * @param key The object key.
   */
  public abstract void touch(String key);

  /**
   * Deletes the object stored under the key. A missing object is not an error.
   *
   * @param key The object key.
   */
  public abstract void delete(String key);

  /**
   * Deletes every object named by the iterator. Every key is tried before a failure is reported.
   *
   * @param keys The object keys.
   * @throws VfsError Naming the keys that could not be deleted.
   */
  public abstract void delete(Iterator<String> keys) throws VfsError;

  /**
   * Copies the object of the source file to the key of the destination file inside the store,
   * without moving the content through this client.
   *
   * @param source      The file to copy.
   * @param destination The file to write.
   */
  public abstract void copy(AbstractS3CompatibleFile source, AbstractS3CompatibleFile destination);

  /**
   * Lists one level below the prefix: the keys of the objects directly under it and the
   * sub-prefixes, each ending in "/", that hold deeper keys.
   *
   * @param prefix The prefix, "" for the whole bucket.
   * @return The keys, read from the store while iterating.
   */
  public abstract Iterator<String> getKeysWithPrefix(String prefix);

  /**
   * Lists every object key below the prefix, at any depth.
   *
   * @param prefix The prefix, "" for the whole bucket.
   * @return The keys, read from the store while iterating.
   */
  public abstract Iterator<String> getKeysWithPrefixIncludeAllSubKeys(String prefix);
}
