package app.ble;

public class CharacteristicProperties {

    /**
     * Property bits of a {@link BleCharacteristic}. Workers test write-without-response with
     * "(properties &amp; value) == 1", so that one is bit 0.
     */
    public enum BleCharacteristicProperty {
        /**
         * Each value is one bit, so several combine with or: Read | Notify = 10. UnSupport, 0,
         * sets none.
         */
        ICBleCharacteristicPropertyUnSupport(0),
        ICBleCharacteristicPropertyWriteWithoutResponse(1),
        ICBleCharacteristicPropertyRead(2),
        ICBleCharacteristicPropertyWrite(4),
        ICBleCharacteristicPropertyNotify(8);

        private final int value;

        BleCharacteristicProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
