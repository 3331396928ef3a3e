package org.welrano.common.utils;

/**
 * Enumeration for all supported platforms the application can run on.
 * 
 */
public enum PlatformType {
	WINDOWS("Windows"), //
	MACOSX("Mac OS X"), //
	LINUX("Linux"), //
	FREEBSD("FreeBSD"), //
	SOLARIS("Solaris"), //
	OS2("IBM OS/2"), //
	HAIKU("Haiku"), //
	UNKNOWN("Unknown");

	private final String name;

	private PlatformType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Returns the display name. name() still gives the constant, which getPlatformIcon uses
		// for icon file names.
		return name;
	}
}
