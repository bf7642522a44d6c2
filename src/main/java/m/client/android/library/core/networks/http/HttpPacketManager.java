/*
 * Tracks in-flight HTTP requests in one shared instance, keyed by a sequence number. putPacketInfo
 * stores a five-slot list (tr code, options, callback name, progress object, caller) and returns
 * the number, and the getters read one slot by that number, giving null for a number that has no
 * entry. The progress slot can be replaced later, and the dialogs held there are dismissed by
 * removeProgressDialog or removeAllProgressDialog without removing the entries. Entries leave
 * through removePacketInfo, removePacketInfoByClassId or clearAllPacketInfo, and
 * clearAllPacketInfo also restarts numbering at 0.
 */
package m.client.android.library.core.networks.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class HttpPacketManager {

	/**
	 * Slot indexes into each entry's list; they must match the order in which putPacketInfo adds
	 * the values.
	 */
	public static final int PACKET_INFO_TRCODE = 0;

	public static final int PACKET_INFO_NETOPTIONS = 1;

	public static final int PACKET_INFO_CBFUNCNAME = 2;

	public static final int PACKET_INFO_PROGRESS = 3;

	public static final int PACKET_INFO_CALLER_OBJECT = 4;

	final private String CLASS_TAG = "HHTTP_PACKET_MANAGER";

	/**
	 * volatile, so a thread that passes the unlocked null check in getInstance sees a fully built
	 * instance.
	 */
	private static volatile HttpPacketManager instance = null;

	private static Integer packetSeqNum = 0;

	/* 패킷 SEQ번호를 키로 데이터를 저장한다 */
	Map<Integer, Object> packetInfo = null;

	private HttpPacketManager() {
		// LinkedHashMap keeps insertion order, so loops over the keys and the print log go from
		// the oldest sequence number to the newest.
		packetInfo = new LinkedHashMap<Integer, Object>();
	}

	public static HttpPacketManager getInstance() {
		if (instance == null) {
			synchronized (HttpPacketManager.class) {
				// Checked again under the lock, so two threads that both saw null still create
				// only one instance.
				if (instance == null) {
					instance = new HttpPacketManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Returns the counter and then increments it, so the first packet gets 0, the next 1, and so
	 * on. It is called from the synchronized putPacketInfo, so two entries never get the same
	 * number.
	 */
	private Integer generatePacketSeqNum() {
		// packet 수신을 위해 seq No. 계산
		int retInt = packetSeqNum++;
		return new Integer(retInt);
	}

	/**
	 * Any slot may be null. The int returned is the key that callers pass back, boxed, to the
	 * getters and the remove methods.
	 */
	public synchronized int putPacketInfo(String _trCode,
			NetReqOptions _netOptions, String _callBackFuncName,
			Object _progress, Object _objCaller) {

		LinkedList<Object> objInfo = new LinkedList<Object>();

		objInfo.add(_trCode);
		objInfo.add(_netOptions);
		objInfo.add(_callBackFuncName);
		objInfo.add(_progress);
		objInfo.add(_objCaller);

		Integer seqNum = generatePacketSeqNum();

		PLog.i(CLASS_TAG, "CREATE HTTP PACKET SEQ NUM[" + seqNum + "]");

		packetInfo.put(seqNum, objInfo);

		print();

		return seqNum;
	}

	public synchronized void setPacketInfoProgressDialog(Integer _seqNum,
			Object _progress) {
		// An unknown sequence number leaves everything unchanged.
		LinkedList obj = (LinkedList) packetInfo.get(_seqNum);
		if (obj != null) {
			obj.set(PACKET_INFO_PROGRESS, _progress);
		}
	}

	public NetReqOptions getNetworkOptions(Integer _seqNum) {
		LinkedList obj = (LinkedList) packetInfo.get(_seqNum);
		if (obj != null) {
			return (NetReqOptions) obj.get(PACKET_INFO_NETOPTIONS);
		} else {
			return null;
		}
	}

	public String getCallBackFunctionName(Integer _seqNum) {
		LinkedList obj = (LinkedList) packetInfo.get(_seqNum);
		if (obj != null) {
			return (String) obj.get(PACKET_INFO_CBFUNCNAME);
		} else {
			return null;
		}
	}

	public Object getProgressDialog(Integer _seqNum) {
		LinkedList obj = (LinkedList) packetInfo.get(_seqNum);
		if (obj != null) {
			return (Object) obj.get(PACKET_INFO_PROGRESS);
		} else {
			return null;
		}
	}

	/**
	 * Returns the caller only if ActivityHistoryManager gives a non-empty name for it. The slot is
	 * cast to Activity, so a caller of another type throws ClassCastException here.
	 */
	public Object getCallerObject(Integer _seqNum) {
		LinkedList obj = (LinkedList) packetInfo.get(_seqNum);
		if (obj != null) {
			String szActivityName = ActivityHistoryManager.getInstance()
					.getCurrentAcitvityName(
							(Activity) obj.get(PACKET_INFO_CALLER_OBJECT));
			if (szActivityName != null && szActivityName.length() > 0) {
				return (Object) obj.get(PACKET_INFO_CALLER_OBJECT);
			}
		}

		return null;
	}

	public Object getTrCode(Integer _seqNum) {
		LinkedList obj = (LinkedList) packetInfo.get(_seqNum);
		if (obj != null) {
			return (Object) obj.get(PACKET_INFO_TRCODE);
		} else {
			return null;
		}
	}

	/**
	 * True only if an entry existed for the number.
	 */
	public synchronized boolean removePacketInfo(Integer _seqNum) {
		Object ret = (Object) packetInfo.remove(_seqNum);

		if (ret != null)
			return true;
		else
			return false;
	}

	/**
	 * Only a ProgressDialog or a LoadingProgressDialog is dismissed, and other objects are
	 * ignored. The entry stays in the map. An exception from dismiss is logged and not rethrown.
	 */
	public void removeProgressDialog(Integer _seqNum) {

		final Object obj = getProgressDialog(_seqNum);
		if (obj != null) {

			Dialog dia = null;

			if (obj instanceof android.app.ProgressDialog)
				dia = (android.app.ProgressDialog) obj;
			else if (obj instanceof LoadingProgressDialog)
				dia = (LoadingProgressDialog) obj;

			if (dia != null) {
				try {
					dia.dismiss();
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		}
	}

	/**
	 * Dismisses the dialog of every entry in the same way as removeProgressDialog, and leaves the
	 * map unchanged.
	 */
	public void removeAllProgressDialog() {

		LinkedList list = new LinkedList();

		for (Iterator i = packetInfo.keySet().iterator(); i.hasNext();) {

			Integer seqNum = (Integer) i.next();

			LinkedList obj = (LinkedList) packetInfo.get(seqNum);
			if (obj != null) {
				final Object dia = obj.get(PACKET_INFO_PROGRESS);

				if (dia != null) {
					Dialog dd = null;

					if (dia instanceof android.app.ProgressDialog)
						dd = (android.app.ProgressDialog) dia;
					else if (dia instanceof LoadingProgressDialog)
						dd = (LoadingProgressDialog) dia;

					if (dd != null) {
						try {
							dd.dismiss();
						} catch (Exception e) {
							PLog.printTrace(e);
						}
					}
				}
			}
		}
	}

	/*
	 * 
	 * 호출한 화면의 클래스 ID로 패킷 정보 삭제
	 */
	public synchronized void removePacketInfoByClassId(Integer classId) {
		PLog.i(CLASS_TAG, ">> removePacketInfoByClassId start[" + classId + "]");

		// 삭제할 패킷 SEQ No.
		LinkedList<Integer> willRemovePInfo = new LinkedList<Integer>();

		for (Iterator i = packetInfo.keySet().iterator(); i.hasNext();) {

			// 패킷 SEQ 번호
			Integer seqNum = (Integer) i.next();

			LinkedList obj = (LinkedList) packetInfo.get(seqNum);

			// Each stored caller is cast to AbstractActivity, so this method needs every entry to
			// hold one.
			AbstractActivity objActivity = (AbstractActivity) obj
					.get(PACKET_INFO_CALLER_OBJECT);

			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId srcId["
					+ classId + "], desId[" + objActivity.getClassId() + "]");

			if (objActivity.getClassId() == classId) {
				willRemovePInfo.add(seqNum);
			}
		}

		// Keys are removed in a second loop because removing from the map while its keySet is
		// iterated would throw ConcurrentModificationException. The nested call is allowed because
		// the lock held here is reentrant.
		for (Iterator i = willRemovePInfo.iterator(); i.hasNext();) {
			Integer key = (Integer) i.next();

			HttpPacketManager.getInstance().removePacketInfo(key);

			PLog.i(CLASS_TAG, ">> removePacketInfoByClassId removed!!![" + key
					+ "]");
		}

		// 현재의 패킷 Key값을 찍어본다.
		print();
	}

	public int getPacketInfoCount() {
		return (packetInfo != null) ? packetInfo.size() : 0;
	}

	/**
	 * Dialogs are dismissed first, while the entries still hold them. The counter is reset, so the
	 * next putPacketInfo returns 0.
	 */
	public void clearAllPacketInfo() {

		removeAllProgressDialog();
		packetInfo.clear();

		packetSeqNum = 0;

	}

	/**
	 * Logs the keys in insertion order, with a trailing comma, for example "0,2," for entries 0
	 * and 2.
	 */
	public void print() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = packetInfo.keySet().iterator(); i.hasNext();) {

			// 패킷 SEQ 번호
			Integer seqNum = (Integer) i.next();
			sb.append(seqNum);
			sb.append(",");
		}

		PLog.i(CLASS_TAG, "// SOCKET Packet info seq[" + sb + "]");
	}
}
