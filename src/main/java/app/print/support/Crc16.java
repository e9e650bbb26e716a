/*
 * Computes a 16-bit CRC byte by byte from a 256-entry table built on first use. It uses the
 * reflected polynomial 0xA001, start value 0xFFFF and no final XOR, the CRC-16/MODBUS parameters.
 */
package app.print.support;

public class Crc16 {
    public static int[] crcTable = new int[256];
    public static boolean tableReady = false;
    /**
     * calculate CRC16 use table
     *
     * @param bytes   byte array
     * @return crc value
     */
    static public int crc16(byte[] bytes) {
        // Null or empty input returns 0 rather than the 0xFFFF start value.
        if(bytes == null || bytes.length == 0){
            return 0;
        }

        int len = bytes.length;
        int crc = 0xffff;

        if(!tableReady){
            buildTable();
        }

        for (int i = 0; i < len; i++) {
            crc = (crc ^ (bytes[i] & 0xff)) & 0xffff;
            crc = (crc >> 8) ^  crcTable[crc & 0xff];
        }
        return crc;
    }


    /**
     * Each entry is the register value after shifting the index's 8 bits through the polynomial,
     * least significant bit first.
     */
    static public void buildTable(){
        if(tableReady){
            return;
        }
        final int poly = 0xA001;
        for(int i = 0; i < 256; i++) {
            int crcReg = 0;
            int R = i;
            for(int j = 0; j < 8; j++){
                if(((crcReg ^ R) & 0x01) > 0) {
                    crcReg = crcReg >> 1;
                    crcReg = crcReg ^ poly;
                }
                else {
                    crcReg = crcReg >> 1;
                }
                R = R >> 1;
            }
            crcTable[i] = crcReg & 0xffff;
        }
        tableReady = true;
    }
}
