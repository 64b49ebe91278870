/*
 * Keeps named key-value stores backed by MMKV and caches one SharedPreferences and one Editor per
 * store name in HashMaps, so repeated calls reuse them. Reads resolve the store from prefsCache
 * and create and cache it on first use. Writes go through getEditor in one of two ways. Chained
 * puts only stage values until commit(name), while the AndCommit and typed commit methods write
 * and commit at once and reset that name's dirtyCounts entry to 0. removeAsync hands the removal
 * to a handler on a background thread started in the constructor.
 */
package com.midelor.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.HashMap;
import java.util.Set;

public final class PrefsManager
{
    /**
     * Created on the first getInstance call and then returned for the life of the process.
     */
    private static PrefsManager instance;
    private HandlerThread prefsThread;
    private Context appContext;
    /**
     * One Editor per store name, shared by every put, remove and commit on that name, so staged
     * changes from different callers pile up on the same object.
     */
    private HashMap<String, Editor> editorCache;
    /**
     * Set to 0 for a name by each commit-style write and by removeAsync.
     */
    private HashMap<String, Integer> dirtyCounts;
    /**
     * Store per name, filled lazily by getEditor, getInt and getBoolean.
     */
    private HashMap<String, SharedPreferences> prefsCache;
    /**
     * Runs posted work on the looper of prefsThread rather than on the caller's thread.
     */
    private Handler workHandler;
    private static int maxRetries=5;

    private PrefsManager(final Context context)
    {
        this.prefsThread = new HandlerThread("prefs_thread");
        this.prefsCache = new HashMap<>();
        this.editorCache = new HashMap<>();
        this.dirtyCounts = new HashMap<>();
        // Keeps the application context rather than the one passed in, so this long-lived instance
        // does not hold on to an Activity.
        this.appContext = context.getApplicationContext();
        // The thread must be started before getLooper is called, because HandlerThread.getLooper
        // returns null for a thread that is not alive.
        this.prefsThread.start();
        this.workHandler = new WorkHandler(this.prefsThread.getLooper());
    }

    /**
     * Only the first call's context is used. Later calls return the existing instance and ignore
     * the argument.
     */
    public static PrefsManager getInstance(final Context context)
    {
        if (instance == null) {
            instance = new PrefsManager(context);
        }
        return instance;
    }

