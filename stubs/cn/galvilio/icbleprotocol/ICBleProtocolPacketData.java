/*
 * Stand-in for the maker's codec library (cn.galvilio.icbleprotocol), which cannot be had: what
 * ICBleProtocol.addData answers. See ICBleProtocol for the frame format.
 */
package cn.galvilio.icbleprotocol;

public class ICBleProtocolPacketData {

    public enum ICBlePacketStatus {
        /** A whole frame whose check byte holds; the frame is in data. */
        ICBlePacketStatusPerfect,
        /** Part of a frame: more fragments are to come. */
        ICBlePacketStatusImperfect,
        /** A whole frame whose check byte is wrong. */
        ICBlePacketStatusVerifyError,
        /** No frame start in the data, or a frame length that cannot be. */
        ICBlePacketStatusError
    }

    public ICBlePacketStatus status;
    public byte[] data;

    ICBleProtocolPacketData(ICBlePacketStatus status, byte[] data) {
        this.status = status;
        this.data = data;
    }
}
