/*
 * Three-state option (default, true, false), parsed from its text.
 */
package cz.evtelor.mule.ilm.internal.parameter;

import java.util.Arrays;

public enum BoolOpt {
	BDEFAULT("default"), BTRUE("true"), BFALSE("false");
	private String text;

	BoolOpt(String text) {
		this.text = text;
	}

	public final String getText() {
		return this.text;
	}

	public static BoolOpt getOrThrow(String s) {
		// Matches case-insensitively, e.g. 'TRUE' gives BTRUE. Unknown or null text throws
		// IllegalArgumentException.
		return Arrays.stream(BoolOpt.values()).filter(opt -> opt.text.equalsIgnoreCase(s)).findAny()
				.orElseThrow(() -> new IllegalArgumentException("No enum const " + BoolOpt.class + "@text." + s));
	}
}
