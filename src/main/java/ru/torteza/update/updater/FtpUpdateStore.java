/*
 * An UpdateStore whose constructor does nothing and whose every method, close included, throws
 * UnsupportedOperationException. Any call made after construction therefore fails at run time.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public class FtpUpdateStore implements UpdateStore {
    
    public FtpUpdateStore() {
        
    }
    
    @Override
    public String getUrl() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void close() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
