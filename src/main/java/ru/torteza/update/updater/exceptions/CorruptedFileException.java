/*
 * UpdateException subtype whose three constructors all pass true as the global-error flag, so
 * isGlobalError always returns true for it.
 */
package ru.torteza.update.updater.exceptions;

public class CorruptedFileException extends UpdateException {

    public CorruptedFileException(Throwable cause) {
        super(true, cause);
    }

    public CorruptedFileException(String message) {
        super(true, message);
    }

    public CorruptedFileException(String message, Throwable cause) {
        super(true, message, cause);
    }


}
