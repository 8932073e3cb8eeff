/*
 * Holds attribute-identifier arrays for several styleable groups, plus one index into the
 * DrawerLayout array, all assigned by the static initializer when the class is first initialized.
 */
package androidx.drawerlayout;

public abstract class R$styleable {
  public static int[] ColorStateListItem;
  
  public static int DrawerLayout_elevation;
  
  public static int[] DrawerLayout;
  
  public static int[] FontFamily;
  
  public static int[] FontFamilyFont;
  
  public static int[] GradientColor;
  
  public static int[] GradientColorItem;
  
  static {
    // The arrays are built here rather than at their declarations, so each field is set once when
    // the class is initialized.
    ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968628, 2130969278 };
    DrawerLayout = new int[] { 2130969023 };
    // Index into DrawerLayout; that array has a single entry, so 0 is its only valid position.
    DrawerLayout_elevation = 0;
    FontFamily = new int[] { 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137 };
    FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969128, 2130969138, 2130969139, 2130969140, 2130969970 };
    GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    GradientColorItem = new int[] { 16843173, 16844052 };
  }
}
