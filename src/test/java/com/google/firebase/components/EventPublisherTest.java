/*
 * Checks Firebase's EventPublisher with a default executor that only queues tasks in `later`, so
 * each test decides when default subscribers run. The first test shows delivery by type. A
 * subscriber given Runnable::run gets a String event at once. The default subscriber gets it only
 * when `later` is drained. Integer events reach neither, and an unsubscribed handler gets nothing
 * more. The second test shows that events published before flushPendingEvents are held, then
 * delivered in order by the flush.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J31 (EventPublisher is package-private, hence this package). */
public class EventPublisherTest {
	final List<Runnable> later = new ArrayList<>();
	final EventPublisher publisher = new EventPublisher(later::add); // the default executor runs when the test says
	final List<String> got = new ArrayList<>();

	@Test
	public void subscribersGetTheEventsOfTheirTypeOnTheirExecutor() {
		// Flushing first means the publishes below are delivered at once rather than held for a
		// flush.
		publisher.flushPendingEvents();
		publisher.subscribe(String.class, e -> got.add("default " + e.getPayload()));
		EventHandler<String> direct = e -> got.add("direct " + e.getPayload());
		publisher.subscribe(String.class, Runnable::run, direct);
		publisher.publish(new Event<>(String.class, "x"));
		publisher.publish(new Event<>(Integer.class, 1));
		assertEquals(Arrays.asList("direct x"), got);
		later.forEach(Runnable::run);
		assertEquals(Arrays.asList("direct x", "default x"), got);

		later.clear();
		publisher.unsubscribe(String.class, direct);
		publisher.publish(new Event<>(String.class, "y"));
		later.forEach(Runnable::run);
		assertEquals(Arrays.asList("direct x", "default x", "default y"), got);
	}

	@Test
	public void eventsPublishedBeforeTheFlushWaitForIt() {
		publisher.publish(new Event<>(String.class, "1"));
		publisher.publish(new Event<>(String.class, "2"));
		publisher.subscribe(String.class, Runnable::run, e -> got.add(e.getPayload()));
		assertTrue(got.isEmpty());
		publisher.flushPendingEvents();
		assertEquals(Arrays.asList("1", "2"), got);
		publisher.publish(new Event<>(String.class, "3"));
		publisher.flushPendingEvents();
		assertEquals(Arrays.asList("1", "2", "3"), got);
	}
}
