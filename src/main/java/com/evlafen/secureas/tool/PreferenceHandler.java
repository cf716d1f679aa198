/*
 * Wraps one named SharedPreferences file with typed getters and setters. Each put makes a fresh
 * editor and commits synchronously, returning whether the write reached storage. The editor field
 * keeps the last editor made, and clearData() reuses it.
 */
package com.evlafen.secureas.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PreferenceHandler {

    private SharedPreferences sp;

    private SharedPreferences.Editor editor;

    private String xmlName;

    private Context context;

    public PreferenceHandler(Context context, String xmlName, int mode) {
        this.context = context;
        this.xmlName = xmlName;
        this.sp = this.context.getSharedPreferences(xmlName, mode);
        this.editor = this.sp.edit();
    }

    /**
     * Each setter commits its single change right away, so the return value reports that change
     * alone.
     */
    public boolean putValue(String key, String value) {
        this.editor = this.sp.edit();
        this.editor.putString(key, value);
        return this.editor.commit();
    }

    public String getString(String key, String value) {
        return sp.getString(key, value);
    }

    public boolean putValue(String key, int value) {
        this.editor = this.sp.edit();
        this.editor.putInt(key, value);
        return this.editor.commit();
    }

    public int getInt(String key, int value) {
        return sp.getInt(key, value);
    }

    public boolean putValue(String key, float value) {
        this.editor = this.sp.edit();
        this.editor.putFloat(key, value);
        return this.editor.commit();
    }

    /**
     * getFloat and getLong return 0 when the key is absent, unlike the other getters, which take a
     * caller default.
     */
    public float getFloat(String key) {
        return sp.getFloat(key, 0);
    }

    public boolean putValue(String key, boolean isEnable) {
        this.editor = this.sp.edit();
        this.editor.putBoolean(key, isEnable);
        return this.editor.commit();
    }

    public boolean getBoolean(String key, boolean value) {
        return sp.getBoolean(key, value);
    }

    public boolean putValue(String key, long value) {
        this.editor = this.sp.edit();
        this.editor.putLong(key, value);
        return this.editor.commit();
    }

    public long getLong(String key) {
        return sp.getLong(key, 0);
    }

    public boolean putValue(String key, Set<String> values) {
        this.editor = this.sp.edit();
        this.editor.putStringSet(key, values);
        return this.editor.commit();
    }

    public Set<String> getStringSet(String key, Set<String> value) {
        return sp.getStringSet(key, value);
    }


    /**
     * Reopens the file with MODE_PRIVATE, whatever mode the constructor used, and commits the
     * removal.
     */
    public boolean removeItem(String key) {

        return context.getSharedPreferences(xmlName, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    /**
     * clear() on the held editor removes every key in the file once it is committed.
     */
    public boolean clearData() {
        return this.editor.clear().commit();
    }
}
