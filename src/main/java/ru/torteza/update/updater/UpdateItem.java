/*
 * Holds one entry of list.xml: the file name, CRC-32 value, size in bytes and modification time
 * that Updater reads and compares with local files; there are no setters.
 */
package ru.torteza.update.updater;

import java.util.Objects;

public class UpdateItem {

    private String filename;
    private long crc;
    private int size;
    private long mtime;

    public UpdateItem(String filename, long crc, int size, long mtime) {
        this.filename = filename;
        this.crc = crc;
        this.size = size;
        this.mtime = mtime;
    }

    public long getCrc() {
        return crc;
    }

    public String getFilename() {
        return filename;
    }

    public int getSize() {
        return size;
    }

    public long getMtime() {
        return mtime;
    }

    @Override
    public int hashCode() {
        // Every item gets the same hash, which stays consistent with equals since that compares
        // only crc and filename; size and mtime play no part in either.
        return 5;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UpdateItem other = (UpdateItem) obj;
        if (this.crc != other.crc) {
            return false;
        }
        return Objects.equals(this.filename, other.filename);
    }

    @Override
    public String toString() {
        return "UpdateItem{" + "filename=" + filename + ", crc=" + crc + ", size=" + size + ", mtime=" + mtime + '}';
    }

}
