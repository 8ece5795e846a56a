/*
 * Routes events to handlers registered per event class, and each handler runs on its own executor.
 * Until flushPendingEvents is first called, publish only queues events. The flush swaps the queue
 * for null, which switches publish to immediate delivery, and then replays the queued events in
 * arrival order. Subscriptions are guarded by the instance lock, while each type's handler map is
 * concurrent so that delivery can iterate it outside the lock.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventPublisher implements Publisher, Subscriber {

    @GuardedBy("this")
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType = new HashMap<>();
    private final Executor defaultExecutor;
    @GuardedBy("this")
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventPublisher(Executor executor) {
        this.defaultExecutor = executor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized(this) {
            // This check and add share the lock with the swap in flushPendingEvents, so an event
            // is either queued before the swap and replayed, or delivered directly.
            if(this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }

        // Delivery runs outside the lock and iterates a view of a ConcurrentHashMap, so a
        // subscribe or unsubscribe made during iteration does not throw.
        Iterator iterator = this.getSubscribers(event).iterator();

        while(iterator.hasNext()) {
            Entry<EventHandler<Object>, Executor> entry = (Entry)iterator.next();
            // Each handler is dispatched separately to its own executor, so the order and threads
            // of handling depend on those executors.
            entry.getValue().execute(() -> handleEvent(entry, event));
        }

    }

    // Delivers the event to the handler stored in the entry
    static void handleEvent(Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    private synchronized Set<Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = this.subscribersByType.get(event.getType());
        return handlers == null?Collections.emptySet():handlers.entrySet();
    }

    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if(!this.subscribersByType.containsKey(type)) {
            this.subscribersByType.put(type, new ConcurrentHashMap<>());
        }

        ((ConcurrentHashMap)this.subscribersByType.get(type)).put(handler, executor);
    }

    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        this.subscribe(type, this.defaultExecutor, handler);
    }

    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if(this.subscribersByType.containsKey(type)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.subscribersByType.get(type);
            handlers.remove(handler);
            // Removing an emptied type map makes getSubscribers return the empty set for that
            // type.
            if(handlers.isEmpty()) {
                this.subscribersByType.remove(type);
            }

        }
    }

    final void flushPendingEvents() {
        Queue events = null;
        synchronized(this) {
            if(this.pendingEvents != null) {
                events = this.pendingEvents;
                // Setting the queue to null under the lock makes every later publish deliver
                // directly; a second flush finds null and does nothing.
                this.pendingEvents = null;
            }
        }

        if(events != null) {
            Iterator iterator = events.iterator();

            while(iterator.hasNext()) {
                Event<?> event = (Event)iterator.next();
                // Replayed events go back through publish, which now takes the direct-delivery
                // path.
                this.publish(event);
            }
        }

    }
}
