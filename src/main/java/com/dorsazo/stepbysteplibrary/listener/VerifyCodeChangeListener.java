/*
 * Callback contract for verify-code requests, reporting a new code value or an error code.
 */
package com.dorsazo.stepbysteplibrary.listener;

public interface VerifyCodeChangeListener {


    /**
     * 当获取VerifyCode发生异常时的回调
     * @param errorCode
     */
    void onGetVerifyCodeException(String errorCode);


    /**
     * 当获取VerifyCode值改变时的回调
     * @param verifyCode
     */
    void onVerifyCodeChange(String verifyCode);


}
