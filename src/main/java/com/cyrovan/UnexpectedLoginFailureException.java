/*
 * Checked throwable with a message, thrown by realLogin for non-401 login failures.
 */
package com.cyrovan;

public class UnexpectedLoginFailureException extends Throwable {
    public UnexpectedLoginFailureException(String message) {
        super(message);
    }
}
