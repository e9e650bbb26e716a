/*
 * Ignores every broadcast except adapter state changes. It passes each state to the current
 * BleHandler, if one exists, on the work thread.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.print.support.ThreadManager;

/**
 * Hands the adapter's on/off changes to BleHandler on the work thread, where BleHandler runs.
 */
public class StateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // If the extra is missing, state is ERROR, which is still passed on.
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        ThreadManager.getInstance().postToWork(new ThreadManager.Task() {
            @Override
            public void run() {
                // Read on the work thread, not when the broadcast arrives, so a handler set or
                // cleared in between is seen.
                BleHandler handler = BleHandler.instance;
                if (handler == null) {
                    return;
                }
                // Turning off gets this early notice first, then the general state change.
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    handler.notifyStateTurningOff();
                }
                handler.onBluetoothStateChanged(state);
            }
        });
    }
}
