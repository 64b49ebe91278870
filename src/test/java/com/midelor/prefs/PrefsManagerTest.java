/*
 * Robolectric tests of PrefsManager. Puts and removals are staged per name and seen only after
 * commit, and the commit-style put also commits values staged earlier. The default name reads and
 * writes the default MMKV store, and removeAsync runs on a looper thread named prefs_thread.
 */
package com.midelor.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mmkv.MMKV;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** PrefsManager stages, commits, reads and removes values per prefs name. */
@RunWith(RobolectricTestRunner.class)
public class PrefsManagerTest
{
    private PrefsManager prefs;

    @Before
    public void setUp() throws Exception
    {
        // Clears the private static singleton, so each test, and each repeated setUp call, gets a
        // fresh manager with nothing staged.
        Field instance = PrefsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        prefs = PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void stagedValuesAndRemovalsAreReadOnlyAfterCommit()
    {
        prefs.putInt("staged", "count", 3).putBoolean("staged", "flag", true);
        // Before the commit, the staged 3 is invisible and the read gives the int default 0.
        assertEquals(0, prefs.getInt("staged", "count"));
        assertFalse(prefs.getBoolean("staged", "flag", false));
        prefs.commit("staged");
        assertEquals(3, prefs.getInt("staged", "count"));
        assertTrue(prefs.getBoolean("staged", "flag", false));

        prefs.remove("staged", "count");
        // A staged removal leaves the committed 3 readable until the next commit.
        assertEquals(3, prefs.getInt("staged", "count"));
        prefs.commit("staged");
        assertEquals(0, prefs.getInt("staged", "count"));
    }

    @Test
    public void commitStylePutCommitsWhatWasStagedBeforeIntoTheNamesStore()
    {
        String defaultName = PrefsManager.getDefaultPrefsName(RuntimeEnvironment.getApplication());
        prefs.putString(defaultName, "name", "corner");
        prefs.putIntAndCommit(defaultName, "count", 4);
        assertEquals(4, prefs.getInt(defaultName, "count"));
        // The string staged earlier reached the default MMKV store, so the default prefs name maps
        // to that store.
        assertEquals("corner", MMKV.defaultMMKV().getString("name", null));
    }

    @Test
    public void defaultNameReadsAndCachesTheDefaultStoreBeforeAnyPut() throws Exception
    {
        String defaultName = PrefsManager.getDefaultPrefsName(RuntimeEnvironment.getApplication());
        MMKV.defaultMMKV().edit().putInt("stored", 6).putBoolean("on", true).commit();
        assertEquals(6, prefs.getInt(defaultName, "stored"));
        // A fresh manager, so the read of on comes from the store rather than from anything the
        // first manager cached.
        setUp();
        assertTrue(prefs.getBoolean(defaultName, "on", false));
        prefs.putIntAndCommit(defaultName, "later", 2);
        assertEquals(2, MMKV.defaultMMKV().getInt("later", 0));
    }

    @Test
    public void removeAsyncRemovesTheKeyOnPrefsThread()
    {
        prefs.putIntAndCommit("async", "count", 1);
        prefs.removeAsync("async", "count");
        // Idles only the prefs_thread looper, which runs the posted removal before the assertion.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("prefs_thread")) shadowOf(looper).idle();
        }
        assertEquals(0, prefs.getInt("async", "count"));
    }
}
