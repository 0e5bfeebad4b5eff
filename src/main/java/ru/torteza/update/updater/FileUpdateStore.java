/*
 * Serves updates from a local directory. The list description comes from list.crc in that
 * directory, and each item is copied from the file named by the item.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public class FileUpdateStore implements UpdateStore {
    
    private File path;
    
    public FileUpdateStore(File path) {
        if (path == null)
            throw new NullPointerException("Path");
        this.path = path;
    }
    
    @Override
    public String getUrl() {
        return path.getAbsolutePath();
    }
    
    @Override
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        String content = FileUtils.readFileToString(new File(this.path, "list.crc"));
        // list.crc must hold exactly three decimal numbers separated by single spaces. For
        // example, "120 7 4096" becomes ListInfo(120L, 7, 4096L). A trailing newline or any extra
        // whitespace makes the match fail.
        if (content == null || content.isEmpty() || !content.matches("^(\\d+) (\\d+) (\\d+)$")) {
            throw new IOException("Data not correct");
        }
        String[] dt = content.split(" ");
        
        // A middle value beyond int range throws NumberFormatException here rather than
        // IOException.
        return new ListInfo(Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
    }

    @Override
    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        if (item == null)
            throw new NullPointerException("UpdateItem");
        if (dest == null)
            throw new NullPointerException("Dest");
        
        // copyFile creates the parent directories of dest if needed and overwrites any existing
        // dest file.
        FileUtils.copyFile(new File(this.path, item.getFilename()), dest);
    }
    
    @Override
    public void close() {
    }
}
