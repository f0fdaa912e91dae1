/*
 * Buffered input stream that reports how many bytes each successful read returned to a subclass
 * through onProgress, so the caller can track how much of the source has been consumed.
 */
package com.cymelia.docushare.android.helpers.progress;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ProgressBufferedInputStream extends BufferedInputStream {
	
	public ProgressBufferedInputStream(InputStream in) {
		super(in);
	}

	public ProgressBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}

	@Override
	public int read() throws IOException {
		return handleProgress(super.read(), true);
	}
	
	@Override
	public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
		return handleProgress(super.read(buffer, byteOffset, byteCount), false);
	}
	
	private int handleProgress(final int read, final boolean singleByteRead) {
		if (read != -1) {
			// A single-byte read returns the byte value (0 to 255), not a count, so it is reported
			// as 1; end of stream (-1) reports nothing.
			onProgress(singleByteRead ? 1 : read);
		}
		return read;
	}

	protected abstract void onProgress(int len);
}
