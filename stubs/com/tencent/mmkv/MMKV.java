/*
 * Stand-in for MMKV (com.tencent:mmkv), which is served only with Android-native libraries that
 * cannot load on the JVM. It keeps one in-memory store per id, for the life of the process, with
 * the members that PrefsManager calls. Its Editor keeps edits until commit() or apply().
 */
package com.tencent.mmkv;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlike MMKV, which persists to files, this class keeps its values in memory only, and getAll
 * returns a copy of the map, where MMKV throws UnsupportedOperationException.
 */
public final class MMKV implements SharedPreferences
{
    private static final HashMap<String, MMKV> STORES = new HashMap<>();
    private final HashMap<String, Object> values = new HashMap<>();

    public static MMKV defaultMMKV()
    {
        return mmkvWithID("mmkv.default", 0);
    }

    /**
     * The mode argument is ignored here, and no prior MMKV.initialize call is required, unlike
     * MMKV.
     */
    public static synchronized MMKV mmkvWithID(String id, int mode)
    {
        MMKV store = STORES.get(id);
        if (store == null) STORES.put(id, store = new MMKV());
        return store;
    }

    private synchronized Object get(String key, Object defValue)
    {
        return values.containsKey(key) ? values.get(key) : defValue;
    }

    @Override
    public synchronized Map<String, ?> getAll()
    {
        return new HashMap<>(values);
    }

    @Override
    public String getString(String key, String defValue)
    {
        return (String) get(key, defValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues)
    {
        return (Set<String>) get(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue)
    {
        return (Integer) get(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue)
    {
        return (Long) get(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        return (Float) get(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        return (Boolean) get(key, defValue);
    }

    @Override
    public synchronized boolean contains(String key)
    {
        return values.containsKey(key);
    }

    @Override
    public Editor edit()
    {
        // MMKV's edit returns the instance itself and each put writes at once; here the puts are
        // held in a separate editor until commit or apply.
        return new StagedEditor();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException("not in this stand-in");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
    {
        throw new UnsupportedOperationException("not in this stand-in");
    }

    /** Staged puts and removals (a null value), written to the store by commit. */
    private final class StagedEditor implements Editor
    {
        private final HashMap<String, Object> staged = new HashMap<>();
        private boolean clear;

        private synchronized Editor stage(String key, Object value)
        {
            staged.put(key, value);
            return this;
        }

        @Override
        public Editor putString(String key, String value)
        {
            return stage(key, value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values)
        {
            return stage(key, values == null ? null : new HashSet<>(values));
        }

        @Override
        public Editor putInt(String key, int value)
        {
            return stage(key, value);
        }

        @Override
        public Editor putLong(String key, long value)
        {
            return stage(key, value);
        }

        @Override
        public Editor putFloat(String key, float value)
        {
            return stage(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value)
        {
            return stage(key, value);
        }

        @Override
        public Editor remove(String key)
        {
            return stage(key, null);
        }

        @Override
        public synchronized Editor clear()
        {
            clear = true;
            return this;
        }

        @Override
        public boolean commit()
        {
            synchronized (MMKV.this) {
                synchronized (this) {
                    if (clear) values.clear();
                    for (Map.Entry<String, Object> edit : staged.entrySet()) {
                        if (edit.getValue() == null) values.remove(edit.getKey());
                        else values.put(edit.getKey(), edit.getValue());
                    }
                    staged.clear();
                    clear = false;
                }
            }
            return true;
        }

        @Override
        public void apply()
        {
            commit();
        }
    }
}
