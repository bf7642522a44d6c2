package m.client.android.library.core.networks.socket;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide registry of outstanding socket requests, keyed by sequence number. It also converts
 * between JSON layouts and binary packets.
 */
public class SocketPacketManager {
	private static SocketPacketManager instance = null;

	private static Integer packetSeqNum = 0;

	private final String CLASS_TAG = "SOCKET_PACKET_MANAGER";

	/**
	 * Indexes into the six-element list built by putPacketInfo. They must match the order of the
	 * add calls there.
	 */
	public static final int PACKET_INFO_TRCODE 			= 0;
	public static final int PACKET_INFO_NETOPTIONS		= 1;
	public static final int PACKET_INFO_CBFUNCNAME		= 2;
	public static final int PACKET_INFO_PROGRESS 		= 3;
	public static final int PACKET_INFO_SENDBUFF		= 4;
	public static final int PACKET_INFO_CALLER_OBJECT 	= 5;

	/**
	 * RECV_TYPE codes are the first element of each "vo" entry read by
	 * convertReceivedPacketToJson.
	 */
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_STRING                = 0x0;
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_INT                = 0x1;
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_SHORT            = 0x2;
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_BYTE                = 0x3;
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_REPEAT_COUNT        = 0x4;
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_REPEAT_START        = 0x5;
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_REPEAT_END        = 0x6;
	@SuppressWarnings("unused")
	private final static int RECV_TYPE_STRING_AFTER_ALL    = 0x7;

	/**
	 * SEND_TYPE codes are the first element of each "dataArray" entry read by
	 * convertRequestJsonToPacket.
	 */
	@SuppressWarnings("unused")
	private final static int SEND_TYPE_STRING            = 0x0;
	@SuppressWarnings("unused")
	private final static int SEND_TYPE_INT                = 0x1;
	@SuppressWarnings("unused")
	private final static int SEND_TYPE_SHORT            = 0x2;
	@SuppressWarnings("unused")
	private final static int SEND_TYPE_BYTE                = 0x3;

	Map<Integer, Object> packetInfo = null;

	private SocketPacketManager() {
		packetInfo = new LinkedHashMap<Integer, Object>();
	}

