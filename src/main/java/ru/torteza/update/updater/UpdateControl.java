/*
 * Decisions an update asks its caller to make: whether to proceed, retry, or restart.
 */
package ru.torteza.update.updater;

public interface UpdateControl {
    boolean confirmUpdate(int size);

    boolean confirmRetry(int errorCount, Exception ex);

    boolean confirmRestart();
}
