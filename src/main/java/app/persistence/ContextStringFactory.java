/*
 * Supplies a String built from a Context: get fetches the Context from contextProvider and calls
 * provide, which passes f_2.b(context) through a4.d_2.c along with a message for a null result.
 */
package app.persistence;

import android.content.Context;

public final class ContextStringFactory implements a4.b_2 {

  public final v6.a_2 contextProvider;

  @Override
  public String get() {
    return provide((Context) this.contextProvider.get());
  }

  public ContextStringFactory(v6.a_2 contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static ContextStringFactory create(v6.a_2 contextProvider) {
    return new ContextStringFactory(contextProvider);
  }

  public static String provide(Context context) {
    return (String) a4.d_2.c(f_2.b(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
