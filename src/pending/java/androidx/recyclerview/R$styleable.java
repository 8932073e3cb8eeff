/*
 * Holds attribute-identifier arrays for several styleable groups, plus index fields that pick
 * single entries of the RecyclerView array, all assigned by the static initializer when the class
 * is first initialized.
 */
package androidx.recyclerview;

public abstract class R$styleable {
  public static int[] ColorStateListItem;
  
  public static int[] FontFamily;
  
  public static int[] FontFamilyFont;
  
  public static int[] GradientColor;
  
  public static int[] GradientColorItem;
  
  /**
   * These int fields are positions inside the RecyclerView array, not resource identifiers
   * themselves, and the static block sets their values.
   */
  public static int RecyclerView_android_clipToPadding;
  
  public static int RecyclerView_android_descendantFocusability;
  
  public static int RecyclerView_android_orientation;
  
  public static int RecyclerView_fastScrollEnabled;
  
  public static int RecyclerView_fastScrollHorizontalThumbDrawable;
  
  public static int RecyclerView_fastScrollHorizontalTrackDrawable;
  
  public static int RecyclerView_fastScrollVerticalThumbDrawable;
  
  public static int RecyclerView_fastScrollVerticalTrackDrawable;
  
  public static int RecyclerView_layoutManager;
  
  public static int[] RecyclerView;
  
  public static int RecyclerView_reverseLayout;
  
  public static int RecyclerView_spanCount;
  
  public static int RecyclerView_stackFromEnd;
  
  static {
    ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968628, 2130969278 };
    FontFamily = new int[] { 2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137 };
    FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969128, 2130969138, 2130969139, 2130969140, 2130969970 };
    GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    GradientColorItem = new int[] { 16843173, 16844052 };
    // Twelve entries, so the valid positions run 0 through 11, and each of the twelve index fields
    // below takes a distinct one.
    RecyclerView = new int[] { 16842948, 16842987, 16842993, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969292, 2130969648, 2130969716, 2130969731 };
    // The android_ indices are 0 to 2 and select the first three entries; for example,
    // RecyclerView[RecyclerView_android_clipToPadding] is RecyclerView[1], the second element.
    RecyclerView_android_clipToPadding = 1;
    RecyclerView_android_descendantFocusability = 2;
    RecyclerView_android_orientation = 0;
    // The fast-scroll indices run 3 to 7 in sequence, covering entries four through eight of the
    // array.
    RecyclerView_fastScrollEnabled = 3;
    RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    RecyclerView_fastScrollVerticalThumbDrawable = 6;
    RecyclerView_fastScrollVerticalTrackDrawable = 7;
    RecyclerView_layoutManager = 8;
    RecyclerView_reverseLayout = 9;
    RecyclerView_spanCount = 10;
    RecyclerView_stackFromEnd = 11;
  }
}
