/*
 * Pairs a size and a file count with a list of file names. The list is stored and returned as
 * passed in, so the caller and this object share it.
 */
package ru.torteza.update.updater;

import java.util.List;

public class UpdateSize {
    
    private int size;
    private int count;
    private List<String> files;

    public UpdateSize(int size, int count, List<String> files) {
        this.size = size;
        this.count = count;
        this.files = files;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public List<String> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        // Prints the whole file list, which can be long.
        return "UpdateSize{" + "size=" + size + ", count=" + count + ", files=" + files + '}';
    }
    
}
