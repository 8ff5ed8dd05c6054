/*
 * Holds the resource id of the string that AppInitializer compares meta-data values against.
 */
package app.startup;

public abstract class StartupResources {
  public static int metadataKeyResId = 2131689499;
}
