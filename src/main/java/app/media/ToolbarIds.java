/*
 * Holds a single integer constant named for a toolbar layout.
 */
package app.media;

public final class ToolbarIds {
    public static final int toolbarLayoutId = 2131427332;
}
