package com.miritix.shaniatwain;

/**
 * The status of a playlist manager, stored by name in its preferences and sent as its
 * broadcasts' STATUS extra.
 */
public enum ManagerStatus {
	/**
	 * Stored by name, so renaming a constant leaves saved statuses that valueOf cannot read.
	 */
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
