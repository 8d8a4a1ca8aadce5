package sms;

import java.io.IOException;

import okhttp3.Interceptor;
import startup.Initializer;

/**
 * Sits in SBClient's interceptor chain, and GoodsSkeletonApp adds the same class to its boot loader
 * (imported there as netkit.SmsCountDownTimer, the no-argument initializer of the "接口" group).
 * Nothing in the tree says what it changes on a request or sets up at start, so it passes requests on
 * unchanged and keeps the initializer's empty defaults. The SMS resend countdown of the login
 * screens is com.solvilix.biz.account.user.ResendCodeTimer.
 */
public class SmsCountDownTimer implements Interceptor, Initializer {

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
