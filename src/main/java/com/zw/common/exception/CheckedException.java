package com.zw.common.exception;

/**
 * @description 校验异常
 **/
public class CheckedException extends RuntimeException {

    public CheckedException(String message) {
        super(message);
    }
}
