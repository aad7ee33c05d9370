/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn): configuration entries kept in the app's
 * SharedPreferences; puts wait for commit().
 */
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {
    private SharedPreferences.Editor mEditor;

    private SharedPreferences preferences() {
        return NgnApplication.getContext().getSharedPreferences("NgnConfiguration", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor editor() {
        if (mEditor == null) {
            mEditor = preferences().edit();
        }
        return mEditor;
    }

    @Override
    public boolean putString(String entry, String value) {
        editor().putString(entry, value);
        return true;
    }

    @Override
    public boolean putInt(String entry, int value) {
        editor().putInt(entry, value);
        return true;
    }

    @Override
    public boolean putBoolean(String entry, boolean value) {
        editor().putBoolean(entry, value);
        return true;
    }

    @Override
    public String getString(String entry, String defaultValue) {
        return preferences().getString(entry, defaultValue);
    }

    @Override
    public boolean commit() {
        boolean committed = editor().commit();
        mEditor = null;
        return committed;
    }
}
