/*
 * Holds one static int identifier, fragment_container_view_tag, for code to reference.
 */
package androidx.fragment;

public abstract class R$id {
    public static int fragment_container_view_tag = 2131296383;
}
