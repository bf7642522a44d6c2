/*
 * Sends a page's request to the app server over a socket and routes each answer back to the page
 * that asked. requestData registers the request with SocketPacketManager, which gives it a number;
 * that number travels in the packet head and comes back in the answer, where getResponseData uses
 * it to find the caller and callback. The pending queue holds the numbers not yet answered, so
 * handlingError can report a failure to each waiting request.
 */
package com.zenmedor.wellness.implementation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.socket.AsyncSocketNetwork;
import m.client.android.library.core.networks.socket.SocketPacketManager;
import m.client.android.library.core.view.AbstractActivity;

/**
 * The app server's socket exchange, named by a server's class in the settings. A packet is an
 * 8-byte head (the request's number and the body's length, as ints) and the body that
 * SocketPacketManager builds from the page's JSON; the server answers with the same number, and the
 * body is read back into JSON by the request's receive template.
 */
public class SocketNetworkManager extends AsyncSocketNetwork {

	/**
	 * Two 4-byte ints: the request's number at offset 0, the body's length at offset 4;
	 * getBodyLen, getResponseHeader and getResponseBody all rely on this layout.
	 */
	private static final int HEAD_LEN = 8;

	/** Requests sent and not answered, oldest first. */
	private final ConcurrentLinkedQueue<Integer> pending = new ConcurrentLinkedQueue<Integer>();

	@Override
	public void requestData(String trCode, DataHandler request, String callBackFuncName, Object callerObject, NetReqOptions netReqOptions) {
		SocketPacketManager packets = SocketPacketManager.getInstance();
		int seq = packets.putPacketInfo(trCode, netReqOptions, callBackFuncName, null, callerObject);
		// Queued before the packet is built so that a failure in the try block below also reaches
		// this request through handlingError, which drains the queue.
		pending.add(seq);
		try {
			DataHandler body = packets.convertRequestJsonToPacket(new String(request.array(), StandardCharsets.UTF_8), ENCODING);
			// For example, request number 7 with a 20-byte body gives a 28-byte packet whose head
			// holds 7 and then 20.
			DataHandler packet = setRequestData(setRequestHeader(trCode, body.length(), Collections.<String, Object>singletonMap("SEQ", seq), body), body, netReqOptions);
			if (connect()) {
				// Head of HEAD_LEN bytes and no tail, matching what getBodyLen and getResponseBody
				// expect of a received packet.
				setHeadTailLen(HEAD_LEN, 0);
				sendRequest(packet);
			}
		} catch (Exception e) {
			handlingError(9997, LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK);
		}
	}

	@Override
	public DataHandler setRequestHeader(String trCode, int bodyLength, Map<String, Object> extraOptions, DataHandler sendBuf) {
		DataHandler head = new DataHandler(HEAD_LEN);
		head.putInt((Integer) extraOptions.get("SEQ"));
		head.putInt(bodyLength);
		return head;
	}

	@Override
	public DataHandler setRequestData(DataHandler header, DataHandler body, NetReqOptions netReqOptions) {
		// Arrays.copyOf zero-pads the head to the full packet length; the body is then copied in
		// right after the head.
		byte[] packet = Arrays.copyOf(header.array(), header.length() + body.length());
		System.arraycopy(body.array(), 0, packet, header.length(), body.length());
		return new DataHandler(packet);
	}

	@Override
	public int getBodyLen(byte[] head) {
		// ByteBuffer reads big-endian by default; bytes 4 to 7 are the body length written by
		// setRequestHeader.
		return ByteBuffer.wrap(head).getInt(4);
	}

	@Override
	public DataHandler getResponseHeader(DataHandler data) {
		return new DataHandler(Arrays.copyOfRange(data.array(), 0, HEAD_LEN));
	}

	@Override
	public DataHandler getResponseBody(DataHandler data) {
		return new DataHandler(Arrays.copyOfRange(data.array(), HEAD_LEN, data.length()));
	}

	@Override
	public void getResponseData(DataHandler data) {
		// The head's first int is the number setRequestHeader wrote, the key to this request's
		// stored caller and options.
		Integer seq = getResponseHeader(data).getInt();
		SocketPacketManager packets = SocketPacketManager.getInstance();
		AbstractActivity caller = (AbstractActivity) packets.getCallerObject(seq);
		NetReqOptions options = packets.getNetworkOptions(seq);
		String callBackFuncName = packets.getCallBackFunctionName(seq);
		// Removed from both the manager and the queue, so a later handlingError does not report an
		// answered request again.
		packets.removePacketInfo(seq);
		pending.remove(seq);
		try {
			String json = packets.convertReceivedPacketToJson(getResponseBody(data), options.recvTemplate, ENCODING);
			caller.responseData(1, options.trCode, callBackFuncName, json, options);
		} catch (Exception e) {
			// A body that cannot be read with the receive template reaches the caller as error
			// 9997 instead of as data.
			caller.handlingError(TARGET_SERVER, options.trCode, "9997", LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK, options);
		}
	}

	/** Reports the error to every request still waiting for an answer. */
	@Override
	public void handlingError(int errorCode, String errMessage) {
		SocketPacketManager packets = SocketPacketManager.getInstance();
		Integer seq;
		// poll empties the queue, so each waiting request gets the error once, oldest first.
		while ((seq = pending.poll()) != null) {
			AbstractActivity caller = (AbstractActivity) packets.getCallerObject(seq);
			NetReqOptions options = packets.getNetworkOptions(seq);
			packets.removePacketInfo(seq);
			caller.handlingError(TARGET_SERVER, options.trCode, String.valueOf(errorCode), errMessage, options);
		}
	}

	@Override
	public void disconnect() {
		netDisconnect();
	}
}
