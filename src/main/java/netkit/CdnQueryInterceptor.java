package netkit;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * One of SBClient's custom interceptors: adds the {@link CdnQueryParams} to the request URL,
 * leaving a parameter the request already carries as it is.
 */
public class CdnQueryInterceptor implements Interceptor {

    private final CdnQueryParams mParams;

    public CdnQueryInterceptor(CdnQueryParams params) {
        mParams = params;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpUrl url = chain.request().url();
        HttpUrl.Builder builder = url.newBuilder();
        for (Map.Entry<String, String> param : mParams.getParams().entrySet()) {
            if (url.queryParameter(param.getKey()) == null) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        return chain.proceed(chain.request().newBuilder().url(builder.build()).build());
    }
}
