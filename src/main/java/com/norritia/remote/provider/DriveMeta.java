package com.norritia.remote.provider;

/**
 * Meta data to describe a GoogleDrive entity (i.e. file or folder)
 *
 */
public class DriveMeta {
    /** The entity's name. */
    String name;
    /** Entry is a folder. */
    boolean isFolder;
    /** Last modification date. */
    long lastModified;
    /** Entry's download URL */
    String downloadUrl;
    /** The entry's content-size in bytes (if a file). */
    long size;

    /** Construct a new GoogleDrive metadata object
     *
     * @param name the file or folder name
     * @param isFolder true if a folder
     */
    public DriveMeta(String name, boolean isFolder)
    {
        this.name = name;
        this.isFolder = isFolder;
    }
}
