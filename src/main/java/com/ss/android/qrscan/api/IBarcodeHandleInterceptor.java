/*
 * Lets code inspect or replace a result on its way to the callback: intercept receives the chain,
 * which offers the current result, together with a callback, and proceed carries a result and a
 * callback onward.
 */
package com.ss.android.qrscan.api;

/**
 * Sees each result before the host's callback. An interceptor passes the result on with
 * chain.proceed, or ends the walk by not calling it.
 */
public interface IBarcodeHandleInterceptor {
    void intercept(IBarcodeHandleInterceptorChain chain, IBarcodeHandleInterceptorCallback callback);

    interface IBarcodeHandleInterceptorChain {
        IResult getResult();

        void proceed(IResult result, IBarcodeHandleInterceptorCallback callback);
    }

    interface IBarcodeHandleInterceptorCallback {
        void callback(IResult result);
    }
}
