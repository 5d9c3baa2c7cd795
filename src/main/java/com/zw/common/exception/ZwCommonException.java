package com.zw.common.exception;

/**
 * @description 通用业务异常，常量为各错误码及提示，build() 生成可抛出的异常
 **/
public class ZwCommonException extends RuntimeException {

    public static final ZwCommonException RESUBMIT_ERROR = new ZwCommonException(1001, "请勿重复提交");

    public static final ZwCommonException CAPTCHA_NOT_NULL = new ZwCommonException(1002, "验证码不能为空");

    public static final ZwCommonException CAPTCHA_IS_ILLEGAL = new ZwCommonException(1003, "验证码不合法");

    private final int code;

    private ZwCommonException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public ZwCommonException build() {
        return new ZwCommonException(code, getMessage());
    }
}
