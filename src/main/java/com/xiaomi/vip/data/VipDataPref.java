/*
 * Wraps SharedPreferences for one named store, optionally one file per signed-in account named by
 * appending the user id. Strings the compressor accepts are stored under name+"_zip" and read back
 * when the plain key is empty, while numbers and booleans live under name+"_update". Unless sync
 * editing is set, edits made on the main thread are committed on a background thread. After each
 * commit a runnable posts the matching listener call to the UI thread. With no signed-in user
 * every read returns its default and every write is dropped.
 */
package com.xiaomi.vip.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.CompressUtils;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.VipUtils;

public class VipDataPref {
    private static final String ZIP_POST = "_zip";
    private static final String UpdatePostFix = "_update";

    /**
     * volatile so a lazily created or user-switched instance is visible to other threads.
     */
    private volatile SharedPreferences mPref;

    private final String mName;
    private final boolean mSyncEdit;
    private final boolean mAccountRelated;

    private String mPrefName;
    private OnDataEditListener mDataEditListener;

    public VipDataPref(String name) {
        this(name, false, true);
    }

    public VipDataPref(String name, boolean syncEdit, boolean accountRelated) {
        mName = name;
        mSyncEdit = syncEdit;
        mAccountRelated = accountRelated;
    }

    public void setDataEditListener(OnDataEditListener dataEditListener) {
        mDataEditListener = dataEditListener;
    }

    /**
     * Non-account stores open the file once. Account stores compare the user-specific name under
     * the lock and reopen only when it changes, e.g. from mName+"1" to mName+"2". The local
     * shadows the field, so the value returned is the one read here.
     */
    private SharedPreferences getPref() {
        SharedPreferences mPref;
        if (!mAccountRelated) {
            if (this.mPref != null) {
                mPref = this.mPref;
            } else {
                this.mPref = MiVipAppDelegate.getApp().getSharedPreferences(mName, Context.MODE_PRIVATE);
                mPref = this.mPref;
            }
        } else {
            String userId = AccountHelper.getCurUserId();
            if (userId != null) {
                String name = mName + userId;
                synchronized (this) {
                    if (!name.equals(mPrefName)) { //user id changed
                        mPrefName = name;
                        this.mPref = MiVipAppDelegate.getApp().getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
                    }
                }
                mPref = this.mPref;
            } else {
                mPref = null;
            }
        }
        return mPref;
    }

    public void remove(String name) {
        remove(name, true);
    }

    public void remove(String name, boolean includeCompressed) {
        SharedPreferences pref = getPref();
        if (pref != null) {
            // Three separate edits: the plain key, which alone notifies the listener; the _update
            // key; and, unless excluded, the compressed copy.
            save(pref.edit().remove(name), new PostRemoveOnUIThread(name));
            save(pref.edit().remove(name + UpdatePostFix), null);
            if (includeCompressed) {
                save(pref.edit().remove(name + ZIP_POST), null);
            }
        }
    }

    public String getString(String name) {
        SharedPreferences pref = getPref();
        if (pref != null) {
            String string = pref.getString(name, "");
            // An empty plain value means the string, if any, was stored compressed.
            if (string.length() <= 0) {
                string = getCompressedString(name);
            }
            return string;
        }
        return "";
    }

    public void setString(final String name, final String content) {
        final SharedPreferences pref = getPref();
        if (pref != null) {
            Runnable postSave = new PostSaveOnUIThread(name, content);
            // CompressUtils.shouldCompress picks the form; both paths clear the other form's key
            // so a stale copy cannot be read.
            if (CompressUtils.shouldCompress(content)) {
                saveCompressedString(name, content, postSave);
            } else {
                saveOriginString(pref, name, content, postSave);
            }
        }
    }

    String getCompressedString(String name) {
        SharedPreferences pref = getPref();
        // The user may be gone since getString's own getPref(), as VipDataStore allows for.
        String compress = pref == null ? "" : pref.getString(name + ZIP_POST, "");
        return compress.length() > 0 ? CompressUtils.decompressData(compress) : "";
    }

