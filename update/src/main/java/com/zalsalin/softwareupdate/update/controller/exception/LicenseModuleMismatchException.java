package com.zalsalin.softwareupdate.update.controller.exception;

/**
 * Checked exception. SoftwareUpdateTest catches it around setting the files and running the
 * update, and logs it as a license file that does not fit the module file.
 */
public class LicenseModuleMismatchException extends Exception {

    /**
     * Creates a new instance of <code>LicenseModuleMismatchException</code> without detail message.
     */
    public LicenseModuleMismatchException() {}

    /**
     * Constructs an instance of <code>LicenseModuleMismatchException</code> with the specified detail message.
     * 
     * @param msg the detail message.
     */
    public LicenseModuleMismatchException(String msg) {
        super(msg);
    }
    
    /** Creates a new instance of <code>LicenseModuleMismatchException</code> without detail message.
     *
     * @param cause the original exception which caused this exception to be raised.
     */
    public LicenseModuleMismatchException(Throwable cause) {
        // Throwable sets the detail message to cause.toString(), or to null when cause is null.
        super(cause);
    }

    /**
     * Creates a new exception with a stack trace stemming from another exception.
     *
     * @param message the detail message.
     * @param cause the original exception which caused this exception to be raised.
     */
    public LicenseModuleMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
