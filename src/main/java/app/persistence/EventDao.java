/*
 * Closeable event store in which store saves an event for a transport context and returns a k_2.
 * The other methods load, reschedule, mark as sent, count and delete events.
 */
package app.persistence;

import java.io.Closeable;

import y3.p_2;

public interface EventDao extends Closeable {

  Iterable loadAll();

  k_2 store(p_2 transportContext, y3.i_2 event);

  Iterable loadPending(p_2 transportContext);

  void updateNextAttempt(p_2 transportContext, long timestamp);

  boolean hasPendingEvents(p_2 transportContext);

  void markAsSent(Iterable events);

  int getEventCount();

  long getMaxEventId(p_2 transportContext);

  void deleteEvents(Iterable events);
}
