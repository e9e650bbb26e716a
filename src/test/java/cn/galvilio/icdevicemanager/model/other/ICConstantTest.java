package cn.galvilio.icdevicemanager.model.other;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ICConstantTest {

    // These codes go to the Flutter side or a device and come back through valueOf / value.
    @Test
    public void codesReadBackAsTheSameConstant() {
        // A code used by two constants of one enum would read back as the other constant and fail
        // assertSame.
        for (ICConstant.ICBFAType type : ICConstant.ICBFAType.values()) {
            assertSame(type, ICConstant.ICBFAType.valueOf(type.getValue()));
        }
        for (ICConstant.ICWeightUnit unit : ICConstant.ICWeightUnit.values()) {
            assertSame(unit, ICConstant.ICWeightUnit.valueOf(unit.getValue()));
        }
        // Kitchen scale units read back through value, not valueOf.
        for (ICConstant.ICKitchenScaleUnit unit : ICConstant.ICKitchenScaleUnit.values()) {
            assertSame(unit, ICConstant.ICKitchenScaleUnit.value(unit.getValue()));
        }
        for (ICConstant.ICDeviceFunction function : ICConstant.ICDeviceFunction.values()) {
            assertSame(function, ICConstant.ICDeviceFunction.valueOf(function.getValue()));
        }
    }

    // BleHandler reads every set bit of a scale's function bitmap, and ScaleBleDevice skips a
    // unit code it does not know: neither may throw.
    @Test
    public void unknownCodesGiveNull() {
        // A bit index and a unit code that no constant has must give null.
        assertNull(ICConstant.ICDeviceFunction.valueOf(31));
        assertNull(ICConstant.ICWeightUnit.valueOf(99));
    }
}
