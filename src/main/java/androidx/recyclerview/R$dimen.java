/*
 * Six static int identifiers for dimension resources: three for fast scrolling, and three for drag
 * scroll speed and swipe velocity.
 */
package androidx.recyclerview;

public abstract class R$dimen {
    public static int fastscroll_default_thickness = 2131165274;
    public static int fastscroll_margin = 2131165275;
    public static int fastscroll_minimum_range = 2131165276;
    public static int item_touch_helper_max_drag_scroll_per_frame = 2131165284;
    public static int item_touch_helper_swipe_escape_max_velocity = 2131165285;
    public static int item_touch_helper_swipe_escape_velocity = 2131165286;
}
