/*
 * Stand-in for the maker's packet codec library (cn.galvilio.icbleprotocol), which cannot be had.
 * The devices' own byte layouts are not in the tree either, so this codec does not speak them: one
 * plain frame format serves every ICBleProtocolVer alike, and the device stand-ins speak it. A frame
 * carries a map, keyed and boxed as the workers read it.
 *
 * Frame (big-endian):
 *   0    header  0xAC. The check leaves it out, so a device stand-in may overwrite it with what a
 *                raw-byte check before the codec wants (0xBC for BleHandler's BM15 path, or 0xCA).
 *   1    type    low byte of the map's Integer "device_type", else 0. BleHandler reads the broadcast
 *                bit (7), category (4-6) and model (0-3) of a scanned device from this byte.
 *   2    0xFE    marks the start of a frame.
 *   3-4  length  of the whole frame, header to check byte.
 *   5-6  cmd     encodeData's cmd. A device stand-in reads a command from here.
 *   7    body    the map: entry count (2 bytes), then each entry as key (1-byte length, UTF-8) and
 *                value.
 *   n-1  check   XOR of bytes 1 to n-2.
 * A value is a type letter and its bytes: 'I' Integer (4 bytes; Short and Byte too), 'J' Long (8),
 * 'F' Float (4), 'D' Double (8), 'S' String (2-byte length, UTF-8; any other object as its
 * toString()), 'L' List (2-byte count, then values), 'M' Map (as the body), 'N' null. Decoding gives
 * the same boxes back (lists as ArrayList, maps as HashMap), so the device stand-in that builds a
 * map picks the box each worker casts to.
 *
 * encodeData(map, cmd) gives the frame cut into chunks of at most mtu bytes (default 20; workers set
 * it from the negotiated MTU). A caller that writes only chunk 0 sends a whole frame only if it fits.
 * addData(fragment) joins chunks. With nothing buffered it skips the bytes before a frame start, so
 * a whole scan record or a slice of one may be fed; finding none is Error. A fragment that starts a
 * frame with the buffered frame's header drops that unfinished frame. A length below 10 is Error,
 * fewer bytes than the length Imperfect, a wrong check byte VerifyError, else Perfect with the frame
 * in data; bytes after the frame in that fragment are dropped. This format needs neither addData's
 * params (nodeId, key, encrypt_key) nor decodeData's context map; encrypt_key is sent as a plain
 * entry, with no cipher.
 * decodeData(frame, 0 or 2[, context]) gives a list holding the frame's map (the upgrade replies of
 * mode 2 are frames too), or an empty list for bytes that are not one whole frame.
 *
 * Upgrade files: decodeData(any, 1, {filepath}) loads the file and gives
 * [{code 0, file_size, partitions [{group_count}]}]: the file is one partition of 4096-byte blocks;
 * code 1 if it cannot be read or is empty. A frame leaves "filepath" and "datpath" out, so each
 * WeightScaleOTA command fits one 20-byte write, as OtaUpgradeTask's stages need. Three commands
 * send a part of the file raw instead of a frame: params with
 * "sent_size" (WeightScaleOTA 8) the prn * mtu bytes from there (all the rest if prn is 0), in mtu
 * chunks; with "sentSize" and "size" (BaseSTOTA 4) those bytes, as one chunk sized by the caller;
 * with "block_index" (ValriVelOTA 3) that block of partition "part_index", in mtu chunks.
 */
package cn.galvilio.icbleprotocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;

public class ICBleProtocol {

    public enum ICBleProtocolVer {
        ICBleProtocolVerAppBoradcast,
        ICBleProtocolVerBalanceScale,
        ICBleProtocolVerBaseSTOTA,
        ICBleProtocolVerBroadcastScale,
        ICBleProtocolVerBroadcastScaleBM15,
        ICBleProtocolVerKitchenScale,
        ICBleProtocolVerKitchenScaleGeneral,
        ICBleProtocolVerRulerGem,
        ICBleProtocolVerRulerGeneral,
        ICBleProtocolVerScale,
        ICBleProtocolVerScaleA4,
        ICBleProtocolVerScaleNew,
        ICBleProtocolVerScaleNew2,
        ICBleProtocolVerValriVel,
        ICBleProtocolVerValriVelOTA,
        ICBleProtocolVerValriVelS2,
        ICBleProtocolVerValriVelSt,
        ICBleProtocolVerValriVelStHW,
        ICBleProtocolVerWeightGeneral,
        ICBleProtocolVerWeightGeneralV2,
        ICBleProtocolVerWeightScaleOTA,
        ICBleProtocolVerWeightWyze
    }

