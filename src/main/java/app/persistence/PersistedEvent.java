/*
 * Immutable k_2 record of an id, a transport context and an event, returned by c, d and b. equals
 * compares against any k_2 through those three accessors.
 */
package app.persistence;

import y3.p_2;

public final class PersistedEvent extends k_2 {

  public final long id;
  public final p_2 transportContext;
  public final y3.i_2 event;

  public PersistedEvent(long id, p_2 transportContext, y3.i_2 event) {
    this.id = id;
    // A null context or event is rejected here, which lets equals and hashCode call methods on
    // them without checks.
    if (transportContext == null) {
      throw new NullPointerException("Null transportContext");
    }
    this.transportContext = transportContext;
    if (event == null) {
      throw new NullPointerException("Null event");
    }
    this.event = event;
  }

  @Override
  public long c() {
    return id;
  }

  @Override
  public p_2 d() {
    return transportContext;
  }

  @Override
  public y3.i_2 b() {
    return event;
  }

  @Override
  public String toString() {
    return "PersistedEvent{"
        + "id=" + id + ", "
        + "transportContext=" + transportContext + ", "
        + "event=" + event
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof k_2) {
      k_2 that = (k_2) o;
      return (this.id == that.c())
           && (this.transportContext.equals(that.d()))
           && (this.event.equals(that.b()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The long id is folded to an int by XORing its high and low halves, then mixed in with
    // multiply-by-1000003 steps; an id of 1 contributes 1.
    h ^= (int) ((this.id >>> 32) ^ this.id);
    h *= 1000003;
    h ^= this.transportContext.hashCode();
    h *= 1000003;
    h ^= this.event.hashCode();
    return h;
  }

}
