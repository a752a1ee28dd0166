package com.miritix.shaniatwain;

/**
 * How the player plays podcast tracks: streamed from the web. The screens send 0, STREAM's
 * ordinal, as the PLAYER_TYPE extra.
 */
public enum PlayerType {
	/**
	 * Sent by ordinal, so a constant added before STREAM would change what 0 means.
	 */
	STREAM
}