    private static final int HEADER = 0xAC;
    private static final int MARK = 0xFE;
    private static final int MIN_LENGTH = 10;
    private static final int BLOCK_SIZE = 4096;

    /** Largest chunk encodeData gives. */
    public int mtu = 20;
    /** The unfinished frame that addData holds, or null. */
    private byte[] pending;

    /** Every version speaks the same format; each connection gets its own reassembly buffer. */
    public static ICBleProtocol create(ICBleProtocolVer ver) {
        return new ICBleProtocol();
    }

    public ICBleProtocolPacketData addData(byte[] data) {
        return addData(data, null);
    }

    public ICBleProtocolPacketData addData(byte[] data, Map<String, Object> params) {
        if (pending == null || (data.length > 2 && data[0] == pending[0] && (data[2] & 0xFF) == MARK)) {
            int start = 0;
            while (start + 2 < data.length && (data[start + 2] & 0xFF) != MARK) {
                start++;
            }
            if (start + 2 >= data.length) {
                pending = null;
                return new ICBleProtocolPacketData(ICBlePacketStatus.ICBlePacketStatusError, null);
            }
            pending = Arrays.copyOfRange(data, start, data.length);
        } else {
            byte[] joined = Arrays.copyOf(pending, pending.length + data.length);
            System.arraycopy(data, 0, joined, pending.length, data.length);
            pending = joined;
        }
        if (pending.length < 5) {
            return new ICBleProtocolPacketData(ICBlePacketStatus.ICBlePacketStatusImperfect, null);
        }
        int length = (pending[3] & 0xFF) << 8 | pending[4] & 0xFF;
        if (length < MIN_LENGTH) {
            pending = null;
            return new ICBleProtocolPacketData(ICBlePacketStatus.ICBlePacketStatusError, null);
        }
        if (pending.length < length) {
            return new ICBleProtocolPacketData(ICBlePacketStatus.ICBlePacketStatusImperfect, null);
        }
        byte[] frame = Arrays.copyOf(pending, length);
        pending = null;
        return new ICBleProtocolPacketData(check(frame) == frame[length - 1]
                ? ICBlePacketStatus.ICBlePacketStatusPerfect : ICBlePacketStatus.ICBlePacketStatusVerifyError, frame);
    }

    public List<Map<String, Object>> decodeData(byte[] data, int type) {
        return decodeData(data, type, null);
    }

    /** Type 1 loads the upgrade file that params name; types 0 and 2 decode one whole frame. */
    public List<Map<String, Object>> decodeData(byte[] data, int type, Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (type == 1) {
            HashMap<String, Object> info = new HashMap<>();
            byte[] file = readFile(params);
            info.put("code", file == null || file.length == 0 ? 1 : 0);
            if (file != null) {
                HashMap<String, Object> partition = new HashMap<>();
                partition.put("group_count", (file.length + BLOCK_SIZE - 1) / BLOCK_SIZE);
                info.put("file_size", file.length);
                info.put("partitions", new ArrayList<>(Arrays.asList(partition)));
            }
            result.add(info);
        } else if (data.length >= MIN_LENGTH && (data[2] & 0xFF) == MARK
                && ((data[3] & 0xFF) << 8 | data[4] & 0xFF) == data.length && check(data) == data[data.length - 1]) {
            result.add(readMap(ByteBuffer.wrap(data, 7, data.length - 8)));
        }
        return result;
    }

    public ArrayList<byte[]> encodeData(Map<String, Object> params, int cmd) {
        byte[] part = filePart(params);
        if (part == null) {
            part = frame(params, cmd);
        } else if (params.containsKey("sentSize")) {
            return new ArrayList<>(Arrays.asList(part));
        }
        ArrayList<byte[]> chunks = new ArrayList<>();
        for (int offset = 0; offset < part.length; offset += mtu) {
            chunks.add(Arrays.copyOfRange(part, offset, Math.min(part.length, offset + mtu)));
        }
        return chunks;
    }

