package com.zalsalin.softwareupdate.update.controller.exception;

/**
 * Checked exception, so any method throwing it must declare it and callers must handle it.
 */
public class ModuleDeviceMismatchException extends Exception {

    /**
     * Creates a new instance of <code>ModuleDeviceMismatchException</code> without detail message.
     */
    public ModuleDeviceMismatchException() {}

    /**
     * Constructs an instance of <code>ModuleDeviceMismatchException</code> with the specified detail message.
     * 
     * @param msg the detail message.
     */
    public ModuleDeviceMismatchException(String msg) {
        super(msg);
    }

    /** Creates a new instance of <code>ModuleDeviceMismatchException</code> without detail message.
     *
     * @param cause the original exception which caused this exception to be raised.
     */
    public ModuleDeviceMismatchException(Throwable cause) {
        // Throwable sets the detail message to cause.toString(), or to null when cause is null.
        super(cause);
    }

    /**
     * Creates a new exception with a stack trace stemming from another exception.
     *
     * @param message the detail message.
     * @param cause the original exception which caused this exception to be raised.
     */
    public ModuleDeviceMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
