/*
 * Groups four integer constants named for colors, to be referenced by name.
 */
package app.media;

public final class ColorIds {
    public static final int colorPrimaryId = 2131558523;
    public static final int colorAccentId = 2131558525;
    public static final int colorDividerId = 2131558527;
    public static final int colorTextId = 2131558532;
}
