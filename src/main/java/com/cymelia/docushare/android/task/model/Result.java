/*
 * Outcome of a task: either non-null data with success true, or a non-null error with success
 * false. The private constructor leaves the two factories as the only way to build one.
 */
package com.cymelia.docushare.android.task.model;

import com.google.common.base.Preconditions;

public class Result<T> {

	public final T data;
	public final Throwable error;
	public final boolean success;

	private Result(T data, Throwable error, boolean success) {
		super();
		this.data = data;
		this.error = error;
		this.success = success;
	}

	public static <T> Result<T> fail(Throwable error) {
		// checkNotNull throws NullPointerException on a null error, so a failed Result always
		// carries its cause.
		return new Result<T>(null, Preconditions.checkNotNull(error), false);
	}

	public static <T> Result<T> success(T data) {
		// Null data is rejected the same way, so success(null) cannot signal an empty result.
		return new Result<T>(Preconditions.checkNotNull(data, "Object passed in Result.success() cannot be null"), null, true);
	}

	@Override
	public String toString() {
		return "Result [data=" + data + ", error=" + error + ", success=" + success + "]";
	}

}
