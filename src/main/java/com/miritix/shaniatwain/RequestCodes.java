package com.miritix.shaniatwain;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that one never replaces another.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	/** A request code not given before in this process. */
	public static int next() {
		// Codes start at 1, and the atomic increment keeps threads that call at once from getting
		// the same code.
		return last.incrementAndGet();
	}
}
