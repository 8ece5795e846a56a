/*
 * Keeps a process-wide key/value store in which each entry carries a deadline on the
 * SystemClock.elapsedRealtime clock. A read made after that deadline drops the entry and returns
 * null. Values and deadlines live in two parallel maps keyed by the same string, which put fills
 * together and remove clears together.
 */
package com.app.grismobileagent.helpers;

import android.os.SystemClock;

import java.util.HashMap;

public class Cache {

    protected static Cache instance;
    /**
     * Default lifetime in milliseconds for put without an explicit time: 30 * 1000 = 30 seconds.
     */
    protected long mExpireTime = 30 * 1000;

    protected HashMap<String, Object> mCache;
    protected HashMap<String, Long> mExpirationTimes;

    protected Cache() {
        mCache = new HashMap<>();
        mExpirationTimes = new HashMap<>();
    }

    public static Cache getInstance() {

        if (instance == null)
            instance = new Cache();

        return instance;
    }

    public synchronized Object get(String key) {
        Object value = mCache.get(key);
        // A key with no recorded deadline gets 0 from getExpiryTime, so it counts as expired.
        // Example: a value stored at 1000 ms with the default lifetime gets a deadline of 31000,
        // so a read at 31000 or later removes it and returns null.
        if (value != null && elapsedRealtime() >= getExpiryTime(key)) {
            remove(key);
            value = null;
        }

        return value;
    }

    public synchronized Object put(String key, Object value) {
        return put(key, value, mExpireTime);
    }

    public synchronized Object put(String key, Object value, long expTime) {
        Object result = mCache.put(key, value);

        mExpirationTimes.put(key, elapsedRealtime() + expTime);
        return result;
    }

    long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    long getExpiryTime(String key) {
        Long expTime = mExpirationTimes.get(key);
        if (expTime == null) {
            return 0;
        } else {
            return expTime;
        }
    }

    void removeExpiryTime(String key) {
        mExpirationTimes.remove(key);
    }

    public Object remove(String key) {
        removeExpiryTime(key);
        return mCache.remove(key);
    }
}
