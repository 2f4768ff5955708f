package com.pridalor.nm;

public final class BuildConfig {
	public static final String APPLICATION_ID = "com.plexus.engageapp";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "plexus";
	public static final int VERSION_CODE = 5004570;
	public static final String VERSION_NAME = "7.2.23";
	public static final boolean DEBUG = false;
}
