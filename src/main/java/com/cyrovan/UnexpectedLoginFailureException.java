package com.cyrovan;

public class UnexpectedLoginFailureException extends Throwable {
    public UnexpectedLoginFailureException(String s) {
        super(s);
    }
}
