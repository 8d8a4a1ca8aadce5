package com.solvilix.base.http;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Base of the API models: one shared Gson with the API's snake_case field names.
 */
public class Model {

  private static final Gson GSON = new GsonBuilder()
          .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
          .create();

  public static Gson gson() {
    return GSON;
  }

  public static <T> T fromJson(String json, Class<T> clazz) {
    return GSON.fromJson(json, clazz);
  }

  public static String toJson(Object object) {
    return GSON.toJson(object);
  }
}
