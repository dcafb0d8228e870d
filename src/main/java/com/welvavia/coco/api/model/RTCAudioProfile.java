/*
 * Integer channel-profile codes, plus a helper that turns a code into a readable name for logs.
 */
package com.welvavia.coco.api.model;

public interface RTCAudioProfile {
	public static final int	CHANNEL_PROFILE_DEFAULT	= 0x00;
	public static final int	CHANNEL_PROFILE_HIGH_QUALITY_MUSIC = 0x01;
	public static final int	CHANNEL_PROFILE_HIGH_QUALITY_MUSIC_ADAPTIVE = 0x02;

	/**
	 * Codes that match no case fall through the switch to the fallback, so 5 becomes "Unknown:5".
	 */
	public static String toString(int v) {
		switch (v) {
			case CHANNEL_PROFILE_DEFAULT: return "DEFAULT";
			case CHANNEL_PROFILE_HIGH_QUALITY_MUSIC: return "HIGH_QUALITY_MUSIC";
			case CHANNEL_PROFILE_HIGH_QUALITY_MUSIC_ADAPTIVE: return "HIGH_QUALITY_MUSIC_ADAPTIVE";
		}
		return "Unknown:"+v;
	}

}
