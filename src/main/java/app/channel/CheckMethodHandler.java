package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class CheckMethodHandler implements MethodChannel.MethodCallHandler {
    private final Checker helper;

    public CheckMethodHandler(Checker helper) {
        this.helper = helper;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only a call whose method is "check" is answered; every other call gets
        // notImplemented.
        if ("check".equals(call.method)) {
            result.success(helper.check());
        } else {
            result.notImplemented();
        }
    }
}
