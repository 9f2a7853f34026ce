package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.future.Future;
import com.jalretia.lib.vfs.FileStreamReader;
import com.jalretia.lib.vfs.FileStreamWriter;
import com.jalretia.lib.vfs.ObjectMetadataWrapper;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.openio.DeleteObjectsFailures;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Client of a store that keeps objects in named containers of one account. Object names are keys
 * inside their container; a "/" in a name separates directory levels.
 */
public interface ContainerBasedObjectStorageClient {

    /**
     * The manager that runs this client's and its directories' asynchronous work.
     */
    ActivityManager getActivityManager();

    /**
     * Creates the container. An already existing container is accepted.
     */
    void createContainer(String container) throws VfsError;

    /**
     * Deletes the container. A missing container is accepted.
     */
    void deleteContainer(String container) throws VfsError;

    boolean containerExists(String container) throws VfsError;

    /**
     * Lists the account's container names.
     */
    Iterator<String> listContainers() throws VfsError;

    /**
     * Deletes one object. A missing object is accepted.
     */
    void deleteObject(String container, String object) throws VfsError;

    /**
     * Deletes every object the iterator names, in batches of at most getBulkDeleteSize(), and
     * throws once with the entries that could not be deleted.
     */
    void deleteObjects(String container, Iterator<String> objects) throws DeleteObjectsFailures;

    int getBulkDeleteSize();

    boolean exists(String container, String object) throws VfsError;

    long size(String container, String object) throws VfsError;

    long lastModified(String container, String object) throws VfsError;

    /**
     * Fails with FileDoesNotExist when the object or its container is missing.
     */
    ObjectMetadataWrapper getMetadata(String container, String object) throws VfsError;

    /**
     * Stores size bytes read from the stream as the object, replacing any earlier content, and
     * closes the stream.
     */
    Future<Void, VfsError> upload(String container, String object, long size, InputStream inputStream);

    /**
     * Creates an empty object, unless the client already knows the object (from an upload or a
     * metadata lookup); then the future is complete at once.
     */
    Future<Void, VfsError> touch(String container, String object);

    /**
     * Opens the object's content. Fails with FileDoesNotExist when it is missing.
     */
    InputStream download(String container, String object) throws VfsError;

    /**
     * Names one level deep: objects, and deeper names cut after the next "/" (ending with "/").
     */
    Iterator<String> list(String container) throws VfsError;

    /**
     * As list(container), below the prefix. Names keep the prefix.
     */
    Iterator<String> list(String container, String prefix) throws VfsError;

    /**
     * Every object name in the container, at any depth.
     */
    Iterator<String> listIncludeAll(String container) throws VfsError;

    /**
     * Every object name below the prefix, at any depth.
     */
    Iterator<String> listIncludeAll(String container, String prefix) throws VfsError;

    FileStreamWriter buildFileWriter(String container, String object);

    FileStreamReader buildFileReader(String container, String object);

    /**
     * True when the two clients reach the same store as the same account.
     */
    boolean suitable(ContainerBasedObjectStorageClient client);

    /**
     * True when the store copies objects itself, without streaming them through this client.
     */
    boolean supportCopy();

    boolean supportCopy(ContainerBasedObjectStorageClient client);

    /**
     * Copies an object inside the store; answers the copied length. Only when supportCopy().
     */
    long copy(String srcContainer, String src, String dstContainer, String dst) throws VfsError;
}
