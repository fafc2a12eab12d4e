/*
 * Keeps one shared, ordered interceptor list whose last entry is a built-in step that hands the
 * chain's result to the callback. handleByInterceptors starts a chain at index 0, and
 * addInterceptor inserts new entries just before that delivery step. Added interceptors therefore
 * run in the order they were added, and delivery happens only if every one of them proceeds.
 */
package com.ss.android.qrscan.barcodescanner.interceptor;

import com.ss.android.qrscan.api.IBarcodeHandleInterceptor;
import com.ss.android.qrscan.api.IResult;

import java.util.LinkedList;

public class QrCodeResultHandleInterceptorManager {
    private final LinkedList<IBarcodeHandleInterceptor> interceptors;

    private QrCodeResultHandleInterceptorManager() {
        interceptors = new LinkedList<>();
        // This default interceptor never calls proceed, so it always ends the chain by delivering
        // the current result.
        interceptors.add(new IBarcodeHandleInterceptor() {
            @Override
            public void intercept(IBarcodeHandleInterceptor.IBarcodeHandleInterceptorChain chain, IBarcodeHandleInterceptor.IBarcodeHandleInterceptorCallback callback) {
                callback.callback(chain.getResult());
            }
        });
    }

    private static QrCodeResultHandleInterceptorManager INSTANCE;

    /**
     * Creates the instance on first use, checking again under the class lock before constructing
     * it.
     */
    public static QrCodeResultHandleInterceptorManager getInstance() {
        if (INSTANCE == null) {
            synchronized (QrCodeResultHandleInterceptorManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new QrCodeResultHandleInterceptorManager();
                }
            }
        }
        return INSTANCE;
    }

    public void handleByInterceptors(IResult result, IBarcodeHandleInterceptor.IBarcodeHandleInterceptorCallback callback) {
        // Index 0 is the first interceptor added, or the default one if none were added.
        QrCodeResultHandleInterceptorChain chain = new QrCodeResultHandleInterceptorChain(interceptors, 0, result);
        chain.proceed(result, callback);
    }
    public void addInterceptor(IBarcodeHandleInterceptor interceptor) {
        // Null interceptors are ignored. For example, with [A, default], adding B gives [A, B,
        // default].
        if (interceptor != null){
            // Keep the default interceptor that delivers the result at the end of the list.
            interceptors.add(interceptors.size() - 1, interceptor);
        }
    }
}