    private byte[] frame(Map<String, Object> params, int cmd) {
        Map<String, Object> entries = new HashMap<>(params);
        entries.remove("filepath");
        entries.remove("datpath");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            Object deviceType = entries.get("device_type");
            out.writeByte(HEADER);
            out.writeByte(deviceType instanceof Integer ? (Integer) deviceType : 0);
            out.writeByte(MARK);
            out.writeShort(0);
            out.writeShort(cmd);
            writeMap(out, entries);
            out.writeByte(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] frame = bytes.toByteArray();
        frame[3] = (byte) (frame.length >> 8);
        frame[4] = (byte) frame.length;
        frame[frame.length - 1] = check(frame);
        return frame;
    }

    /** XOR of every byte but the header and the check byte. */
    private static byte check(byte[] frame) {
        byte x = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            x ^= frame[i];
        }
        return x;
    }

    private static void writeMap(DataOutputStream out, Map<?, ?> map) throws IOException {
        out.writeShort(map.size());
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            byte[] key = String.valueOf(entry.getKey()).getBytes(StandardCharsets.UTF_8);
            out.writeByte(key.length);
            out.write(key);
            writeValue(out, entry.getValue());
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte('I');
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte('J');
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte('F');
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte('D');
            out.writeDouble((Double) value);
        } else if (value instanceof List) {
            out.writeByte('L');
            out.writeShort(((List<?>) value).size());
            for (Object item : (List<?>) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.writeByte('M');
            writeMap(out, (Map<?, ?>) value);
        } else {
            byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
            out.writeByte('S');
            out.writeShort(text.length);
            out.write(text);
        }
    }

    private static HashMap<String, Object> readMap(ByteBuffer in) {
        HashMap<String, Object> map = new HashMap<>();
        for (int count = in.getShort() & 0xFFFF; count > 0; count--) {
            byte[] key = new byte[in.get() & 0xFF];
            in.get(key);
            map.put(new String(key, StandardCharsets.UTF_8), readValue(in));
        }
        return map;
    }

    private static Object readValue(ByteBuffer in) {
        char type = (char) in.get();
        switch (type) {
            case 'N':
                return null;
            case 'I':
                return in.getInt();
            case 'J':
                return in.getLong();
            case 'F':
                return in.getFloat();
            case 'D':
                return in.getDouble();
            case 'S': {
                byte[] text = new byte[in.getShort() & 0xFFFF];
                in.get(text);
                return new String(text, StandardCharsets.UTF_8);
            }
            case 'L': {
                ArrayList<Object> list = new ArrayList<>();
                for (int count = in.getShort() & 0xFFFF; count > 0; count--) {
                    list.add(readValue(in));
                }
                return list;
            }
            case 'M':
                return readMap(in);
            default:
                throw new IllegalArgumentException("unknown value type " + type);
        }
    }

    /** The part of the upgrade file that an upgrade command's params name, or null for a frame. */
    private byte[] filePart(Map<String, Object> params) {
        int from;
        int size;
        if (params.containsKey("sent_size")) {
            from = (Integer) params.get("sent_size");
            Object prn = params.get("prn");
            size = prn == null || (Integer) prn == 0 ? Integer.MAX_VALUE : (Integer) prn * mtu;
        } else if (params.containsKey("sentSize")) {
            from = (Integer) params.get("sentSize");
            size = (Integer) params.get("size");
        } else if (params.containsKey("block_index")) {
            if ((Integer) params.get("part_index") != 0) {
                return new byte[0];
            }
            from = (Integer) params.get("block_index") * BLOCK_SIZE;
            size = BLOCK_SIZE;
        } else {
            return null;
        }
        byte[] file = readFile(params);
        if (file == null || from >= file.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(file, from, (int) Math.min(file.length, (long) from + size));
    }

    private static byte[] readFile(Map<String, Object> params) {
        try {
            return Files.readAllBytes(new File(String.valueOf(params.get("filepath"))).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
