/*
 * Bundles what one update run needs: the store, the control, the application and update
 * directories, and a state listener. The constructor rejects a null in any of the five arguments
 * with NullPointerException. Fields are assigned only there, so every getter returns a non-null
 * value.
 */
package ru.torteza.update.updater;

import java.io.File;

public class UpdateRequest {

    private UpdateStore updateStore;
    private UpdateControl updateControl;
    private File appDir;
    private File updateDir;
    private StateListener stateListener;

    public UpdateRequest(UpdateStore updateStore,
            UpdateControl updateControl,
            File appDir,
            File updateDir,
            StateListener stateListener) {
        
        // Checks run in parameter order, so when several arguments are null the message names the
        // first of them. No field is assigned until all five checks pass.
        if (updateStore == null) {
            throw new NullPointerException("Update store must be specify");
        }

        if (updateControl == null) {
            throw new NullPointerException("Update control must be specify");
        }

        if (appDir == null) {
            throw new NullPointerException("Application dir must be specify");
        }

        if (updateDir == null) {
            throw new NullPointerException("Update dir store must be specify");
        }

        if (stateListener == null) {
            throw new NullPointerException("State listener store must be specify");
        }

        this.updateStore = updateStore;
        this.updateControl = updateControl;
        this.appDir = appDir;
        this.updateDir = updateDir;
        this.stateListener = stateListener;
    }

    public File getAppDir() {
        return appDir;
    }

    public UpdateControl getUpdateControl() {
        return updateControl;
    }

    public File getUpdateDir() {
        return updateDir;
    }

    public UpdateStore getUpdateStore() {
        return updateStore;
    }
    
    public StateListener getStateListener() {
        return stateListener;
    }    

}
