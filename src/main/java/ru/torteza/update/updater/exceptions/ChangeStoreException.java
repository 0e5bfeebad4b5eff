/*
 * Checked exception that extends Exception directly rather than UpdateException, so it carries no
 * global-error flag; each constructor passes its arguments to Exception.
 */
package ru.torteza.update.updater.exceptions;

public class ChangeStoreException extends Exception {

    public ChangeStoreException(Throwable cause) {
        super(cause);
    }

    public ChangeStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangeStoreException(String message) {
        super(message);
    }

    public ChangeStoreException() {
        super();
    }

}
