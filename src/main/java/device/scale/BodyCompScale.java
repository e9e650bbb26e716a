/*
 * Drives a Bluetooth body-composition scale: it walks the connection through service discovery and
 * notification setup, sends a user-profile frame, then joins notification packets into one result
 * frame, decodes it into a comma-separated string and uploads it. Outgoing frames share one
 * layout, built by buildData and written out by hand in sendUserInfo: start byte 0x02, 'H', a
 * two-byte length with each six-bit half offset by 10, a two-byte command, the payload, a six-bit
 * checksum offset by 10, and end byte 0x03. Writes go through a queue of chunk groups, and each
 * acknowledged write moves it on to the next chunk. Received bytes build up in receiveBuffer,
 * tracked by totalLen and readLen, until the frame is complete; a timer then releases the
 * connection two seconds after the upload.
 */
package device.scale;

import android.util.Log;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import app.print.support.RepeatTimer;
import app.print.support.StreamBuffer;
import app.ble.BleConstants;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import device.base.DeviceWorker;
import app.ble.BleCharacteristic;
import app.event.UploadEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BodyCompScale extends DeviceWorker {

    /**
     * Polls the scale once per second for a measurement result. It is created in the first branch
     * of sendUserInfo, and it is stopped and cleared when a complete result frame arrives or on
     * close.
     */
    public RepeatTimer measureTimer;
    /**
     * One-shot delay started after each upload; its first tick stops it and releases the
     * connection, two seconds after it was started.
     */
    public RepeatTimer uploadTimer;
    /**
     * Chooses the path in enqueueGroup. When true, groups are queued and sent one chunk at a time
     * with response; when false, the head chunk is written at once without response.
     */
    public boolean ready;
    /**
     * True while a write with response is in flight; advanceQueue clears it when onDataWritten
     * reports the write and sets it again only if another chunk follows.
     */
    public boolean writing;
    /**
     * Position of the chunk being written inside the group at the head of writeQueue; it goes back
     * to 0 whenever a new group starts.
     */
    public Integer packetIndex;
    /**
     * Pending write groups in send order; the head group stays in the list until all of its chunks
     * have been written.
     */
    public ArrayList<Payload> writeQueue;
    /**
     * Holds the bytes of the frame being joined. It is replaced by a fresh 248-byte array on every
     * header packet, every overflow and every finished frame.
     */
    public byte[] receiveBuffer;
    /**
     * Frame length read from the header packet plus 4. A value of 0 means no frame is in progress,
     * and continuation packets are only taken while it is above 100.
     */
    public int totalLen;
    /**
     * Number of bytes copied into receiveBuffer so far for the current frame; the frame is decoded
     * once this reaches totalLen.
     */
    public int readLen;

    @Override
    public void onDataRead(byte[] data, String serviceUUID, BleCharacteristic c, Exception error) {
        // Every notification goes to the packet joiner, keyed by the characteristic's uuid. The
        // service and error arguments are not looked at, and c must be non-null.
        parseReceived(data, c.uuid);
    }

    @Override
    public void onReady() {
        // Resets all write-queue and frame state before connecting, so a reused worker never
        // resumes a half-sent group or a half-read frame. The 280-byte buffer set here is replaced
        // by a 248-byte one on the first header packet.
        ready = true;
        writing = false;
        writeQueue = new ArrayList<>();
        packetIndex = 0;
        receiveBuffer = new byte[280];
        totalLen = 0;
        readLen = 0;
        // The result arrives in onConnectChanged, which starts the discovery chain.
        connect();
    }

    @Override
    public void onConnectChanged(ICConstant.ICDeviceConnectState state, Exception error) {
        // Only a finished connection moves on to discovery; any other state ends the work and
        // reports a disconnect upstream.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            finishWork();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onStateChanged(ICConstant.ICBleState state) {
        // Any change of the Bluetooth adapter state ends the current work, whichever state was
        // reached.
        finishWork();
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception error) {
        // Next step of the setup chain: services, then characteristics, then notifications.
        discoverCharacteristics("");
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<BleCharacteristic> characteristics, Exception error) {
        // Turning on notifications is the last setup step; onNotifyChanged handles the answer.
        setNotify(true, "", "");
    }

    @Override
    public void onNotifyChanged(String serviceUUID, BleCharacteristic c, Exception error) {
        // Acts only when the change matches the expected service and characteristic, so other
        // notify callbacks neither send the profile nor report the connection.
        if (serviceUUID.equalsIgnoreCase("") && c.uuid.equalsIgnoreCase("")) {
            ready = true;
            try {
                // Blocks the callback thread for 160 ms before the first write. An interruption
                // only prints the stack trace, and the profile is still sent.
                Thread.sleep(160);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // In its first branch, sendUserInfo also starts the result-polling timer, so polling
            // begins only after notifications are on.
            sendUserInfo();
            uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onDataWritten(String serviceUUID, BleCharacteristic c, Exception e) {
        // Each acknowledged write moves the queue on; this is what paces the with-response writes
        // one chunk at a time.
        advanceQueue();
    }

    @Override
    public void onUserInfoChanged(ICUserInfo newInfo, ICUserInfo oldInfo) {
        // The parent handler runs first, then the profile is resent to the scale on every change.
        super.onUserInfoChanged(newInfo, oldInfo);
        sendUserInfo();
    }

    @Override
    public void close() {
        // Both timers are stopped and cleared before the parent closes, so no poll or delayed
        // connection release is left running for this worker.
        if (measureTimer != null) {
            measureTimer.stop();
            measureTimer = null;
        }
        if (uploadTimer != null) {
            uploadTimer.stop();
            uploadTimer = null;
        }
        super.close();
    }


    /**
     * Wraps a two-byte command and an optional payload in the frame layout; the frame is always 8
     * bytes longer than the payload. A null payload counts as empty, which gives an 8-byte frame.
     * The command must encode to at least two bytes with the platform charset, or reading temp[1]
     * throws.
     */
    public final byte[] buildData(String command, byte[] content) {
        if (content == null)
            content = new byte[0];

        byte resultData[] = new byte[content.length + 8];
        resultData[0] = 0x02;
        resultData[1] = 'H';
        // The length field is the frame length minus 6, split into a low and a high six-bit half,
        // each offset by 10. A 10-byte payload gives an 18-byte frame and a field of 12, so byte 2
        // is 22 and byte 3 is 10. The offset keeps each byte in 10..73, clear of the 0x02 start
        // and 0x03 end bytes, and fields above 4095 lose their upper bits.
        resultData[2] = (byte) (((resultData.length - 6) & 0x3F) + 10);
        resultData[3] = (byte) ((((resultData.length - 6) >> 6) & 0x3F) + 10);
        byte[] temp = command.getBytes();
        resultData[4] = temp[0];
        resultData[5] = temp[1];
        int index = 6;
        for (byte b : content) {
            resultData[index++] = b;
        }

        byte sum = 0;
        // The checksum adds every byte from the 'H' marker through the last payload byte and skips
        // the start byte and the two slots at the end; byte addition wraps modulo 256.
        for (int i = 1; i < resultData.length - 2; i++) {
            sum += resultData[i];
        }

        resultData[resultData.length - 2] = sum;

        // Only the low six bits of the sum are kept, offset by 10, the same 10..73 coding as the
        // length bytes. The mask applies after widening, so a negative sum works too: sum -3 is
        // 0xFD, its low bits are 61, and 71 is stored.
        resultData[resultData.length - 2] = (byte) ((resultData[resultData.length - 2] & 0x3F) + 10);
        resultData[resultData.length - 1] = 0x03;

        return resultData;
    }

    /**
     * 查询
     */
    public final byte[] buildSelectData() {
        // Poll request: a command with no payload, so the frame is 8 bytes with a length field of
        // 2, coded as bytes 12 and 10.
        return buildData("", null);
    }

    /**
     * 设置
     *
     * @param sex    性别
     * @param age    年龄，单位岁
     */
    public final byte[] buildSetData(String sex, int age, float height, double weight, double resistance50k, double resistance5k) {
        // Only bit 0 of the flag byte is used, set from the sex comparison; the other bits stay 0.
        byte infobyte = 0;
        infobyte |= (sex.equals("") ? 1 : 0);

        // Height, weight and both resistances are sent as tenths in two big-endian bytes, cut
        // toward zero: height 170.5 gives 1705, which is bytes 0x06 0xA9. From 6553.6 upward only
        // the low 16 bits of the tenths survive.
        byte hi[] = toTwoBytes((int) (height * 10));
        byte heightb[] = new byte[]{hi[0],hi[1]};

        byte bz[] = toTwoBytes((int) (weight * 10));
        byte weightb[] = new byte[]{bz[0],bz[1]};

        byte lb[] = toTwoBytes((int) (resistance50k * 10));
        byte resistance50kb[] = new byte[]{lb[0],lb[1]};

        byte rb[] = toTwoBytes((int) (resistance5k * 10));
        byte resistance5kb[] = new byte[]{rb[0],rb[1]};

        // The payload is 10 bytes: the flag, the age as one byte (the cast keeps only its low 8
        // bits), then the four two-byte values. buildData turns it into an 18-byte frame.
        byte infos[] = {
                infobyte, (byte) age,
                heightb[0], heightb[1],
                weightb[0], weightb[1],
                resistance50kb[0], resistance50kb[1],
                resistance5kb[0], resistance5kb[1]};
        return buildData("", infos);
    }

    public final byte[] toTwoBytes(int height) {
        // Big-endian split of the low 16 bits of any int, whatever the parameter name says: 1705
        // becomes 0x06, 0xA9, and higher bits are dropped.
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((height >> 8) & 0xFF);
        bytes[1] = (byte) (height & 0xFF);
        return bytes;
    }


    public final void parseReceived(byte[] readData, String c_uuid) {
        //接收数据
        byte[] receivedData = readData;
        // Null or empty packets are dropped without touching the frame state.
        if (receivedData == null || receivedData.length == 0) {
            return;
        }

        // A packet of at least four bytes that starts with 0x02 and 72, the 'H' marker that
        // buildData writes, begins a new frame. Completion is checked only on the continuation
        // path below, so decoding starts on a packet after the header.
        if (receivedData.length >= 4 && receivedData[0] == 2 && receivedData[1] == 72) {
            //计算头标数据
            totalLen = (receivedData[2] - 10) & 0x3f | ((receivedData[3] - 10) & 0x3f) << 6;
            totalLen += 4;

            // Any half-read earlier frame is thrown away when a new header arrives.
            receiveBuffer = new byte[248];

            readLen = 0;
            // A header packet longer than the 248-byte buffer is dropped. Zeroing totalLen also
            // makes the following continuation packets count for nothing until the next header.
            if (receivedData.length > receiveBuffer.length) {
                IcLog.error(this.getClass().getSimpleName(), "packet too long, len=" + receivedData.length);
                totalLen = 0;
                return;
            }
            //流数据
            System.arraycopy(receivedData, 0, receiveBuffer, 0, receivedData.length);
            readLen += receivedData.length;
            IcLog.error(this.getClass().getSimpleName(), "readlen=" + readLen + ", all_len=" + totalLen);
        } else {
            // Continuation packets are taken only while the pending frame is longer than 100
            // bytes. Otherwise they are dropped, including when no header has been seen and
            // totalLen is 0.
            if (totalLen > 100) {
                // Overflow guard: a packet that would run past the buffer drops the whole frame
                // and clears the state, so the next header starts fresh.
                if (readLen < 0 || readLen + receivedData.length > receiveBuffer.length) {
                    IcLog.error(device.macAddr, "frame exceeds buffer, readlen=" + readLen + ", len=" + receivedData.length);
                    totalLen = 0;
                    readLen = 0;
                    receiveBuffer = new byte[248];
                    return;
                }
                System.arraycopy(receivedData, 0, receiveBuffer, readLen, receivedData.length);
                readLen += receivedData.length;
                IcLog.error(device.macAddr, "readlen=" + readLen + ", all_len=" + totalLen);
                // Once enough bytes have arrived, the frame is decoded with one of two layouts,
                // chosen by the configured device name.
                if (readLen >= totalLen) {
                    StreamBuffer sb = StreamBuffer.wrapBytes(receiveBuffer);
                    sb.setBigEndian(true);
                    StringBuffer resultData = new StringBuffer();
                    if (self.deviceConfig.name.contains("")) {
                        // A result has arrived, so polling stops; the first branch of sendUserInfo
                        // makes a new timer on the next profile send.
                        if (measureTimer != null) {
                            measureTimer.stop();
                            measureTimer = null;
                        }

                        //解析数据
                        Map<String, Object> data = parsePotData(receiveBuffer, 12);

                        // Each value is taken from the decoded map by key. The (Double) casts need
                        // the entry to exist and to hold a Double; otherwise a ClassCastException,
                        // or a NullPointerException on unboxing, is thrown. Height is cut to whole
                        // units, so 170.5 becomes 170.
                        int height = (int) (double) (Double) data.get("height");
                        double weight = (double) (Double) data.get("weight");
                        double bm_50k = (double) (Double) data.get("");
                        double bm_5k = (double) (Double) data.get("");
                        int d_level = (int) (double) (Double) data.get("level");

                        // toResultMap stores age as an Integer, so it is unboxed directly rather
                        // than through Double.
                        int age = (int) data.get("age");
                        String now_sex = (String) (data.get(""));

                        // The upload string is comma-separated, with a comma after every field
                        // including the last, and the order of these appends fixes the field
                        // positions.
                        resultData.append(height + ",");
                        resultData.append(weight + ",");
                        // Sex is written as the text 2 or 1, depending on the decoded value.
                        resultData.append((now_sex.equals("") ? "2" : "1") + ",");
                        resultData.append(age + ",");
                        resultData.append(bm_50k + ",");
                        resultData.append(bm_5k + ",");
                        resultData.append(d_level + ",");

                        double column8 = (double) (Double) data.get("");
                        resultData.append(column8 + ",");
                        double column9 = (double) (Double) data.get("");
                        resultData.append(column9 + ",");
                        double column10 = (double) (Double) data.get("");
                        resultData.append(column10 + ",");
                        double column11 = (double) (Double) data.get("");
                        resultData.append(column11 + ",");
                        double column12 = (double) (Double) data.get("");
                        resultData.append(column12 + ",");
                        double column13 = (double) (Double) data.get("");
                        resultData.append(column13 + ",");
                        double column14 = (double) (Double) data.get("");
                        resultData.append(column14 + ",");
                        double column15 = (double) (Double) data.get("");
                        resultData.append(column15 + ",");
                        double column16 = (double) (Double) data.get("");
                        resultData.append(column16 + ",");
                        double column17 = (double) (Double) data.get("");
                        resultData.append(column17 + ",");
                        double column18 = (double) (Double) data.get("");
                        resultData.append(column18 + ",");
                        double column19 = (double) (Double) data.get("");
                        resultData.append(column19 + ",");
                        double column20 = (double) (Double) data.get("");
                        resultData.append(column20 + ",");
                        double column21 = (double) (Double) data.get("");
                        resultData.append(column21 + ",");
                        double column22 = (double) (Double) data.get("");
                        resultData.append(column22 + ",");

                    } else {

                        // Short layout: skip the start byte, the marker, the two length bytes and
                        // the two command bytes, then read big-endian values in tenths.
                        sb.skip(6);
                        int height = (int) (sb.readShort() / 10d);
                        double weight = (sb.readShort() / 10d);
                        double bm_50k = (sb.readShort() / 10d);
                        double bm_5k = (sb.readShort() / 10d);
                        // Level joins two bytes as tens and units: bytes 2 and 5 give 25.
                        double d_level = (10 * sb.readByte()) + sb.readByte();


                        resultData.append(height + ",");
                        resultData.append(weight + ",");
                        // Sex and age are not read from this frame; the profile values held by the
                        // worker are uploaded instead, with sex written as its enum ordinal.
                        resultData.append((userInfo.sex.ordinal()) + ",");
                        resultData.append(userInfo.age + ",");
                        resultData.append(bm_50k + ",");
                        resultData.append(bm_5k + ",");
                        resultData.append(d_level + ",");

                        // Reads 41 more big-endian shorts. Index 3 is in hundredths, indices 16 to
                        // 20 in thousandths and the rest in tenths: raw 1234 gives 12.34 at index
                        // 3, 1.234 at index 17 and 123.4 elsewhere.
                        List<Double> list = new ArrayList<>();
                        for (int index = 0; index < 41; index++) {
                            double rs = 0;
                            if (index == 3) {
                                rs = sb.readShort() / 100d;
                            } else if (index == 16 || index == 17 || index == 18 || index == 19 || index == 20 ) {
                                rs = sb.readShort() / 1000d;
                            } else {
                                rs = sb.readShort() / 10d;
                            }
                            list.add(rs);
                        }

                        // Only entries 31 to 40 are uploaded, in order; the first 31 are read just
                        // to move the cursor forward.
                        double intbw = list.get(31);
                        resultData.append(intbw + ",");
                        double inpro = list.get(32);
                        resultData.append(inpro + ",");
                        double inmin = list.get(33);
                        resultData.append(inmin + ",");
                        double inwhr = list.get(34);
                        resultData.append(inwhr + ",");
                        double pintbw = list.get(35);
                        resultData.append(pintbw + ",");
                        double intbw_high = list.get(36);
                        resultData.append(intbw_high + ",");
                        double intbw_low = list.get(37);
                        resultData.append(intbw_low + ",");
                        double inlean_high = list.get(38);
                        resultData.append(inlean_high + ",");
                        double inlean_low = list.get(39);
                        resultData.append(inlean_low + ",");
                        double inft = list.get(40);
                        resultData.append(inft + ",");
                    }

                    IcLog.error(device.macAddr, "upload result: " + resultData.toString());
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("data", resultData.toString());
                    // A fixed type code goes along with the data string in the event map.
                    map.put("type", 1048576);
                    // The state is cleared before the event is raised, so the next header packet
                    // starts from an empty buffer.
                    totalLen = 0;
                    readLen = 0;
                    receiveBuffer = new byte[248];
                    uploadEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);

                    // A pending release timer from an earlier frame is replaced, so the two-second
                    // delay counts from the latest upload.
                    if (uploadTimer != null) {
                        uploadTimer.stop();
                        uploadTimer = null;
                    }

                    uploadTimer = RepeatTimer.create(2000, new RepeatTimer.TickListener() {
                        @Override
                        public void onTick() {
                            // Stopping on the first tick makes the repeating timer fire once.
                            uploadTimer.stop();
                            releaseConnection();
                        }
                    });

                    uploadTimer.start();
                }
            }
        }
    }

    /**
     * 解析数据
     */
    public final Map<String, Object> parsePotData(byte[] buffer, int start) {
        // Decodes the long layout as a fixed sequence of 129 values read in call order from start:
        // 98 big-endian shorts scaled by readScaledValue and 31 single bytes. With start 12 this
        // covers 227 bytes and ends at offset 239, inside the 248-byte receive buffer.
        List<Double> parseData = new ArrayList();
        StreamBuffer sb = StreamBuffer.wrapBytes(buffer);
        sb.setBigEndian(true);
        // The cursor is set to start once. Every read after that moves the cursor itself, and pos
        // is advanced in step by the width of each read.
        sb.seek(StreamBuffer.SeekOrigin.IC_STREAM_BUFFER_SEEK_BEGIN, start);
        int pos = start;
        // Values 0 to 26 are shorts. The last argument is the number of decimal places, so 1 turns
        // raw 1705 into 170.5 and 0 keeps it whole.
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 0));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 3));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 3));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 3));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 3));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 3));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 3));
        pos += 2;

        // Values 27 to 50 are also shorts, most of them in tenths.
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 0));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 0));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        // Values 51 to 63 are single bytes, which toResultMap stores as Integer.
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;

        // Values 64 to 73 are shorts in tenths.
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        // Values 74 to 84 are single bytes, stored as Double level entries.
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;

        // Values 85 to 119 are shorts with 0, 1 or 2 decimal places.
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 0));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 2));
        pos += 2;
        // Values 120 to 124 are single bytes; value 124 becomes the Integer age entry.
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));
        pos++;

        // Values 125 and 126 are shorts in tenths, and 127 and 128, the last two, are bytes.
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readScaledValue(sb, pos, 1));
        pos += 2;
        parseData.add(readByteValue(sb, pos));
        pos += 1;
        parseData.add(readByteValue(sb, pos));

        // toResultMap keys on the order of the list, so adding or removing a read shifts every
        // later key.
        return toResultMap(parseData);
    }

    public Double readByteValue(StreamBuffer sb, int pos) {
        // Widens the next stream byte to a double with no scaling, which moves the cursor by one
        // byte.
        return (double) (sb.readByte()) * 1d;
    }

    public final Map<String, Object> toResultMap(List<Double> parseData) {
        Map<String, Object> data = new HashMap<>();
        // Each value is keyed by its list position through the switch. A position with no case,
        // such as 35 or anything past 128, is left out of the map. Positions 51 to 63 and 124 are
        // stored as Integer and most of the rest as Double, which the casts in parseReceived
        // depend on.
        int index = 0;
        for (double value : parseData) {
            int i = index++;
            switch (i) {
                case 0:
                    //身高
                    data.put("height", value);
                    break;
                case 1:
                    //体重
                    data.put("weight", value);
                    break;
                case 2:
                    data.put("", value);
                    break;
                case 3:
                    data.put("", value);
                    break;
                case 4:
                    data.put("level", value);
                    break;
                case 5:
                    data.put("intbw", value);
                    break;
                case 6:
                    //In Min
                    data.put("inmin", value);
                    break;
                case 7:
                    //In Protein
                    data.put("inpro", value);
                    break;
                case 8:
                    //In WHR
                    data.put("inwhr", value);
                    break;
                case 9:
                    //In LRA
                    data.put("inlra", value);
                    break;
                case 10:
                    //In LLA
                    data.put("inlla", value);
                    break;
                case 11:
                    //In LT
                    data.put("inlt", value);
                    break;
                case 12:
                    data.put("", value);
                    break;
                case 13:
                    //In LLL
                    data.put("inlll", value);
                    break;
                case 14:
                    //In FRA
                    data.put("infra", value);
                    break;
                case 15:
                    //In FLA
                    data.put("infla", value);
                    break;
                case 16:
                    //In FT
                    data.put("inft", value);
                    break;
                case 17:
                    //In FRL
                    data.put("infrl", value);
                    break;
                case 18:
                    //In FLL
                    data.put("infll", value);
                    break;
                case 19:
                    data.put("", value);
                    break;
                case 20:
                    //In Lean
                    data.put("inlean", value);
                    break;
                case 21:
                    //WD RA
                    data.put("wdra", value);
                    break;
                case 22:
                    //WD LA
                    data.put("wdla", value);
                    break;
                case 23:
                    data.put("", value);
                    break;
                case 24:
                    data.put("", value);
                    break;
                case 25:
                    data.put("", value);
                    break;
                case 26:
                    //WD TOT
                    data.put("wdtot", value);
                    break;
                case 27:
                    data.put("", value);
                    break;
                case 28:
                    data.put("", value);
                    break;
                case 29:
                    data.put("", value);
                    break;
                case 30:
                    data.put("", value);
                    break;
                case 31:
                    data.put("", value);
                    break;
                case 32:
                    data.put("", value);
                    break;
                case 33:
                    data.put("ISMM", value);
                    break;
                case 34:
                    //In Fat
                    data.put("ifat", value);
                    break;
                case 36:
                    data.put("", value);
                    break;
                case 37:
                    data.put("", value);
                    break;
                case 38:
                    data.put("", value);
                    break;
                case 39:
                    data.put("", value);
                    break;
                case 40:
                    data.put("", value);
                    break;
                case 41:
                    data.put("", value);
                    break;
                case 42:
                    data.put("", value);
                    break;
                case 43:
                    data.put("", value);
                    break;
                case 44:
                    data.put("", value);
                    break;
                case 45:
                    data.put("", value);
                    break;
                case 46:
                    data.put("", value);
                    break;
                case 47:
                    data.put("", value);
                    break;
                case 48:
                    data.put("", value);
                    break;
                case 49:
                    data.put("", value);
                    break;
                case 50:
                    data.put("", value);
                    break;
                case 51:
                    data.put("", (int) value);
                    break;
                case 52:
                    data.put("", (int) value);
                    break;
                case 53:
                    data.put("eval_lt", (int) value);
                    break;
                case 54:
                    data.put("", (int) value);
                    break;
                case 55:
                    data.put("", (int) value);
                    break;
                case 56:
                    data.put("", (int) value);
                    break;
                case 57:
                    data.put("", (int) value);
                    break;
                case 58:
                    data.put("eval_ft", (int) value);
                    break;
                case 59:
                    data.put("", (int) value);
                    break;
                case 60:
                    data.put("", (int) value);
                    break;
                case 61:
                    data.put("", (int) value);
                    break;
                case 62:
                    data.put("", (int) value);
                    break;
                case 63:
                    data.put("", (int) value);
                    break;
                case 64:
                    data.put("", value);
                    break;
                case 65:
                    data.put("", value);
                    break;
                case 66:
                    data.put("", value);
                    break;
                case 67:
                    data.put("", value);
                    break;
                case 68:
                    data.put("", value);
                    break;
                case 69:
                    data.put("", value);
                    break;
                case 70:
                    data.put("", value);
                    break;
                case 71:
                    data.put("", value);
                    break;
                case 72:
                    data.put("", value);
                    break;
                case 73:
                    data.put("", value);
                    break;
                case 74:
                    data.put("eval_wdtot_level", value);
                    break;
                case 75:
                    data.put("eval_lra_level", value);
                    break;
                case 76:
                    data.put("eval_lla_level", value);
                    break;
                case 77:
                    data.put("eval_ltr_level", value);
                    break;
                case 78:
                    data.put("eval_lrl_level", value);
                    break;
                case 79:
                    data.put("eval_lll_level", value);
                    break;
                case 80:
                    data.put("eval_fra_level", value);
                    break;
                case 81:
                    data.put("eval_fla_level", value);
                    break;
                case 82:
                    data.put("eval_ftr_level", value);
                    break;
                case 83:
                    data.put("eval_frl_level", value);
                    break;
                case 84:
                    data.put("eval_fll_level", value);
                    break;
                case 85:
                    data.put("pintbw", value);
                    break;
                case 86:
                    data.put("intbw_high", value);
                    break;
                case 87:
                    data.put("intbw_low", value);
                    break;
                case 88:
                    data.put("inlean_high", value);
                    break;
                case 89:
                    data.put("inlean_low", value);
                    break;
                case 90:
                    data.put("", value);
                    break;
                case 91:
                    data.put("", value);
                    break;
                case 92:
                    data.put("od_high", value);
                    break;
                case 93:
                    data.put("", value);
                    break;
                case 94:
                    data.put("refwt", value);
                    break;
                case 95:
                    data.put("conwt", value);
                    break;
                case 96:
                    data.put("conffm", value);
                    break;
                case 97:
                    data.put("confat", value);
                    break;
                case 98:
                    data.put("", value);
                    break;
                case 99:
                    data.put("", value);
                    break;
                case 100:
                    data.put("inpro_high", value);
                    break;
                case 101:
                    data.put("inpro_low", value);
                    break;
                case 102:
                    data.put("inmin_high", value);
                    break;
                case 103:
                    data.put("inmin_low", value);
                    break;
                case 104:
                    //TotScore
                    data.put("totscore", value);
                    break;
                case 105:
                    data.put("pskemus", value);
                    break;
                case 106:
                    data.put("", value);
                    break;
                case 107:
                    data.put("", value);
                    break;
                case 108:
                    data.put("", value);
                    break;
                case 109:
                    data.put("", value);
                    break;
                case 110:
                    data.put("", value);
                    break;
                case 111:
                    data.put("", value);
                    break;
                case 112:
                    data.put("", value);
                    break;
                case 113:
                    data.put("", value);
                    break;
                case 114:
                    data.put("inwhr_high", value);
                    break;
                case 115:
                    data.put("inwhr_low", value);
                    break;
                case 116:
                    data.put("ilean", value);
                    break;
                case 117:
                    data.put("ipro", value);
                    break;
                case 118:
                    data.put("imin", value);
                    break;
                case 119:
                    data.put("", value);
                    break;
                case 120:
                    data.put("sign_conwt", value);
                    break;
                case 121:
                    data.put("sign_conffm", value);
                    break;
                case 122:
                    data.put("sign_confat", value);
                    break;
                case 123:
                    data.put("", value == Double.longBitsToDouble(1L) ? "" : "");
                    break;
                case 124:
                    data.put("age", (int) value);
                    break;
                case 125:
                    //PWINLA
                    data.put("pwinla", value);
                    break;
                case 126:
                    //PWINLL
                    data.put("pwinll", value);
                    break;
                case 127:
                    data.put("eval_larm_level", value);
                    break;
                case 128:
                    data.put("eval_lleg_level", value);
                    break;
            }
        }
        // After the keyed entries, the whole ordered list is stored as one more entry.
        data.put("", parseData);
        return data;
    }

    /**
     * 发送用户信息
     */
    public void sendUserInfo() {
        // Two frame styles, chosen by the configured device name. The first builds a settings
        // frame through buildUserFrame and starts one-second polling; the second builds a 12-byte
        // profile frame by hand and does not poll.
        if (self.deviceConfig.name.contains("")) {
            ICUserInfo info = self.userInfo;
            // The weight passed here is a fixed value, not taken from the profile; only sex, age
            // and height come from self.userInfo.
            byte[] bytes = buildUserFrame(
                    info.sex == ICConstant.ICSexType.ICSexTypeMale,
                    info.age,
                    info.height,
                    Double.longBitsToDouble(1L));

            List<byte[]> list = new ArrayList<>();
            list.add(bytes);
            queuePackets(list);

            // Only one polling timer exists at a time; a resend while it runs just queues another
            // profile frame.
            if (measureTimer == null) {
                measureTimer = RepeatTimer.create(1000, new RepeatTimer.TickListener() {
                    @Override
                    public void onTick() {
                        // Each tick queues a fresh poll request as its own group, so polls wait
                        // behind any write still in flight.
                        byte[] bytes = buildSelectData();
                        IcLog.info(self.device.macAddr, "request measure result, hex=" + CommonUtils.toHexString(bytes));

                        List<byte[]> list = new ArrayList<>();
                        list.add(bytes);
                        queuePackets(list);
                    }
                });
                measureTimer.start();
            }
        } else {
            ICUserInfo userInfo = self.userInfo;
            // Height in tenths as an int: 170 gives 1700, sent as bytes 0x06 0xA4.
            int height = userInfo.height * 10;

            // Same framing as buildData, written out. Length bytes 0x10 and 0x0a code a field of 6
            // for this 12-byte frame (16 - 10 and 10 - 10). The command is the two letters H and
            // C, followed by the sex flag, the age, the height, the checksum slot and the end
            // byte.
            byte[] bodyCompData = new byte[]{
                    (byte) 0x02,
                    (byte) 'H',
                    (byte) 0x10,
                    (byte) 0x0a,
                    (byte) 'H',
                    (byte) 'C',
                    (byte) (userInfo.sex == ICConstant.ICSexType.ICSexTypeMale ? 1 : 0),
                    (byte) userInfo.age,
                    (byte) ((height & 0xFF00) >> 8),
                    (byte) (height & 0xFF),
                    (byte) 0x00,
                    (byte) 0x03
            };

            // The checksum adds bytes 1 to 9 into slot 10, which starts at 0, then keeps six bits
            // plus 10, just as buildData does.
            for (int i = 1; i < 10; i++) {
                bodyCompData[10] += bodyCompData[i];
            }

            bodyCompData[10] = (byte) ((bodyCompData[10] & 0x3F) + 10);
            List<byte[]> list = new ArrayList<>();
            list.add(bodyCompData);
            queuePackets(list);
        }
    }

    public Double readScaledValue(StreamBuffer sb, int pos, int fractionLen) {
        // Divides the next big-endian short by 10 to the power fractionLen: raw 1234 gives 123.4
        // for 1, 12.34 for 2 and 1.234 for 3.
        return sb.readShort() / Math.pow(10d, fractionLen);
    }

    public final byte[] buildUserFrame(boolean sex, int age, float height, double weight) {
        // Caps the weight at 150 before encoding, so 180.0 is sent as 1500 tenths; both resistance
        // slots get the same fixed value. The finished frame is logged as hex on every call.
        byte[] result = buildSetData(sex ? "" : "", age, height, weight > 150 ? 150 : weight, Double.longBitsToDouble(1L), Double.longBitsToDouble(1L));
        Log.e("TEST", "hex=" + CommonUtils.toHexString(result));
        return result;
    }

    public final void queuePackets(List<byte[]> packets) {
        // Wraps the packets as one group with status 0; the group's chunks are written back to
        // back before the next group starts.
        Payload payload = new Payload();
        payload.status = 0;
        payload.chunks = packets;
        enqueueGroup(payload);
    }

    public final void enqueueGroup(final Payload group) {
        // Null or empty groups are rejected with a warning and never enter the queue, so the head
        // group always has a chunk 0.
        if (group == null || group.chunks.size() == 0) {
            IcLog.warn(this.device.macAddr, "write data is empty");
            return;
        }

        // The size before the add tells whether this group is the only one; the boxed Integer is
        // unboxed for the comparison with 0.
        final Integer preCount = writeQueue.size();
        writeQueue.add(group);

        // Starts the queue only when nothing is pending or in flight. Otherwise the group waits,
        // and advanceQueue picks it up once the writes ahead of it are acknowledged.
        if (ready && !writing && preCount == 0) {
            packetIndex = 0;
            List<byte[]> chunks = writeQueue.get(0).chunks;
            writing = true;
            writeValue(
                    chunks.get(packetIndex),
                    "",
                    "",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse
            );
        } else if (!ready) {
            // Without ready, the head group's first chunk is written at once without response,
            // while writing stays false and packetIndex is left as it is.
            writeValue(
                    writeQueue.get(0).chunks.get(0),
                    "",
                    "",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse
            );
        }
    }

    public final void advanceQueue() {
        // Runs from onDataWritten after each acknowledged write. With an empty queue it only
        // resets the cursor and clears writing.
        if (writeQueue.size() == 0) {
            packetIndex = 0;
            writing = false;
            return;
        }

        // Moves to the next chunk of the head group; a group of 3 chunks is finished when
        // packetIndex reaches 3.
        packetIndex++;
        writing = false;

        List<byte[]> group = writeQueue.get(0).chunks;
        // The head group is done: it is removed, and the next group starts at chunk 0, or sending
        // stops when none is left.
        if (packetIndex >= group.size()) {
            packetIndex = 0;
            writeQueue.remove(0);
            group = writeQueue.size() != 0 ? writeQueue.get(0).chunks : null;
        }

        // writing is set again only when another chunk is actually sent, so a later enqueueGroup
        // into an empty queue can start at once.
        if (group != null) {
            writing = true;
            writeValue(
                    group.get(packetIndex),
                    "",
                    "",
                    BleConstants.WriteType.ICBlePWriteDataTypeWriteWithResponse
            );
        }
    }
}
