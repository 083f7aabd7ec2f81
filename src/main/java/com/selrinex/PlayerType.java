/*
 * Holds the only default play mode there is: streaming.
 */
package com.selrinex;

/**
 * How tracks are played by default. The names are the values of the DEFAULT_PLAY_MODE
 * preference read by PodcastPreferences.getPlayMode.
 */
public enum PlayerType {
	STREAM
}
