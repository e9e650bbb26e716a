/*
 * Holds serializable settings for one camera shot: text fields, photo index, reference number,
 * optional audio names, a mode and a mask flag, defaulting to HELPER mode without a mask.
 */
package com.galsanix.sdk.camera;

import com.galsanix.sdk.domains.CameraMode;

import java.io.Serializable;

public class CameraInfo implements Serializable {

    public String title = "";
    public String desc = "";
    public int photoIdx = 0;
    public int reference = 0;
    public String beginAudio = null;
    public String successAudio = null;

    public CameraMode mode = CameraMode.HELPER;
    public boolean useMask = false;
}
