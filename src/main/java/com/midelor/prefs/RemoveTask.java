/*
 * A Runnable that removes one key through the Editor it was given and commits synchronously, so
 * the write happens on whichever thread runs it.
 */
package com.midelor.prefs;

import android.content.SharedPreferences.Editor;

/** Removes one key through the name's shared Editor and commits, on the thread that runs it. */
final class RemoveTask implements Runnable
{
    private final Editor editor;
    private final String key;

    RemoveTask(final PrefsManager manager, final Editor editor, final String key)
    {
        this.editor = editor;
        this.key = key;
    }

    @Override
    public void run()
    {
        editor.remove(key).commit();
    }
}
