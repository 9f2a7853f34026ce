/*
 * Serves reads of one stored object: the base reader gets a supplier that opens the client's
 * download stream, while size goes to the client.
 */
package com.jalretia.lib.vfs.container_based_object_storage;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.FileStreamReaderImpl;
import com.jalretia.lib.vfs.VfsError;

/**
 * Reads an object through the client's download stream, opened on the first read.
 */
public class ContainerBasedObjectStorageStreamReader extends FileStreamReaderImpl {
    private final ContainerBasedObjectStorageClient mClient;
    private final String mContainer;
    private final String mObject;

    public ContainerBasedObjectStorageStreamReader(ActivityManager activityManager,
            ContainerBasedObjectStorageClient client, String container, String object) {
        super(activityManager, () -> client.download(container, object));
        mClient = client;
        mContainer = container;
        mObject = object;
    }

    @Override
    public long size() throws VfsError {
        // Asked of the store on each call, not counted from the download stream.
        return mClient.size(mContainer, mObject);
    }
}
