/*
 * Groups arrays of attribute identifiers with int constants that name positions inside those
 * arrays, so an attribute is read by its index rather than by its raw identifier.
 */
package androidx.fragment;

public abstract class R$styleable {
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968617, 2130968737};
    public static int[] FontFamily = {2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717,
            2130968718};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968710, 2130968719,
            2130968720, 2130968721, 2130968862};
    public static int[] Fragment = {16842755, 16842960, 16842961};
    public static int Fragment_android_id = 1;
    /**
     * Never assigned, so it defaults to 0 and selects the first Fragment entry;
     * Fragment_android_id = 1 picks the second and Fragment_android_tag = 2 the third of three.
     */
    public static int Fragment_android_name;
    public static int Fragment_android_tag = 2;
    public static int[] FragmentContainerView = {16842755, 16842961};
    public static int FragmentContainerView_android_name;
    public static int FragmentContainerView_android_tag = 1;
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275,
            16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
}
