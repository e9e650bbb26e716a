package app.channel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import scale.bridge.ScaleManager;

/**
 * Passes the Flutter side's calls on the scale channel to ScaleManager, each method by its name.
 * A method with several parameters takes them as a list, in order; ICUserInfo and
 * ICScaleSoundSettingData come as maps keyed by their field names, an enum by its name.
 */
public class ScaleMethodHandler implements MethodChannel.MethodCallHandler {
    private static final Gson GSON = new Gson();
    /**
     * Kept as a Type because List<ICUserInfo> has no class literal. With it, Gson builds
     * ICUserInfo elements rather than maps.
     */
    private static final Type USER_LIST = new TypeToken<List<ICUserInfo>>() { }.getType();

    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        ScaleManager scaleManager = ScaleManager.getInstance();
        switch (call.method) {
            // Arguments arrive as the list [String, Integer]. A missing or mistyped entry throws
            // here, before ScaleManager is called.
            case "startScan": scaleManager.startScan((String) arg(call, 0), (Integer) arg(call, 1)); break;
            case "stopScan2": scaleManager.stopScan2(); break;
            // The enum arrives as its name, which Gson maps to the constant of that name.
            case "setSdkMode": scaleManager.setSdkMode(convert(call.arguments, ICConstant.ICSDKMode.class)); break;
            case "setSoundSetting": scaleManager.setSoundSetting(convert(call.arguments, ICScaleSoundSettingData.class)); break;
            case "setUserInfoList": scaleManager.setUserInfoList(convert(call.arguments, USER_LIST)); break;
            case "configWifi2": scaleManager.configWifi2((String) arg(call, 0), (String) arg(call, 1)); break;
            // A single parameter arrives as the argument itself, not inside a list.
            case "setHttpUrl": scaleManager.setHttpUrl((String) call.arguments); break;
            case "calculateBodyFat": scaleManager.calculateBodyFat((Map<String, ?>) arg(call, 0), (Map<String, ?>) arg(call, 1)); break;
            case "removeDevice2": scaleManager.removeDevice2(); break;
            // Returns early because its reply is the boolean, not the null that the other methods
            // answer with.
            case "isDeviceConnected": result.success(scaleManager.isDeviceConnected()); return;
            default: result.notImplemented(); return;
        }
        // Every other known method answers null once ScaleManager has taken the call.
        result.success(null);
    }

    /** The i-th of the call's arguments, which come as a list. */
    private static Object arg(MethodCall call, int i) {
        // Throws when the arguments are not a list or have fewer than i + 1 entries.
        return ((List<?>) call.arguments).get(i);
    }

    /** The codec's value (a map, list or name) as the type ScaleManager takes. */
    private static <T> T convert(Object value, Type type) {
        // Goes through a JSON tree so the codec's maps become objects whose fields are matched by
        // key name.
        return GSON.fromJson(GSON.toJsonTree(value), type);
    }
}
