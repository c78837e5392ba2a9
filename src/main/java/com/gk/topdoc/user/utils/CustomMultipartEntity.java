/*
 * Builds a multipart upload body whose writeTo can report progress. Without a listener it writes
 * exactly as the library does. With one, it wraps the output stream so that each write adds to a
 * running byte count, which is passed to the listener together with the length computed before
 * writing.
 */
package com.gk.topdoc.user.utils;

import org.apache.http.Consts;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart body (UTF-8 names and text) that reports the bytes written so far, and the total, to
 * its ProgressListener while it is sent.
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		// Browser-compatible mode with a null boundary, so the library picks the boundary.
		super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Consts.UTF_8);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		if (listener == null) {
			super.writeTo(outstream);
			return;
		}
		final long totalSize = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes straight to the wrapped stream, because FilterOutputStream would
				// otherwise send each byte through write(int) and count it twice.
				out.write(b, off, len);
				transferred += len;
				// Called on the writing thread after every chunk, with the cumulative count, not
				// the chunk size.
				listener.transferred(transferred, totalSize);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred, totalSize);
			}
		});
	}

	public interface ProgressListener {
		void transferred(long num, long totalSize);
	}
}
