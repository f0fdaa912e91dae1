/*
 * Hands out retry delays one per call from a list each policy owns; create picks the delays by
 * type, and getRetry removes entries, so an instance gets used up.
 */
package com.cymelia.docushare.android.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class RetryPolicy {

	public static class Retry {
		public final long delay;
		Retry(long delay) {
			this.delay = delay;
		}
	}
	
	public static enum Type {
		HTML_RENDITION_DOWNLOAD,
		NO_RETRIES
	}
	
	private final List<Retry> retries;
	
	private RetryPolicy(List<Retry> retries) {
		this.retries = retries;
	}
	
	private RetryPolicy(Retry ... retries) {
		this.retries = Lists.newArrayList(retries);
	}

	/**
	 * Returns null once no retries remain; a HTML_RENDITION_DOWNLOAD policy yields 10000, then
	 * 30000, then null.
	 */
	public Retry getRetry() {
		return retries.isEmpty() ? null : retries.remove(0);
	}
	
	public static RetryPolicy create(Type type) {
		switch (type) {
			case HTML_RENDITION_DOWNLOAD:
				return new RetryPolicy(new Retry(10000), new Retry(30000));
			case NO_RETRIES:
				return new RetryPolicy(ImmutableList.<Retry>of());
			default:
				throw new IllegalArgumentException("unexpected type " + type);
		}
	}
	
}
