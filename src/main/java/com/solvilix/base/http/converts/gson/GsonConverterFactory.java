/*
 * A Retrofit converter factory that accepts every type. Response bodies go to
 * GsonResponseBodyConverter with the given Gson and the declared type. Request bodies are
 * serialized by the same Gson to JSON text sent as UTF-8 JSON. Because it never declines a type,
 * converter factories registered after it are not consulted.
 */
package com.solvilix.base.http.converts.gson;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads and writes bodies as JSON with the given Gson (SBClient gives one with snake_case names).
 */
public final class GsonConverterFactory extends Converter.Factory {

    private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

    private final Gson mGson;

    private GsonConverterFactory(Gson gson) {
        mGson = gson;
    }

    public static GsonConverterFactory create(Gson gson) {
        // Rejecting null here makes a wrong setup fail when the factory is built rather than at
        // the first request.
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new GsonConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        return new GsonResponseBodyConverter<>(mGson, type);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {
        // Serializing with the declared parameter type keeps generics, so a List<Item> is written
        // from its full type, not from the runtime class alone.
        return value -> RequestBody.create(mGson.toJson(value, TypeToken.get(type).getType()), MEDIA_TYPE);
    }
}
