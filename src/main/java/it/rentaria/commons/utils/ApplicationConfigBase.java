/*
 * Typed key-value settings stored in a private SharedPreferences file whose name the subclass
 * supplies. Each write opens its own editor, applies one change and commits synchronously, so the
 * value is on disk when the call returns. Reads return the given default when the key is absent.
 * Subclasses expose their own settings through the protected getters and setters, while remove and
 * reset are public.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;

import it.rentaria.commons.Application;

import java.util.Set;

public abstract class ApplicationConfigBase {
    /**
     * Called from the base constructor before subclass fields are initialised, so an override must
     * not depend on the subclass's instance fields.
     */
    protected abstract String getPrefsName();

    private final SharedPreferences mPrefs;

    protected ApplicationConfigBase() {
        // Needs the Application instance to exist already, and MODE_PRIVATE limits the file to
        // this app.
        mPrefs = Application.getInstance().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    public void remove(final String key) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(key);
        // commit writes synchronously and blocks the caller until the write is done, unlike apply.
        editor.commit();
    }

    public void reset() {
        final SharedPreferences.Editor editor = mPrefs.edit();
        // Clears every key in this preferences file only; other files are untouched.
        editor.clear();
        editor.commit();
    }

    protected boolean contains(final String key) {
        return mPrefs.contains(key);
    }

    protected int getInt(final String key, final int defaultValue) {
        // SharedPreferences throws ClassCastException when the key holds a value of a different
        // type; the same holds for every typed getter here.
        return mPrefs.getInt(key, defaultValue);
    }

    protected void putInt(final String key, final int value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    protected long getLong(final String key, final long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    protected void putLong(final String key, final long value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    protected float getFloat(final String key, final float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    protected void putFloat(final String key, final float value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    protected String getString(final String key, final String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    protected void putString(final String key, final String value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        // Passing a null value to putString has the same effect as removing the key.
        editor.putString(key, value);
        editor.commit();
    }

    protected boolean getBoolean(final String key, final boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    protected void putBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    protected Set<String> getStringSet(final String key, final Set<String> defaultValues) {
        // SharedPreferences requires that the returned set not be modified.
        return mPrefs.getStringSet(key, defaultValues);
    }

    protected void putStringSet(final String key, final Set<String> value) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }
}
