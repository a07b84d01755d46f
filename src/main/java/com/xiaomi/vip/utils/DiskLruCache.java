/*
 * Stores up to valueCount strings per key as plain UTF-8 files named key, key.1, key.2 and so on,
 * directly in the cache directory, using each file's modification time as its recency. get reads
 * every file present and touches it. Editor.commit writes values through a temporary file and a
 * rename. flush sorts all files by modification time and deletes the oldest until the total length
 * fits maxSize. Nothing else trims the store, so callers must call flush. All directory work is
 * synchronized on the cache instance.
 */
package com.xiaomi.vip.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A string store in one directory, one file per key and value index. When the files grow past
 * maxSize, the least recently used ones are removed. A key may hold any character but white
 * space and the path separator.
 */
public class DiskLruCache {
    private static final String TEMP = ".tmp";

    private final File mDir;
    private final int mValueCount;
    private final long mMaxSize;

    private DiskLruCache(File dir, int valueCount, long maxSize) {
        mDir = dir;
        mValueCount = valueCount;
        mMaxSize = maxSize;
    }

    public static DiskLruCache open(File dir, int appVersion, int valueCount, long maxSize) throws IOException {
        // An existing directory is used as it is, and files already in it are read and counted by
        // flush.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new DiskLruCache(dir, valueCount, maxSize);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public synchronized Snapshot get(String key) throws IOException {
        // A key with only some indexes written still returns a snapshot; missing values read as
        // null.
        String[] values = new String[mValueCount];
        boolean found = false;
        for (int i = 0; i < mValueCount; i++) {
            File file = getFile(key, i);
            if (file.isFile()) {
                values[i] = read(file);
                // Touching the file on read is what marks it as recently used for flush.
                file.setLastModified(System.currentTimeMillis());
                found = true;
            }
        }
        return found ? new Snapshot(values) : null;
    }

    public Editor edit(String key) throws IOException {
        checkKey(key);
        return new Editor(key);
    }

    public synchronized boolean remove(String key) throws IOException {
        boolean removed = false;
        for (int i = 0; i < mValueCount; i++) {
            // True if any of the key's files was deleted; an unknown key gives false.
            removed |= getFile(key, i).delete();
        }
        return removed;
    }

    /**
     * Values are written when committed; this only trims the store to its size.
     */
    public synchronized void flush() throws IOException {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Oldest modification time first, so the loop below deletes the oldest files first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletes files in age order until the running total is at most mMaxSize. With files of
        // 40, 30 and 50 bytes, oldest first, and a maxSize of 60, the total of 120 drops to 80 and
        // then to 50 after the first two are deleted.
        for (int i = 0; size > mMaxSize && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    private File getFile(String key, int index) throws IOException {
        checkKey(key);
        // Index 0 uses the bare key, so for key a the files are a, a.1 and a.2.
        return new File(mDir, index == 0 ? key : key + "." + index);
    }

    private static void checkKey(String key) {
        // Rejects null, an empty key, and any key containing white space or a slash.
        if (key == null || key.isEmpty() || key.matches(".*[\\s/].*")) {
            throw new IllegalArgumentException("invalid key: \"" + key + "\"");
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int pos = 0;
            // Keeps reading until the buffer is full or the stream ends, since a single read may
            // return fewer bytes. Only the bytes actually read are decoded.
            for (int n; pos < bytes.length && (n = in.read(bytes, pos, bytes.length - pos)) > 0; ) {
                pos += n;
            }
            return new String(bytes, 0, pos, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public class Snapshot implements Closeable {
        private final String[] mValues;

        private Snapshot(String[] values) {
            mValues = values;
        }

        public String getString(int index) throws IOException {
            // Values are read in full by get, so a snapshot holds no open file and close has
            // nothing to do.
            return mValues[index];
        }

        @Override
        public void close() {
        }
    }

    public class Editor {
        private final String mKey;
        /**
         * Values never set stay null and are skipped by commit, which leaves that index's file as
         * it was.
         */
        private final String[] mValues = new String[mValueCount];

        private Editor(String key) {
            mKey = key;
        }

        public void set(int index, String value) throws IOException {
            mValues[index] = value;
        }

        /**
         * Writes each set value to a temporary file, then moves it in place.
         */
        public void commit() throws IOException {
            synchronized (DiskLruCache.this) {
                // Recreates the directory if it no longer exists.
                mDir.mkdirs();
                for (int i = 0; i < mValueCount; i++) {
                    if (mValues[i] == null) {
                        continue;
                    }
                    File file = getFile(mKey, i);
                    // The temporary file is named after the target plus .tmp in the same
                    // directory, so the rename stays within one directory.
                    File temp = new File(mDir, file.getName() + TEMP);
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        out.write(mValues[i].getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                    // A failed rename deletes the temporary file and stops; values at lower
                    // indexes stay committed.
                    if (!temp.renameTo(file)) {
                        temp.delete();
                        throw new IOException("cannot write " + file);
                    }
                }
            }
        }
    }
}
