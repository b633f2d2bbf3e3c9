/*
 * Hands out request codes from one process-wide atomic counter, so the first call to next returns
 * 1001 and each later call returns one more.
 */
package com.mivorio.dev625086.app648218;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, so one never matches an earlier intent with other
 * extras.
 */
public final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
