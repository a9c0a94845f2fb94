package com.zalsalin.softwareupdate.update.controller.exception;

/**
 * Checked exception that callers must declare or catch. SoftwareUpdateTest catches it around
 * setting the files and running the update.
 */
public class LicenseNotFoundException extends Exception {
    /**
     * Creates a new instance of <code>LicenseNotFoundException</code> without detail message.
     */
    public LicenseNotFoundException() {}

    /**
     * Constructs an instance of <code>LicenseNotFoundException</code> with the specified detail message.
     * 
     * @param msg the detail message.
     */
    public LicenseNotFoundException(String msg) {
        super(msg);
    }
    
    /** Creates a new instance of <code>LicenseNotFoundException</code> without detail message.
     *
     * @param cause the original exception which caused this exception to be raised.
     */
    public LicenseNotFoundException(Throwable cause) {
        // Throwable sets the detail message to cause.toString(), or to null when cause is null.
        super(cause);
    }

    /**
     * Creates a new exception with a stack trace stemming from another exception.
     *
     * @param message the detail message.
     * @param cause the original exception which caused this exception to be raised.
     */
    public LicenseNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
