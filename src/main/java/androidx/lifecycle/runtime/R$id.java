/*
 * Declares one id resource constant for this library package.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static final int view_tree_lifecycle_owner = 2131297043;
}
