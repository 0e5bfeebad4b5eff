/*
 * Static registry for one UpdateHandler, which is null until setUpdateHandler runs; each later
 * call replaces it.
 */
package ru.torteza.update.updater;

public class UpdateSystem {

    private static UpdateHandler updateHandler;

    public static UpdateHandler getUpdateHandler() {
        return updateHandler;
    }

    public static void setUpdateHandler(UpdateHandler updateHandler) {
        UpdateSystem.updateHandler = updateHandler;
    }

}
