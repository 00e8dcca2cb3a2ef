package com.cyrovan;

public class UnexpectedApiResponseException extends Throwable {
    public UnexpectedApiResponseException(String s) {
        super(s);
    }
}
