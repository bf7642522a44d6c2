package m.client.android.library.core.networks.socket.codec;

import m.client.android.library.core.common.DataHandler;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * The socket codec of the client side: a request packet (DataHandler) goes out as its bytes, and
 * SocketResponseDecoder cuts the replies into packets.
 */
public class SocketCodecFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			out.write(IoBuffer.wrap(((DataHandler) message).array()));
		}
	};
	private final ProtocolDecoder decoder = new SocketResponseDecoder();

	/**
	 * @param client true on the client side, the only side this app has
	 */
	public SocketCodecFactory(boolean client) {
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return encoder;
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return decoder;
	}
}
