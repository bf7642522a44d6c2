/*
 * Splits a MINA byte stream into packets made of a header, a body and an optional tail, and emits
 * each whole packet as a DataHandler. Header and tail lengths come from the session attributes
 * HLEN and TLEN. The body length comes from the session's AsyncSocketNetwork delegate parsing the
 * header, unless BLEN overrides it. Bytes read so far are kept in a per-session buffer, while the
 * readHead and readBody progress flags live on this decoder instance.
 */
package m.client.android.library.core.networks.socket.codec;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.networks.socket.AsyncSocketNetwork;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class SocketResponseDecoder extends CumulativeProtocolDecoder {

	private static final int BUFF_MAX_LENGTH = 10 * 1024;

	private static final String DELEGATE_KEY = "DELEGATE";
	private static final String DECODER_STATE_KEY = SocketResponseDecoder.class.getName() + ".STATE";
	private AsyncSocketNetwork delegate = null;

	Integer headLen = 0;
	Integer bodyLen = 0;
	Integer tailLen = 0;

	private boolean readHead;
	private boolean readBody;
	private boolean readTail;

	private static class DecoderState {
		IoBuffer ioBuff = null;
	}

	public SocketResponseDecoder() {

	}

	@Override
	protected synchronized boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// The DELEGATE attribute must be set before a header with a nonzero HLEN arrives, or
		// getBodyLen is called on null.
		AsyncSocketNetwork _delegate = (AsyncSocketNetwork) session.getAttribute(DELEGATE_KEY);
		if (_delegate != null)
			this.delegate = _delegate;

		DecoderState decoderState = (DecoderState) session.getAttribute(DECODER_STATE_KEY);
		if (decoderState == null) {
			decoderState = new DecoderState();
			session.setAttribute(DECODER_STATE_KEY, decoderState);

			decoderState.ioBuff = IoBuffer.allocate(BUFF_MAX_LENGTH);
			decoderState.ioBuff.setAutoExpand(true);
		}

		while (in.hasRemaining()) {
			// ##################################################
			// 헤더정보 판독
			// ##################################################
			if (!readHead) {
				Integer _headLen = (Integer) session.getAttribute("HLEN");
				if (_headLen != null)
					headLen = _headLen;
				if (headLen != null && headLen > 0) {
					// Example with HLEN 10 and a 100-byte body: if 60 bytes arrive, the header is
					// copied and readHead is set, then the body check breaks with 50 bytes
					// retained. The next call skips the header and proceeds once at least 100
					// bytes remain.
					if (in.remaining() < headLen) {
						break;
					}
					byte[] _headBytes = new byte[headLen];
					in.get(_headBytes);
					decoderState.ioBuff.put(_headBytes);
					bodyLen = delegate.getBodyLen(_headBytes);
					readHead = true;
				}
			}
			// ##################################################
			// 본문정보 판독
			// ##################################################
			if (!readBody) {
				Integer _bodyLen = (Integer) session.getAttribute("BLEN");
				if (_bodyLen != null)
					bodyLen = _bodyLen;
				if (bodyLen != null && bodyLen > 0) {
					if (in.remaining() < bodyLen) {
						break;
					}
					byte[] _bodyBytes = new byte[bodyLen];
					in.get(_bodyBytes);
					decoderState.ioBuff.put(_bodyBytes);
					readBody = true;
				}
			}
			// ##################################################
			// 꼬리정보 판독
			// ##################################################
			if (!readTail) {
				Integer _tailLen = (Integer) session.getAttribute("TLEN");
				if (_tailLen != null)
					tailLen = _tailLen;
				if (tailLen != null && tailLen > 0) {
					if (in.remaining() < tailLen) {
						break;
					}
					byte[] _tailBytes = new byte[tailLen];
					in.get(_tailBytes);
					decoderState.ioBuff.put(_tailBytes);
				}

				// readTail is never set true, so reaching this block always completes the packet.
				// flip limits the read to exactly the bytes accumulated from header, body and
				// tail.
				decoderState.ioBuff.flip();

				byte[] _packet = new byte[decoderState.ioBuff.limit()];
				decoderState.ioBuff.get(_packet);

				DataHandler dh = new DataHandler(_packet);
				dh.rewind();
				out.write(dh);

				// Clearing the buffer and the flags prepares the decoder for the next packet in
				// the stream.
				decoderState.ioBuff.clear();

				readHead = false;
				readBody = false;
				readTail = false;

				// 데이터 완료

				System.out.println("---> Read completed!!!!!!!!!");

				return true;
			}
		}

		return false;
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
	}
}
