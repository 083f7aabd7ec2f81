/*
 * A thin wrapper over Color.parseColor, so the parsing rules and errors are Android's; "#bebebe"
 * gives 0xFFBEBEBE, with full alpha.
 */
package com.selrinex;

import android.graphics.Color;

/** Parses colour strings such as "#bebebe" for the screens' title text. */
public final class ColorParser {

	private ColorParser() {
	}

	/**
	 * "#rrggbb" or "#aarrggbb" (or a colour name Color knows) as an ARGB int.
	 * @throws IllegalArgumentException for a string that is no colour
	 */
	public static int parse(String color) {
		return Color.parseColor(color);
	}
}
