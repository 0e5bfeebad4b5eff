/*
 * Checked exception that carries a global-error flag chosen at construction;
 * CorruptedFileException, InvalidStoreException and RemoteFileNotFoundException always set it
 * true.
 */
package ru.torteza.update.updater.exceptions;

public class UpdateException extends Exception {

    /**
     * Private and assigned only in the constructors, so the value fixed at construction is what
     * isGlobalError returns.
     */
    private boolean globalError;

    public UpdateException(boolean globalError, String message, Throwable cause) {
        super(message, cause);
        this.globalError = globalError;
    }

    public UpdateException(boolean globalError, String message) {
        super(message);
        this.globalError = globalError;
    }

    public UpdateException(boolean globalError, Throwable cause) {
        super(cause);
        this.globalError = globalError;
    }

    public boolean isGlobalError() {
        return globalError;
    }
}
