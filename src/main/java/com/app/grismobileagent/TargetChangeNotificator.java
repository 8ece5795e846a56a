/*
 * Keeps a process-wide registry of callbacks, keyed first by target id and then by a string tag,
 * and calls them when targets are reported as changed. addListener and removeListener edit the
 * registry. notifyChanged walks the given ids and then the ALL_TARGETS bucket, so a listener
 * registered under ALL_TARGETS hears about every change.
 */
package com.app.grismobileagent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TargetChangeNotificator {
    /**
     * Listeners under this id run after every notifyChanged call, and they receive -1 rather than
     * the id that changed.
     */
    public static final long ALL_TARGETS = -1;

    private static HashMap<Long, HashMap<String, OnTargetChangeListener>> mListeners = new HashMap<>();

    public interface OnTargetChangeListener {
        void targetChange(long targetId);
    }

    /**
     * Registering the same listener again under a tag does nothing. A different listener replaces
     * the old one, so each tag holds at most one listener per target.
     */
    public static void addListener(long targetId, String viewIdTag, OnTargetChangeListener onTargetChangeListener) {
        HashMap<String, OnTargetChangeListener> targetLiteners = null;

        if (mListeners.containsKey(targetId)) {
            targetLiteners = mListeners.get(targetId);
        } else {
            targetLiteners = new HashMap<String, OnTargetChangeListener>();
            mListeners.put(targetId, targetLiteners);
        }

        if (targetLiteners.containsKey(viewIdTag)){
            if (targetLiteners.get(viewIdTag).equals(onTargetChangeListener)){
                return;
            } else {
                targetLiteners.remove(viewIdTag);
            }
        }
        targetLiteners.put(viewIdTag, onTargetChangeListener);
    }

    /**
     * After its last tag is removed, the inner map stays in place, empty.
     */
    public static void removeListener(long targetId, String viewIdTag) {
        HashMap<String, OnTargetChangeListener> targetLiteners = null;

        if (mListeners.containsKey(targetId)) {
            targetLiteners = mListeners.get(targetId);
        } else {
            return;
        }

        if (targetLiteners.containsKey(viewIdTag)){
            targetLiteners.remove(viewIdTag);
        }
    }

    /**
     * A duplicated id notifies its listeners once per occurrence. With no ids, only the
     * ALL_TARGETS listeners run.
     */
    public static void notifyChanged(Long ... targetIds) {
        for (Long targetId : targetIds){
            notifyTargetChanged(targetId);
        }
        // notify all
        notifyTargetChanged(ALL_TARGETS);
    }

    private static void notifyTargetChanged(long targetId) {
        // Id 0 never notifies anyone, even if listeners were registered under it.
        if (targetId == 0) return;

        HashMap<String, OnTargetChangeListener> targetLiteners = null;

        if (mListeners.containsKey(targetId)) {
            targetLiteners = mListeners.get(targetId);
        } else {
            return;
        }

        // The listeners are copied first, so a callback may add or remove listeners without
        // disturbing this loop.
        ArrayList<OnTargetChangeListener> listeners = new ArrayList<>(targetLiteners.values());

        for (OnTargetChangeListener targetListener : listeners){
            targetListener.targetChange(targetId);
        }
    }
}
