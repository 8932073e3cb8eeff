/*
 * Holds integer resource identifiers for three fast-scroll dimensions: thickness, margin and
 * minimum range.
 */
package androidx.recyclerview;

public abstract class R$dimen {
  public static int fastscroll_default_thickness = 2131165337;
  
  public static int fastscroll_margin = 2131165338;
  
  public static int fastscroll_minimum_range = 2131165339;
}
