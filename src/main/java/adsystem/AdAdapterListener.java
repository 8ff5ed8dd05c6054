/*
 * Callback type an AdAdapter receives through setListener; it declares no methods.
 */
package adsystem;

public interface AdAdapterListener {
}
