package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * The runnable EventPublisher.publish hands to a subscriber's executor: it delivers the event to
 * the entry's handler.
 */
final class zzi implements Runnable {
    private final Map.Entry entry;
    private final Event event;

    private zzi(Map.Entry entry, Event event) {
        this.entry = entry;
        this.event = event;
    }

    static Runnable zza(Map.Entry entry, Event event) {
        return new zzi(entry, event);
    }

    @Override
    public void run() {
        EventPublisher.handleEvent(entry, event);
    }
}
