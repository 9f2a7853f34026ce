package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;

/**
 * A store of objects reached through a SproxydClient. Its root is "/", which maps to no object;
 * directories are marker objects (see SproxydDirectory) and each file is the object keyed by its
 * path without the leading "/".
 */
public class SproxydFS {

    private final ActivityManager activityManager;
    private final SproxydClient client;
    private final SproxydDirectory root;

    public SproxydFS(ActivityManager activityManager, SproxydClient client) {
        this.activityManager = activityManager;
        this.client = client;
        this.root = new SproxydDirectory(this, new RootPath());
    }

    public SproxydDirectory getRoot() {
        return root;
    }

    public SproxydDirectory buildDirectoryInstance(AbsolutePath path) {
        return new SproxydDirectory(this, path);
    }

    public SproxydFile buildFileInstance(AbsolutePath path) {
        return new SproxydFile(this, path);
    }

    /**
     * Runs the file and directory operations off the caller's thread.
     */
    public ActivityManager getActivityManager() {
        return activityManager;
    }

    public SproxydClient getClient() {
        return client;
    }
}
