package com.ixlavan.pages;

/**
 * The named colours the screens use, as ARGB ints.
 */
public class Colour {

	public static int midnightBlueColor() {
		return 0xFF0D1A23;
	}

	public static int infoBlueColor() {
		return 0xFF2F70E1;
	}

	public static int chartreuseColor() {
		return 0xFF458B00;
	}

	public static int babyBlueColor() {
		return 0xFFBEDCE6;
	}
}
