/*
 * UpdateException subtype whose three constructors always pass true as the global-error flag, so
 * isGlobalError reports true for every instance.
 */
package ru.torteza.update.updater.exceptions;

public class RemoteFileNotFoundException extends UpdateException {

    public RemoteFileNotFoundException(Throwable cause) {
        super(true, cause);
    }

    public RemoteFileNotFoundException(String message) {
        super(true, message);
    }

    public RemoteFileNotFoundException(String message, Throwable cause) {
        super(true, message, cause);
    }


}
