/*
 * Pairs the RecyclerView attribute identifier array with index constants that name each position
 * in it. Indices 0 through 11 cover all twelve entries, so RecyclerView_spanCount = 10 selects the
 * eleventh.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static int[] RecyclerView;
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation = 0;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;

    static {
        // The array is assigned in the static initialiser, and its entry order must stay aligned
        // with the index constants above; for example, index 0 is read as
        // RecyclerView_android_orientation.
        int[] iArr = {16842948, 16842987, 16842993, 2130968704, 2130968705, 2130968706, 2130968707,
                2130968708, 2130968740, 2130968790, 2130968803, 2130968809};
        RecyclerView = iArr;
    }
}
