/*
 * Retrofit converter factory that turns enum, primitive, boxed primitive, String and Void
 * parameters into text/plain request bodies holding the value's plain text. requestBodyConverter
 * compares the declared parameter type against each supported class in turn and returns a small
 * anonymous converter for the first match. If nothing matches it returns null, so Retrofit moves
 * on to the next registered factory. The create method hands out a single shared instance.
 */
package com.solvilix.base.http.converts;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class PrimitiveConverterFactory extends Converter.Factory {

    /**
     * This media type has no charset, so OkHttp 3's RequestBody.create(MediaType, String) encodes
     * each value as UTF-8 and sends the content type with charset=utf-8 appended.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

    /**
     * Created lazily on the first create() call and reused afterwards.
     */
    private static PrimitiveConverterFactory sInstance;

    public static Converter.Factory create() {
        if (sInstance == null) {
            sInstance = new PrimitiveConverterFactory();
        }
        return sInstance;
    }

    @Override
    public retrofit2.Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                                    Annotation[] methodAnnotations, Retrofit retrofit) {
        // Enums are tested first and written with toString(), which is the constant name unless
        // the enum overrides it; a constant ACTIVE becomes the body ACTIVE.
        if (type instanceof Class && ((Class<?>) type).isEnum()) {
            // noinspection unchecked
            return new retrofit2.Converter<Enum, RequestBody>() {
                @Override
                public RequestBody convert(Enum value) throws IOException {
                    return RequestBody.create(MEDIA_TYPE, value.toString());
                }
            };
        }
        // Both the boxed and the primitive class are matched, because the type is whichever one
        // the interface method declares; an int parameter of 42 becomes the two-character body 42.
        if (Integer.class.equals(type) || int.class.equals(type)) {
            return new retrofit2.Converter<Integer, RequestBody>() {
                @Override
                public RequestBody convert(Integer value) throws IOException {
                    return RequestBody.create(MEDIA_TYPE, Integer.toString(value));
                }
            };
        }
        if (Boolean.class.equals(type) || boolean.class.equals(type)) {
            return new retrofit2.Converter<Boolean, RequestBody>() {
                @Override
                public RequestBody convert(Boolean value) throws IOException {
                    return RequestBody.create(MEDIA_TYPE, Boolean.toString(value));
                }
            };
        }
        if (Byte.class.equals(type) || byte.class.equals(type)) {
            return new retrofit2.Converter<Byte, RequestBody>() {
                @Override
                public RequestBody convert(Byte value) throws IOException {
                    return RequestBody.create(MEDIA_TYPE, Byte.toString(value));
                }
            };
        }
        if (Character.class.equals(type) || char.class.equals(type)) {
            return new retrofit2.Converter<Character, RequestBody>() {
                @Override
                public RequestBody convert(Character value) throws IOException {
                    // A char 'x' becomes the one-character body x.
                    return RequestBody.create(MEDIA_TYPE, Character.toString(value));
                }
            };
        }
        if (Long.class.equals(type) || long.class.equals(type)) {
            return new retrofit2.Converter<Long, RequestBody>() {
                @Override
                public RequestBody convert(Long value) throws IOException {
                    return RequestBody.create(MEDIA_TYPE, Long.toString(value));
                }
            };
        }
        if (Float.class.equals(type) || float.class.equals(type)) {
            return new retrofit2.Converter<Float, RequestBody>() {
                @Override
                public RequestBody convert(Float value) throws IOException {
                    // Float.toString gives Java's shortest round-trip form, so 1.5f becomes 1.5
                    // but 1.0E10f becomes 1.0E10, not a plain decimal.
                    return RequestBody.create(MEDIA_TYPE, Float.toString(value));
                }
            };
        }
        if (Double.class.equals(type) || double.class.equals(type)) {
            return new retrofit2.Converter<Double, RequestBody>() {
                @Override
                public RequestBody convert(Double value) throws IOException {
                    return RequestBody.create(MEDIA_TYPE, Double.toString(value));
                }
            };
        }
        if (Short.class.equals(type) || short.class.equals(type)) {
            return new retrofit2.Converter<Short, RequestBody>() {
                @Override
                public RequestBody convert(Short value) throws IOException {
                    return RequestBody.create(MEDIA_TYPE, Short.toString(value));
                }
            };
        }
        // Only the exact String class matches; other CharSequence types fall through to the null
        // result below.
        if (String.class.equals(type)) {
            return new retrofit2.Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(String value) throws IOException {
                    // The string is sent verbatim, without surrounding JSON quotes.
                    return RequestBody.create(MEDIA_TYPE, value);
                }
            };
        }
        if (Void.class.equals(type) || void.class.equals(type)) {
            return new retrofit2.Converter<Void, RequestBody>() {
                @Override
                public RequestBody convert(Void value) throws IOException {
                    // A Void parameter yields no body at all.
                    return null;
                }
            };
        }

        // Returning null tells Retrofit this factory cannot handle the type, so the next factory
        // is asked.
        return null;
    }
}
