/*
 * Backs Kotlin's platform Random with the calling thread's ThreadLocalRandom, fetched on each
 * getImpl call so each thread gets its own generator.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends kotlin.random.AbstractPlatformRandom {
  @Override
  public Random getImpl() {
    ThreadLocalRandom threadLocalRandom = ThreadLocalRandom.current();
    Intrinsics.checkNotNullExpressionValue(threadLocalRandom, "current()");
    return threadLocalRandom;
  }
}
