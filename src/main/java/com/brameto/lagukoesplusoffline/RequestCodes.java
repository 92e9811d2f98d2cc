package com.brameto.lagukoesplusoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one different so that no two intents replace each other. */
public class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger();

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
