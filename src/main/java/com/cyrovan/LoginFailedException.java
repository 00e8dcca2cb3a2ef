/*
 * Checked Throwable that carries only a message for a failed login.
 */
package com.cyrovan;

public class LoginFailedException extends Throwable {
    public LoginFailedException(String message) {
        super(message);
    }
}
