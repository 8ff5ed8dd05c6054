package app.datastore;

import android.content.Context;

import j7.m_2;

import java.io.File;

public abstract class DataStoreFiles {
  public static final File getDataStoreFile(Context context, String fileName) {
    m_2.e(context, "<this>");
    m_2.e(fileName, "fileName");

    // Always resolved under the application context's files dir, whatever Context is passed.
    return new File(context.getApplicationContext().getFilesDir(), m_2.k("datastore/", fileName));
  }
}