    /**
     * Picks the typed Editor put by the value's runtime class. A boxed int, for example, goes to
     * putInt. A null or any other type matches no branch and is silently skipped.
     */
    private static void putValue(final Editor editor, final String key, final Object value) {
        if (value instanceof Integer) {
            editor.putInt(key, (int)value);
        }
        else if (value instanceof String) {
            editor.putString(key, (String)value);
        }
        else if (value instanceof Long) {
            editor.putLong(key, (long)value);
        }
        else if (value instanceof Float) {
            editor.putFloat(key, (float)value);
        }
        else if (value instanceof Set) {
            editor.putStringSet(key, (Set)value);
        }
        else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean)value);
        }
    }

    /**
     * Looks in editorCache first, then in prefsCache, and only then opens the MMKV store. The
     * store and its editor are each created once per name and cached.
     */
    private Editor getEditor(final String name) {
        Editor edit = this.editorCache.get(name);
        if (edit == null) {
            SharedPreferences prefs = this.prefsCache.get(name);
            if (prefs == null) {
                // The default preferences name maps to the default MMKV instance
                if (TextUtils.equals(name, getDefaultPrefsName(this.appContext))) {
                    prefs = MMKV.defaultMMKV();
                }
                else {
                    prefs = MMKV.mmkvWithID(name,Context.MODE_PRIVATE);
                }
                this.prefsCache.put(name, prefs);
            }
            edit = prefs.edit();
            this.editorCache.put(name, edit);
        }
        return edit;
    }

    /**
     * Builds the name from the package name plus a suffix, so package "a.b" gives
     * "a.b_preferences". getEditor, getInt and getBoolean map this name to the default MMKV
     * instance.
     */
    public static String getDefaultPrefsName(final Context context)
    {
        return context.getPackageName() + "_preferences";
    }

    /**
     * Uses the same type dispatch as putValue, then calls commit. Because the editor is the cached
     * shared one, this commit also saves any values staged earlier on the same name.
     */
    private static void commitValue(final Editor editor, final String key, final Object value)
    {
        if (value instanceof Integer)
        {
            editor.putInt(key, (int)value);
        }
        else if (value instanceof String)
        {
            editor.putString(key, (String)value);
        }
        else if (value instanceof Long)
        {
            editor.putLong(key, (long)value);
        }
        else if (value instanceof Float)
        {
            editor.putFloat(key, (float)value);
        }
        else if (value instanceof Set)
        {
            editor.putStringSet(key, (Set)value);
        }
        else if (value instanceof Boolean)
        {
            editor.putBoolean(key, (boolean)value);
        }
        editor.commit();
    }

    public final int getInt(final String name, final String key) {
        SharedPreferences prefs = this.prefsCache.get(name);
        if (prefs == null) {
            // Resolves the store the same way getEditor does but creates no editor, so reads alone
            // never fill editorCache.
            prefs = TextUtils.equals(name, getDefaultPrefsName(this.appContext)) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(name,Context.MODE_PRIVATE);
            this.prefsCache.put(name, prefs);
        }
        // Returns 0 when the key is absent.
        return prefs.getInt(key, 0);
    }

    /**
     * Only staged; nothing is saved until commit(name) or a commit-style put on the same name.
     */
    public final PrefsManager putInt(final String name, final String key, final int value) {
        putValue(this.getEditor(name), key, value);
        return this;
    }

    public final PrefsManager putString(final String name, final String key, final String value) {
        putValue(this.getEditor(name), key, value);
        return this;
    }

    public final void commit(final String name) {
        // If nothing was staged for this name yet, getEditor creates a fresh editor and this
        // commits an empty change set.
        this.getEditor(name).commit();
    }


    public final void putLong(final String name, final String key, final long value) {
        final Editor editor = getEditor(name);
        // The counter is reset before the write and its commit.
        dirtyCounts.put(name, 0);
        commitValue(editor, key, value);
    }

    public final void putStringSet(final String name, final String key, final Set<String> value) {
        final Editor editor = getEditor(name);
        dirtyCounts.put(name, 0);
        commitValue(editor, key, value);
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public final boolean getBoolean(final String name, final String key, final boolean defaultValue) {
        SharedPreferences prefs = this.prefsCache.get(name);
        if (prefs == null) {
            prefs = TextUtils.equals(name, getDefaultPrefsName(this.appContext)) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(name,Context.MODE_PRIVATE);
            this.prefsCache.put(name, prefs);
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public final PrefsManager putBoolean(final String name, final String key, final boolean value) {
        putValue(this.getEditor(name), key, value);
        return this;
    }

    public final void removeAsync(final String name, final String key)
    {
        final Editor editor = getEditor(name);
        dirtyCounts.put(name, 0);
        // The removal runs later on prefsThread, so the key may still be readable when this method
        // returns. The task uses the same shared editor as the staged puts.
        workHandler.post(new RemoveTask(this,editor, key));
    }

    public final void putIntAndCommit(final String name, final String key, final int value) {
        final Editor editor = getEditor(name);
        dirtyCounts.put(name, 0);
        commitValue(editor, key, value);
    }

    public final void putStringAndCommit(final String name, final String key, final String value) {
        final Editor editor = getEditor(name);
        dirtyCounts.put(name, 0);
        commitValue(editor, key, value);
    }

    public final PrefsManager remove(final String name, final String key)
    {
        // Only staged, like the chained puts. It takes effect on the next commit for this name.
        this.getEditor(name).remove(key);
        return this;
    }

    public final void putBooleanAndCommit(final String name, final String key, final boolean value) {
        final Editor editor = getEditor(name);
        dirtyCounts.put(name, 0);
        commitValue(editor, key, value);
    }

    /**
     * handleMessage defers to the base class. Runnables given to post run through the message
     * callback and never reach handleMessage.
     */
    private static final class WorkHandler extends Handler {

        WorkHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message message) {
            super.handleMessage(message);
        }
    }
}
