/*
 * Contract for an update source identified by a URL. It fetches the list info, downloads single
 * items to a local file while reporting progress with a status line, and releases resources in
 * close.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public interface UpdateStore {
    
    public String getUrl();
    
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException;
    
    public void download(UpdateItem up, File saveTo, 
            ProgressListener progress, String statusLine) throws IOException, RemoteFileNotFoundException, InvalidStoreException;
    
    public void close() throws IOException;
  
}
