package interceptor;

import java.io.IOException;

import okhttp3.Interceptor;

/**
 * SBClient's first app-level interceptor. Nothing in the tree says what it adds beyond
 * BayInterceptor's headers, so it passes the request on unchanged.
 */
public class AppInterceptor implements Interceptor {

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
