/*
 * Saves and loads settings through one SharedPreferences instance under string keys. Objects are
 * written with Java serialization, Base64-encoded and stored as strings, so only a value written
 * by putObject can be read back by getObject under the same key.
 */
package com.tencent.expression;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Settings storage: ints, with -1 for "not stored", and Serializable objects kept as Base64 text.
 */
public class PrefsStore {
    private final SharedPreferences preferences;

    public PrefsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int getInt(String key) {
        // A stored -1 reads back the same as a missing key.
        return preferences.getInt(key, -1);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putObject(String key, Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing before toByteArray flushes the bytes the object stream still buffers, so the
            // encoded record is complete.
            out.close();
            preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            Log.e("PrefsStore", "cannot store " + key, e);
        }
    }

    /** null when nothing is stored under key or it cannot be read back. */
    public Object getObject(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) return null;
        try {
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT))).readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
