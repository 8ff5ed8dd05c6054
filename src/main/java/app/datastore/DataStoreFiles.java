/*
 * Resolves fileName under a datastore folder in the app's private files directory, reached through
 * the application context.
 */
package app.datastore;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public abstract class DataStoreFiles {
  public static final File getDataStoreFile(Context context, String fileName) {
    Intrinsics.checkNotNullParameter(context, "<this>");
    Intrinsics.checkNotNullParameter(fileName, "fileName");

    return new File(context.getApplicationContext().getFilesDir(), Intrinsics.stringPlus("datastore/", fileName));
  }
}
