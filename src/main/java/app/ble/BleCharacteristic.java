package app.ble;

/**
 * A characteristic as workers see it: its UUID and its {@link CharacteristicProperties} bits.
 */
public class BleCharacteristic {
    public String uuid;
    /**
     * Several BleCharacteristicProperty values or-ed together, for example Read | Notify = 2 | 8 =
     * 10.
     */
    public Integer properties;
}
