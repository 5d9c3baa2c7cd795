package com.zw.common.dto;

/**
 * @description 统一返回结果
 **/
public class ResultEntity<T> {

    private static final int SUCCESS_CODE = 200;

    private static final String SUCCESS_MESSAGE = "成功";

    private final int code;

    private final String message;

    private final T data;

    public ResultEntity(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public ResultEntity(T data) {
        this(SUCCESS_CODE, SUCCESS_MESSAGE, data);
    }

    public static <T> ResultEntity<T> failure(int code, String message) {
        return new ResultEntity<>(code, message, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
