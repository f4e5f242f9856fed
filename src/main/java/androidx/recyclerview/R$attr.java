/*
 * Holds a single static int attribute identifier, recyclerViewStyle, for lookups.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130968789;
}
