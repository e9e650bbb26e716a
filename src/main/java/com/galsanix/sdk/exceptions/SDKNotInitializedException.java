package com.galsanix.sdk.exceptions;

/**
 * Unchecked; raised when GalsaNix.init was not called before use.
 */
public class SDKNotInitializedException extends RuntimeException {
    private static final String MESSAGE =
            "Your SDK is not initialized, please make sure you called GalsaNix.init with your credential.\n"
                    + "SDK未被初始化,请确定首先使用的已给的ClientId和ApiKey利用MagicWeaver.init进行初始化.";

    public SDKNotInitializedException() {
        super(MESSAGE);
    }
}
