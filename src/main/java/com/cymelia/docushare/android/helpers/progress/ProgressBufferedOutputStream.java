/*
 * Buffered output stream that tells a subclass, through onProgress, how many bytes each write call
 * accepted.
 */
package com.cymelia.docushare.android.helpers.progress;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ProgressBufferedOutputStream extends BufferedOutputStream {

	public ProgressBufferedOutputStream(OutputStream out) {
		super(out);
	}

	public ProgressBufferedOutputStream(OutputStream out, int size) {
		super(out, size);
	}
	
	@Override
	public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
		super.write(buffer, offset, length);
		// Reported after super.write returns, so a write that throws reports nothing; the count is
		// bytes handed to the buffer, not yet flushed to the underlying stream.
		onProgress(length);
	}
	
	@Override
	public synchronized void write(int oneByte) throws IOException {
		super.write(oneByte);
		onProgress(1);
	}

	protected abstract void onProgress(int len);
}
