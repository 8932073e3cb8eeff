package ng.max.slideview;

public final class R
{
	public static abstract class color
	{
		public static int sv_button_color_default = 0x7f06032e;
		public static int sv_stroke_color_default = 0x7f060330;
	}

	public static abstract class drawable
	{
		public static int sv_ic_chevron_double_right = 0x7f0801dc;
		public static int sv_view_bg = 0x7f0801df;
	}

	public static abstract class id
	{
		public static int buttonBackground = 0x7f090082;
		public static int buttonImage = 0x7f090083;
		public static int sv_slider = 0x7f09028f;
		public static int sv_text = 0x7f090290;
	}

	public static abstract class layout
	{
		public static int sv_slide_view = 0x7f0c00c2;
	}

	public static abstract class styleable
	{
		public static int SlideView_sv_animateSlideText = 0x00000000;
		public static int SlideView_sv_buttonBackgroundColor = 0x00000001;
		public static int SlideView_sv_buttonImage = 0x00000002;
		public static int SlideView_sv_buttonImageDisabled = 0x00000003;
		public static int SlideView_sv_reverseSlide = 0x00000004;
		public static int SlideView_sv_slideBackgroundColor = 0x00000005;
		public static int SlideView_sv_slideText = 0x00000006;
		public static int SlideView_sv_slideTextColor = 0x00000007;
		public static int SlideView_sv_slideTextSize = 0x00000008;
		public static int SlideView_sv_strokeColor = 0x00000009;

