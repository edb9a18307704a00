/*
 * Keeps one shared Gson in a process-wide singleton, so callers convert objects to and from JSON
 * without each creating a Gson of their own.
 */
package com.pelbevia.password.util;

import com.google.gson.Gson;

public final class JsonMapper {

    private static final JsonMapper instance = new JsonMapper();

    private final Gson gson = new Gson();

    private JsonMapper() {
    }

    public static JsonMapper getInstance() {
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
