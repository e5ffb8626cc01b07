/*
 * Fixed set of user sources. Each carries a username prefix and the flags legacyAccount and
 * covertable, all set only by the constructor. getOrThrow maps a name to a constant and falls back
 * to DEFAULT for null.
 */
package cz.evtelor.mule.security.api;

import java.util.Arrays;

public enum UserSource {
	DEFAULT("", false, false),
	MEDEA("medea_", true, true),
	AXASTUDIO("axastudio_", false, false),
	CASSIOPEA("cassiopea_", false, false);

	UserSource(String usernamePrefix, boolean legacyAccount, boolean covertable) {
		this.usernamePrefix = usernamePrefix;
		this.legacyAccount = legacyAccount;
		this.covertable = covertable;
	}

	/**
	 * These initialisers run before the constructor body, which then overwrites them, so the
	 * values given in the constant list are the ones callers see.
	 */
	private String usernamePrefix = "";

	private boolean legacyAccount = false;

	private boolean covertable = false;

	public String getUsernamePrefix() {
		return usernamePrefix;
	}

	public boolean isLegacyAccount() {
		return legacyAccount;
	}

	public boolean isCovertable() {
		return covertable;
	}

	/**
	 * Matching ignores case, so "medea" and "MEDEA" both give MEDEA. Only null returns DEFAULT; an
	 * empty or unknown name throws IllegalArgumentException.
	 */
	public static UserSource getOrThrow(String name) {
		if (name == null ) {
			return DEFAULT;
		}
		return Arrays.stream(UserSource.values()).filter(e -> e.name().equalsIgnoreCase(name))
				.findAny()
				.orElseThrow(() -> new IllegalArgumentException(
						"No enum const " + UserSource.class + "@name." + name
				));
	}
}
