/*
 * Names the stages of a playlist's life: loading, expanding and saving each have an in-progress
 * value, plus their success, error and cancelled outcomes.
 */
package com.selrinex;

/**
 * What a playlist manager last did with its playlist. The managers store the name in their
 * preferences and send it as EXTRA_STATUS, so only the names matter.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
