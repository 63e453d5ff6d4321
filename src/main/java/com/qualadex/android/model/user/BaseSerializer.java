/*
 * Shares one Gson that skips every field without @Expose, used both to parse any model class and
 * to write the runtime fields of a subclass instance.
 */
package com.qualadex.android.model.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON through Gson, @Expose fields only: request bodies and stored assets.
 */
public class BaseSerializer {

    private static final Gson sGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static <T> T fromJson(String json, Class<T> type) {
        return sGson.fromJson(json, type);
    }

    public String toJson() {
        // toJson(this) uses the runtime class, so a UserRequest or a UserAsset writes its own
        // exposed fields.
        return sGson.toJson(this);
    }
}
