package com.zalsalin.softwareupdate.update.controller.actions;

/**
 * Checked exception raised when an update action cannot start, cannot complete or aborts.
 */
public class ActionExecutionException extends Exception {
    /**
     * Constructs an instance of <code>ActionExecutionException</code> with the specified detail message.
     *
     * @param msg the detail message.
     */
    public ActionExecutionException(String msg) {
        super(msg);
    }

    /**
     * @param cause the original exception which caused this exception to be raised.
     */
    public ActionExecutionException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the detail message.
     * @param cause the original exception which caused this exception to be raised.
     */
    public ActionExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