	public static SocketPacketManager getInstance() {
		if (instance == null) {
			synchronized (SocketPacketManager.class) {
				if (instance == null) {
					instance = new SocketPacketManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Generate packet sequence number
	 *
	 *
	 */
	private Integer generatePacketSeqNum() {
		// Post-increment, so the first number is 0. It is called only from synchronized
		// putPacketInfo on the single instance. clearAllPacketInfo resets it to 0.
		return new Integer(packetSeqNum++);
	}

	/**
	 * Put Send packet information to {@link Map<Integer, Object>}
	 *
	 * @param _trCode
	 *            전문 거래코드
	 * @param _netOptions
	 *            request use POPUP message if progress visible case
	 * @param _callBackFuncName
	 *            Callback method name
	 * @param _progress
	 *            ProgressDialog instance case of progress visible case
	 * @param _objCaller
 *            Caller object
	 */
	public synchronized int putPacketInfo(String _trCode, NetReqOptions _netOptions,
                                          String _callBackFuncName, Object _progress, Object _objCaller) {
		return putPacketInfo(_trCode, _netOptions, _callBackFuncName,_progress, null, _objCaller);
	}

	/**
	 * Put Send packet information to {@link Map<Integer, Object>}
	 *
	 * @param _trCode 전문 거래코드
     * @param _netOptions request use POPUP message if progress visible case
     * @param _callBackFuncName Callback method name
     * @param _progress ProgressDialog instance case of progress visible case
     * @param _sendBuf
     * @param _objCaller Caller object
	 */
	public synchronized int putPacketInfo(String _trCode, NetReqOptions _netOptions,
                                          String _callBackFuncName, Object _progress, DataHandler _sendBuf, Object _objCaller) {
		// Add order defines the PACKET_INFO_* indexes. Reordering breaks every getter and
		// setPacketInfoProgressDialog.
		LinkedList<Object> _objInfo = new LinkedList<Object>();

		_objInfo.add(_trCode);
		_objInfo.add(_netOptions);
		_objInfo.add(_callBackFuncName);
		_objInfo.add(_progress);
		_objInfo.add(_sendBuf);
		_objInfo.add(_objCaller);

		Integer _seq = generatePacketSeqNum();

		PLog.i(CLASS_TAG, "CREATE SOCKET PACKET SEQ NUM[" + _seq + "]");

		// LinkedHashMap keeps insertion order, so print() and the iterations list requests oldest
		// first.
		packetInfo.put(_seq, _objInfo);

		print();

		return  _seq;
	}

	/**
	 * 전송 정보를 얻는다
	 *
	 * @param _seq 시퀀스
	 */
	public synchronized LinkedList<Object> getPacketInfo(int _seq) {
		LinkedList<Object> _linkedLst = (LinkedList<Object>)packetInfo.get(_seq);

		return _linkedLst;
	}

	/**
	 * 전송 정보를 설정한다.
	 *
	 * @param _seq 시퀀스
	 * @param _progress progress dialog
	 */
	public synchronized void setPacketInfoProgressDialog(Integer _seq, ProgressDialog _progress) {
		// Replaces only the progress slot. An unknown sequence is ignored.
		LinkedList<Object> _linkedLst = (LinkedList<Object>)packetInfo.get(_seq);

		if (_linkedLst != null) {
			_linkedLst.set(PACKET_INFO_PROGRESS, _progress);
		}
	}

	/**
	 * Return Heading information of received data from socket server with
	 * Json Format string
	 *
	 * @param _jsonStr received JSON formatted string
	 */
	public LinkedHashMap<String, Object> getConvertedHeadInfo(String _jsonStr) {
		// Expects {"data":{"headArray":[{...},...]}} and merges every object's keys into one map,
		// so a later duplicate key overwrites an earlier one. An empty array gives null. A parse
		// error is logged and returns null or the entries merged so far.
		JSONObject jSONObject;
		LinkedHashMap<String, Object> _retValue = null;

		try {
			jSONObject = new JSONObject(_jsonStr);

			JSONObject jtmp1 = (JSONObject) jSONObject.get("data");
			JSONArray _innerArray = jtmp1.getJSONArray("headArray");

			if (_innerArray.length() > 0) {
				_retValue = new LinkedHashMap<String, Object>();
			} else {
				return _retValue;
			}

			for (int i = 0; i < _innerArray.length(); i++) {
				JSONObject item = (JSONObject) _innerArray.get(i);

				Iterator<?> it = item.keys();

				while (it.hasNext()) {
					String key = (String) it.next();
					_retValue.put(key, item.get(key));
				}
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return _retValue;
	}

	/**
	 * Return Extra information of received data from socket server with
	 * Json Format string
	 *
	 * @param _jsonStr
	 *            received JSON formatted string
	 */
	public LinkedHashMap<String, Object> getConvertedExtraInfo(String _jsonStr) {
		// Same rules as getConvertedHeadInfo, reading "extraArray" instead.
		JSONObject jSONObject;
		LinkedHashMap<String, Object> _retValue = null;

		try {
			jSONObject = new JSONObject(_jsonStr);

			JSONObject jtmp1 = (JSONObject) jSONObject.get("data");
			JSONArray _innerArray = jtmp1.getJSONArray("extraArray");

			if (_innerArray.length() > 0) {
				_retValue = new LinkedHashMap<String, Object>();
			} else {// extra 정보가 없으므로 null 처리한다.
				return _retValue;
			}

			for (int i = 0; i < _innerArray.length(); i++) {
				JSONObject item = (JSONObject) _innerArray.get(i);

				Iterator<?> it = item.keys();

				while (it.hasNext()) {
					String key = (String) it.next();
					_retValue.put(key, item.get(key));
				}
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return _retValue;
	}


	/**
	 * Return List of {@link ArrayList<String>} from sending data
	 *
	 * @param _jsonStr The array list of data information
	 */
	public ArrayList<String> getKeyListInfoFromSendData(String _jsonStr) {
		// Collects element 1 (the key name) of each "dataArray" entry. Empty or unparsable input
		// gives an empty list. An error midway gives the keys read so far.
		ArrayList<String> _retKeyList = new ArrayList<String>();

		try {
			JSONObject jSONObject = new JSONObject(_jsonStr);

			JSONObject jtmp1 = (JSONObject) jSONObject.get("data");
			JSONArray jsonArr = jtmp1.getJSONArray("dataArray");

			if (jsonArr.length() > 0) {
				// When has data info
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONArray item = jsonArr.getJSONArray(i);
					PLog.i("", "%% item["+item.getString(1)+"]");
					_retKeyList.add(item.getString(1));
				}
			} else {// When not exist data info
				return _retKeyList;
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return _retKeyList;
	}

	/**
	 * 기본파딩(0x20)으로 분석하여 데이터를 만들어 낸다.
	 *
	 * @param _jsonStr json comportioned data
     * @param _encoding data encoding
     * @return converted instance of {@link DataHandler}
     * @throws Exception
	 */
	public DataHandler convertRequestJsonToPacket(String _jsonStr, String _encoding) throws Exception {
		// Pads with 0x20, the ASCII space.
		return convertRequestJsonToPacket(_jsonStr, _encoding, (byte)0x20);
	}

	/**
	 * 파딩유형에 따라서 전문을 만들어 내준다.
	 *
	 * @param _jsonStr json comportioned data
	 * @param _encoding data encoding
     * @param _padding padding type(BLANK or ZERO)
	 * @return converted instance of {@link DataHandler}
	 * @throws Exception
	 */

	public DataHandler convertRequestJsonToPacket(String _jsonStr, String _encoding, byte _padding) throws Exception {
		JSONObject jSONObject = new JSONObject(_jsonStr);
		JSONObject jtmp1 = (JSONObject) jSONObject.get("data");

		// The buffer is sized from "length". Each "dataArray" entry is [type, value, width], with
		// the width used only for strings. Entries of an unknown type write nothing.
		DataHandler _dataHandle = new DataHandler(jtmp1.getInt("length"));
		_dataHandle.setPadding(_padding);

		JSONArray jsonArr = jtmp1.getJSONArray("dataArray");

		for (int i = 0; i < jsonArr.length(); i++) {
			JSONArray item = jsonArr.getJSONArray(i);

			switch (item.getInt(0)) {
				case SEND_TYPE_STRING:
					_dataHandle.putString(item.getString(1), item.getInt(2), _encoding);
					break;
				case SEND_TYPE_INT:
					_dataHandle.putInt(item.getInt(1));
					break;
				case SEND_TYPE_SHORT:
					_dataHandle.putShort((short) item.getInt(1));
					break;
				case SEND_TYPE_BYTE:
					// Only the first encoded byte of the string is written.
					_dataHandle.putByte(item.getString(1).getBytes(_encoding)[0]);
					break;
			}
		}

		// Rewinds so the caller sends from the first byte.
		_dataHandle.rewind();

		return _dataHandle;
	}

	/**
	 * Build data which received from socket server with Json formatted string
	 *
	 * @param _recvPacket 서버로부터 받은 전문
	 * @param _jsonStr
	 *            json format string
     * @param _encoding 문자열  데이터 처리시 적용할 인코딩
	 */
	public String convertReceivedPacketToJson(DataHandler _recvPacket,
			String _jsonStr, String _encoding) throws Exception {
		String _retValue = "";

		JSONObject outJsonItem = new JSONObject();

		_recvPacket.rewind();

		try {
			JSONObject inJsonStr = new JSONObject(_jsonStr);
			JSONObject inData = (JSONObject) inJsonStr.get("data");

			// Each "vo" entry is [type, name, width]. A REPEAT_COUNT entry is [4, countType,
			// width], REPEAT_START is [5, listName, fixedLen], and REPEAT_END marks the end of one
			// list item.
			JSONArray array = inData.getJSONArray("vo");
			outJsonItem = new JSONObject();
			// -1 means no count has been read. The count is then derived from the packet length at
			// the first REPEAT_END.
			int repeatCount = -1;
			boolean isRepeatStarted = false;
			boolean isRepeatProcessing = false;
			boolean isRepeatEnded = false;
			int cumulItemCount = 0;
			int cumulItemLen = 0;
			// fixedLen 반복아이템을 제외한 고정길이
			int fixedLen = 0;

			JSONArray listArray = null;
			JSONObject listItem = null;
			String subListArrName = "";

			for (int i = 0; i < array.length(); i++) {
				// Counted only on the first pass through a repeat block; isRepeatStarted is
				// cleared at its REPEAT_END. The result is the number of entries after
				// REPEAT_START, including the end marker, and is used to jump back.
				if (isRepeatStarted)
					cumulItemCount++;

				JSONArray item = array.getJSONArray(i);

				switch (item.getInt(0)) {
					case RECV_TYPE_STRING:
						int _itemLen = item.getInt(2);

						if (isRepeatProcessing) {
							listItem.put(item.getString(1), _recvPacket
									.getString((int) _itemLen, _encoding).trim());
						} else {
							String strOut = _recvPacket
									.getString((int) _itemLen, _encoding).trim();
							outJsonItem.put(item.getString(1), strOut);
						}

						if (isRepeatStarted) {
							cumulItemLen += _itemLen;
						}

						break;

					case RECV_TYPE_INT:

						if (isRepeatProcessing) {
							listItem.put(item.getString(1), _recvPacket.getInt());
						} else {
							outJsonItem.put(item.getString(1), _recvPacket.getInt());
						}

						if (isRepeatStarted) {
							cumulItemLen += 4;
						}

						break;

					case RECV_TYPE_SHORT:

						if (isRepeatProcessing) {
							listItem.put(item.getString(1), _recvPacket.getShort());
						} else {
							outJsonItem.put(item.getString(1), _recvPacket.getShort());
						}

						if (isRepeatStarted) {
							cumulItemLen += 2;
						}

						break;

					case RECV_TYPE_BYTE:

						if (isRepeatProcessing) {
							listItem.put(item.getString(1), _recvPacket.getByte());
						} else {
							outJsonItem.put(item.getString(1), _recvPacket.getByte());
						}

						if (isRepeatStarted) {
							cumulItemLen += 1;
						}

						break;

					case RECV_TYPE_REPEAT_COUNT:

						switch (item.getInt(1)) {
							case RECV_TYPE_STRING:
								String txzStr = _recvPacket
										.getString(item.getInt(2), _encoding)
										.trim();
								// A non-numeric count throws. It is caught below, and whatever was
								// parsed so far is returned.
								int countStr = Integer.valueOf(txzStr);

								repeatCount = (int) countStr;
								break;

							case RECV_TYPE_INT:
								int countInt = _recvPacket.getInt();

								repeatCount = (int) countInt;
								break;

							case RECV_TYPE_SHORT:
								short countShort = _recvPacket.getShort();

								repeatCount = (int) countShort;
								break;

							case RECV_TYPE_BYTE:
								byte countByte = _recvPacket.getByte();

								repeatCount = (int) countByte;
								break;

						}
						break;

					case RECV_TYPE_REPEAT_START:
						isRepeatStarted = true;
						isRepeatProcessing = true;
						listArray = new JSONArray();
						listItem = new JSONObject();
						subListArrName = item.getString(1);
						fixedLen = item.getInt(2);
						cumulItemCount = 0;
						cumulItemLen = 0;

						if (repeatCount == 0) {
							// A zero count means the packet holds no list items, so the body is skipped.
							while (array.getJSONArray(i).getInt(0) != RECV_TYPE_REPEAT_END) {
								i++;
							}
							isRepeatEnded = true;
						}
						break;

					case RECV_TYPE_REPEAT_END:
						isRepeatEnded = true;
						break;

					case RECV_TYPE_STRING_AFTER_ALL:
						// Taken before reading, because getStringAfterAll consumes every remaining
						// byte.
						int remainLength = _recvPacket.remainLength();
						String strOut = _recvPacket.getStringAfterAll(_encoding).trim();

						if (isRepeatProcessing) {
							listItem.put(item.getString(1), strOut);
						} else {
							outJsonItem.put(item.getString(1), strOut);
						}

						if (isRepeatStarted) {
							cumulItemLen += remainLength;
						}

						break;
				}

				if (isRepeatEnded) {
					if (repeatCount > 0) {
						repeatCount--;

						listArray.put(listItem);
						listItem = new JSONObject();
					} else if (repeatCount < 0) {
						// 반복 횟수가 없으면 전문 길이로 남은 반복 횟수를 계산한다.
						repeatCount = ( _recvPacket.length() - fixedLen ) / cumulItemLen - 1;

						listArray.put(listItem);
						listItem = new JSONObject();
					}

					// Count reached zero: the list is attached under its name, and the count goes
					// back to -1 for a later block.
					if (repeatCount == 0) {
						isRepeatProcessing = false;
						repeatCount = -1;

						outJsonItem.put(subListArrName, listArray);
					}

					if (repeatCount > 0) {
						// 반복부의 처음 항목으로 되돌아간다.
						i = i - cumulItemCount;
					}

					isRepeatStarted = false;
					isRepeatEnded = false;
				}
			}

			_retValue = outJsonItem.toString();
		} catch (Exception e) {
			PLog.printTrace(e);
			// On any failure the JSON built so far is returned instead of an error.
			_retValue = outJsonItem.toString();
		}

		return _retValue;
	}

	/**
	 * Return {@link NetReqOptions} information which stored pre
	 *
	 * @param _seq 시퀀스
	 */
	public NetReqOptions getNetworkOptions(Integer _seq) {
		LinkedList<Object> _objInfo = (LinkedList<Object>) packetInfo.get(_seq);

		if (_objInfo != null) {
			return (NetReqOptions)_objInfo.get(PACKET_INFO_NETOPTIONS);
		} else {
			return null;
		}
	}

	/**
	 * Return {@link String} callback method name
	 *
	 * @param _seq 시퀀스
	 */
	public String getCallBackFunctionName(Integer _seq) {
		LinkedList<Object> _objInfo = (LinkedList<Object>) packetInfo.get(_seq);

		if (_objInfo != null) {
			return (String)_objInfo.get(PACKET_INFO_CBFUNCNAME);
		} else {
			return null;
		}
	}

	/**
	 * Return {@link ProgressDialog}
	 *
	 * @param _seq 시퀀스
	 */
	public Object getProgressDialog(Integer _seq) {
		LinkedList<Object> _objInfo = (LinkedList<Object>) packetInfo.get(_seq);

		if (_objInfo != null) {
			return _objInfo.get(PACKET_INFO_PROGRESS);
		} else {
			return null;
		}
	}

	/**
	 * Return caller object
	 *
	 * @param _seq 시퀀스
	 */
	public Object getCallerObject(Integer _seq) {
		LinkedList<Object> _objInfo = (LinkedList<Object>) packetInfo.get(_seq);

		if (_objInfo != null) {
			return _objInfo.get(PACKET_INFO_CALLER_OBJECT);
		} else {
			return null;
		}
	}

	/**
	 * Remove packet information from Map instance
	 *
	 * @param _seq 시퀀스
	 */
	public boolean removePacketInfo(Integer _seq) {
		// True only when an entry existed for the sequence.
		return packetInfo.remove(_seq) != null;
	}

	/**
	 * Remove {@link ProgressDialog} by sequence number
	 *
	 * @param _seq 시퀀스
	 */
	public void removeProgressDialog(Integer _seq) {
		ProgressDialog pd = (ProgressDialog) getProgressDialog(_seq);

		if (pd != null) {
			try {
				// Only dismisses the dialog. The packet entry stays in the map.
				pd.dismiss();
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * Remove all {@link ProgressDialog}
	 *
	 */
	public void removeAllProgressDialog() {
		LinkedList<Integer> willRemovePInfo = new LinkedList<Integer>();
		Object _obj;
		Iterator<Integer> it = packetInfo.keySet().iterator();
		Integer _seq;

		while (it.hasNext()) {
			_seq = it.next();
			LinkedList<Object> _objInfo = (LinkedList<Object>) packetInfo.get(_seq);

			if (_objInfo != null) {
				_obj = _objInfo.get(PACKET_INFO_PROGRESS);

				if (_obj != null) {
					ProgressDialog pd = (ProgressDialog)_obj;

					try {
						// Dialogs are dismissed but no entries are removed; clearAllPacketInfo
						// clears them afterwards.
						pd.dismiss();
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}
			}
		}
	}

	/**
	 * 단말생명주기에 의해 데이터를 삭제한다.
	 *
	 * @param classId 단말객체 생성값
	 */
	public void removePacketInfoByClassId(Integer classId) {
		PLog.i(CLASS_TAG, ">> removePacketInfoByClassId start["+classId+"]");
		LinkedList<Integer> willRemovePInfo = new LinkedList<Integer>();
		Iterator<Integer> it = packetInfo.keySet().iterator();
		Integer _seq;

		while (it.hasNext()) {
			_seq = it.next();
			LinkedList<Object> _objInfo = (LinkedList<Object>) packetInfo.get(_seq);

			// Assumes slot 5 (the caller object) of every pending entry is an AbstractActivity.
			AbstractActivity act = (AbstractActivity)_objInfo.get(5);

			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId srcId["+classId+"], desId["+act.getClassId()+"]");
			if (act.getClassId() == classId.intValue()) {
				willRemovePInfo.add(_seq);
			}
		}


		// Keys are gathered first and removed afterwards, because removing from the map while
		// iterating its keySet would throw ConcurrentModificationException.
		Iterator<Integer> itr = willRemovePInfo.iterator();

		while (itr.hasNext()) {
			_seq = itr.next();

			removePacketInfo(_seq);

			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId removed!!![" + _seq + "]");
		}

		print();
	}

	/**
	 * @return Map count of packet info
	 */
	public int getPacketInfoCount() {
		int cnt = 0;

		// This count drives the read-timeout decision in AsyncSocketNetwork.sessionIdle.
		if (packetInfo != null) {
			cnt = packetInfo.size();
		}

		return cnt;
	}

	/**
	 * Clear all packet information
	 */
	public void clearAllPacketInfo() {
		// Dialogs are reachable only through the entries, so they are dismissed before the map is
		// cleared.
		removeAllProgressDialog();

		packetInfo.clear();

		// Numbering restarts at 0, so sequence numbers can repeat across clears.
		packetSeqNum = 0;
	}

	public void print() {
		Iterator<Integer> it = packetInfo.keySet().iterator();
		StringBuffer sb = new StringBuffer();
		Integer _seq;

		while (it.hasNext()) {
			_seq = it.next();

			sb.append(_seq);
			sb.append(",");
		}

		PLog.i(CLASS_TAG, "// CTEST Package info seq[" + sb + "]");
	}
}
