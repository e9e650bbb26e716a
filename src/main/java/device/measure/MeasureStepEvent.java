package device.measure;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * One step of a weighing (live weight, impedance, heart rate, balance, end) and its data, as a scale
 * worker uploads it with UploadDataEx.
 */
public class MeasureStepEvent {
    public ICConstant.ICMeasureStep step;
    /**
     * Untyped. What it holds depends on step.
     */
    public Object data;
}
