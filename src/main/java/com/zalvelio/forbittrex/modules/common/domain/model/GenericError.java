package com.zalvelio.forbittrex.modules.common.domain.model;

/**
 * An error handed to the screens: the text to show and, where the cause is known, a code such as
 * "ERROR_CODE_0429" (rate limit) or "ERROR_CODE_5000" (no proxy available).
 */
public class GenericError {
    String code;
    String message;

    public GenericError() {
    }

    public GenericError(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
