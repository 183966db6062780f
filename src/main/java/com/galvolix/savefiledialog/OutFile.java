package com.galvolix.savefiledialog;

/**
 * What ExportFileDialog hands its callback: the full output path and the tags typed under "more
 * options" (empty when left blank). The file name alone is part of path; no caller reads it apart.
 */
public class OutFile {
    public String path;
    public String title;
    public String artist;
    public String album;

    public OutFile(String path, String title, String artist, String album, String fileName) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
    }
}
