/*
 * Manages one Android BLE GATT connection to a device: it picks a per-device profile, subscribes
 * to two notify characteristics, optionally runs a two-step handshake, and then serialises every
 * read, write, notify and MTU request so only one GATT operation is in flight at a time. Outgoing
 * operations wait in four LinkedLists (notify, priority, send, pending), and the workHandler
 * drains them. The `busy` flag is cleared by the GATT callbacks (onCharacteristicWrite,
 * onDescriptorWrite, onWriteFinished, onMtuChanged, setMtu) or by a watchdog message. Incoming
 * values go through onReceive, which either advances the handshake or decodes the frame and passes
 * it to the data or notify listeners. The timeoutHandler fails the connection if no handshake
 * result arrives within five seconds.
 */
package ble.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import device.ConnectOptions;
import device.DeviceConfig;
import device.TagEntry;

import listener.BalanceScaleVariant;
import listener.CharacteristicListener;
import listener.CmdReceiver;
import listener.ConnectListener;
import listener.DataListener;
import listener.DeviceInfoListener;
import listener.MtuListener;
import listener.OperationListener;
import listener.RawListener;
import listener.StateListener;

import bluetooth.BleLog;
import bluetooth.ByteFormatter;
import bluetooth.GattUtils;

import config.GattConstants;

import registry.ConfigRegistry;

public class GattClient {
    public static String TAG = "pg.j";

    //与特性的关系
    public Map<String, BluetoothGattService> services = new HashMap<>();
    public Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    public BluetoothGatt gatt;
    public String deviceAddress = null;
    public String deviceName = null;
    /**
     * Each queue is filled with addFirst (or addLast for tail-flagged sends) and drained with
     * pollLast, so addFirst items come out in arrival order. pendingQueue holds sends made before
     * the handshake succeeded.
     */
    public LinkedList<GattOperation> sendQueue;
    public LinkedList<GattOperation> priorityQueue;
    public LinkedList<GattOperation> notifyQueue;
    public LinkedList<GattOperation> pendingQueue;
    public PacketDispatcher bleHelper;

    public int mtu = 0;
    /**
     * True while a GATT request awaits its callback. The workHandler sends nothing while it is
     * set. It is volatile because the binder-thread callbacks and the main-looper handler both
     * touch it.
     */
    public volatile boolean busy = false;
    public String version;

    public boolean encrypted = true;
    public byte[] secretKey = null;
    /**
     * The 16 random bytes from the last handshake request. A reply is verified against them, and
     * they are reset to null once a result, a timeout or a reconnect occurs.
     */
    public volatile byte[] handshakeKey;
    public boolean needHandshake = true;
    public boolean waitingSecondHandshake = true;
    public boolean protocolEnabled = true;
    /**
     * Compared with the number after the underscore in the device version string. Only a larger
     * number leaves protocolEnabled true.
     */
    public int versionThreshold = 20190813;
    public boolean connecting;
    /**
     * 0 means the handshake result is not known yet, 1 means connected, 2 means failed.
     * setConnectListener replays any non-zero state.
     */
    public int handshakeState = 0;

    /**
     * queueDelay is how long, in ms, an operation may stay busy before the watchdog (message 4)
     * clears it. retryDelay is the gap, in ms, between successive sends.
     */
    public int queueDelay = 50;
    public int retryDelay = 200;
    public boolean retryOnFail = true;
    public boolean ackRequired = false;
    public int maxRetries = 3;

    public String primaryUuid = GattConstants.PRIMARY_CHARACTERISTIC_UUID.toString();
    public String secondaryUuid = GattConstants.SECONDARY_CHARACTERISTIC_UUID.toString();

    public ConnectOptions connectOptions;

    public CharacteristicListener characteristicListener;
    public DeviceInfoListener serviceListener;
    public CmdReceiver notifyListener;
    public ConnectListener connectListener;
    public ClientListener emptyListener;
    public OperationListener operationListener;
    public MtuListener mtuListener;
    /**
     * Each entry receives both the usable and the raw MTU in onMtuChanged. clearQueues empties
     * this list.
     */
    public List<BalanceScaleVariant> mtuListeners;
    public RawListener statusListener;
    public DataListener dataCallback;

    public DeviceConfig profile;

    /**
     * Without a secret key, the relay and cipher XOR paths fall back to keys derived from the
     * device address.
     */
    public GattClient(BluetoothGatt gatt, String address, ConnectOptions connectOptions) {
        this(gatt, address, null, connectOptions);
    }

    /**
     * The queues and the helper must exist before the bind calls and connect run. The two Handler
     * fields are initialised before this body runs, even though they are declared at the end of
     * the class, so connect can already post to them.
     */
    @SuppressLint("MissingPermission")
    public GattClient(BluetoothGatt gatt, String address, byte[] secretKey, ConnectOptions connectOptions) {
        BleLog.infoAndFile("连接成功:" + address + "   bluetoothGatt=" + gatt);
        this.secretKey = secretKey;
        this.connectOptions = connectOptions;
        this.gatt = gatt;
        sendQueue = new LinkedList<>();
        priorityQueue = new LinkedList<>();
        notifyQueue = new LinkedList<>();
        pendingQueue = new LinkedList<>();
        bleHelper = new PacketDispatcher();
        bindStatusCallback();
        bindServiceCallback();
        bindHelperCallbacks();
        connect(gatt, address);
    }

