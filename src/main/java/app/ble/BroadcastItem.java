package app.ble;

import android.os.ParcelUuid;

import java.util.List;

/**
 * One payload for the advertiser: sent as 16-bit service UUIDs and kept on air for intervalMs.
 */
public class BroadcastItem {
    public byte[] payload;
    /**
     * Milliseconds, while lastSentTime is in seconds: 1500 here is 1.5 seconds there.
     */
    public int intervalMs;
    /** Seconds since the epoch when it went on air; 0 until then. */
    public int lastSentTime;
    public List<ParcelUuid> uuids;
}
