package cn.galvilio.icbleprotocol;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData.ICBlePacketStatus;

public class ICBleProtocolTest {

    /** A frame a device sends in several notifications reaches the worker whole, values boxed as it casts them. */
    @Test
    public void frameSplitIntoNotificationsDecodesAsSent() {
        HashMap<String, Object> user = new HashMap<>();
        user.put("userId", 7L);
        user.put("nickname", "Anna");
        HashMap<String, Object> item = new HashMap<>();
        item.put("package_type", 0xCA);
        item.put("weight_kg", 61.25);
        item.put("weight_lb", 135.0f);
        item.put("durations", new ArrayList<Object>(Arrays.asList(3, 5)));
        item.put("userlist", new ArrayList<Object>(Arrays.asList(user)));
        item.put("ext", null);
        ICBleProtocol device = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerScale);
        device.mtu = 8;
        List<byte[]> notifications = device.encodeData(item, 0xCA);

        ICBleProtocol worker = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerScale);
        ICBleProtocolPacketData packet = null;
        for (byte[] notification : notifications) {
            packet = worker.addData(notification);
        }
        assertEquals(ICBlePacketStatus.ICBlePacketStatusPerfect, packet.status);
        List<Map<String, Object>> decoded = worker.decodeData(packet.data, 0);
        assertEquals(Arrays.asList(item), decoded);
    }
}
