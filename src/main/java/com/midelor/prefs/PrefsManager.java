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

/**
 * Caches one MMKV-backed SharedPreferences and one shared Editor per preferences name. Puts to the
 * same name collect in that Editor until something commits it.
 */
public final class PrefsManager
{
    private static PrefsManager instance;
    private HandlerThread prefsThread;
    private Context appContext;
    private HashMap<String, Editor> editorCache;
    private HashMap<String, Integer> dirtyCounts;
    private HashMap<String, SharedPreferences> prefsCache;
    private Handler workHandler;
    private static int maxRetries=5;

    private PrefsManager(final Context context)
    {
        this.prefsThread = new HandlerThread("prefs_thread");
        this.prefsCache = new HashMap<>();
        this.editorCache = new HashMap<>();
        this.dirtyCounts = new HashMap<>();
        this.appContext = context.getApplicationContext();
        // The thread must be started before getLooper is called below, because
        // HandlerThread.getLooper returns null for a thread that is not alive.
        this.prefsThread.start();
        this.workHandler = new WorkHandler(this.prefsThread.getLooper());
    }

    /**
     * Creates the single instance on the first call; later calls ignore their context. Only the
     * application context is kept, so passing an Activity does not hold on to it.
     */
    public static PrefsManager getInstance(final Context context)
    {
        if (instance == null) {
            instance = new PrefsManager(context);
        }
        return instance;
    }

    /**
     * Stages a value without committing. Types other than Integer, String, Long, Float, Set and
     * Boolean are ignored, and so is null, since instanceof is false for null.
     */
    private static void putValue(final Editor editor, final String s, final Object o) {
        if (o instanceof Integer) {
            editor.putInt(s, (int)o);
        }
        else if (o instanceof String) {
            editor.putString(s, (String)o);
        }
        else if (o instanceof Long) {
            editor.putLong(s, (long)o);
        }
        else if (o instanceof Float) {
            editor.putFloat(s, (float)o);
        }
        else if (o instanceof Set) {
            editor.putStringSet(s, (Set)o);
        }
        else if (o instanceof Boolean) {
            editor.putBoolean(s, (boolean)o);
        }
    }

    /**
     * The Editor is created once per name and reused, so changes from putInt, putString,
     * putBoolean and remove stay pending until commit or a commit-style put on the same name.
     */
    private Editor getEditor(final String s) {
        Editor edit = this.editorCache.get(s);
        if (edit == null) {
            SharedPreferences prefs = this.prefsCache.get(s);
            if (prefs == null) {
                // The default preferences name maps to the default MMKV instance
                if (TextUtils.equals((CharSequence)s, (CharSequence)getDefaultPrefsName(this.appContext))) {
                    prefs = MMKV.defaultMMKV();
                }
                else {
                    prefs = MMKV.mmkvWithID(s,Context.MODE_PRIVATE);
                }
                // Cached so that the getters and later editors reuse this same store.
                this.prefsCache.put(s, prefs);
            }
            edit = prefs.edit();
            this.editorCache.put(s, edit);
        }
        return edit;
    }

    public static String getDefaultPrefsName(final Context context)
    {
        return context.getPackageName() + "_preferences";
    }

    /**
     * Uses the same type dispatch as putValue, then commits synchronously. The commit also writes
     * every change staged earlier on the shared Editor, and it still runs when the value's type is
     * not handled.
     */
    private static void commitValue(final Editor editor, final String s, final Object o)
    {
        if (o instanceof Integer)
        {
            editor.putInt(s, (int)o);
        }
        else if (o instanceof String)
        {
            editor.putString(s, (String)o);
        }
        else if (o instanceof Long)
        {
            editor.putLong(s, (long)o);
        }
        else if (o instanceof Float)
        {
            editor.putFloat(s, (float)o);
        }
        else if (o instanceof Set)
        {
            editor.putStringSet(s, (Set)o);
        }
        else if (o instanceof Boolean)
        {
            editor.putBoolean(s, (boolean)o);
        }
        editor.commit();
    }

    /**
     * Returns 0 when the key is absent. The store opened here is cached, and getEditor reuses it
     * for this name.
     */
    public final int getInt(final String s, final String s2) {
        SharedPreferences prefs = this.prefsCache.get(s);
        if (prefs == null) {
            prefs = TextUtils.equals((CharSequence)s, (CharSequence)getDefaultPrefsName(this.appContext)) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(s,Context.MODE_PRIVATE);
            this.prefsCache.put(s, prefs);
        }
        return prefs.getInt(s2, 0);
    }

    /**
     * Only staged; nothing is saved until commit(s) or a commit-style put on the same name.
     */
    public final PrefsManager putInt(final String s, final String s2, final int i) {
        putValue(this.getEditor(s), s2, i);
        return this;
    }

    public final PrefsManager putString(final String s, final String s2, final String s3) {
        putValue(this.getEditor(s), s2, s3);
        return this;
    }

    /**
     * Commits synchronously on the calling thread everything staged for this name.
     */
    public final void commit(final String s) {
        this.getEditor(s).commit();
    }


    public final void putLong(final String s, final String s2, final long l) {
        final Editor editor = getEditor(s);
        dirtyCounts.put(s, 0);
        commitValue(editor, s2, l);
    }

    public final void putStringSet(final String s, final String s2, final Set<String> set) {
        final Editor editor = getEditor(s);
        dirtyCounts.put(s, 0);
        commitValue(editor, s2, set);
    }

    /**
     * Returns b when the key is absent.
     */
    public final boolean getBoolean(final String s, final String s2, final boolean b) {
        SharedPreferences prefs = this.prefsCache.get(s);
        if (prefs == null) {
            prefs = TextUtils.equals((CharSequence)s, (CharSequence)getDefaultPrefsName(this.appContext)) ? MMKV.defaultMMKV() : MMKV.mmkvWithID(s,Context.MODE_PRIVATE);
            this.prefsCache.put(s, prefs);
        }
        return prefs.getBoolean(s2, b);
    }

    public final PrefsManager putBoolean(final String s, final String s2, final boolean b) {
        putValue(this.getEditor(s), s2, b);
        return this;
    }

    /**
     * The task is posted to prefs_thread, so it runs after this method returns, on that thread.
     */
    public final void removeAsync(final String s, final String s2)
    {
        final Editor editor = getEditor(s);
        dirtyCounts.put(s, 0);
        workHandler.post(new RemoveTask(this,editor, s2));
    }

    public final void putIntAndCommit(final String s, final String s2, final int i) {
        final Editor editor = getEditor(s);
        dirtyCounts.put(s, 0);
        commitValue(editor, s2, i);
    }

    public final void putStringAndCommit(final String s, final String s2, final String s3) {
        final Editor editor = getEditor(s);
        dirtyCounts.put(s, 0);
        commitValue(editor, s2, s3);
    }

    public final PrefsManager remove(final String s, final String s2)
    {
        this.getEditor(s).remove(s2);
        return this;
    }

    public final void putBooleanAndCommit(final String s, final String s2, final boolean b) {
        final Editor editor = getEditor(s);
        dirtyCounts.put(s, 0);
        commitValue(editor, s2, b);
    }

    /**
     * Does nothing with messages itself. Posted Runnables run directly on prefs_thread without
     * passing through handleMessage.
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
