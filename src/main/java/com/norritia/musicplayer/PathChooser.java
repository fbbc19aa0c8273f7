package com.norritia.musicplayer;

/**
 * Implemented by the fragment that receives the folder chosen in the browse dialog.
 */
public  interface PathChooser
{
    /**
     * Add the chosen path.
     *
     * @param path The path to add.
     * @return -1 on error, 0 if the path is already included, any other value if the path was added.
     */
    public int addPath(String path);
}
