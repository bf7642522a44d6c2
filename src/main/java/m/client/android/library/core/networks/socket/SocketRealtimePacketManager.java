/*
 * Keeps a process-wide registry of realtime subscriptions in three nested concurrent maps. The
 * levels are TR code, then the owning activity object, then tag id, and each leaf holds a
 * SocketRealtimeItemsInfo. Register and unregister calls return whether a request should actually
 * go to the server. Repeating a registration of the same tag under the same TR and activity
 * therefore replaces the stored info without asking for a new request. An activity can be purged
 * from every TR code at once, and the whole tree can be dumped to the log.
 */
package m.client.android.library.core.networks.socket;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class SocketRealtimePacketManager {
	private final String CLASS_TAG = "SOCKET_REALTIME_PACKET_MANAGER";

	/**
	 * Created lazily by getInstance, which uses double-checked locking on the class object.
	 */
	private static SocketRealtimePacketManager instance = null;

	// 실시간 요청 목록
	private Map<String, Object> trItems = null;

	public static SocketRealtimePacketManager getInstance() {
		if (instance == null) {
			synchronized (SocketRealtimePacketManager.class) {
				if (instance == null)
					instance = new SocketRealtimePacketManager();
			}
		}

		return instance;
	}

	public SocketRealtimePacketManager() {
		trItems = new ConcurrentHashMap<String, Object>();
	}

	/**
	 * Returns the live map itself, so changes made by callers act directly on the registry.
	 */
	public Map<String, Object> getRealtimeDistribInfo() {
		return trItems;
	}

	/**
	 * 실시간 정보 그룹 등록
	 */
	@SuppressWarnings("unchecked")
	public boolean registerRealtimeDistributionInfo(String trCode, SocketRealtimeItemsInfo rtimeItemInfo, Object activity) {
		// Only turns false when trCode, activity and tagId are all already present. For example,
		// registering tag A twice for the same activity and TR replaces the stored info and
		// returns false the second time.
		boolean willRequest = true; // 실시간 요청 여부(이미 요청중인 건이면 요청 하지 않는다.)

		// TR-Map목록에 trCode 가 등록되어 있는 확인.
		if (trItems.containsKey(trCode)) {
			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(trCode);
			// TR-Map>Actvity-Map목록에 activity 가 등록되어 있는 확인.
			// Activity-Map>TagId-Map목록에 tagId 가 등록되어 있는 확인.
			if (_actItems.containsKey(activity)) {
				Map<String, SocketRealtimeItemsInfo> _tagItems = _actItems.get(activity);
				if (_tagItems.containsKey(rtimeItemInfo.getNetOptions().tagId)) {
					// 이미 존재하는 그룹 교체.
					_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);
					// 요청할 필요 없음.
					willRequest = false;
				} else {
					// 없는 그룹 추가.
					_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);
				}
			} else {
				Map<String, SocketRealtimeItemsInfo> _tagItems = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
				_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);

				_actItems.put(activity, _tagItems);
			}
		} else {
			// ConcurrentHashMap rejects null keys and values, so trCode, activity and tagId must
			// all be non-null or these puts throw NullPointerException.
			Map<String, SocketRealtimeItemsInfo> _tagItems = new ConcurrentHashMap<String, SocketRealtimeItemsInfo>();
			_tagItems.put(rtimeItemInfo.getNetOptions().tagId, rtimeItemInfo);

			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = new ConcurrentHashMap<Object, Map<String, SocketRealtimeItemsInfo>>();
			_actItems.put(activity, _tagItems);

			trItems.put(trCode, _actItems);
		}

		PLog.i(CLASS_TAG, "Will register request [" + willRequest + "]");
		return willRequest;
	}

	/**
	 * 실시간 정보 그룹 삭제
	 */
	@SuppressWarnings("unchecked")
	public boolean unregisterRealtimeDistributionInfo(String trCode, SocketRealtimeItemsInfo rtimeItemInfo, Object activity) {
		// True only when this exact tagId was found and removed. Emptied activity and TR maps stay
		// in place, so a later register under the same keys takes the nested branches rather than
		// creating new maps.
		boolean willRequest = false;

		if (trItems.containsKey(trCode)) {
			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(trCode);
			if (_actItems != null) {
				// Activity-Map>TagId-Map목록에 tagId 가 등록되어 있는 확인.
				if (_actItems.containsKey(activity)) {
					Map<String, SocketRealtimeItemsInfo> _tagItems = _actItems.get(activity);
					if (_tagItems.containsKey(rtimeItemInfo.getNetOptions().tagId)) {
						_tagItems.remove(rtimeItemInfo.getNetOptions().tagId);
						// 해제 요청 실시간이 맞음.
						willRequest = true;
						PLog.i(CLASS_TAG, "Will unregister request [" + willRequest + "], will remove["
								+ rtimeItemInfo.getNetOptions().tagId + "]");
					}
				}
			}
		}

		PLog.i(CLASS_TAG, "Will unregister request [" + willRequest + "]");
		return willRequest;
	}

	/**
	 * Drops the activity's whole tag map under every TR code, but leaves the TR entries even when
	 * they become empty. No unregister requests are signalled here.
	 */
	@SuppressWarnings("unchecked")
	public void removeRealtimeDistributionInfo(Object activity) {
		if (trItems != null) {
			Iterator<String> _it = trItems.keySet().iterator();
			Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItem = null;

			while (_it.hasNext()) {
				_actItem = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(_it.next());
				// 해당 activity 의 실시간 등록 정보를 TR 별로 제거
				if (_actItem != null && _actItem.containsKey(activity)) {
					_actItem.remove(activity);
				}
			}
		}
	}

	/**
	 * Empties the registry without signalling any unregister requests.
	 */
	public void removeAllRealtimeDistributionInfo() {
		trItems.clear();
	}

	/**
	 * Logs one line per TR code, shaped like RManager INFO->T1[WIN<id>[A,B,], ].
	 */
	@SuppressWarnings("unchecked")
	public void showRealtimeDistributionInfo() {
		String trCode = null;
		StringBuffer sb = null;
		Map<Object, Map<String, SocketRealtimeItemsInfo>> _actItems = null;
		Map<String, SocketRealtimeItemsInfo> _tagItems = null;
		for (Iterator<String> it = trItems.keySet().iterator(); it.hasNext();) {
			sb = new StringBuffer();
			trCode = (String) it.next();
			sb.append("RManager INFO->");
			sb.append(trCode);
			sb.append("[");
			_actItems = (Map<Object, Map<String, SocketRealtimeItemsInfo>>) trItems.get(trCode);
			for (Iterator<Object> acts = _actItems.keySet().iterator(); acts.hasNext();) {
				// Assumes every registered activity key is an AbstractActivity; any other object
				// makes this cast throw ClassCastException.
				AbstractActivity activity = (AbstractActivity) acts.next();
				sb.append("WIN<");
				sb.append(activity.getClassId());
				sb.append(">[");
				_tagItems = _actItems.get(activity);
				for (Iterator<SocketRealtimeItemsInfo> items = _tagItems.values().iterator(); items.hasNext();) {
					sb.append(((SocketRealtimeItemsInfo) items.next()).getNetOptions().tagId);
					sb.append(",");
				}
				sb.append("], ");
			}
			sb.append("]");

			PLog.i(CLASS_TAG, sb.toString());
		}
	}
}
