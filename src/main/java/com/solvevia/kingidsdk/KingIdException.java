package com.solvevia.kingidsdk;

public class KingIdException extends Exception {

    private final int code;

    public KingIdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
