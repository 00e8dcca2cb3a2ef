/*
 * Checked Throwable that carries only a message for failed login validation.
 */
package com.cyrovan;

public class LoginValidationFailedException extends Throwable {
    public LoginValidationFailedException(String message) {
        super(message);
    }
}
