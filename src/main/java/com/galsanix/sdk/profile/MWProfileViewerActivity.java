/*
 * Hosts the profile viewer. onCreate reads the profile id, token and bar options from the intent
 * extras, then either shows the action bar with a title and up button or hides it and goes
 * fullscreen. It adds the viewer fragment once. Menu items take no action here: each sets a result
 * code and finishes, so the calling activity handles it. Every selected item is reported through
 * SensorsDataAutoTrackHelper.trackMenuItem before the method returns.
 */
package com.galsanix.sdk.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.galsanix.sdk.GalsaNix;
import com.galsanix.sdk.R;
import com.galsanix.sdk.exceptions.SDKNotInitializedException;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import androidx.fragment.app.FragmentTransaction;

/**
 * MWProfileViewerActivity adds the profile viewer fragment MWProfileViewerFragment
 * to the activity and offers menu actions for the profile.
 */
public class MWProfileViewerActivity extends AppCompatActivity {

    /**
     * Menu item ids: info and photo go in group 0, delete in group 1.
     */
    private static final int MENU_PROFILE_INFO = 0;
    private static final int MENU_PROFILE_PHOTO = 1;
    private static final int MENU_DELETE_PROFILE = 2;

    private boolean mWithToolBar;
    private boolean mWithMeasurementBar;
    /**
     * Set only by enterFullscreen.
     */
    private int currentApiVersion;

    @SuppressLint("NewApi")
    private void enterFullscreen() {
        // This work only for android 4.4+
        currentApiVersion = Build.VERSION.SDK_INT;

        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY needs API 19, so on older devices nothing is hidden
        // beyond the action bar hidden in onCreate.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            getWindow().getDecorView().setSystemUiVisibility(flags);

            // Re-apply the fullscreen flags whenever the system bars become visible again.
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Re-applies the flags only when the fullscreen bit has been cleared,
                            // so the callback that follows a re-apply, with the bit already set,
                            // does nothing.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(flags);
                            }
                        }
                    });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mwprofile_view);

        // Throws the unchecked SDKNotInitializedException, so the activity fails to start instead
        // of showing the viewer.
        if (!GalsaNix.isInitialized()) {
            throw new SDKNotInitializedException();
        }

        Intent intent = getIntent();
        // Extras are required: getExtras returns null when the starting intent carries none, and
        // the next line would then throw NullPointerException.
        Bundle b = intent.getExtras();
        String profileId = b.getString("mw_profile_id");
        String mToken = b.getString("mw_auth_token");
        // Both bar flags default to true when the extra is absent, the same defaults as
        // MWProfileConfig.Builder.
        mWithToolBar = b.getBoolean("mw_enable_tool_bar",true);
        mWithMeasurementBar = b.getBoolean("mw_with_measurement_bar",true);
        String mToolBarTitle = b.getString("mw_tool_bar_title");

        if (mWithToolBar) {
            ActionBar actionBar = getSupportActionBar();

            // getSupportActionBar is null when the theme provides no action bar; the title and up
            // button are then skipped.
            if (actionBar != null) {
                actionBar.setTitle(mToolBarTitle);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
            enterFullscreen();
        }


        // On recreation the fragment manager restores the existing fragment, and replacing it
        // again would discard that restored viewer.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Only the token and the measurement-bar flag reach the fragment; the tool-bar options
            // are handled in this activity alone.
            ft.replace(R.id.mwprofile_viewer_container, MWProfileViewerFragment.newInstance(
                    profileId, mToken, mWithMeasurementBar));
            ft.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_PROFILE_INFO, 0, R.string.menu_profile).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, MENU_PROFILE_PHOTO, 0, R.string.menu_photo).setIcon(android.R.drawable.picture_frame);

        // The delete item's title is replaced by a red, bold span of the same string so it stands
        // apart from the other two items.
        MenuItem item = menu.add(1, MENU_DELETE_PROFILE, 0, R.string.menu_delete);
        SpannableString spanString = new SpannableString(getResources().getString(R.string.menu_delete));
        spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        item.setIcon(android.R.drawable.ic_delete);
        item.setTitle(spanString);

        // The superclass result decides whether the menu is shown; Activity returns true by
        // default.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SensorsDataInstrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the up button, which onCreate enables only when the tool bar is
        // shown.
        if (id == android.R.id.home) {
            // up button in action bar clicked; go back
            onBackPressed();
            // Tracking runs in each branch just before its return, because the method has several
            // exits.
            SensorsDataAutoTrackHelper.trackMenuItem(this, item);
            return true;
        } else if (id == MENU_PROFILE_INFO) {
            // The MW_PROFILE_RESULT_* result codes tell the caller which menu action was picked; the
            // activity closes so the caller can act.
            setResult(GalsaNix.MW_PROFILE_RESULT_PROFILE_INFO);
            // setResult must come before finish so the caller receives this code as the activity's
            // result.
            finish();
            SensorsDataAutoTrackHelper.trackMenuItem(this, item);
            return true;
        } else if (id == MENU_PROFILE_PHOTO) {
            setResult(GalsaNix.MW_PROFILE_RESULT_PROFILE_PHOTO);
            finish();
            SensorsDataAutoTrackHelper.trackMenuItem(this, item);
            return true;

        } else if (id == MENU_DELETE_PROFILE) {
            setResult(GalsaNix.MW_PROFILE_RESULT_DELETE_PROFILE);
            finish();
            SensorsDataAutoTrackHelper.trackMenuItem(this, item);
            return true;
        }
        // Ids not handled here fall back to the superclass, and its result is kept so tracking can
        // run before returning it.
        boolean handled =  super.onOptionsItemSelected(item);
        SensorsDataAutoTrackHelper.trackMenuItem(this, item);
        return handled;
    }


}