    /**
     * Replies to the helper's time-sync and info requests. They go through send, so before the
     * handshake they wait in pendingQueue.
     */
    public final void bindHelperCallbacks() {
        if (bleHelper != null) {
            bleHelper.setStateListener(new StateListener() {
                @Override
                public void onTimeSyncRequested() {
                    // The current time is sent as whole seconds since the epoch, truncated to int.
                    byte[] data = ProtocolConfig.getInstance()
                            .buildTimeSync((int) (System.currentTimeMillis() / 1000L));
                    PlainOperation op = new PlainOperation();
                    op.setPayload(data);
                    GattClient.this.send(op);
                }

                @Override
                public void onInfoRequested() {
                    byte[] data = ProtocolConfig.getInstance().buildAck();
                    PlainOperation op = new PlainOperation();
                    op.setPayload(data);
                    GattClient.this.send(op);
                }
            });
        }
    }

    public final void bindStatusCallback() {
        if (bleHelper != null) {
            bleHelper.setRawListener((key, value) -> {
                onStatusChange(key, value);
            });
        }
    }

    /**
     * Status key 0x42 with value 0 turns encryption off. That changes both relay decoding in
     * parsePacket and cipher sends in the workHandler. Every status is still forwarded to
     * statusListener.
     */
    private void onStatusChange(int key, int value) {
        if (key == 0x42 && value == 0) {
            setEncryptEnabled(false);
        }
        if (statusListener != null) {
            statusListener.onRawStatus(key, value);
        }
    }

    /**
     * Stores the version through setVersion before forwarding it, so protocolEnabled is updated
     * before any listener sees the version.
     */
    public final void bindServiceCallback() {
        if (bleHelper != null) {
            bleHelper.setDeviceInfoListener(new DeviceInfoListener() {
                @Override
                public void onTagsReceived(List<TagEntry> tags) {
                    if (GattClient.this.serviceListener != null) {
                        GattClient.this.serviceListener.onTagsReceived(tags);
                    }
                }

                @Override
                public void onVersionReceived(String version) {
                    GattClient.this.setVersion(version);
                    if (GattClient.this.serviceListener != null) {
                        GattClient.this.serviceListener.onVersionReceived(version);
                    }
                }
            });
        }
    }

    /**
     * Each call creates a new random key and overwrites the previous one, so only the reply to the
     * latest request can verify.
     */
    public final byte[] newHandshakeRequest() {
        handshakeKey = FrameCodec.randomBytes(16);
        return FrameCodec.wrapFrame(handshakeKey, 0x23);
    }

    /**
     * Returns null when encrypt returns null, and sendSecondHandshake then sends nothing.
     */
    public final byte[] encryptPayload(byte[] data) {
        byte[] encrypted = encrypt(data);
        return encrypted != null ? FrameCodec.wrapFrame(encrypted, 0x24) : null;
    }

    public boolean isHandshaking() {
        return needHandshake;
    }

    /**
     * Requires at least three bytes. It returns 1 for first byte -90 with third byte 0x24, 2 for
     * -90 with 0x23, and 0 otherwise.
     */
    public int detectPacketType(byte[] data) {
        if (data[0] == -90 && data[2] == 0x24)
            return 1;  // handshakeResult
        if (data[0] == -90 && data[2] == 0x23)
            return 2;  // handshakeResponse
        return 0;
    }

