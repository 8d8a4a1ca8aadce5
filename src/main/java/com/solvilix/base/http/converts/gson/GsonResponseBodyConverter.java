/*
 * Parses a Retrofit response body as JSON into the target type with the configured Gson, then
 * closes the JSON reader, the body and the stream reader, ignoring close errors so they cannot
 * replace the parse result or its exception.
 */
package com.solvilix.base.http.converts.gson;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson mGson;
    private final Type mToken;

    GsonResponseBodyConverter(Gson gson, Type token) {
        this.mGson = gson;
        this.mToken = token;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Throwable t) {
        }
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        JsonReader jsonReader = null;
        InputStreamReader reader = null;

        try {
            // InputStreamReader without a charset decodes with the platform default charset,
            // whatever the response's Content-Type says.
            reader = new InputStreamReader(value.byteStream());
            jsonReader = mGson.newJsonReader(reader);
            return mGson.fromJson(jsonReader, mToken);
        } finally {
            closeQuietly(jsonReader);
            closeQuietly(value);
            closeQuietly(reader);
        }
    }
}
