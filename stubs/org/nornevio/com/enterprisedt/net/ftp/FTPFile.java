/*
 * Stand-in for edtFTPj/Free's FTPFile (the app ships it relocated under org.nornevio), which no
 * registry serves: one entry of a remote FTP folder listing, with the selection flag that the
 * list rows set. Written from the app's calls; the session fills it from commons-net's listing.
 */
package org.nornevio.com.enterprisedt.net.ftp;

public class FTPFile {
    /** Ticked in the remote list. */
    public boolean selected;
    private final String name;
    private final boolean dir;
    private final boolean file;
    private final long size;

    public FTPFile(String name, boolean dir, boolean file, long size) {
        this.name = name;
        this.dir = dir;
        this.file = file;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public boolean isDir() {
        return dir;
    }

    public boolean isFile() {
        return file;
    }

    public long size() {
        return size;
    }
}