		public static int[] ActionBar =
				{
						0x7f04004f, 0x7f040056, 0x7f040057, 0x7f040153,
						0x7f040154, 0x7f040155, 0x7f040156, 0x7f040157,
						0x7f040158, 0x7f040181, 0x7f04019c, 0x7f04019d,
						0x7f0401bf, 0x7f04024c, 0x7f040254, 0x7f04025a,
						0x7f04025b, 0x7f040277, 0x7f04028d, 0x7f0402a6,
						0x7f040329, 0x7f0403cf, 0x7f040406, 0x7f040419,
						0x7f04041a, 0x7f0404a1, 0x7f0404a5, 0x7f04053e,
						0x7f04054c
				};
		public static int[] ActionBarLayout =
				{
						0x010100b3
				};
		public static int[] ActionMenuItemView =
				{
						0x0101013f
				};
		public static int[] ActionMode =
				{
						0x7f04004f, 0x7f040056, 0x7f0400f9, 0x7f04024c,
						0x7f0404a5, 0x7f04054c
				};
		public static int[] ActivityChooserView =
				{
						0x7f0401e2, 0x7f040294
				};
		public static int[] AlertDialog =
				{
						0x010100f2, 0x7f04009a, 0x7f04009d, 0x7f04031d,
						0x7f04031e, 0x7f0403cb, 0x7f040462, 0x7f04046a
				};
		public static int[] AppCompatImageView =
				{
						0x01010119, 0x7f040482, 0x7f04053b, 0x7f04053c
				};
		public static int[] AppCompatSeekBar =
				{
						0x01010142, 0x7f040535, 0x7f040536, 0x7f040537
				};
		public static int[] AppCompatTextHelper =
				{
						0x01010034, 0x0101016d, 0x0101016e, 0x0101016f,
						0x01010170, 0x01010392, 0x01010393
				};
		public static int[] AppCompatTextView =
				{
						0x01010034, 0x7f040048, 0x7f040049, 0x7f04004a,
						0x7f04004b, 0x7f04004c, 0x7f0401a9, 0x7f0401aa,
						0x7f0401ab, 0x7f0401ac, 0x7f0401ae, 0x7f0401af,
						0x7f0401b0, 0x7f0401b1, 0x7f0401c3, 0x7f040205,
						0x7f040229, 0x7f040233, 0x7f0402c3, 0x7f040316,
						0x7f0404e0, 0x7f040517
				};
		public static int[] AppCompatTheme =
				{
						0x01010057, 0x010100ae, 0x7f040002, 0x7f040003,
						0x7f040004, 0x7f040005, 0x7f040006, 0x7f040007,
						0x7f040008, 0x7f040009, 0x7f04000a, 0x7f04000b,
						0x7f04000c, 0x7f04000d, 0x7f04000e, 0x7f040010,
						0x7f040011, 0x7f040012, 0x7f040013, 0x7f040014,
						0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018,
						0x7f040019, 0x7f04001a, 0x7f04001b, 0x7f04001c,
						0x7f04001d, 0x7f04001e, 0x7f04001f, 0x7f040020,
						0x7f040021, 0x7f040022, 0x7f040028, 0x7f04002c,
						0x7f04002d, 0x7f04002e, 0x7f04002f, 0x7f040046,
						0x7f04007f, 0x7f040092, 0x7f040093, 0x7f040094,
						0x7f040095, 0x7f040096, 0x7f04009f, 0x7f0400a0,
						0x7f0400c3, 0x7f0400ce, 0x7f040106, 0x7f040107,
						0x7f040108, 0x7f04010a, 0x7f04010b, 0x7f04010c,
						0x7f04010d, 0x7f040128, 0x7f04012a, 0x7f040140,
						0x7f040162, 0x7f040193, 0x7f040198, 0x7f040199,
						0x7f04019f, 0x7f0401a4, 0x7f0401b6, 0x7f0401b7,
						0x7f0401bb, 0x7f0401bc, 0x7f0401be, 0x7f04025a,
						0x7f040286, 0x7f040319, 0x7f04031a, 0x7f04031b,
						0x7f04031c, 0x7f04031f, 0x7f040320, 0x7f040321,
						0x7f040322, 0x7f040323, 0x7f040324, 0x7f040325,
						0x7f040326, 0x7f040327, 0x7f0403ed, 0x7f0403ee,
						0x7f0403ef, 0x7f040405, 0x7f040407, 0x7f040421,
						0x7f040423, 0x7f040424, 0x7f040425, 0x7f04043f,
						0x7f040444, 0x7f040446, 0x7f040447, 0x7f040476,
						0x7f040477, 0x7f0404bb, 0x7f0404f7, 0x7f0404f9,
						0x7f0404fa, 0x7f0404fb, 0x7f0404fd, 0x7f0404fe,
						0x7f0404ff, 0x7f040500, 0x7f04050b, 0x7f04050c,
						0x7f04054f, 0x7f040550, 0x7f040552, 0x7f040553,
						0x7f040585, 0x7f040594, 0x7f040595, 0x7f040596,
						0x7f040597, 0x7f040598, 0x7f040599, 0x7f04059a,
						0x7f04059b, 0x7f04059c, 0x7f04059d
				};
		public static int[] ButtonBarLayout =
				{
						0x7f040033
				};
		public static int[] ColorStateListItem =
				{
						0x010101a5, 0x0101031f, 0x01010647, 0x7f040034,
						0x7f0402be
				};
		public static int[] CompoundButton =
				{
						0x01010107, 0x7f040097, 0x7f0400a1, 0x7f0400a2
				};
		public static int[] DrawerArrowToggle =
				{
						0x7f040041, 0x7f040042, 0x7f04006b, 0x7f040105,
						0x7f0401ad, 0x7f04023a, 0x7f040475, 0x7f040522
				};
		public static int[] FontFamily =
				{
						0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d,
						0x7f04022e, 0x7f04022f, 0x7f040230, 0x7f040231
				};
		public static int[] FontFamilyFont =
				{
						0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
						0x01010570, 0x7f040228, 0x7f040232, 0x7f040233,
						0x7f040234, 0x7f040572
				};
		public static int[] LinearLayoutCompat =
				{
						0x010100af, 0x010100c4, 0x01010126, 0x01010127,
						0x01010128, 0x7f04019d, 0x7f0401a2, 0x7f04036d,
						0x7f04045c
				};
		public static int[] LinearLayoutCompat_Layout =
				{
						0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
				};
		public static int[] ListPopupWindow =
				{
						0x010102ac, 0x010102ad
				};
		public static int[] MenuGroup =
				{
						0x0101000e, 0x010100d0, 0x01010194, 0x010101de,
						0x010101df, 0x010101e0
				};
		public static int[] MenuItem =
				{
						0x01010002, 0x0101000e, 0x010100d0, 0x01010106,
						0x01010194, 0x010101de, 0x010101df, 0x010101e1,
						0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5,
						0x0101026f, 0x7f04000f, 0x7f040023, 0x7f040025,
						0x7f040035, 0x7f040152, 0x7f04027e, 0x7f04027f,
						0x7f0403d7, 0x7f04045a, 0x7f040555
				};
		public static int[] MenuView =
				{
						0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e,
						0x0101012f, 0x01010130, 0x01010131, 0x7f040416,
						0x7f04049b
				};
		public static int[] PopupWindow =
				{
						0x01010176, 0x010102c9, 0x7f0403e2
				};
		public static int[] PopupWindowBackgroundState =
				{
						0x7f04048d
				};
		public static int[] RecycleListView =
				{
						0x7f0403e4, 0x7f0403eb
				};
		public static int[] SearchView =
				{
						0x01010034, 0x010100da, 0x0101011f, 0x0101014f,
						0x01010150, 0x01010220, 0x01010264, 0x7f04003a,
						0x7f04003b, 0x7f040047, 0x7f04004e, 0x7f040058,
						0x7f0400f2, 0x7f040148, 0x7f04018b, 0x7f04023c,
						0x7f04024b, 0x7f040253, 0x7f040280, 0x7f0402c9,
						0x7f04041e, 0x7f04041f, 0x7f04043c, 0x7f04043d,
						0x7f04043e, 0x7f0404a0, 0x7f0404a9, 0x7f04057e,
						0x7f04058b
				};
		public static int[] SlideView =
				{
						0x7f0404ad, 0x7f0404ae, 0x7f0404af, 0x7f0404b0,
						0x7f0404b1, 0x7f0404b2, 0x7f0404b3, 0x7f0404b4,
						0x7f0404b5, 0x7f0404b6
				};
		public static int[] Spinner =
				{
						0x010100b2, 0x01010176, 0x0101017b, 0x01010262,
						0x7f040406
				};
		public static int[] SwitchCompat =
				{
						0x01010124, 0x01010125, 0x01010142, 0x7f040461,
						0x7f04047c, 0x7f0404b7, 0x7f0404b8, 0x7f0404bc,
						0x7f04052d, 0x7f04052e, 0x7f04052f, 0x7f04055b,
						0x7f040567, 0x7f040568
				};
		public static int[] TextAppearance =
				{
						0x01010095, 0x01010096, 0x01010097, 0x01010098,
						0x0101009a, 0x0101009b, 0x01010161, 0x01010162,
						0x01010163, 0x01010164, 0x010103ac, 0x01010585,
						0x7f040229, 0x7f040233, 0x7f0404e0, 0x7f040517
				};
		public static int[] Toolbar =
				{
						0x010100af, 0x01010140, 0x7f040098, 0x7f0400fa,
						0x7f0400fb, 0x7f040153, 0x7f040154, 0x7f040155,
						0x7f040156, 0x7f040157, 0x7f040158, 0x7f040329,
						0x7f04032b, 0x7f040365, 0x7f04036e, 0x7f0403cc,
						0x7f0403cd, 0x7f040406, 0x7f0404a1, 0x7f0404a3,
						0x7f0404a4, 0x7f04053e, 0x7f040542, 0x7f040543,
						0x7f040544, 0x7f040545, 0x7f040546, 0x7f040547,
						0x7f040549, 0x7f04054a
				};
		public static int[] View =
				{
						0x01010000, 0x010100da, 0x7f0403e6, 0x7f0403e9,
						0x7f040521
				};
		public static int[] ViewBackgroundHelper =
				{
						0x010100d4, 0x7f040058, 0x7f040059
				};
		public static int[] ViewStubCompat =
				{
						0x010100d0, 0x010100f2, 0x010100f3
				};
	}
}
