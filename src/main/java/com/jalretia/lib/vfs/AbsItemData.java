/*
 * Base item data holding the revision given at construction for getRevision.
 */
package com.jalretia.lib.vfs;

public abstract class AbsItemData implements ItemData {

    protected final int version;

    AbsItemData(int revision){
        this.version = revision;
    }

    @Override
    public int getRevision() {
        return version;
    }

}
