// Placeholder for androidx's RecyclerView, for builds and tests here: not the real library. Empty: the
// controller only checks that the class is on the class path, as the FAN SDK needs it.
package androidx.recyclerview.widget;

/**
 * Extends nothing here, unlike androidx's RecyclerView, which is a ViewGroup.
 */
public class RecyclerView {
}