    /**
     * Null values are only logged. Non-null values are decoded first, and only then is the raw
     * characteristic passed to characteristicListener.
     */
    public final void onCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        if (value == null) {
            BleLog.errorWithTag(TAG, "接收到的数据:" + "null");
        } else {
            onReceive(uuid.toString(), value);
            if (characteristicListener != null) {
                characteristicListener.onValueReceived(characteristic);
            }
        }
    }

    /**
     * Only valid frames on the primary or secondary characteristic can take part in the handshake;
     * everything else is dispatched raw with index -1. While a handshake is pending, a type-1
     * packet settles it and a type-2 packet triggers the encrypted second step once. All other
     * packets are parsed normally.
     */
    public void onReceive(String uuid, byte[] data) {
        if ((uuid.equalsIgnoreCase(primaryUuid) || uuid.equalsIgnoreCase(secondaryUuid)) && FrameCodec.isValidFrame(data)) {
            if (!needHandshake) {
                if (waitingSecondHandshake && detectPacketType(data) == 2) {
                    sendSecondHandshake(FrameCodec.extractPayload(data));
                    waitingSecondHandshake = false;
                } else {
                    parsePacket(uuid, data);
                }
            } else if (detectPacketType(data) == 1) {
                BleLog.info("取消握手的Handler");
                // Cancels the five-second timeout before verifying, so a slow verification cannot
                // also fire the timeout failure path.
                timeoutHandler.removeMessages(1);
                if (
                        verifyHandshake(data)
                ) {
                    // Success is applied 400 ms later on the main looper, so needHandshake stays
                    // true and new sends keep going to pendingQueue until then.
                    workHandler.postDelayed(() -> onHandshakeSuccess(), 400L);
                } else {
                    handshakeState = 2;
                    BleLog.errorWithTag(TAG, "握手失败:" + deviceAddress);
                    if (connectListener != null) {
                        connectListener.onConnectResult(false);
                    }
                    // On failure the held-back sends are discarded rather than sent.
                    flushPending(false);
                }
                handshakeKey = null;
            } else {
                if (waitingSecondHandshake && detectPacketType(data) == 2) {
                    BleLog.infoAndFile("第二次握手指令,发送密文握手");
                    sendSecondHandshake(FrameCodec.extractPayload(data));
                    waitingSecondHandshake = false;
                } else {
                    parsePacket(uuid, data);
                }
            }
        } else {
            dispatchPacket(uuid, data, -1);
        }
    }

    /**
     * The order matters here: needHandshake is cleared before flushPending, so the resent
     * operations go to sendQueue and not back into pendingQueue.
     */
    private void onHandshakeSuccess() {
        final String addr = deviceAddress;
        BleLog.infoWithTag(TAG, "握手成功:" + addr);
        needHandshake = false;
        handshakeState = 1;
        flushPending(true);
        if (connectListener != null) {
            connectListener.onConnectResult(true);
        }
    }


    /**
     * Frames starting with -90 are unwrapped and handed to the helper and dataCallback. Frames
     * starting with -89 carry a two-byte packet index and are optionally XOR-decoded. Any other
     * frame, or one that fails to unwrap, is passed on raw with index -1. Exceptions are logged
     * and swallowed.
     */
    public void parsePacket(String uuid, byte[] buffer) {
        try {
            if (buffer != null && buffer.length > 0) {
                if (buffer[0] == -90) {
                    final byte[] data = FrameCodec.unwrapFrame(buffer);
                    if (data == null || data.length < 1) {
                        BleLog.errorWithTag(TAG, "不能识别的指令:" + ByteFormatter.getInstance().bytesToHexSpaced(buffer));
                        dispatchPacket(uuid, buffer, -1);
                        return;
                    }
                    workHandler.post(() -> dispatchDecrypted(data, uuid));
                } else if (buffer[0] == -89) {
                    final byte[] data = FrameCodec.unwrapRelay(buffer);
                    if (data == null || data.length < 1) {
                        BleLog.errorWithTag(TAG, "不能识别的指令:" + ByteFormatter.getInstance().bytesToHexSpaced(buffer));
                        dispatchPacket(uuid, buffer, -1);
                        return;
                    }
                    // Big-endian index from bytes 1 and 2. For example, 0x01 and 0x2C give 256 +
                    // 44 = 300.
                    int packetIndex = ((buffer[1] & 0xFF) << 8) + (buffer[2] & 0xFF);
                    byte[] key = new byte[]{buffer[1], buffer[2]};
                    // Index 0 is never decoded, even when encryption is on.
                    if (!encrypted || packetIndex == 0) {
                        dispatchPacket(uuid, data, packetIndex);
                    } else {
                        // The two index bytes are the per-packet key, mixed with secretKey when
                        // one was given and with the device address otherwise.
                        byte[] decrypted = secretKey != null
                                ? FrameCodec.xorWithKey(key, data, secretKey)
                                : FrameCodec.xorWithAddress(key, data, deviceAddress);
                        if (decrypted.length > 0) {
                            dispatchPacket(uuid, decrypted, packetIndex);
                        }
                    }
                } else {
                    BleLog.errorWithTag(TAG, "不能识别的指令:" + ByteFormatter.getInstance().bytesToHexSpaced(buffer));
                    dispatchPacket(uuid, buffer, -1);
                }
            } else {
                BleLog.errorWithTag(TAG, "接收到的数据:" + "null");
            }
        } catch (Exception e) {
            BleLog.error("解析数据异常:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Index -1 marks unindexed data for notifyListener. Any other index goes to dataCallback's
     * indexed methods. Both are posted to the main looper.
     */
    public void dispatchPacket(String uuid, byte[] data, int index) {
        if (data != null) {
            if (index == -1) {
                workHandler.post(() -> notifyData(uuid, data));
            } else {
                workHandler.post(() -> notifyIndexedData(uuid, data, index));
            }
        } else {
            BleLog.errorWithTag(TAG, "接收到的数据:" + "null");
        }
    }

    private void notifyData(String uuid, byte[] data) {
        if (notifyListener != null) {
            notifyListener.onNotify(uuid, data);
            notifyListener.onNotifyData(data);
        }
    }

    private void notifyIndexedData(String uuid, byte[] data, int index) {
        if (dataCallback != null) {
            dataCallback.onIndexedPacket(uuid, data, index);
            dataCallback.onIndexedRaw(data, index);
        }
    }

    /**
     * The helper sees the frame first, so state it raises (version, tags, status) is updated
     * before dataCallback gets the same bytes.
     */
    private void dispatchDecrypted(byte[] data, String uuid) {
        bleHelper.dispatchFrame(data);
        dispatchToListener(uuid, data);
    }

    public final void dispatchToListener(String uuid, byte[] data) {
        if (dataCallback != null) {
            dataCallback.onDataPacket(uuid, data);
            dataCallback.onRawData(data);
        }
    }

    private void notifyConnectState() {
        if (connectListener != null && handshakeState != 0) {
            connectListener.onConnectResult(handshakeState == 1);
        }
    }

    private void notifyDeviceName() {
        if (serviceListener != null) {
            serviceListener.onVersionReceived(version);
        }
    }

    /**
     * Clears busy and the watchdog, then wakes the send loop unless a wake-up is already pending.
     * The characteristic's current value is also run through onCharacteristicValue, and so through
     * onReceive.
     */
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, boolean success) {
        workHandler.removeMessages(4);
        busy = false;
        if (!workHandler.hasMessages(1)) {
            workHandler.sendEmptyMessage(1);
        }
        if (characteristicListener != null) {
            characteristicListener.onWriteStart(characteristic);
        }
        onCharacteristicValue(characteristic);
    }

    /**
     * A real descriptor callback clears busy. A null descriptor is used internally just to advance
     * the notify queue. While subscriptions remain, the next one runs immediately, or message 2 is
     * retried after queueDelay if still busy. Once the queue is empty the send loop is started.
     */
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor != null) {
            workHandler.removeMessages(4);
            busy = false;
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleLog.infoWithTag(TAG, "notify成功:" + uuid.toString() + " " + notifyQueue.size());
            if (characteristicListener != null) {
                characteristicListener.onDescriptorResult(descriptor);
            }
        }
        if (notifyQueue != null) {
            if (notifyQueue.size() > 0) {
                if (busy) {
                    workHandler.removeMessages(1);
                    workHandler.removeMessages(2);
                    Handler handler = workHandler;
                    handler.sendEmptyMessageDelayed(2, queueDelay);
                } else {
                    executeOperation(notifyQueue.pollLast());
                }
            } else if (!busy) {
                BleLog.infoWithTag(TAG, "notify成功:" + "发送消息");
                workHandler.removeMessages(1);
                workHandler.sendEmptyMessage(1);
            }

        }
    }

    /**
     * Any queued priority operation runs at once, while busy stays set. Only when the priority
     * queue is empty is busy cleared and the send loop woken.
     */
    public void onWriteFinished(BluetoothGattCharacteristic characteristic, boolean success) {
        workHandler.removeMessages(4);
        if (priorityQueue.size() > 0) {
            executeOperation(priorityQueue.pollLast());
        } else {
            busy = false;
            if (!workHandler.hasMessages(1)) {
                workHandler.sendEmptyMessage(1);
            }
        }
        if (characteristicListener != null) {
            characteristicListener.onWriteEnd(characteristic);
        }
    }

    public void onMtuChanged(int newMtu) {
        // Subtracts the 3-byte ATT header. For example, an MTU of 247 gives 244 usable bytes.
        int usableMtu = newMtu - 3;
        BleLog.info("当前MTU:" + newMtu + "  可用MTU:" + usableMtu);
        workHandler.removeMessages(4);
        busy = false;
        if (!workHandler.hasMessages(1)) {
            workHandler.sendEmptyMessage(1);
        }
        if (mtuListeners != null) {
            for (BalanceScaleVariant l : mtuListeners) {
                l.onUsableMtuChanged(usableMtu);
                l.onMtuChanged(newMtu);
            }
        }
    }

    /**
     * The send loop is woken only when this is the sole queued send, no subscriptions are pending
     * and no wake-up is queued, so notify setup always finishes first. Tail-flagged operations go
     * where pollLast takes next, ahead of older ones. Returns false when the operation is null or
     * held in pendingQueue.
     */
    public synchronized boolean enqueue(GattOperation operation, boolean normal) {
        if (operation != null)
            if (normal) {
                if (operation.isQueueTail()) {
                    this.sendQueue.addLast(operation);
                } else {
                    this.sendQueue.addFirst(operation);
                }

                if (this.sendQueue.size() > 1 || this.notifyQueue.size() > 0 || this.workHandler.hasMessages(1))
                    return true;
                this.workHandler.sendEmptyMessage(1);
                return true;
            } else {
                // held back until the handshake has finished
                BleLog.infoWithTag(TAG, "addFirst:" + ByteFormatter.getInstance().bytesToHexSpaced(operation.getPayload()));
                this.pendingQueue.addFirst(operation);
                return false;
            }
        return false;
    }

    /**
     * Priority operations are always taken before sendQueue in message 1, and they keep arrival
     * order.
     */
    public synchronized boolean enqueuePriority(GattOperation operation) {
        if (operation == null)
            return false;
        this.priorityQueue.addFirst(operation);
        if (this.priorityQueue.size() > 1 || this.workHandler.hasMessages(1))
            return true;
        this.workHandler.sendEmptyMessage(1);
        return true;
    }

    /**
     * Before the handshake succeeds, operations are parked in pendingQueue (enqueue with normal
     * false).
     */
    public synchronized void send(GattOperation operation) {
        enqueue(operation, !needHandshake);
    }

    @SuppressLint("MissingPermission")
    public final void connect(BluetoothGatt gatt, String address) {
        this.deviceAddress = address;
        this.deviceAddress = gatt.getDevice().getAddress();
        this.deviceName = gatt.getDevice().getName();
        this.sendQueue.clear();
        this.priorityQueue.clear();
        this.notifyQueue.clear();
        this.pendingQueue.clear();
        connecting = true;
        busy = false;
        handshakeKey = null;

        DeviceConfig configByName = GattConstants.loadConfig(address);
        this.profile = configByName;
        if (configByName != null) {
            needHandshake = configByName.isHandshakeRequired();
            encrypted = profile.isEncrypted();
            waitingSecondHandshake = needHandshake;
        } else {
            DeviceConfig configById = loadProfile(connectOptions.getVendorId(), connectOptions.getProductId(), connectOptions.getModel());
            this.profile = configById;
            if (configById != null) {
                needHandshake = configById.isHandshakeRequired();
                encrypted = profile.isEncrypted();
                waitingSecondHandshake = needHandshake;
            } else {
                needHandshake = GattConstants.useHandshakeByDefault();
                waitingSecondHandshake = needHandshake;
            }
        }
        BleLog.info("当前连接的模块是否需要握手:" + needHandshake);
        subscribeDefaultNotify();
        requestRssi();
        startHandshake();
        if (needHandshake) {
            // With a handshake, the auth request is queued at once, but the ack waits in
            // pendingQueue until flushPending(true).
            enqueue(new PlainOperation(ProtocolConfig.getInstance().buildAuthRequest()), true);
            enqueue(new PlainOperation(ProtocolConfig.getInstance().buildAck()), false);
        }
    }

    public void attachGatt(BluetoothGatt gatt, String address) {
        this.gatt = gatt;
        this.connect(gatt, address);
    }

    /**
     * Returns whatever ConfigRegistry finds. A null result makes connect fall back to the default
     * handshake setting.
     */
    public DeviceConfig loadProfile(int vendorId, int productId, int modelId) {
        return ConfigRegistry.getInstance()
                .findConfig(vendorId, productId, modelId);
    }

    /**
     * Does nothing if a handshake key is already outstanding. Otherwise it queues an unencoded
     * handshake frame and restarts the five-second timeout. Without a handshake it reports success
     * at once and flushes pending sends.
     */
    public final void startHandshake() {
        if (needHandshake) {
            if (handshakeKey == null) {
                PlainOperation operation = new PlainOperation();
                operation.setCharacteristicUuid(GattConstants.PRIMARY_CHARACTERISTIC_UUID);
                operation.setServiceUuid(GattConstants.SERVICE_UUID);
                operation.setPayload(newHandshakeRequest());
                operation.setEncodeFlag(false);
                operation.setRequeued(true);
                enqueue(operation, true);
                needHandshake = true;
                timeoutHandler.removeMessages(1);
                timeoutHandler.sendEmptyMessageDelayed(1, 5000L);
                BleLog.info("发送明文握手");
            }
        } else {
            BleLog.info("不用握手");
            handshakeState = 1;
            if (connectListener != null) {
                connectListener.onConnectResult(true);
            }
            flushPending(true);
        }
    }

    @SuppressLint("MissingPermission")
    public final synchronized boolean executeOperation(GattOperation operation) {
        if (operation == null)
            return true;
        boolean success = true;
        try {
            byte[] payload = operation.getPayload();
            String serviceKey = operation.getServiceUuid() != null ? operation.getServiceUuid().toString() : "";
            String charKey = "";
            if (!(operation.getCharacteristicUuid() == null)) {
                charKey = operation.getCharacteristicUuid().toString();
            }
            int type = operation.getOpType();

            if (gatt != null) {
                // Misses fall back to GattUtils, and the result, possibly null, is cached under
                // the UUID string.
                BluetoothGattService service = services.get(serviceKey);
                if (service == null) {
                    service = GattUtils.findService(gatt, operation.getServiceUuid());
                    services.put(serviceKey, service);
                }
                if (service != null && operation.getCharacteristicUuid() != null) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(charKey);
                    if (characteristic == null) {
                        characteristic = GattUtils.findCharacteristic(service, operation.getCharacteristicUuid());
                        characteristics.put(charKey, characteristic);
                    }
                    if (characteristic != null) {
                        if (payload != null) {
                            characteristic.setValue(payload);
                        }
                        int property = characteristic.getProperties();
                        // Write-without-response is used whenever the characteristic supports it,
                        // otherwise an acknowledged write.
                        if ((BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE & property) != 0) {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        } else {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        }


                        if (type == 1) {
                            busy = true;
                            success = gatt.readCharacteristic(characteristic);
                            if (operationListener != null) {
                                operationListener.onReadResult(operation.getCharacteristicUuid(), success);
                            }
                        } else if (type == 2) {
                            busy = true;
                            success = gatt.writeCharacteristic(characteristic);
                            if (operationListener != null) {
                                operationListener.onWriteResult(operation.getCharacteristicUuid(), success);
                            }
                            if (!success) {
                                BleLog.errorWithTag(TAG, "写入失败:" + ByteFormatter.getInstance().bytesToHexSpaced(operation.getPayload()));
                            }
                        } else if (type == 4) {

                            boolean support_notify, support_indicate;

                            if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                support_notify = true;
                            } else {
                                support_notify = false;
                            }

                            if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                support_indicate = true;
                            } else {
                                support_indicate = false;
                            }

                            // Notification is turned on unless the payload equals
                            // DISABLE_NOTIFICATION_VALUE, and the same payload is written to the
                            // descriptor.
                            if (support_notify || support_indicate) {
                                gatt.setCharacteristicNotification(characteristic,
                                        !Arrays.equals(
                                                payload, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattConstants.CLIENT_CONFIG_DESCRIPTOR_UUID);
                                if (descriptor != null) {
                                    busy = true;
                                    descriptor.setValue(payload);
                                    success = gatt.writeDescriptor(descriptor);
                                    if (operationListener != null) {
                                        operationListener.onNotifyResult(operation.getCharacteristicUuid(), success);
                                    }
                                    if (!success) {
                                        BleLog.errorWithTag(TAG, "NOTICE_DATA:UUID=" + operation.getCharacteristicUuid() + " || " + success);
                                        // A failed descriptor write drops the whole connection
                                        // when retryOnFail is set. Otherwise it skips ahead to the
                                        // next subscription.
                                        if (retryOnFail) {
                                            disconnect();
                                            return false;
                                        }
                                        onDescriptorWrite(null);
                                        return false;
                                    }
                                }
                            } else {
                                // A characteristic without notify or indicate is skipped, so the
                                // notify queue keeps moving.
                                onDescriptorWrite(null);
                            }
                            BleLog.infoWithTag(TAG, " UUID=" + operation.getCharacteristicUuid() + " || " + success);
                        } else if (type == 3) {
                            success = gatt.readRemoteRssi();
                        } else if (type == 5) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && payload != null) {
                                // The first two payload bytes form a big-endian MTU. For example,
                                // 0x02 and 0x00 give 512.
                                int mtu = payload[0] & 0xFF;
                                int mtuSize = mtu << 8;
                                mtu = payload[1] & 0xFF;
                                int size = mtuSize + mtu;
                                gatt.requestMtu(size);
                            }
                        } else {
                            BleLog.info("未识别的指令:" + type);
                        }
                    } else if (type == 4) {
                        onDescriptorWrite(null);
                    }
                } else if (type == 3) {
                    gatt.readRemoteRssi();
                } else if (type == 5) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int mtu = payload[0] & 0xFF;
                        int mtuSize = mtu << 8;
                        mtu = payload[1] & 0xFF;
                        int size = mtuSize + mtu;
                        gatt.requestMtu(size);
                    }
                } else if (type == 4) {
                    onDescriptorWrite(null);
                }
            } else if (type == 4) {
                onDescriptorWrite(null);
            }
        } catch (Exception e) {
            BleLog.errorWithTag(TAG, "读/写/设置通知,异常:" + e.toString());
            e.printStackTrace();
        }

        return success;
    }

    /**
     * true resends held operations in arrival order through send. false discards them.
     */
    public void flushPending(boolean connected) {
        // 被挂起的指令是否重新入队
        if (connected) {
            while (pendingQueue.size() > 0) {
                GattOperation gattOperation = pendingQueue.pollLast();
                if (gattOperation != null) {
                    send(gattOperation);
                }
            }
        } else {
            pendingQueue.clear();
        }
    }

    public final void subscribeDefaultNotify() {
        enableNotifyAll(GattConstants.SERVICE_UUID, GattConstants.PRIMARY_CHARACTERISTIC_UUID, GattConstants.SECONDARY_CHARACTERISTIC_UUID);
    }

    /**
     * Queues a CCCD enable and starts message 2 only if it is the first queued subscription and
     * none is already pending.
     */
    public final void enableNotify(UUID serviceUuid, UUID characteristicUuid) {
        notifyQueue.addFirst(
                new GattOperation(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        , characteristicUuid, 4, serviceUuid));
        if (notifyQueue.size() > 1 || workHandler.hasMessages(2)) {
        } else {
            workHandler.sendEmptyMessage(2);
        }
    }

    public void setEncryptEnabled(boolean z) {
        encrypted = z;
    }

    public void enableNotifyAll(UUID serviceUuid, UUID... characteristicUuids) {
        for (UUID s : characteristicUuids) {
            enableNotify(serviceUuid, s);
        }
    }

    public void setDataListener(DataListener callback) {
        dataCallback = callback;
    }

    /**
     * If the handshake result is already known, it is replayed to the new listener after 200 ms.
     */
    public void setConnectListener(ConnectListener listener) {
        this.connectListener = listener;
        if (handshakeState != 0) {
            workHandler.postDelayed(() -> notifyConnectState(), 200L);
        }
    }

    /**
     * A version that has already arrived is replayed to the new listener after 100 ms.
     */
    public void setServiceListener(DeviceInfoListener serviceListener) {
        this.serviceListener = serviceListener;
        if (!TextUtils.isEmpty(version)) {
            workHandler.postDelayed(() -> notifyDeviceName(), 100L);
        }
    }

    public void setClientListener(ClientListener listener) {
        this.emptyListener = listener;
    }

    /**
     * Acts as a GATT completion: it clears busy and the watchdog and wakes the send loop before
     * reporting the MTU.
     */
    public final void setMtu(int mtu) {
        workHandler.removeMessages(4);
        busy = false;
        if (!workHandler.hasMessages(1)) {
            workHandler.sendEmptyMessage(1);
        }
        this.mtu = mtu;
        if (mtuListener != null) {
            mtuListener.onMtuResult(mtu);
        }
    }

    /**
     * Only versions with an underscore and a number after it are considered. For example,
     * "x_20200101" keeps protocolEnabled true (it is above 20190813), and "x_20190101" sets it
     * false. Once false, it never becomes true again.
     */
    public void setVersion(String version) {
        this.version = version;
        String content = version;
        if (!content.contains("_")) {
            return;
        }
        String[] arr = content.split("_");
        int versionCode;
        try {
            versionCode = Integer.parseInt(arr[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return;
        }
        if (protocolEnabled) {
            protocolEnabled = versionCode > versionThreshold;
        }

    }

    /**
     * The reply's payload must equal encrypt(handshakeKey). It is always false once the key has
     * been cleared, for example after a timeout.
     */
    public boolean verifyHandshake(byte[] decryptPayload) {
        if (handshakeKey == null) {
            return false;
        }
        byte[] expectPayload = FrameCodec.extractPayload(decryptPayload);
        return Arrays.equals(encrypt(handshakeKey), expectPayload);
    }

    /**
     * Chooses the algorithm from the profile in a fixed order: key indexes, then key bytes, then
     * the offset parameters. With no profile, or with no indexes, no key and non-positive offsets
     * A and E, the data passes through.
     */
    public final byte[] encrypt(byte[] raw) {
        if (profile == null) {
            return FrameCodec.passThrough(raw);
        } else {
            byte[] result;
            int[] indexes = profile.getKeyIndexes();
            byte[] key = profile.getKeyBytes();
            int offsetA = profile.getOffsetA();
            int offsetE = profile.getOffsetE();
            int offsetD = profile.getOffsetD();

            if (indexes == null && key == null && offsetA <= 0 && offsetE <= 0) {
                result = FrameCodec.passThrough(raw);
            } else if (indexes != null) {
                result = FrameCodec.encryptWithIndices(indexes, raw);
            } else if (key != null) {
                result = FrameCodec.encryptWithKey(key, raw);
            } else {
                result = FrameCodec.encryptWithParams(raw, offsetA, offsetE, offsetD);
            }

            return result;
        }
    }

    /**
     * Encrypts the device's challenge payload and queues it as an unencoded frame.
     */
    public void sendSecondHandshake(byte[] rawPayload) {
        byte[] wrappedPayload = encryptPayload(rawPayload);
        if (wrappedPayload != null) {
            PlainOperation operation = new PlainOperation();
            operation.setEncodeFlag(false);
            operation.setPayload(wrappedPayload);
            enqueue(operation, true);
        }
    }


    /**
     * Type 3 with no UUIDs: executeOperation finds no service, so it takes the branch that reads
     * RSSI directly.
     */
    public void requestRssi() {
        GattOperation operation = new GattOperation(null, null, 3, null);
        enqueuePriority(operation);
    }

    public final void disconnect() {

        closeGatt(true);
    }

    /**
     * notice false closes and releases the GATT object and returns without clearing queues. notice
     * true only disconnects, then clears all queues and listeners' pending state. The double null
     * check inside the lock guards against another thread closing it first.
     */
    @SuppressLint("MissingPermission")
    public final void closeGatt(boolean notice) {
        workHandler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            synchronized (BluetoothGatt.class) {
                if (gatt != null) {
                    if (!notice) {
                        gatt.close();
                        gatt = null;
                        return;
                    }
                    gatt.disconnect();
                }
            }
        }
        clearQueues();
        BleLog.errorWithTag(TAG, "断开连接:" + deviceAddress + " notice:" + notice);
    }

    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    /**
     * Also discards pending sends and tells emptyListener. Messages on both handlers are removed,
     * so no queued send or handshake timeout fires afterwards.
     */
    public void clearQueues() {
        BleLog.info("断开连接,清空发送队列");
        if (sendQueue != null) {
            sendQueue.clear();
        }
        if (priorityQueue != null) {
            priorityQueue.clear();
        }
        if (notifyQueue != null) {
            notifyQueue.clear();
        }
        busy = false;

        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        if (mtuListeners != null) {
            mtuListeners.clear();
        }

        flushPending(false);

        if (emptyListener != null) {
            emptyListener.onQueuesCleared();
        }
    }

    /**
     * These values match the operation types that executeOperation uses for read, write and
     * notify.
     */
    public final int flagRead = 1;
    public final int flagWrite = 2;
    public final int flagNotify = 4;

    // message 1: the handshake did not complete in time
    public Handler timeoutHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                final String addr = deviceAddress;
                handshakeKey = null;
                BleLog.errorWithTag(TAG, "握手失败,超时:" + addr);
                handshakeState = 2;
                if (connectListener != null) {
                    connectListener.onConnectResult(false);
                }
                flushPending(false);
            }
        }
    };


    // message 1: send next queued operation, 2: next notify subscription, 4: reset the busy flag
    public Handler workHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                // Advances the notify queue, then arms the watchdog so a lost descriptor callback
                // cannot stall the queue.
                onDescriptorWrite(null);
                if (!busy) {
                    if (!workHandler.hasMessages(4)) {
                        workHandler.sendEmptyMessageDelayed(4, queueDelay);
                    }
                }
            } else if (msg.what == 1) {
                // Priority operations go first. Each send is framed right before execution, so the
                // encryption state is read at send time.
                if (!busy) {
                    if (priorityQueue.size() > 0) {
                        GattOperation operation = priorityQueue.pollLast();
                        executeOperation(operation);
                    } else if (sendQueue.size() > 0) {
                        GattOperation operation = sendQueue.pollLast();
                        if (operation instanceof CipherOperation) {
                            byte[] payload = operation.getPayload();
                            byte[] raw = ((CipherOperation) operation).getRawPayload();
                            byte[] seqNo = new byte[2];
                            // The first two bytes of the raw payload serve as the sequence key for
                            // the XOR step.
                            System.arraycopy(raw, 0, seqNo, 0, 2);
                            byte[] encrypted = payload;
                            if (GattClient.this.encrypted && protocolEnabled) {
                                encrypted = secretKey != null ? FrameCodec.xorWithKey(seqNo, operation.getPayload(), secretKey) :
                                        FrameCodec.xorWithAddress(seqNo, operation.getPayload(), deviceAddress);
                            }
                            byte[] packet = FrameCodec.buildCipherFrame(raw, encrypted);
                            operation.setPayload(packet);
                        } else if (operation instanceof PlainOperation) {
                            byte[] payload = operation.getPayload();
                            if (((PlainOperation) operation).shouldEncode()) {
                                payload = FrameCodec.encodeFrame(payload);
                            }
                            operation.setPayload(payload);
                        }
                        boolean result = executeOperation(operation);
                        // With ackRequired, a failed send is requeued at the head end, so it runs
                        // after everything already waiting, until maxRetries attempts have been
                        // used.
                        if (ackRequired && (!result && operation.getRetryCount() < maxRetries)) {
                            operation.prepareRetry();
                            operation.setRequeued(true);
                            sendQueue.addFirst(operation);
                        }
                        // Keeps the loop going every retryDelay ms while sends remain.
                        workHandler.sendEmptyMessageDelayed(1, retryDelay);
                    }
                    if (!workHandler.hasMessages(4)) {
                        workHandler.sendEmptyMessageDelayed(4, queueDelay);
                    }
                }
            } else if (msg.what == 4) {
                // Watchdog: if no GATT callback cleared busy within queueDelay ms, it is forced
                // off and either the notify queue (if non-empty) or the send queue is resumed.
                if (busy) {
                    busy = false;
                    workHandler.removeMessages(4);
                    int what = notifyQueue.size() > 0 ? 2 : 1;
                    if (!workHandler.hasMessages(what)) {
                        workHandler.sendEmptyMessage(what);
                    }
                    BleLog.info("重置发送状态:" + busy + "  what:" + what);
                }
            }
        }
    };

    /**
     * Called from clearQueues after every queue has been emptied.
     */
    public interface ClientListener {
        void onQueuesCleared();
    }
}
