/*
 * Mutable profile input values held in public fields. fit starts as "regular" and measure_config
 * as "default"; other strings start empty and numbers start at zero.
 */
package com.galsanix.sdk.profile;

public class MWProfileInfo {
    public String name = "";
    public String fit = "regular";
    public String gender = "";
    public String unit = "";
    public String measure_config = "default";
    public String reference = "";
    public float height_guess = 0;
    public float weight_guess = 0;
    public int age = 0;
}
