/*
 * Passes a scan result along an ordered list of interceptors, one position at a time. Each chain
 * object holds the shared list, its own index and the current result. proceed wraps the next index
 * in a new chain and gives it to the interceptor at the current index, which continues by calling
 * proceed on that chain.
 */
package com.ss.android.qrscan.barcodescanner.interceptor;

import com.ss.android.qrscan.api.IBarcodeHandleInterceptor;
import com.ss.android.qrscan.api.IResult;

import java.util.List;

public class QrCodeResultHandleInterceptorChain implements IBarcodeHandleInterceptor.IBarcodeHandleInterceptorChain {
    private final List<IBarcodeHandleInterceptor> interceptors;

    private final int index;

    private final IResult result;

    public QrCodeResultHandleInterceptorChain(List<IBarcodeHandleInterceptor> interceptors, int index, IResult result) {
        this.interceptors =  interceptors;
        this.index = index;
        this.result = result;
    }


    @Override
    public IResult getResult() {
        return result;
    }


    public void proceed(IResult result, IBarcodeHandleInterceptor.IBarcodeHandleInterceptorCallback callback) {
        // Past the end of the list, the chain stops without invoking the callback.
        if (index >= interceptors.size()){
            return;
        }
        // This result is the proceed parameter, not the field, so an interceptor can pass a
        // changed result to the ones after it.
        QrCodeResultHandleInterceptorChain chain = new QrCodeResultHandleInterceptorChain(interceptors, index + 1, result);
        IBarcodeHandleInterceptor interceptor = interceptors.get(index);
        // A null entry ends the chain here, so no later interceptor runs.
        if (interceptor != null){
            interceptor.intercept(chain, callback);
        }
    }
}
