package com.solvilix.base.http;

import com.solvilix.base.http.exception.SBRespException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lets a service method return {@link SBResponse} directly: the call runs at once on the calling
 * thread; an HTTP error throws {@link HttpException}, an envelope status other than 0 throws
 * {@link SBRespException}. Other return types are left to the factories after this one.
 */
public class BayCallAdapterFactory extends CallAdapter.Factory {

  @Override
  public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
    if (getRawType(returnType) != SBResponse.class) {
      return null;
    }
    return new CallAdapter<SBResponse<?>, SBResponse<?>>() {
      @Override
      public Type responseType() {
        return returnType;
      }

      @Override
      public SBResponse<?> adapt(Call<SBResponse<?>> call) {
        Response<SBResponse<?>> response;
        try {
          response = call.execute();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        if (!response.isSuccessful()) {
          throw new HttpException(response);
        }
        SBResponse<?> body = response.body();
        if (body != null && body.getStatusCode() != 0) {
          throw new RuntimeException(new SBRespException(body.getStatusCode(), body.getMsg()));
        }
        return body;
      }
    };
  }
}
