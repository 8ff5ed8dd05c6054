package app.random;

import j7.m_2;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends m7.a_2 {
  @Override
  public Random d() {
    // Bound to the calling thread; a ThreadLocalRandom instance must not be shared across threads.
    ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
    m_2.d(threadLocalRandom, "current()");
    return threadLocalRandom;
  }
}
