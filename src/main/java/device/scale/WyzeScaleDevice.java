/*
 * Drives one Bluetooth scale connection from setup through the encrypted command exchange to
 * reporting measurements. onReady resets the session state and connects, and the callbacks then
 * chain several steps: service discovery, reading each characteristic of the 180A service, an MTU
 * request, enabling notifications on the protocol characteristic, and a handshake whose reply
 * supplies the session key. Outgoing commands are built as maps and encoded into chunks by the
 * protocol object, then pushed through one write queue that onWriteDone advances a chunk at a
 * time. Incoming notifications are reassembled by the protocol and decoded in handleDecodedPacket,
 * which turns them into upload events, measurement steps or setting results. Setting requests park
 * their event id in pendingSettings so that the matching reply can publish success or failure.
 */
package device.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICScaleDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.WeightCalculator;
import app.ble.BleConstants.WriteType;
import device.base.DeviceWorker;
import app.ble.BleCharacteristic;
import app.ble.CharacteristicProperties.BleCharacteristicProperty;
import device.measure.MeasureStepEvent;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Session state lives in public fields that onReady resets, so each connection starts with a fresh
 * write queue, a fresh sequence counter and no leftover measurement.
 */
public class WyzeScaleDevice extends DeviceWorker {
	/**
	 * Last battery level reported. A 43016 reading with a different level updates it and uploads a
	 * type 11 event, so the first reading after onReady reports the level unless it is 0.
	 */
	public int battery;
	/**
	 * Chooses the write mode for every chunk. onReady sets it true and onCharacteristicsDiscovered
	 * may clear it. It also changes how enqueueWrite decides whether to start sending.
	 */
	public boolean writeWithResponse;
	/**
	 * UUIDs of the 180A service's characteristics, read one at a time. deviceInfoIndex is the
	 * position of the next one to read, so an index equal to the list size means every read has
	 * been issued.
	 */
	public ArrayList<String> deviceInfoUuids;
	public int deviceInfoIndex;
	public ICScaleDeviceInfo scaleInfo;
	public Map extraData;
	/**
	 * Sequence number put into every outgoing command map. Most senders use the current value,
	 * then increment it and wrap anything above 15 back to 1, so after onReady the sequence runs
	 * 0, 1, …, 15, 1, 2. sendWifiConfig wraps above 255 to 0 instead.
	 */
	public int packageIndex;
	/**
	 * Measurement state at which the last result was finished, with -1 meaning none. Finishing a
	 * reading sets it to 0, and the start of the next measurement resets it to -1.
	 */
	public int lastState;
	/**
	 * Maps a setting key such as EVENT_ID:UNIT to the event id of the latest request of that kind.
	 * Newer requests overwrite entries, and nothing here removes them, so a reply reports to the
	 * most recent id stored under its key.
	 */
	public HashMap<String, Integer> pendingSettings;
	public RepeatTimer timer6;
	/**
	 * Set when the handshake reply arrives. While it is false, handleUnsupportedSetting fails
	 * every setting request, and disconnect clears it again.
	 */
	public boolean handshakeDone;
	public boolean needReadDeviceInfo;
	public boolean measuring;
	public int lastPrecision;
	public boolean sending;
	public int retryCount;
	public boolean readyForData;
	/**
	 * Unit last known for the scale. Each 43016 reading is compared against it, and a unit event
	 * is uploaded only when the two differ.
	 */
	public ICConstant.ICWeightUnit weightUnit;
	public boolean started;
	public boolean cancelled;
	public boolean bound;
	public boolean busy;
	/**
	 * Gates the upload of 43041 upgrade status events and is cleared after one upload. Both
	 * onReady and a valid start-upgrade request set it true.
	 */
	public boolean upgradeRequested;
	/**
	 * Session key taken from the handshake reply. Until that reply arrives it is null, and every
	 * sender puts an empty string in its place.
	 */
	public String encryptKey;
	public ICBleProtocol protocol;
	/**
	 * Reading built up across 43016 packets. It is cleared when newMeasurement is set, so the next
	 * packet starts a fresh object.
	 */
	public ICWeightData currentWeight;
	/**
	 * Pending outgoing payloads. Only the head payload is being written, at chunk index
	 * writeOffset.
	 */
	public ArrayList<Payload> writeQueue;
	public Integer writeOffset;
	/**
	 * True while a chunk has been handed to writeValue in with-response mode and its completion
	 * has not yet been handled.
	 */
	public boolean writeInProgress;
	/**
	 * Set after a result is posted, so the next 43016 packet drops currentWeight and lastState and
	 * starts over.
	 */
	public boolean newMeasurement;
	public boolean offsetApplied;
	public double weightOffset;
	public int lastCommand = -1;

	/**
	 * Every write completion, with or without an error, feeds the queue logic in onWriteDone.
	 */
	@Override
	public void onDataWritten(String service, BleCharacteristic characteristic, Exception error) {
		this.onWriteDone(error == null);
	}

