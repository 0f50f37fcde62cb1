package com.taldatec.download2;

/**
 * Used to indicate an error within a task
 */
public class TaskException extends Exception {

    /**
     * Public and mutable, so handlers may read or reassign it without a getter.
     */
    public ErrorType errorType;
    
    public TaskException(ErrorType errorType, String detailMessage) {
        super(detailMessage);
        this.errorType = errorType;
    }
    /**
     * Create a new instance of {@link TaskException} with a detail message of {@code detailMessage} and {@link #getCause()} of {@code throwable}
     * @param errorType the type of error which occurred
     * @param detailMessage A summary of the error
     * @param throwable A throwable which caused this error
     */
    public TaskException(ErrorType errorType, String detailMessage, Throwable throwable) {
        // Keeps the cause so its stack trace stays attached to this exception.
        super(detailMessage, throwable);
        this.errorType = errorType;
    }
}
