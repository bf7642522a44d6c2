/*
 * Wraps another entity and, while it writes itself, passes every byte through a counting stream
 * that reports the running total to a TransferProgressListener.
 */
package m.client.android.library.core.networks.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import m.client.android.library.core.managers.HttpBinaryTransManager.TransferProgressListener;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * A multipart entity that tells its listener how many bytes it has written so far.
 */
public class CountingMultipartEntity extends HttpEntityWrapper {

	private final TransferProgressListener listener;

	public CountingMultipartEntity(HttpEntity entity, TransferProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		wrappedEntity.writeTo(new FilterOutputStream(out) {
			// The count lives in the stream made for each writeTo call, so a second write starts
			// again from 0.
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				// The listener gets the total so far, not the chunk size: writes of 4096 and then
				// 100 bytes report 4096, then 4196.
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++transferred);
			}
		});
	}
}
