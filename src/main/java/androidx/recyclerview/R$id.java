/*
 * Holds one static int identifier, item_touch_helper_previous_elevation, for lookups.
 */
package androidx.recyclerview;

public abstract class R$id {
    public static int item_touch_helper_previous_elevation = 2131296406;
}
