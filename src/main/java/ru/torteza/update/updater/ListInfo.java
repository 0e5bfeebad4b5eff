/*
 * Holds a file's checksum, size and modification time, with no setters, compared field by field.
 */
package ru.torteza.update.updater;

public class ListInfo {

    private long crc;
    private int size;
    private long mtime;

    public ListInfo(long crc, int size, long mtime) {
        this.crc = crc;
        this.size = size;
        this.mtime = mtime;
    }

    public long getCrc() {
        return crc;
    }

    public int getSize() {
        return size;
    }

    public long getMtime() {
        return mtime;
    }

    @Override
    public int hashCode() {
        // XOR folds the two longs, truncation keeps the low 32 bits, then size is added; equal
        // objects share all three fields, so hashes match.
        return (int) (crc ^ mtime) + size;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ListInfo)) {
            return false;
        }
        final ListInfo other = (ListInfo) obj;
        return crc == other.crc && size == other.size && mtime == other.mtime;
    }
}
