package adsystem;

/**
 * Ad networks; ordinals are the engine's network ids.
 */
public enum AdSystem { asUnity, asAdMob, asTapligh, asFacebook, asAppLovin }