	@Override
	public void disconnect() {
		// Broadcast devices have no link to tear down, so scanning stops and the work ends here
		// without calling the base disconnect.
		if (this.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
			this.disconnected = true;
			this.stopScan();
			this.finishWork();
		} else {
			// Cleared first so that setting requests arriving during teardown are answered as
			// failed rather than encoded for a closing link.
			this.handshakeDone = false;
			if (this.connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
				// Notifications are switched off only while connected, and the 100 ms pause lets
				// that request go out before the base class drops the link.
				this.setNotify(false, "0000FD7B-0000-1000-8000-00805F9B34FB", "00000001-0000-1000-8000-00805F9B34FB");

				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					// An interrupt during the pause is only logged, and the disconnect still goes
					// ahead.
					e.printStackTrace();
				}
			}

			super.disconnect();
		}

	}

	/**
	 * Adds a payload to the queue and starts sending only when the link is idle. In with-response
	 * mode a write starts whenever none is in progress, from chunk 0 of the head payload. In
	 * without-response mode a write starts only if the queue was empty before this call. A null
	 * payload or one without chunks is logged and dropped.
	 */
	public final void enqueueWrite(Payload payload) {
		if (payload != null && payload.chunks.size() != 0) {
			int queued = this.writeQueue.size();
			this.writeQueue.add(payload);
			boolean withResponse = this.writeWithResponse;
			if (withResponse && !this.writeInProgress) {
				// Resets the offset because a new run always begins at the first chunk of the head
				// payload, which may be an older payload than the one just added.
				this.writeOffset = 0;
				List chunks = this.writeQueue.get(0).chunks;
				this.writeInProgress = true;
				this.writeValue((byte[]) chunks.get(this.writeOffset), "0000FD7B-0000-1000-8000-00805F9B34FB", "00000001-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithResponse);
			} else if (!withResponse && queued == 0) {
				this.writeValue(this.writeQueue.get(0).chunks.get(0), "0000FD7B-0000-1000-8000-00805F9B34FB", "00000001-0000-1000-8000-00805F9B34FB", WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
			}

		} else {
			IcLog.warn(this.device.macAddr, "write data is empty");
		}
	}

	/**
	 * Wraps raw encoded chunks in a Payload with status 0, so every sender shares the single write
	 * queue.
	 */
	public final void enqueueData(List<byte[]> chunks) {
		Payload payload = new Payload();
		payload.status = 0;
		payload.chunks = chunks;
		this.enqueueWrite(payload);
	}

	/**
	 * Sends the current session key back with command 136. Like most senders, it puts the current
	 * packageIndex in the map, then increments and wraps it.
	 */
	public void sendEncryptKey() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 136);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends the full user profile with command 43033, and its status reply publishes the result
	 * for EVENT_ID:CUR_USER. The package index is captured before the increment, so the map
	 * carries the value in effect when the call began.
	 */
	public void sendCurrentUser(ICUserInfo info) {
		int time = (int) CommonUtils.currentTimeSeconds();
		// getRawOffset leaves out daylight saving. For a zone eight hours ahead of UTC this gives
		// 28800000 / 1000 = 28800 seconds in any season.
		int utcOffset = TimeZone.getDefault().getRawOffset() / 1000;
		int index = this.packageIndex;
		String nickName = info.nickName;
		Map<String, Object> map = new HashMap<>();
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		map.put("package_index", index);
		map.put("time", time);
		map.put("utc_offset", utcOffset);
		map.put("user_index", info.userIndex);
		map.put("userId", info.userId);
		map.put("height", info.height);
		map.put("target_type", info.targetType);
		map.put("targetStartValue", info.startWeight);
		map.put("weight", info.weight);
		map.put("nickname", nickName);
		map.put("headIndex", info.headType);
		map.put("headSeq", info.headTypeSequence);
		map.put("ahleetMode", info.peopleType.ordinal());
		map.put("targetEndValue", info.targetWeight);
		// Sex is sent as 1 only when the enum ordinal is 1, and 0 otherwise. The user-list decoder
		// maps 1 back to ICSexTypeMale.
		map.put("sex", info.sex.ordinal() == 1 ? 1 : 0);
		map.put("age", info.age);
		map.put("lastImp", info.lastImpedance);
		// The flag is inverted: a user with impedance measurement enabled is sent 0, and a
		// weight-only user is sent 1.
		map.put("onlyWeight", info.enableMeasureImpendence ? 0 : 1);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43033);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends network credentials and the method value with command 43029. The reply's status is
	 * reported under EVENT_ID:CFG_WIFI.
	 */
	public void sendWifiConfig(String ssid, String password, int method) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		map.put("ssid", ssid);
		map.put("password", password);
		map.put("method", method);
		++this.packageIndex;
		// This sender wraps the counter above 255 to 0 rather than above 15 to 1. Starting from 15
		// it leaves 16, which the next other sender puts in its map before wrapping back to 1.
		if (this.packageIndex > 255) {
			this.packageIndex = 0;
		}

		List packets = this.protocol.encodeData(map, 43029);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends command 43023 carrying only the index and key. The reply is published for
	 * EVENT_ID:DEL_ALLUSER, with status 0 meaning success.
	 */
	public void sendDeleteAllUsers() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43023);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}
	}

	/**
	 * Sends command 43019 naming the user by userId. The reply is published for EVENT_ID:DEL_USER,
	 * with status 0 meaning success.
	 */
	public void sendDeleteUser(Long userId) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("userId", userId);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43019);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends command 43020. Its reply is forwarded as an upload event carrying the raw status
	 * rather than as a setting result, because handleUnsupportedSetting already reported success
	 * when this was queued.
	 */
	public void sendQueryBind() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43020);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends command 43032. The reply's userlist is turned into ICUserInfo objects and uploaded as
	 * one type 250 event.
	 */
	public void sendQueryUsers() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43032);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Only a packet with perfect status is decoded; the error, imperfect and verify-error statuses
	 * are just logged. The data is decoded with the current session key and may yield several
	 * items, each dispatched on its cmd value to upload events, setting results, acknowledgements
	 * or measurement steps.
	 */
	public final void handleDecodedPacket(ICBleProtocolPacketData packet, String characteristicUuid) {
		ICBleProtocolPacketData.ICBlePacketStatus status = packet.status;
		if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
			IcLog.warn(this.device.getMacAddr(), "packet data error");
		} else if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
			if (this.extraData == null) {
				this.extraData = new HashMap<>();
			}

			Map<String, Object> params = new HashMap<>();
			String key = this.encryptKey;
			if (key == null) {
				key = "";
			}

			params.put("encrypt_key", key);
			IcLog.info(this.device.macAddr, "decrypt data:%s", CommonUtils.toHexString(packet.data));
			// Decoding returns a list of item maps. An empty list means nothing could be decoded,
			// and that is logged after the loop.
			List<Map<String, Object>> decoded = this.protocol.decodeData(packet.data, Integer.valueOf(0), params);

			for (Map<String, Object> item : decoded) {
				Integer replyIndex = (Integer) item.get("package_index");
				// cmd is unboxed below without a null check, so every decoded item has to carry a
				// cmd entry.
				Integer cmd = (Integer) item.get("cmd");
				// The whole decoded list is logged once per item, so a packet with three items
				// logs it three times.
				IcLog.info(this.device.macAddr, "decode data:%s", CommonUtils.listToJson(decoded));
				if (cmd.intValue() == 240) {
					// handshake reply carries the session key
					this.encryptKey = (String) item.get("encrypt_key");
					this.handshakeDone = true;
					// Once the key is stored, the session is announced as connected, the device
					// info gathered from the 180A reads is uploaded, and sendTime sets the scale's
					// clock.
					this.uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
					this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadDeviceInfo, this.scaleInfo);
					this.sendTime();
				} else if (cmd.intValue() == 137) {
					// For command 137, status 0 becomes state 1 and any other status becomes state
					// 0. It is reported under type 43020, the same type as the bind query reply.
					int result = (Integer) item.get("status");
					Map<String, Object> event = new HashMap<>();
					event.put("type", 43020);
					event.put("state", result == 0 ? 1 : 0);
					this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
				} else if (cmd.intValue() == 43020) {
					int result = (Integer) item.get("status");
					Map<String, Object> event = new HashMap<>();
					event.put("type", 43020);
					// The raw status passes through unchanged here, unlike the 137 branch, which
					// inverts it.
					event.put("state", result);
					this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
				} else if (cmd.intValue() == 43027) {
					// One reply code serves both scan start and scan stop. Status 3 and 4 answer a
					// stop, as success and failure. Any other status answers a start and counts as
					// success only when it is 1, so status 2 with START_WIFI stored publishes
					// failure. With no matching key, the result is published with event id 0.
					int result = (Integer) item.get("status");
					ICConstant.ICSettingCallBackCode code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
					int eventId;
					if (result == 3) {
						if (this.pendingSettings.containsKey("EVENT_ID:STOP_WIFI")) {
							eventId = this.pendingSettings.get("EVENT_ID:STOP_WIFI").intValue();
						} else {
							eventId = 0;
						}
					} else if (result == 4) {
						if (this.pendingSettings.containsKey("EVENT_ID:STOP_WIFI")) {
							eventId = this.pendingSettings.get("EVENT_ID:STOP_WIFI").intValue();
							code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
						} else {
							eventId = 0;
						}
					} else if (this.pendingSettings.containsKey("EVENT_ID:START_WIFI")) {
						eventId = this.pendingSettings.get("EVENT_ID:START_WIFI").intValue();
						if (result != 1) {
							code = ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed;
						}
					} else {
						eventId = 0;
					}

					// Published for every 43027 reply, even when no request stored an id.
					this.publishSettingResult(eventId, code);
				} else if (cmd.intValue() == 43030) {
					// Connection status report. A null ssid or ip becomes an empty string before
					// the type 43030 event is uploaded.
					int state = (Integer) item.get("status");
					int rssi = (Integer) item.get("rssi");
					String ip = (String) item.get("ip");
					String ssid = (String) item.get("ssid");
					Map<String, Object> event = new HashMap<>();
					Map<String, Object> wifiInfo = new HashMap<>();
					if (ssid == null) {
						ssid = "";
					}

					wifiInfo.put("ssid", ssid);
					wifiInfo.put("state", state);
					wifiInfo.put("rssi", rssi);
					if (ip == null) {
						ip = "";
					}

					wifiInfo.put("ip", ip);
					event.put("type", 43030);
					event.put("data", wifiInfo);
					this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
				} else if (cmd.intValue() == 43029) {
					// Status 3 publishes success. Status 0 publishes nothing and leaves the
					// request open. Any other value publishes failure.
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:CFG_WIFI")) {
						int eventId = this.pendingSettings.get("EVENT_ID:CFG_WIFI").intValue();
						if (result == 3) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else if (result != 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43028) {
					// Each scan result item is uploaded as a type 43028 event and acknowledged
					// with status 0, so a scan listing five networks sends five acks.
					int index = (Integer) item.get("index");
					int rssi = (Integer) item.get("rssi");
					int method = (Integer) item.get("method");
					String ssid = (String) item.get("ssid");
					Map<String, Object> event = new HashMap<>();
					Map<String, Object> wifiInfo = new HashMap<>();
					if (ssid == null) {
						ssid = "";
					}

					wifiInfo.put("ssid", ssid);
					wifiInfo.put("index", index);
					wifiInfo.put("rssi", rssi);
					wifiInfo.put("method", method);
					event.put("type", 43028);
					event.put("data", wifiInfo);
					this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
					this.sendAck(43028, 0);
				} else if (cmd.intValue() == 43019) {
					// The branches from here through 43040 share one pattern. If an id is stored
					// under the matching key, status 0 publishes success and any other status
					// publishes failure. With no stored id, the reply is ignored.
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:DEL_USER")) {
						int eventId = this.pendingSettings.get("EVENT_ID:DEL_USER").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43023) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:DEL_ALLUSER")) {
						int eventId = this.pendingSettings.get("EVENT_ID:DEL_ALLUSER").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43031) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:CFG_PAGE")) {
						int eventId = this.pendingSettings.get("EVENT_ID:CFG_PAGE").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43038) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:WAKEUP")) {
						int eventId = this.pendingSettings.get("EVENT_ID:WAKEUP").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43036) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:SCREEN_TIME")) {
						int eventId = this.pendingSettings.get("EVENT_ID:SCREEN_TIME").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43034) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:UPDATE_USER")) {
						int eventId = this.pendingSettings.get("EVENT_ID:UPDATE_USER").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43015) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:CFG_POWER")) {
						int eventId = this.pendingSettings.get("EVENT_ID:CFG_POWER").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43013) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:CFG_HELLO")) {
						int eventId = this.pendingSettings.get("EVENT_ID:CFG_HELLO").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43033) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:CUR_USER")) {
						int eventId = this.pendingSettings.get("EVENT_ID:CUR_USER").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43012) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:UNIT")) {
						int eventId = this.pendingSettings.get("EVENT_ID:UNIT").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43040) {
					int result = (Integer) item.get("status");
					if (this.pendingSettings.containsKey("EVENT_ID:START_UPGRADE")) {
						int eventId = this.pendingSettings.get("EVENT_ID:START_UPGRADE").intValue();
						if (result == 0) {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
						} else {
							this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
						}
					}
				} else if (cmd.intValue() == 43041) {
					// Every upgrade status is acknowledged, but only the first one after onReady
					// or an upgrade request is uploaded.
					int result = (Integer) item.get("status");
					IcLog.warn(this.device.getMacAddr(), "upgrade status:%d", result);
					this.sendAck(43041, 0);
					// This return leaves handleDecodedPacket entirely, so any items decoded after
					// this one in the same packet are not handled.
					if (!this.upgradeRequested) {
						return;
					}

					this.upgradeRequested = false;
					IcLog.warn(this.device.getMacAddr(), "upgrade status output:%d", result);
					Map<String, Object> event = new HashMap<>();
					event.put("type", 43041);
					event.put("state", result);
					this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
				} else if (cmd.intValue() == 43032) {
					// Rebuilds each user record from the scale as an ICUserInfo and uploads the
					// whole list once as a type 250 event. An empty userlist uploads an empty
					// list.
					List userList = (List) item.get("userlist");
					List<ICUserInfo> users = new ArrayList<>();
					for (Map user : (List<Map>) userList) {
						Long userId = (Long) user.get("userId");
						int headSeq = (Integer) user.get("headSeq");
						int headIndex = (Integer) user.get("headIndex");
						double weight = (Double) user.get("weight");
						int height = (Integer) user.get("height");
						int age = (Integer) user.get("age");
						int sex = (Integer) user.get("sex");
						int athleteMode = (Integer) user.get("ahleteMode");
						int onlyWeight = (Integer) user.get("onlyWeight");
						double lastImp = (Double) user.get("lastImp");
						int targetType = (Integer) user.get("targetType");
						double targetStartValue = (Double) user.get("targetStartValue");
						double targetEndValue = (Double) user.get("targetEndValue");
						String nickName = (String) user.get("nickname");
						ICUserInfo info = new ICUserInfo();
						info.userId = userId;
						info.headTypeSequence = headSeq;
						info.headType = headIndex;
						info.weight = weight;
						info.height = height;
						info.sex = sex == 1 ? ICConstant.ICSexType.ICSexTypeMale
								: ICConstant.ICSexType.ICSexTypeFemal;
						info.age = age;
						info.lastImpedance = lastImp;
						info.targetType = targetType;
						info.startWeight = targetStartValue;
						info.targetWeight = targetEndValue;
						// onlyWeight 0 means impedance measurement is enabled, matching the
						// inverted flag sent by sendCurrentUser.
						info.enableMeasureImpendence = onlyWeight == 0;
						info.peopleType = athleteMode == 1 ? ICConstant.ICPeopleType.ICPeopleTypeSportman
								: ICConstant.ICPeopleType.ICPeopleTypeNormal;
						info.nickName = nickName;
						users.add(info);
					}

					Map<String, Object> event = new HashMap<>();
					event.put("type", 250);
					event.put("users", users);
					this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
				} else if (cmd.intValue() == 43016) {
					// Live reading. Battery and unit changes are reported first, then the reading
					// is merged into currentWeight and posted as a measurement step chosen by
					// state.
					this.lastPrecision = -1;
					int precisionKg = (Integer) item.get("precision_kg");
					int precisionLb = (Integer) item.get("precision_lb");
					int unitValue = (Integer) item.get("unit");
					int weightG = (Integer) item.get("weight_g");
					double weightKg = (Double) item.get("weight_kg");
					double weightLb = (Double) item.get("weight_lb");
					double weightStLb = (Double) item.get("weight_st_lb");
					int weightSt = (Integer) item.get("weight_st");
					int state = (Integer) item.get("state");
					int kgDivision = (Integer) item.get("kg_division");
					int lbDivision = (Integer) item.get("lb_division");
					Long userId = (Long) item.get("userId");
					int sex = (Integer) item.get("sex");
					int age = (Integer) item.get("age");
					int height = (Integer) item.get("height");
					int athleteMode = (Integer) item.get("ahleteMode");
					((Integer) item.get("onlyWeight")).intValue();
					double imp = (Double) item.get("imp");
					((Double) item.get("bfp")).doubleValue();
					int batteryLevel = (Integer) item.get("battery");
					if (batteryLevel != this.battery) {
						this.battery = batteryLevel;
						Map<String, Object> event = new HashMap<>();
						event.put("type", 11);
						event.put("battery", batteryLevel);
						this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
					}

					// Unit 0 leaves the unit untouched, 2 means pounds, and any other positive
					// value means kilograms. A type 1 event carrying the enum ordinal is sent only
					// when the unit differs from weightUnit.
					if (unitValue > 0) {
						ICConstant.ICWeightUnit unit;
						if (unitValue == 2) {
							unit = ICConstant.ICWeightUnit.ICWeightUnitLb;
						} else {
							unit = ICConstant.ICWeightUnit.ICWeightUnitKg;
						}

						if (unit != this.weightUnit) {
							this.weightUnit = unit;
							Map<String, Object> event = new HashMap<>();
							event.put("type", 1);
							event.put("unit", this.weightUnit.ordinal());
							this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, event);
						}
					}

					// After a finished result, the next packet starts a new ICWeightData, so
					// nothing from the previous result carries over.
					if (this.newMeasurement) {
						this.lastState = -1;
						this.currentWeight = null;
					}

					if (this.currentWeight == null) {
						ICWeightData weightData = new ICWeightData();
						this.currentWeight = weightData;
						// The initial bfa_type comes from the scale info unless that is unknown,
						// in which case the user's setting is used. A changed reading overwrites
						// it with ICBFATypeWLA36 below.
						ICConstant.ICBFAType bfaType = this.scaleInfo.bfaType;
						if (bfaType == ICConstant.ICBFAType.ICBFATypeUnknown) {
							weightData.bfa_type = this.userInfo.bfaType;
						} else {
							weightData.bfa_type = bfaType;
						}
					}

					this.newMeasurement = false;
					boolean changed;
					// A packet counts as changed if its gram weight or state differs from the
					// stored reading, or if a heart rate is stored. For example, a stored 70000 g
					// at state 0 followed by a new 70000 g at state 0 with hr 0 is unchanged, so
					// no step is posted.
					if (Math.abs(weightG - this.currentWeight.weight_g) > 0 || state != this.currentWeight.state || this.currentWeight.hr != 0) {
						changed = true;
					} else {
						changed = false;
					}

					ICWeightData weight = this.currentWeight;
					weight.isSupportHR = false;
					// These three fields are written on every packet, whether or not it changed.
					weight.state = state;
					weight.hr = 0;
					if (changed) {
						weight.kg_scale_division = kgDivision;
						weight.lb_scale_division = lbDivision;
						weight.electrode = 4;
						weight.precision_kg = precisionKg;
						weight.precision_st_lb = precisionLb;
						weight.precision_lb = precisionLb;
						weight.weight_g = weightG;
						weight.weight_kg = weightKg;
						weight.weight_lb = weightLb;
						weight.weight_st = weightSt;
						weight.weight_st_lb = weightStLb;
						weight.time = CommonUtils.currentTimeSeconds();
						ICWeightData current = this.currentWeight;
						current.isStabilized = false;
						current.imp = imp;
						current.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
						// States other than 0 and 1 finish the measurement. If the state repeats
						// lastState, the method returns without posting again.
						if (state != 0 && state != 1) {
							if (this.lastState == state) {
								return;
							}

							List<Double> impedances = new ArrayList<>();
							impedances.add(Double.valueOf(this.currentWeight.imp));
							this.currentWeight.impendences = impedances;
							// Works on a clone, so the height, sex, age and athlete mode reported
							// by the scale for states 2 and 4 do not overwrite the stored user
							// info. Other finishing states post the reading without calculated
							// body composition.
							ICUserInfo info = this.userInfo.clone();
							if (state == 2 || state == 4) {
								info.height = height;
								info.sex = sex == 1 ? ICConstant.ICSexType.ICSexTypeMale
										: ICConstant.ICSexType.ICSexTypeFemal;
								info.age = age;
								info.peopleType = athleteMode == 1 ? ICConstant.ICPeopleType.ICPeopleTypeSportman
										: ICConstant.ICPeopleType.ICPeopleTypeNormal;
								ICWeightData result = this.currentWeight;
								result.userId = userId;
								WeightCalculator.calculate(info, result);
							}

							// A clone is posted so that later packets changing currentWeight
							// cannot alter the posted result. Command 43016 is then acknowledged
							// with status 0.
							this.postMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepMeasureOver, this.currentWeight.clone());
							this.newMeasurement = true;
							this.lastState = 0;
							this.sendAck(43016, 0);
						} else if (state == 1) {
							this.postMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepAdcStart, current.clone());
						} else {
							this.postMeasureStep(ICConstant.ICMeasureStep.ICMeasureStepMeasureWeightData, current.clone());
						}
					}
				} else if (cmd.intValue() == 43017) {
					// Stored readings. Each record becomes an ICWeightHistoryData and is uploaded
					// separately, and a single ack follows the whole batch. Entries that are read
					// but not used are still unboxed, so each one has to be present.
					for (Map record : (List<Map>) (List) item.get("weights")) {
						int precisionKg = (Integer) record.get("precision_kg");
						int precisionLb = (Integer) record.get("precision_lb");
						int weightG = (Integer) record.get("weight_g");
						double weightKg = (Double) record.get("weight_kg");
						double weightLb = (Double) record.get("weight_lb");
						double weightStLb = (Double) record.get("weight_st_lb");
						int weightSt = (Integer) record.get("weight_st");
						int kgDivision = (Integer) record.get("kg_division");
						int lbDivision = (Integer) record.get("lb_division");
						Long userId = (Long) record.get("userId");
						((Integer) record.get("sex")).intValue();
						((Integer) record.get("age")).intValue();
						((Integer) record.get("height")).intValue();
						((Integer) record.get("ahleteMode")).intValue();
						((Integer) record.get("onlyWeight")).intValue();
						double imp = (Double) record.get("imp");
						// The time here is the scale's own value, whereas live readings are
						// stamped with the current local time.
						int time = (Integer) record.get("time");
						((Double) record.get("bfp")).doubleValue();
						ICWeightHistoryData history = new ICWeightHistoryData();
						history.userId = userId;
						history.hr = 0;
						history.kg_scale_division = kgDivision;
						history.lb_scale_division = lbDivision;
						history.electrode = 4;
						history.precision_kg = precisionKg;
						history.precision_st_lb = precisionLb;
						history.precision_lb = precisionLb;
						history.weight_g = weightG;
						history.weight_kg = weightKg;
						history.weight_lb = weightLb;
						history.weight_st = weightSt;
						history.weight_st_lb = weightStLb;
						history.time = time;
						history.imp = imp;
						history.bfa_type = ICConstant.ICBFAType.ICBFATypeWLA36;
						List<Double> impedances = new ArrayList<>();
						impedances.add(Double.valueOf(history.imp));
						history.impendences = impedances;
						this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadHistoryData, history);
					}

					this.sendAck(43017, 0);
				}
			}

			// Checked only after every item has been handled, and logged only when decoding
			// yielded nothing.
			if (decoded.size() == 0) {
				IcLog.warn(this.device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(packet.data));
			}
		} else if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {
			IcLog.warn(this.device.getMacAddr(), "data imperfect");
		} else if (status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
			IcLog.warn(this.device.getMacAddr(), "verify data error");
		}
	}

	/**
	 * Stops and drops the repeat timer, if one is set, before the base class closes.
	 */
	@Override
	public void close() {
		RepeatTimer timer = this.timer6;
		if (timer != null) {
			timer.stop();
			this.timer6 = null;
		}

		super.close();
	}

	/**
	 * Wraps a measurement step and its data in a MeasureStepEvent and uploads it as a DataEx
	 * event.
	 */
	public final void postMeasureStep(ICConstant.ICMeasureStep step, Object data) {
		MeasureStepEvent event = new MeasureStepEvent();
		event.step = step;
		event.data = data;
		this.uploadEvent(UploadEventType.ICWUploadEventTypeUploadDataEx, event);
	}

	/**
	 * Acknowledges a received command by encoding a status map under that same command number, for
	 * example sendAck(43017, 0) after a batch of history records.
	 */
	public void sendAck(int cmd, int status) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("status", status);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, cmd);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends command 43014. handleDecodedPacket has no branch for a reply to it, so callers publish
	 * success as soon as it is queued.
	 */
	public void sendReset() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43014);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sent once notifications are enabled. This is the only sender that leaves encrypt_key out of
	 * its map, and the 240 reply supplies the key used by every later command.
	 */
	public void sendHandshake() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 240);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends command 43013 with show encoded as 1 or 0. The reply is published for
	 * EVENT_ID:CFG_HELLO.
	 */
	public void sendHello(boolean show) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("show", show ? 1 : 0);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43013);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Resets every session field, creates a protocol instance for this scale's protocol version,
	 * and starts connecting. Setup continues in onConnectChanged.
	 */
	@Override
	public void onReady() {
		this.upgradeRequested = true;
		this.bound = false;
		this.busy = false;
		this.started = false;
		this.lastCommand = -1;
		this.readyForData = false;
		this.retryCount = -1;
		this.lastPrecision = -1;
		this.handshakeDone = false;
		this.newMeasurement = false;
		this.measuring = false;
		this.cancelled = false;
		this.offsetApplied = false;
		this.weightOffset = 0.0D;
		// Defaults to write-with-response until the protocol characteristic has been inspected.
		this.writeWithResponse = true;
		this.needReadDeviceInfo = true;
		this.sending = true;
		this.writeInProgress = false;
		// A new queue drops any chunks left over from an earlier session.
		this.writeQueue = new ArrayList<>();
		this.writeOffset = 0;
		this.packageIndex = 0;
		this.lastState = -1;
		this.battery = 0;
		// Starts from the user's preferred unit, so the first reading sends a unit event only if
		// the scale's unit differs.
		this.weightUnit = this.self.userInfo.weightUnit;
		this.pendingSettings = new HashMap<>();
		this.deviceInfoUuids = new ArrayList<>();
		this.deviceInfoIndex = 0;
		this.scaleInfo = new ICScaleDeviceInfo();
		this.protocol = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightWyze);
		this.connect();
	}

	/**
	 * Sends command 43031 with the page list under the screen key. The reply is published for
	 * EVENT_ID:CFG_PAGE.
	 */
	public void sendPages(List<Integer> pages) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("screen", pages);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43031);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Any Bluetooth state change ends the current work.
	 */
	@Override
	public void onStateChanged(ICConstant.ICBleState state) {
		this.finishWork();
	}

	/**
	 * The flag is inverted: enabled sends state 0 and disabled sends 1, under command 43015. The
	 * reply is published for EVENT_ID:CFG_POWER.
	 */
	public void sendPower(boolean enabled) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("state", !enabled ? 1 : 0);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43015);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Tears down the link while Bluetooth is turning off, using the same path as a normal
	 * disconnect.
	 */
	@Override
	public void onStateTurningOff(ICConstant.ICBleState state) {
		IcLog.info(this.device.macAddr, "onBleStateTurningOff");
		this.disconnect();
	}

	/**
	 * Pounds are sent as 1 and every other unit as 0, whereas incoming 43016 readings use 2 for
	 * pounds.
	 */
	public void sendWeightUnit(ICConstant.ICWeightUnit unit) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("unit", unit != ICConstant.ICWeightUnit.ICWeightUnitLb ? 0 : 1);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43012);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * A connection starts service discovery. Any other state ends the work, clears a pending
	 * new-measurement flag and uploads a disconnected event.
	 */
	@Override
	public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
		if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
			this.discoverServices();
		} else {
			this.newMeasurement = false;
			this.finishWork();
			this.uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
		}

	}

	/**
	 * Sends command 43036 with the time value. The reply is published for EVENT_ID:SCREEN_TIME.
	 */
	public void sendScreenTime(Integer time) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("time", time);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43036);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Handles both services that setup discovers, and any error releases the connection. For 180A
	 * it records all characteristic UUIDs and reads the first, and onDataRead reads the rest in
	 * order. For the protocol service it picks the write mode and enables notifications, which
	 * leads to the handshake.
	 */
	@Override
	public void onCharacteristicsDiscovered(String service, List<BleCharacteristic> characteristics, Exception error) {
		if (error != null) {
			this.releaseConnection();
			return;
		}

		if (service.equalsIgnoreCase("0000180A-0000-1000-8000-00805F9B34FB")) {
			this.deviceInfoIndex = 0;
			this.deviceInfoUuids.clear();
			for (BleCharacteristic characteristic : characteristics) {
				this.deviceInfoUuids.add(characteristic.uuid);
			}

			this.readValue("0000180A-0000-1000-8000-00805F9B34FB", this.deviceInfoUuids.get(this.deviceInfoIndex));
			// The index now points past the read just issued, so onDataRead can compare it with
			// the list size.
			++this.deviceInfoIndex;
		} else if (service.equalsIgnoreCase("0000FD7B-0000-1000-8000-00805F9B34FB")) {
			for (BleCharacteristic characteristic : characteristics) {
				// writeWithResponse is cleared only when the masked property test equals 1;
				// otherwise the with-response default stays.
				if (characteristic.uuid.equalsIgnoreCase("00000001-0000-1000-8000-00805F9B34FB")
						&& (characteristic.properties.intValue() & BleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
					this.writeWithResponse = false;
				}
			}

			this.setNotify(true, "0000FD7B-0000-1000-8000-00805F9B34FB", "00000001-0000-1000-8000-00805F9B34FB");
		}
	}

	/**
	 * Shares command 43027 with sendStopWifiScan. The cmd field is 0 to start and 1 to stop, and
	 * handleDecodedPacket tells the replies apart by status.
	 */
	public void sendStartWifiScan() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("cmd", 0);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43027);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Apart from the error check, the discovered service list is not inspected. Setup always
	 * continues with the 180A characteristics.
	 */
	@Override
	public void onServicesDiscovered(List<String> services, Exception error) {
		if (error != null) {
			this.releaseConnection();
			return;
		}

		this.needReadDeviceInfo = false;
		this.discoverCharacteristics("0000180A-0000-1000-8000-00805F9B34FB");
	}

	/**
	 * Sends the three parts of the current and the new firmware version with command 43040. Both
	 * arrays need at least three elements, and handleUnsupportedSetting builds them from dotted
	 * strings.
	 */
	public void sendStartUpgrade(int[] currentVersion, int[] newVersion) {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("current_ver_1", currentVersion[0]);
		map.put("current_ver_2", currentVersion[1]);
		map.put("current_ver_3", currentVersion[2]);
		map.put("new_ver_1", newVersion[0]);
		map.put("new_ver_2", newVersion[1]);
		map.put("new_ver_3", newVersion[2]);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43040);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	public void sendStopWifiScan() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		map.put("cmd", 1);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43027);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Carries the same fields as sendCurrentUser but uses command 43034. The reply is published
	 * for EVENT_ID:UPDATE_USER.
	 */
	public void sendUpdateUser(ICUserInfo info) {
		int time = (int) CommonUtils.currentTimeSeconds();
		int utcOffset = TimeZone.getDefault().getRawOffset() / 1000;
		int index = this.packageIndex;
		String nickName = info.nickName;
		Map<String, Object> map = new HashMap<>();
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		map.put("package_index", index);
		map.put("time", time);
		map.put("utc_offset", utcOffset);
		map.put("user_index", info.userIndex);
		map.put("userId", info.userId);
		map.put("height", info.height);
		map.put("target_type", info.targetType);
		map.put("targetStartValue", info.startWeight);
		map.put("weight", info.weight);
		map.put("nickname", nickName);
		map.put("headIndex", info.headType);
		map.put("headSeq", info.headTypeSequence);
		map.put("ahleetMode", info.peopleType.ordinal());
		map.put("targetEndValue", info.targetWeight);
		map.put("sex", info.sex.ordinal() == 1 ? 1 : 0);
		map.put("age", info.age);
		map.put("lastImp", info.lastImpedance);
		map.put("onlyWeight", info.enableMeasureImpendence ? 0 : 1);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43034);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Sends the current time in seconds, cast to int, with os set to 0 under command 43009. It is
	 * called right after the handshake reply.
	 */
	public void sendTime() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		map.put("time", (int) CommonUtils.currentTimeSeconds());
		map.put("os", 0);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43009);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	/**
	 * Stores the negotiated MTU on the protocol before the protocol service's characteristics are
	 * discovered. The MTU of 512 is requested once every 180A read has finished.
	 */
	@Override
	public void onMtuChanged(Integer mtu, Exception error) {
		super.onMtuChanged(mtu, error);
		this.protocol.mtu = mtu;
		this.discoverCharacteristics("0000FD7B-0000-1000-8000-00805F9B34FB");
	}

	/**
	 * Sends command 43038. The reply is published for EVENT_ID:WAKEUP.
	 */
	public void sendWakeUp() {
		Map<String, Object> map = new HashMap<>();
		map.put("package_index", this.packageIndex);
		String key = this.encryptKey;
		if (key == null) {
			key = "";
		}

		map.put("encrypt_key", key);
		++this.packageIndex;
		if (this.packageIndex > 15) {
			this.packageIndex = 1;
		}

		List packets = this.protocol.encodeData(map, 43038);
		if (packets != null && packets.size() > 0) {
			this.enqueueData(packets);
		}

	}

	// Advances the write queue after a chunk was written; a failed write resends the current chunk.
	public final void onWriteDone(boolean success) {
		Integer zero = 0;
		if (!success) {
			// A failed chunk is resent at the same offset, so the offset only moves forward on
			// success.
			this.writeInProgress = false;
			this.writeValue(this.writeQueue.get(0).chunks.get(this.writeOffset), "0000FD7B-0000-1000-8000-00805F9B34FB", "00000001-0000-1000-8000-00805F9B34FB", this.writeWithResponse ? WriteType.ICBlePWriteDataTypeWriteWithResponse : WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
			this.writeInProgress = true;
			return;
		}

		// A completion that arrives with an empty queue only resets the write state.
		if (this.writeQueue.size() == 0) {
			this.writeOffset = zero;
			this.writeInProgress = false;
			return;
		}

		// Example: a three-chunk payload at offset 2 moves to 3, which equals its size, so the
		// payload is removed and the next one starts at chunk 0. If no payload remains, nothing
		// more is written until enqueueWrite starts the queue again.
		this.writeOffset = this.writeOffset.intValue() + 1;
		this.writeInProgress = false;
		List chunks = this.writeQueue.get(0).chunks;
		if (this.writeOffset.intValue() >= chunks.size()) {
			this.writeOffset = zero;
			this.writeQueue.remove(0);
			if (this.writeQueue.size() != 0) {
				chunks = this.writeQueue.get(0).chunks;
			} else {
				chunks = null;
			}
		}

		if (chunks != null) {
			this.writeInProgress = true;
			this.writeValue((byte[]) chunks.get(this.writeOffset), "0000FD7B-0000-1000-8000-00805F9B34FB", "00000001-0000-1000-8000-00805F9B34FB", this.writeWithResponse ? WriteType.ICBlePWriteDataTypeWriteWithResponse : WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
		}
	}

	/**
	 * Entry point for setting requests. Before the handshake every request fails, and on broadcast
	 * devices none is supported. Most codes store the event id under a key and send a command
	 * whose reply publishes the result. Query bind, bind and reset publish success right after
	 * queuing.
	 */
	@Override
	public void handleUnsupportedSetting(Integer eventId, SettingPublishCode code, Object value) {
		if (!this.handshakeDone) {
			this.self.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
			return;
		}

		DeviceWorker self = this.self;
		if (self.deviceConfig.communicationType == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
			self.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
		} else if (code == SettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
			ICConstant.ICWeightUnit unit = (ICConstant.ICWeightUnit) value;
			// The unit is stored locally and on the shared user info before any reply arrives, so
			// a failed reply leaves both changed.
			this.weightUnit = unit;
			self.userInfo.weightUnit = unit;
			this.pendingSettings.put("EVENT_ID:UNIT", eventId);
			this.sendWeightUnit(unit);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeScreenTime) {
			Integer time = (Integer) value;
			this.pendingSettings.put("EVENT_ID:SCREEN_TIME", eventId);
			this.sendScreenTime(time);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeQueryBind) {
			this.sendQueryBind();
			this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeDelAllUser) {
			this.pendingSettings.put("EVENT_ID:DEL_ALLUSER", eventId);
			this.sendDeleteAllUsers();
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeBind) {
			this.sendEncryptKey();
			this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeWakeUp) {
			this.pendingSettings.put("EVENT_ID:WAKEUP", eventId);
			this.sendWakeUp();
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeStopScanWiFi) {
			this.pendingSettings.put("EVENT_ID:STOP_WIFI", eventId);
			this.sendStopWifiScan();
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeStartScanWiFi) {
			this.pendingSettings.put("EVENT_ID:START_WIFI", eventId);
			this.sendStartWifiScan();
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeConfigWiFi) {
			// value must be a HashMap with ssid, password and an Integer method; a missing method
			// throws when it is unboxed.
			HashMap config = (HashMap) value;
			String ssid = (String) config.get("ssid");
			String password = (String) config.get("password");
			int method = (Integer) config.get("method");
			this.pendingSettings.put("EVENT_ID:CFG_WIFI", eventId);
			this.sendWifiConfig(ssid, password, method);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeUpdateUser) {
			ICUserInfo info = (ICUserInfo) value;
			this.pendingSettings.put("EVENT_ID:UPDATE_USER", eventId);
			this.sendUpdateUser(info);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeChangeUser) {
			ICUserInfo info = (ICUserInfo) value;
			this.pendingSettings.put("EVENT_ID:CUR_USER", eventId);
			this.sendCurrentUser(info);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeDeleteUser) {
			Long userId = (Long) value;
			this.pendingSettings.put("EVENT_ID:DEL_USER", eventId);
			this.sendDeleteUser(userId);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeHello) {
			Boolean show = (Boolean) value;
			this.pendingSettings.put("EVENT_ID:CFG_HELLO", eventId);
			this.sendHello(show);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzePower) {
			Boolean enabled = (Boolean) value;
			this.pendingSettings.put("EVENT_ID:CFG_POWER", eventId);
			this.sendPower(enabled);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeShowPages) {
			List pages = (List) value;
			this.pendingSettings.put("EVENT_ID:CFG_PAGE", eventId);
			this.sendPages(pages);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeReset) {
			this.sendReset();
			this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
		} else if (code == SettingPublishCode.ICSettingPublishCodeWyzeStartUpgrade) {
			// Versions must have three dot-separated parts, so "1.2.3" becomes {1, 2, 3}. "1.2",
			// or any part parsed as negative, is answered with InvalidParameter and nothing is
			// sent.
			HashMap versions = (HashMap) value;
			String currentVersion = (String) versions.get("currentVersion");
			String newVersion = (String) versions.get("newVersion");
			int[] currentParts = new int[3];
			int[] newParts = new int[3];
			String[] currentTokens = currentVersion.split("\\.");
			String[] newTokens = newVersion.split("\\.");
			boolean invalid;
			if (currentTokens.length == 3 && newTokens.length == 3) {
				invalid = false;

				for (int i = 0; i < 3; ++i) {
					currentParts[i] = CommonUtils.parseIntOrDefault(currentTokens[i]);
					newParts[i] = CommonUtils.parseIntOrDefault(newTokens[i]);
					if (currentParts[i] < 0 || newParts[i] < 0) {
						invalid = true;
						break;
					}
				}
			} else {
				invalid = true;
			}

			if (invalid) {
				this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
				return;
			}

			// Arms the upload of the next 43041 status.
			this.upgradeRequested = true;
			this.pendingSettings.put("EVENT_ID:START_UPGRADE", eventId);
			this.sendStartUpgrade(currentParts, newParts);
		} else if (code == SettingPublishCode.ICSettingPublishCodeCommand) {
			// Generic command. value must be a map with an Integer cmd; param is read but not
			// used.
			Map command = (Map) value;
			Integer cmd = (Integer) command.get("cmd");
			String param = (String) command.get("param");
			// Only commands 9 and 3 are handled here. Other values are answered not supported.
			if (cmd.intValue() == 9) {
				this.sendQueryUsers();
				this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
			} else if (cmd.intValue() == 3) {
				this.sendReset();
				this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
			} else {
				this.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
			}
		} else {
			self.publishSettingResult(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
		}
	}

	/**
	 * Only the protocol characteristic matters here. Once its notifications are enabled, the
	 * worker marks itself ready and sends the handshake; an error releases the connection.
	 */
	@Override
	public void onNotifyChanged(String service, BleCharacteristic characteristic, Exception error) {
		if (service.equalsIgnoreCase("0000FD7B-0000-1000-8000-00805F9B34FB") && characteristic.uuid.equalsIgnoreCase("00000001-0000-1000-8000-00805F9B34FB")) {
			if (error != null) {
				this.releaseConnection();
				return;
			}

			this.readyForData = true;
			this.sendHandshake();
		}

	}

	/**
	 * Delegates to the base class, and no command is sent to the scale here.
	 */
	@Override
	public void onUserInfoChanged(ICUserInfo newInfo, ICUserInfo oldInfo) {
		super.onUserInfoChanged(newInfo, oldInfo);
	}

	/**
	 * Any error releases the connection. Reads from 180A fill scaleInfo and chain to the next
	 * read. Data from the protocol service goes through the protocol's addData, and the result is
	 * handed to handleDecodedPacket.
	 */
	@Override
	public void onDataRead(byte[] data, String service, BleCharacteristic characteristic, Exception error) {
		if (error != null) {
			String mac = this.device.macAddr;
			StringBuilder message = new StringBuilder();
			message.append("upload data error,");
			message.append(error.getMessage());
			IcLog.info(mac, message.toString());
			this.releaseConnection();
		} else if (service.equalsIgnoreCase("0000180A-0000-1000-8000-00805F9B34FB")) {
			if (characteristic.uuid.equalsIgnoreCase("00002A23-0000-1000-8000-00805F9B34FB")) {
				// For 2A23 only the MAC address known to the worker is stored, and the bytes read
				// are not used.
				this.scaleInfo.mac = this.device.macAddr;
			} else if (characteristic.uuid.equalsIgnoreCase("00002A24-0000-1000-8000-00805F9B34FB")) {
				this.scaleInfo.model = CommonUtils.bytesToCString(data);
			} else if (characteristic.uuid.equalsIgnoreCase("00002A25-0000-1000-8000-00805F9B34FB")) {
				this.scaleInfo.sn = CommonUtils.bytesToCString(data);
			} else if (characteristic.uuid.equalsIgnoreCase("00002A26-0000-1000-8000-00805F9B34FB")) {
				this.scaleInfo.firmwareVer = CommonUtils.bytesToCString(data);
			} else if (characteristic.uuid.equalsIgnoreCase("00002A27-0000-1000-8000-00805F9B34FB")) {
				this.scaleInfo.hardwareVer = CommonUtils.bytesToCString(data);
			} else if (characteristic.uuid.equalsIgnoreCase("00002A28-0000-1000-8000-00805F9B34FB")) {
				this.scaleInfo.softwareVer = CommonUtils.bytesToCString(data);
			} else if (characteristic.uuid.equalsIgnoreCase("00002A29-0000-1000-8000-00805F9B34FB")) {
				this.scaleInfo.manufactureName = CommonUtils.bytesToCString(data);
			}

			// When every listed characteristic has been read, setup moves on to requesting an MTU
			// of 512; otherwise the next characteristic is read.
			if (this.deviceInfoIndex == this.deviceInfoUuids.size()) {
				this.requestMtu(512);
			} else {
				this.readValue("0000180A-0000-1000-8000-00805F9B34FB", this.deviceInfoUuids.get(this.deviceInfoIndex));
				++this.deviceInfoIndex;
			}
		} else if (service.equalsIgnoreCase("0000FD7B-0000-1000-8000-00805F9B34FB")) {
			Map<String, Object> params = new HashMap<>();
			String key = this.encryptKey;
			if (key == null) {
				key = "";
			}

			params.put("encrypt_key", key);
			// addData receives each notification, and handleDecodedPacket decodes only a result
			// with perfect status, logging the others.
			this.handleDecodedPacket(this.protocol.addData(data, params), characteristic.uuid);
		}

	}

	@Override
	public void onUserInfoListChanged(List<ICUserInfo> list) {

	}
}
