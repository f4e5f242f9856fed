/*
 * Holds one static int identifier, view_tree_lifecycle_owner, for view lookups.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static int view_tree_lifecycle_owner = 2131296579;
}
