/*
 * Provider that builds a new m0_2 on each get call from five providers. The first four are
 * resolved at that moment, while the fifth is passed on as a provider so that m0_2 can fetch it
 * itself.
 */
package app.persistence;

public final class SchedulerFactory implements a4.b_2 {

  public final v6.a_2 firstSourceProvider;

  public final v6.a_2 secondSourceProvider;

  public final v6.a_2 thirdSourceProvider;

  public final v6.a_2 fourthSourceProvider;

  public final v6.a_2 lazySourceProvider;

  @Override
  public m0_2 get() {
    // The first two results are cast to i4.a_2 here, and the third and fourth are cast to e_2 and
    // t0_2 in newInstance. A provider of the wrong type fails with ClassCastException.
    return newInstance((i4.a_2) this.firstSourceProvider.get(), (i4.a_2) this.secondSourceProvider.get(),
        this.thirdSourceProvider.get(), this.fourthSourceProvider.get(), this.lazySourceProvider);
  }

  public SchedulerFactory(v6.a_2 firstSourceProvider, v6.a_2 secondSourceProvider, v6.a_2 thirdSourceProvider,
      v6.a_2 fourthSourceProvider, v6.a_2 lazySourceProvider) {
    this.firstSourceProvider = firstSourceProvider;
    this.secondSourceProvider = secondSourceProvider;
    this.thirdSourceProvider = thirdSourceProvider;
    this.fourthSourceProvider = fourthSourceProvider;
    this.lazySourceProvider = lazySourceProvider;
  }

  public static SchedulerFactory create(v6.a_2 firstSourceProvider, v6.a_2 secondSourceProvider,
      v6.a_2 thirdSourceProvider, v6.a_2 fourthSourceProvider, v6.a_2 lazySourceProvider) {
    return new SchedulerFactory(firstSourceProvider, secondSourceProvider, thirdSourceProvider, fourthSourceProvider,
        lazySourceProvider);
  }

  public static m0_2 newInstance(i4.a_2 firstSource, i4.a_2 secondSource, Object thirdSource, Object fourthSource,
      v6.a_2 lazySourceProvider) {
    return new m0_2(firstSource, secondSource, (e_2) thirdSource, (t0_2) fourthSource, lazySourceProvider);
  }
}
