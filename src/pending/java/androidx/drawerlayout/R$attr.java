/*
 * Holds the integer resource identifier of the drawer layout style attribute.
 */
package androidx.drawerlayout;

public abstract class R$attr {
  public static int drawerLayoutStyle = 2130969012;
}
