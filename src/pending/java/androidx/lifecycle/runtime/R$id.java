/*
 * Holds the integer resource identifier named for a view tree's lifecycle owner.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
  public static int view_tree_lifecycle_owner = 2131297009;
}
