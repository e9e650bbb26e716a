/*
 * Groups four integer constants named for dialog elements, to be referenced by name.
 */
package app.media;

public final class DialogIds {
    public static final int dialogButtonId = 2131361840;
    public static final int dialogTitleId = 2131361908;
    public static final int dialogMessageId = 2131361993;
    public static final int dialogIconId = 2131362164;
}
