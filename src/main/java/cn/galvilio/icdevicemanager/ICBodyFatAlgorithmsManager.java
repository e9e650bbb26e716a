package cn.galvilio.icdevicemanager;

import java.util.List;

import app.print.support.CommonUtils;
import app.print.support.WeightCalculator;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;

/**
 * Body composition computed again, e.g. for another user, from a weighing's weight and impedances.
 */
public class ICBodyFatAlgorithmsManager
{
    /**
     * Gives a copy of the weighing with the body composition of the user: its weight in kg and the
     * impedances the scale measured (impendences, the whole body's first), as the scales fill them.
     */
    public ICWeightData reCalcBodyFatWithWeightData(ICWeightData weightData, ICUserInfo userInfo)
    {
        // The caller's weighing is left untouched; only the copy is filled.
        ICWeightData result = weightData.clone();
        List<Double> imps = result.impendences;
        // With no impedances the copy keeps its own imp; if that is 0, only the weight-based
        // values are computed.
        if (imps != null && imps.size() > 0)
            result.imp = imps.get(0);
        // Pounds are derived from kg, so the copy's two weights agree.
        result.weight_lb = CommonUtils.kilogramsToPounds(result.weight_kg, 1);
        WeightCalculator.calculate(userInfo, result);
        return result;
    }
}
