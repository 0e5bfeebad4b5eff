/*
 * Checked exception that extends Exception directly, not UpdateException, so it has no
 * global-error flag; its four constructors just forward message and cause.
 */
package ru.torteza.update.updater.exceptions;

public class CreateStoreException extends Exception {

    public CreateStoreException(Throwable cause) {
        super(cause);
    }

    public CreateStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateStoreException(String message) {
        super(message);
    }

    public CreateStoreException() {
        super();
    }

}
