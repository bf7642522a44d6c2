package m.client.android.library.core.networks.socket;

import java.net.InetSocketAddress;
import java.util.Map;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.socket.codec.SocketCodecFactory;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 소켓 네트워크 공통(추상)
 * TIMEOUT 공통 설정 및 헤더, 바디, 테일의 길이를 조사
 *
 */
public abstract class AsyncSocketNetwork extends IoHandlerAdapter {

	private static final String CLASS_TAG = "AsyncSocketNetwork";

	// HOST
	protected String HOST;
	// PORT
	protected int PORT;
	// TARGET SERVER 명칭
	protected String TARGET_SERVER;
	// ENCODING
	protected String ENCODING;
	// 접속 타임아웃 시간
	protected int CONNECTION_TIMEOUT = 30 * 1000;
	// 리드 타임아웃 시간
	protected int READ_TIMEOUT = 15000;

	// 현재접속하고 있는 세션
	private IoSession session;
	// 헤더길이
	private int headLen = 0;
	// 바델길이
	private int bodyLen = 0;
	// 테일길이
	private int tailLen = 0;

	private SocketConnector connector;

	@SuppressWarnings("unused")
	ConnectFuture connectFuture = null;

	/**
	 * SocketNetwork 생성자
	 */
	public AsyncSocketNetwork() {
		// One connector serves every connection of this object. The codec filter is added before
		// the handler so each message reaching messageReceived has already been through
		// SocketCodecFactory.
		connector = new NioSocketConnector();

        // 코덱 필터를 설정한다.
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new SocketCodecFactory(true)));
        // 어댑터를 현재 클래스로 한다.
        connector.setHandler(this);
	}

	/**
	 * @param _target 서버명
	 * @param _host 호스트명
	 * @param _port 포트번호
	 * @param _timeout 커넥션 타임아웃
	 * @param _encoding 인코딩 값
	 */
	public void initNetowrkInfo(String _target, String _host, int _port, int _timeout, String _encoding) {
		// Settings change only while disconnected. A call made during a live session is ignored
		// without notice, so reconnect first to apply new values.
		if (isConnected() == false) {
			TARGET_SERVER			= _target;
			HOST = _host;
			PORT = _port;
			ENCODING 				= _encoding;

			CONNECTION_TIMEOUT	= _timeout;
			// CONNECTION_TIMEOUT stays in milliseconds for awaitUninterruptibly, while
			// READ_TIMEOUT becomes seconds for the idle check, e.g. 30000 gives 30. A timeout
			// under 1000 gives 0.
			READ_TIMEOUT		= _timeout/1000;
		}
	}

	/**
	 * Return network object is connected
	 *
	 */
	public boolean isConnected() {
		boolean _connected = false;

		if (session != null) {
			_connected = session.isConnected();
		}

		return  _connected;
	}


	/**
	 * Connect to socket server
	 *
	 */
	public synchronized boolean connect() {
		// Returns true when already connected or when a new session was obtained. Returns false
		// when there is no network or the connect attempt failed.
		boolean _result = false;

		if (CommonLibUtil.isAvailableNetwork()) {
			if (isConnected()) {
				PLog.i(CLASS_TAG, "// CTEST Socket Network already connected...");
			} else {
				connectFuture = connector.connect(new InetSocketAddress(HOST, PORT));

                /**
                 * waits for the connection attempt to be finished
                 */
                connectFuture.awaitUninterruptibly(CONNECTION_TIMEOUT);


                // getSession throws RuntimeIoException when the attempt failed. That case is
                // cleaned up through disconnect() and reported as 9996.
                try {
                    session = connectFuture.getSession();
                    if (session == null) { // the wait timed out before the connection was made
                        connectFuture.cancel();
                        throw new RuntimeIoException("connect timed out");
                    }
                } catch (RuntimeIoException e) {
                    disconnect();
                    handlingError(9996,
                            LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK);
                    return _result;
                }

				PLog.i(CLASS_TAG, "// CTEST Socket Network new connection success!!");
			}

			_result = true;
		} else {
			handlingError(9996,
						LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK);
		}

		return _result;
	}

	/**
	 * Disconnect network interface
	 *
	 */
	public void netDisconnect() {
		if (session != null) {
			// Closes immediately without waiting for pending writes. Clearing session makes
			// isConnected false and the length getters return 0.
			session.close(true);
			PLog.i(CLASS_TAG, "// CTEST Socket Network connection disconnect!!");
			session = null;
		}
	}

	@Override
	public void sessionOpened(final IoSession session) throws Exception {
		// The idle time is in seconds, set from READ_TIMEOUT. This arms the READER_IDLE event
		// handled in sessionIdle.
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT);
		// Stores this network object on the session under "DELEGATE", so code holding only the
		// session can reach it.
		session.setAttribute("DELEGATE", this);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		PLog.i(CLASS_TAG, "// CTEST sessionClosed Total " + session.getReadBytes()
					+ " byte(s)");
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		// Timeout...
		PLog.i(CLASS_TAG, "// CTEST sessionIdle state[" + status + "], Request Packets Count["
				+ SocketPacketManager.getInstance().getPacketInfoCount() + "]");
		// Reader idleness counts as a timeout only while the shared SocketPacketManager still
		// holds pending requests. An idle connection with nothing outstanding is left open.
		if (status == IdleStatus.READER_IDLE) {
			if (SocketPacketManager.getInstance().getPacketInfoCount() > 0) {
				// timeout...
				disconnect();

				handlingError(9998
									, LibDefinitions.messages.ERROR_MSG_WAITING_TIMEOUT);

			}
		}
	}

	/**
	 * Send request to socket server
	 *
	 * @param _req 요청전문
	 */
	public synchronized void sendRequest(DataHandler _req) {
		// Only a null session is checked, not isConnected, so a write on a closed session is still
		// attempted.
		if (session != null) {
			// The log decodes the request with the platform default charset, not ENCODING.
			PLog.i(CLASS_TAG, "// SOCKET REQUEST DATA["+ new String(_req.array()) + "], Len["+ _req.length() +"]");
			session.write(_req);
		} else {
			handlingError(9996,
						LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK);
		}
	}

	public void messageSent(IoSession session, Object message)
			throws Exception {




	}

	public synchronized void messageReceived(final IoSession session, final Object message)
			throws Exception {
		// Assumes the codec always delivers a DataHandler; any other type throws
		// ClassCastException here.
		DataHandler _respArr = (DataHandler) message;

		PLog.i(CLASS_TAG, "// SOCKET messageReceived LEN[" + _respArr.length() + "], DATA["+_respArr+"]");

		// Rewinds so getResponseData reads the response from its first byte.
		_respArr.rewind();

		getResponseData(_respArr);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		PLog.i(CLASS_TAG, "// CTEST session exceptionCaught msg["+cause.getLocalizedMessage()+"]");
		disconnect();
		handlingError(9996,
					LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK);
	}

	/**
	 * Read head length from socket stream data
	 *
	 *
	 */
	public int getRecvHeadLen() {
		if (session != null) {
			// Per-session value stored under "HLEN", or 0 when there is no session.
			return  (Integer)session.getAttribute("HLEN",new Integer(bodyLen));
		} else {
			return 0;
		}
	}

	/**
	 * Set header length from socket stream data
	 *
	 * @param _hlen
	 */
	public void setRecvHeadLen(int _hlen) {
		if (session != null) {
			// Lengths live as session attributes, so they are dropped when no session exists and
			// start over on each new connection.
			session.setAttribute("HLEN",new Integer(_hlen));
		}
	}


	/**
	 * Read body length from socket stream data
	 *
	 */
	public int getRecvBodyLen() {
		if (session != null) {
			// Per-session body length under "BLEN"; 0 without a session.
			return (Integer)session.getAttribute("BLEN",new Integer(bodyLen));
		} else {
			return 0;
		}
	}

	/**
	 * Set body length
	 *
	 * @param _blen
	 */
	public void setRecvBodyLen(int _blen) {
		if (session != null) {
			session.setAttribute("BLEN",new Integer(_blen));
		}
	}


	/**
	 * Read pre-defined tail length
	 *
	 */
	public int getRecvTailLen() {
		if (session != null) {
			return (Integer)session.getAttribute("TLEN",new Integer(tailLen));
		} else {
			return 0;
		}
	}

	/**
	 * Set tail length
	 *
	 * @param _tailLen
	 */
	public void setRecvTailLen(int _tailLen) {
		if (session != null) {
			session.setAttribute("TLEN",new Integer(_tailLen));
		}
	}

	/**
	 * 헤드 및 테일 길이 설정
	 *
	 * @param _hlen
	 * @param _tailLen
	 */
	public void setHeadTailLen(int _hlen, int _tailLen) {
		if (session != null) {
			// Sets header and tail lengths together, with the same no-session rule as the single
			// setters.
			session.setAttribute("HLEN",new Integer(_hlen));
			session.setAttribute("TLEN",new Integer(_tailLen));
		}
	}

	/**
	 * Disconnect socket
	 *
	 */
	public abstract void disconnect();

	/**
	 * Return body length from header data(bytes)
	 *
	 * @param _byteArr 바이트 배열
	 */
	public abstract int getBodyLen(byte[] _byteArr);

	/**
	 * Request data to socket server
	 *
	 * @param _trcode 거래코드
	 * @param _req 요청정보객체
     * @param _callBackFuncName Callback method name
     * @param _callerObject Caller object Reference
     * @param _netOptions Network options
	 */
	public abstract void requestData(String _trcode, DataHandler _req
                                      , String _callBackFuncName, Object _callerObject, NetReqOptions _netOptions);

	/**
	 *	header와 body를 통해 전송전문을 만든다.
	 *	데이터 전문 생성 시점은 아래 세가지 방법으로 이루어질수 있다.
	 *	request send 하기 전 데이터를 모았다가 데이터길이를 적은 후 한번에 보내준다.
	 *	request 시점에서 header를 만들고 body를 구성하여 데이터를 합친후 보낸다.
	 *	해당 tr code에 대한 header, body 각각에 전문화를 거쳐 나중에 한번에 보내준다.
	 *
	 * @param _header 전문 헤더 데이터
	 * @param _body 전문 바디 데이터
     * @return data of request
	 */
	public abstract DataHandler setRequestData(DataHandler _header, DataHandler _body, NetReqOptions _netOptions) throws Exception;

	/**
	 * 전문 헤더를 만든다.
	 *
	 * @param _trcode request TR code
	 * @param _bodyLength data length of body
     * @param _extraOptions
     * @param _sendBuf send data buffer
     * @return HeaderByteBuffer
	 */
	public abstract DataHandler setRequestHeader(String _trcode, int _bodyLength, Map<String, Object> _extraOptions, DataHandler _sendBuf) throws Exception;

	/**
	 * Response 데이터 전문에서 Header 추출
	 *
	 * @param _data
	 * @return
	 */
	public abstract DataHandler getResponseHeader(DataHandler _data);

	/**
	 * Response 데이터 전문에서  Body 추출
	 *
     * @param _data
     * @return response data of body
	 */
	public abstract DataHandler getResponseBody(DataHandler _data);

	/**
	 * Read response data
	 *
	 * @param _data
	 */
	public abstract void getResponseData(DataHandler _data);

    /**
     * Handling error of on request send or response receive
     *
     * @param _errorCode
     * @param _errMessage
     */
    public abstract void handlingError(int _errorCode, String _errMessage);

}
