package app.print.support;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Crc16Test {

    @Test
    public void crc16IsModbusCrcAndZeroForNoData() {
        // CRC-16/MODBUS check value of "123456789" (poly 0xA001 reflected, init 0xFFFF)
        assertEquals(0x4B37, Crc16.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        // Plain CRC-16/MODBUS would return the 0xFFFF init for no data; this crc16 returns 0 for
        // empty input.
        assertEquals(0, Crc16.crc16(new byte[0]));
    }
}
