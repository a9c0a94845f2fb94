package com.zalsalin.softwareupdate.update.controller.exception;

/**
 * Checked exception that callers must declare or catch.
 */
public class ModuleUnpackException extends Exception {
    /**
     * Creates a new instance of <code>ModuleUnpackException</code> without detail message.
     */
    public ModuleUnpackException() {}

    /**
     * Constructs an instance of <code>ModuleUnpackException</code> with the specified detail message.
     * 
     * @param msg the detail message.
     */
    public ModuleUnpackException(String msg) {
        super(msg);
    }
    
    /** Creates a new instance of <code>ModuleUnpackException</code> without detail message.
     *
     * @param cause the original exception which caused this exception to be raised.
     */
    public ModuleUnpackException(Throwable cause) {
        // Throwable sets the detail message to cause.toString(), or to null when cause is null.
        super(cause);
    }

    /**
     * Creates a new exception with a stack trace stemming from another exception.
     *
     * @param message the detail message.
     * @param cause the original exception which caused this exception to be raised.
     */
    public ModuleUnpackException(String message, Throwable cause) {
        super(message, cause);
    }
}
