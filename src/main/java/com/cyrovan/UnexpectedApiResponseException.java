/*
 * Checked throwable with a message, thrown when the customer lookup returns non-success.
 */
package com.cyrovan;

public class UnexpectedApiResponseException extends Throwable {
    public UnexpectedApiResponseException(String message) {
        super(message);
    }
}
