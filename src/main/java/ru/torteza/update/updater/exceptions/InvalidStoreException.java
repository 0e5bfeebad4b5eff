/*
 * UpdateException subtype whose three constructors all pass true as the global-error flag, so
 * isGlobalError always returns true for it.
 */
package ru.torteza.update.updater.exceptions;

public class InvalidStoreException extends UpdateException {

    public InvalidStoreException(Throwable cause) {
        super(true, cause);
    }

    public InvalidStoreException(String message) {
        super(true, message);
    }

    public InvalidStoreException(String message, Throwable cause) {
        super(true, message, cause);
    }


}
