package app.channel;

import aj.i_2;
import aj.j_2;

public class CheckMethodHandler implements j_2.c_2 {
    private final Checker helper;

    public CheckMethodHandler(Checker helper) {
        this.helper = helper;
    }

    @Override
    public void onMethodCall(i_2 call, j_2.d_2 result) {
        // Only a call whose a field equals "check" is answered; every other call gets
        // notImplemented.
        if ("check".equals(call.a)) {
            result.success(helper.check());
        } else {
            result.notImplemented();
        }
    }
}
