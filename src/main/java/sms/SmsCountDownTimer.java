package sms;

import java.io.IOException;

import okhttp3.Interceptor;

/**
 * Sits in SBClient's interceptor chain (see GoodsSkeletonApp's netkit.SmsCountDownTimer for the
 * boot side). Nothing in the tree says what it changes on a request, so it passes it on unchanged.
 */
public class SmsCountDownTimer implements Interceptor {

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
