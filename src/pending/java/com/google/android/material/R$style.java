/*
 * Maps Material Components, Material3, Design and AppCompat style names to integer style resource
 * ids, one public static field each, in an abstract class with no methods. The fields are not
 * final, so they are not compile-time constants: each use reads the current value, and code that
 * assigns one changes it for every later reader in the process.
 */
package com.google.android.material;

public abstract class R$style {
    public static int CardView = 2131951905;
    public static int MaterialAlertDialog_MaterialComponents = 2131951919;
    public static int ShapeAppearance_M3_Sys_Shape_Corner_Full = 2131952032;
    public static int TextAppearance_AppCompat_Caption = 2131952079;
    public static int TextAppearance_Design_CollapsingToolbar_Expanded = 2131952133;
    public static int TextAppearance_Design_Tab = 2131952143;
    public static int TextAppearance_MaterialComponents_Badge = 2131952180;
    public static int Theme_Design_Light_BottomSheetDialog = 2131952226;
    public static int Widget_AppCompat_AutoCompleteTextView = 2131952430;
    /**
     * Widget_Design ids from AppBarLayout to ScrimInsetsFrameLayout are consecutive, each one
     * above the previous; TabLayout's is two above ScrimInsetsFrameLayout's.
     */
    public static int Widget_Design_AppBarLayout = 2131952495;
    public static int Widget_Design_BottomNavigationView = 2131952496;
    public static int Widget_Design_BottomSheet_Modal = 2131952497;
    public static int Widget_Design_CollapsingToolbar = 2131952498;
    public static int Widget_Design_FloatingActionButton = 2131952499;
    public static int Widget_Design_NavigationView = 2131952500;
    public static int Widget_Design_ScrimInsetsFrameLayout = 2131952501;
    public static int Widget_Design_TabLayout = 2131952503;
    public static int Widget_Design_TextInputEditText = 2131952504;
    public static int Widget_Design_TextInputLayout = 2131952505;
    public static int Widget_Material3_BottomSheet_DragHandle = 2131952522;
    public static int Widget_Material3_CompoundButton_MaterialSwitch = 2131952570;
    public static int Widget_Material3_SearchBar = 2131952642;
    public static int Widget_Material3_SearchView = 2131952644;
    public static int Widget_Material3_SideSheet = 2131952647;
    /**
     * Badge appears twice, under TextAppearance_MaterialComponents and Widget_MaterialComponents,
     * as separate styles with separate ids.
     */
    public static int Widget_MaterialComponents_Badge = 2131952689;
    public static int Widget_MaterialComponents_BottomAppBar = 2131952690;
    public static int Widget_MaterialComponents_Button = 2131952698;
    public static int Widget_MaterialComponents_CardView = 2131952710;
    public static int Widget_MaterialComponents_ChipGroup = 2131952716;
    /**
     * Fields follow name order, in which '_' sorts after letters, so Chip_Action comes after
     * ChipGroup; it is the one field whose value is lower than the field above it.
     */
    public static int Widget_MaterialComponents_Chip_Action = 2131952712;
    public static int Widget_MaterialComponents_CircularProgressIndicator = 2131952717;
    public static int Widget_MaterialComponents_CompoundButton_CheckBox = 2131952722;
    public static int Widget_MaterialComponents_CompoundButton_RadioButton = 2131952723;
    public static int Widget_MaterialComponents_CompoundButton_Switch = 2131952724;
    public static int Widget_MaterialComponents_ExtendedFloatingActionButton_Icon = 2131952726;
    public static int Widget_MaterialComponents_LinearProgressIndicator = 2131952729;
    public static int Widget_MaterialComponents_MaterialButtonToggleGroup = 2131952730;
    public static int Widget_MaterialComponents_MaterialCalendar = 2131952731;
    public static int Widget_MaterialComponents_MaterialDivider = 2131952755;
    public static int Widget_MaterialComponents_NavigationRailView = 2131952756;
    public static int Widget_MaterialComponents_ProgressIndicator = 2131952766;
    public static int Widget_MaterialComponents_ShapeableImageView = 2131952767;
    public static int Widget_MaterialComponents_Slider = 2131952768;
    public static int Widget_MaterialComponents_TimePicker_Clock = 2131952790;
    public static int Widget_MaterialComponents_Toolbar = 2131952798;
    public static int Widget_MaterialComponents_Tooltip = 2131952802;
}
