package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * How a rope session is to run: its mode and the time or count it goes to, and for interval modes
 * the groups and the rest between them.
 */
public class ICSkipParam
{
    public ICConstant.ICSkipMode mode;
    /**
     * Nothing checks param against mode; group and rest_time are kept even for modes that do not
     * use them.
     */
    public int param;
    public int matchMode;
    public int group;
    public int rest_time;
}
