package com.zendevo.net.doublewaveview;

public final class R {

	public static final class attr {
		public static final int background = 0x7f04002c;
		public static final int baseLine = 0x7f04003c;
		public static final int color1 = 0x7f04005d;
		public static final int color2 = 0x7f04005e;
		public static final int waveHeight = 0x7f040163;
	}

	public static final class string {
		public static final int app_name = 0x7f0e0024;
	}

	public static final class styleable {
		public static final int[] doublewaveview = { 0x7f04002c, 0x7f04003c,
				0x7f04005d, 0x7f04005e, 0x7f040163 };

		public static final int doublewaveview_background = 0;

		public static final int doublewaveview_baseLine = 1;

		public static final int doublewaveview_color1 = 2;

		public static final int doublewaveview_color2 = 3;

		public static final int doublewaveview_waveHeight = 4;
	}
}
