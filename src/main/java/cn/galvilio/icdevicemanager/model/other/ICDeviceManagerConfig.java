package cn.galvilio.icdevicemanager.model.other;

import android.content.Context;

/**
 * What the device manager is started with.
 */
public class ICDeviceManagerConfig
{
    /**
     * Held by reference for as long as this config is, so a context set here stays reachable with
     * it.
     */
    public Context context;
}
