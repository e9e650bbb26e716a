/*
 * Splits a Bluetooth LE advertising payload into its length-type-value records and keeps the kinds
 * it knows: 16-bit service UUID lists, the local name, manufacturer-specific data and 16-bit
 * service data. parse copies the input and calls parseRecords, which walks the records through a
 * StreamBuffer and fills the public fields. Parsing stops silently at a zero length or at a length
 * that runs past the end, and whatever was collected before that is kept.
 */
package app.print.support;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvDataParser {
    
    public List<String> serviceUuids = null;
    /**
     * Holds every manufacturer-specific record in order, while manufacturerData keeps only the
     * last one read.
     */
    public List<byte[]> manufacturerDataList = null;
    public String localName;
    public Map<String, byte[]> serviceData = null;
    public byte[] manufacturerData = null;

    public byte[] rawData = null;
    
    public static AdvDataParser parse(byte[] bytes) {
        AdvDataParser parser = new AdvDataParser();
        parser.serviceUuids = new ArrayList<String>();
        parser.manufacturerDataList = new ArrayList<byte[]>();
        parser.serviceData = new HashMap<>();
        
        // The lists and map are created first, so they are non-null even on this early return;
        // localName and manufacturerData stay null.
        if(bytes == null || bytes.length <= 0){
            return parser;
        }
        parser.rawData = Arrays.copyOf(bytes, bytes.length);
        parser.parseRecords();
        return parser;
    }
    
    /**
     * Requires rawData to be set, which parse does only for non-empty input. pos tracks the offset
     * of the next length byte, and every branch advances the buffer by exactly blen bytes so the
     * two stay aligned.
     */
    public final void parseRecords(){
        int blen = 0;
        int type = 0;
        int pos = 0;
        int total = rawData.length;
        StreamBuffer buffer = StreamBuffer.wrapBytes(rawData);
        while (pos < total) {
            blen = buffer.readByte();
            pos++;
            if (blen == 0){
                return;
            }
            // blen counts the type byte plus the data, so it must fit in what remains after the
            // length byte; with 5 bytes left, a length of 6 ends parsing.
            if (blen < 0 || blen > total - pos){
                return;
            }
            pos += blen;
            type = buffer.readByte();
            if (0x03 == type || 0x02 == type){
                // Removes the type byte from the count. An odd remainder, e.g. blen 4 giving 3
                // data bytes, yields one UUID and skips the trailing byte.
                blen--;
                int count = blen / 2;
                for (int i = 0; i < count; ++i)
                {
                    int value = buffer.readShort();
                    // Expands each 16-bit value into the Bluetooth base UUID.
                    String uuid = String.format("0000%04X-0000-1000-8000-00805F9B34FB", value);
                    serviceUuids.add(uuid);
                }
                if (blen % 2 != 0) {
                    buffer.skip(blen % 2);
                }
                continue;
            }
            else if (0xFE == type){
                buffer.skip(blen - 1);
                continue;
            }
            else if (0xFF == type){
                blen--;
                if (blen > 0)
                {
                    manufacturerData = new byte[blen];
                    buffer.readBytes(manufacturerData, manufacturerData.length);
                    manufacturerDataList.add(manufacturerData);
                }
                continue;
            }
            else if(0x09 == type){
                blen--;
                if (blen > 0)
                {
                    byte[] data = new byte[blen];
                    buffer.readBytes(data, blen);
                    try {
                        localName = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }
            else if(0x16 == type){
                blen--;
                if (blen >= 2) {
                    byte[] uuid = new byte[2];
                    buffer.readBytes(uuid, 2);
                    // Swaps the two UUID bytes before hex conversion, so received bytes 0D 18
                    // become the key "180D". Only data after the UUID is stored, so a record with
                    // nothing after it adds no entry.
                    byte temp = uuid[0];
                    uuid[0] = uuid[1];
                    uuid[1] = temp;
                    blen -= 2;
                    if(blen > 0){
                        byte[] data = new byte[blen];
                        buffer.readBytes(data, blen);
                        serviceData.put(CommonUtils.toHexString(uuid), data);
                    }
                } else if (blen > 0) {
                    buffer.skip(blen);
                }
                continue;
            }
            if(0x01 == type){
                buffer.skip(blen - 1);
                continue;
            }
            blen--;
            buffer.skip(blen);
        }
    }
}
