/*
 * Declares access to a b4.a_2 scheduler, a reset and named result recording.
 */
package app.persistence;

public interface EventScheduler {

  b4.a_2 getScheduler();

  void reset();

  void recordResult(long value, b4.c_2.b_2 kind, String name);
}
