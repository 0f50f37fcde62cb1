package com.taldatec.common.json;

/**
 * JSON 解析/构造错误. Unchecked, so getters and put need no try; callers that care catch it.
 */
public class JsonException extends RuntimeException {

    public JsonException(String msg) {
        super(msg);
    }

    public JsonException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