    void saveCompressedString(final String name, final String content, final Runnable postSave) {
        // Compression is moved off the main thread by calling this method again in the background.
        // The else branch therefore runs either with sync editing or off the main thread, where
        // save commits inline.
        if (!mSyncEdit && VipUtils.isInMainThread()) {
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    saveCompressedString(name, content, postSave);
                }
            });
        } else {
            // Drops the plain and _update copies first, since a leftover plain value would be read
            // ahead of the compressed one. Passing false keeps the _zip key, which is overwritten
            // below.
            remove(name, false);

            SharedPreferences pref = getPref();
            if (pref == null) {
                return;
            }
            String compressed = CompressUtils.compressData(content);
            // Falls back to the plain form when compression fails or does not shrink the text,
            // e.g. 1000 characters compressing to 1200.
            if (compressed == null || compressed.length() >= content.length()) {
                saveOriginString(pref, name, content, postSave);
            } else {
                save(pref.edit().putString(name + ZIP_POST, compressed), postSave);
            }
        }
    }

    void saveOriginString(SharedPreferences pref, String name, String content, Runnable postSave) {
        // Removing the _zip copy in the same edit matters even for empty content. getString falls
        // back to the _zip key whenever the plain value is empty, so an old compressed value would
        // otherwise come back.
        save(pref.edit().remove(name + ZIP_POST).putString(name, content), postSave);
    }

    private void save(final SharedPreferences.Editor editor, final Runnable postSave) {
        // postSave runs only after commit returns, on the same thread, on either path.
        if (!mSyncEdit && VipUtils.isInMainThread()) {
            RunnableHelper.runInBackground(new Runnable() {
                @Override
                public void run() {
                    editor.commit();
                    if (postSave != null) {
                        postSave.run();
                    }
                }
            });
        } else {
            editor.commit();
            if (postSave != null) {
                postSave.run();
            }
        }
    }

    public long getLong(String name) {
        SharedPreferences pref = getPref();
        // Read from name+"_update"; 0 when absent or when there is no user.
        return pref != null ? pref.getLong(name + UpdatePostFix, 0) : 0L;
    }

    public void setLong(final String name, final long data) {
        final SharedPreferences pref = getPref();
        if (pref != null) {
            save(pref.edit().putLong(name + UpdatePostFix, data), new PostSaveOnUIThread(name, data));
        }
    }

    public int getInt(String name) {
        SharedPreferences pref = getPref();
        return pref != null ? pref.getInt(name + UpdatePostFix, 0) : 0;
    }

    public void setInt(final String name, final int data) {
        final SharedPreferences pref = getPref();
        if (pref != null) {
            save(pref.edit().putInt(name + UpdatePostFix, data), new PostSaveOnUIThread(name, data));
        }
    }

    public boolean getBoolean(String name) {
        SharedPreferences pref = getPref();
        return pref != null && pref.getBoolean(name + UpdatePostFix, false);
    }

    public void setBoolean(final String name, final boolean data) {
        final SharedPreferences pref = getPref();
        if (pref != null) {
            save(pref.edit().putBoolean(name + UpdatePostFix, data), new PostSaveOnUIThread(name, data));
        }
    }

    /**
     * Clears only the current user's file, or the single shared file, and then notifies onCleared.
     */
    public void clear() {
        SharedPreferences pref = getPref();
        if (pref != null) {
            save(pref.edit().clear(), new PostClearOnUIThread());
        }
    }

    /**
     * Forces the next getPref to reopen the file; synchronized to pair with the name check in
     * getPref.
     */
    public synchronized void reset() {
        mPrefName = null;
        mPref = null;
    }

    /**
     * The Post runnables run on the committing thread and hop to the UI thread. The listener is
     * read there, so one set or cleared in between is the one used.
     */
    private class PostClearOnUIThread implements Runnable {
        @Override
        public void run() {
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    OnDataEditListener listener = mDataEditListener;
                    if (listener != null) {
                        listener.onCleared();
                    }
                }
            });
        }
    }

    private class PostRemoveOnUIThread implements Runnable {
        private final String mName;

        public PostRemoveOnUIThread(String name) {
            mName = name;
        }

        @Override
        public void run() {
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    OnDataEditListener listener = mDataEditListener;
                    if (listener != null) {
                        listener.onRemoved(mName);
                    }
                }
            });
        }
    }

    private class PostSaveOnUIThread implements Runnable {
        private final String mName;
        private final Object mContent;

        public PostSaveOnUIThread(String name, Object content) {
            mName = name;
            mContent = content;
        }

        @Override
        public void run() {
            RunnableHelper.runInUIThread(new Runnable() {
                @Override
                public void run() {
                    OnDataEditListener listener = mDataEditListener;
                    if (listener != null) {
                        listener.onSetDone(mName, mContent);
                    }
                }
            });
        }
    }

    public interface OnDataEditListener {
        void onSetDone(String name, Object data);

        void onCleared();

        void onRemoved(String name);
    }

    /**
     * No-op implementation to extend when only some callbacks are needed.
     */
    public static class OnDataEditHandler implements OnDataEditListener {

        @Override
        public void onSetDone(String name, Object data) {
        }

        @Override
        public void onCleared() {

        }

        @Override
        public void onRemoved(String name) {

        }
    }
}
