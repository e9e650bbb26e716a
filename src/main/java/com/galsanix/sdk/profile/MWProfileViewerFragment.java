/*
 * Shows a 3D profile viewer in a WebView after a background HTTPS request finds the viewer's final
 * address. newInstance packs the profile id, token and measurement flag into arguments, and
 * onCreate unpacks them. onViewCreated sets up the WebView, builds the start URL and launches
 * RequestProfileViewerUrlAsync. That task hands its result through RedirectTargetUrlCallback to
 * loadViewerUrl, which hides the progress bar and loads the page. onDestroyView stops loading and
 * cancels the task, and the remaining overrides forward lifecycle events to the Sensors Data
 * tracker.
 */
package com.galsanix.sdk.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galsanix.sdk.GalsaNix;
import com.galsanix.sdk.R;
import com.galsanix.sdk.utils.LanguageUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.autotrack.aop.FragmentTrackHelper;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Profile Fragment
 * Various profile viewer will be displayed with this class
 */
public class MWProfileViewerFragment extends Fragment {
    private static final String TAG = "MWProfileViewerFragment";
    private static final String ARG_PROFILE_ID = "mw_profile_viewer_profile_id";
    private static final String ARG_PROFILE_TOKEN = "mw_profile_viewer_auth_token";
    private static final String ARG_WITH_MEASUREMENT_BAR = "mw_profile_viewer_with_measurement_bar";

    private String profileId;
    private String authToken;
    private boolean withMeasurementBar;

    private ProgressBar mMWProgressBar;
    private WebView mMWWebView;
    private RequestProfileViewerUrlAsync mRequestProfileViewerUrlAsync;

    /**
     * Obtain WebViewer URL by following the redirect, and pass it to the callback.
     */
    public static class RequestProfileViewerUrlAsync extends AsyncTask<String, Void, String> {
        /**
         * Receives the resolved URL on the main thread once the background request ends.
         */
        private final RedirectTargetUrlCallback redirectTargetUrlCallback;

        public RequestProfileViewerUrlAsync(RedirectTargetUrlCallback redirectTargetUrlCallback) {
            this.redirectTargetUrlCallback = redirectTargetUrlCallback;
        }

        /**
         * Expects params[0] as the start URL and params[1] as the token sent in the mw-jwt header.
         * Any failure, including the HttpsURLConnection cast failing, yields an empty string
         * instead of an exception.
         */
        @Override
        public String doInBackground(String... params) {
            String targetUrl;

            String iniUrl = params[0];
            String jwt = params[1];
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(iniUrl).openConnection();
                connection.setRequestProperty("mw-jwt", jwt);
                connection.setRequestProperty("content-type", "multipart/form-data");
                connection.setUseCaches(false);
                connection.connect();
                connection.getInputStream(); // to trigger the connection
                // Once the response has been requested, getURL reports the address reached after
                // redirects, which HttpURLConnection follows by default. That final address is the
                // viewer URL; the body itself is never read.
                targetUrl = connection.getURL().toString();
            } catch (Exception e) {
                e.printStackTrace();
                targetUrl = "";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Log.d(TAG, "targetUrl: " + targetUrl);
            return targetUrl;
        }

        /**
         * AsyncTask calls this on the main thread and skips it after cancel, so a cancel from
         * onDestroyView prevents the callback.
         */
        @Override
        public void onPostExecute(String targetUrl) {
            redirectTargetUrlCallback.onReceiveTargetUrl(targetUrl);
        }
    }

    public interface RedirectTargetUrlCallback {
        void onReceiveTargetUrl(String targetUrl);
    }

    /**
     * The language goes on with a leading ampersand, so it is added as one more query parameter to
     * the resolved URL; a Chinese locale turns a URL ending in ?id=1 into ?id=1&lang=zh.
     */
    private void loadViewerUrl(String targetUrl) {
        mMWProgressBar.setVisibility(View.GONE);
        targetUrl += LanguageUtils.isChinese(requireContext()) ? "&lang=zh" : "&lang=en";
        mMWWebView.loadUrl(targetUrl);
        // Reports the same URL given to the WebView to the Sensors Data helper.
        SensorsDataAutoTrackHelper.loadUrl2(mMWWebView, targetUrl);
        Log.d(TAG, targetUrl);
    }

    /**
     * Values go into the argument Bundle so they survive the system recreating the fragment.
     */
    public static MWProfileViewerFragment newInstance(String profileId,
                                                      String token,
                                                      boolean withMeasurementBar) {
        MWProfileViewerFragment fragment = new MWProfileViewerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PROFILE_ID, profileId);
        args.putString(ARG_PROFILE_TOKEN, token);
        args.putBoolean(ARG_WITH_MEASUREMENT_BAR, withMeasurementBar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, profileId and authToken stay null and withMeasurementBar stays false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            profileId = getArguments().getString(ARG_PROFILE_ID);
            authToken = getArguments().getString(ARG_PROFILE_TOKEN);
            withMeasurementBar = getArguments().getBoolean(ARG_WITH_MEASUREMENT_BAR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mwprofile_viewer, container, false);
    }

    /**
     * Cancelling with interrupt stops a pending request and suppresses onPostExecute, so
     * loadViewerUrl is not called on views being torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMWProgressBar.setVisibility(View.GONE);
        mMWWebView.stopLoading();
        mRequestProfileViewerUrlAsync.cancel(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mMWProgressBar = view.findViewById(R.id.mw_progress_bar);
        mMWWebView = view.findViewById(R.id.mw_profile_webview);
        mMWWebView.setBackgroundColor(Color.TRANSPARENT);
        // This setting is process-wide: remote debugging of every WebView is on exactly when the
        // host app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        WebSettings webSettings = mMWWebView.getSettings();
        // JavaScript and DOM storage are turned on for the loaded page, which is why the
        // SetJavaScriptEnabled lint warning is suppressed on this method.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mMWWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Copies page console output into logcat with its line and source, then keeps the
                // default handling.
                Log.d(TAG, cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return super.onConsoleMessage(cm);
            }
        });
        mMWWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.ssl_verify_failed);
                builder.setPositiveButton(R.string.goon, (dialog, which) -> {
                    handler.proceed();
                    SensorsDataAutoTrackHelper.trackDialog(dialog,which);
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    handler.cancel();
                    SensorsDataAutoTrackHelper.trackDialog(dialog,which);
                });
                final AlertDialog sslErrorDialog = builder.create();
                sslErrorDialog.show();
            }
        });

        // Get target url
        String token = this.authToken;
        String stableEndpoint = GalsaNix.endPoint;
        // withMeasurementBar changes only this one path segment of the start URL.
        String measurementMode = withMeasurementBar ? "mobile_sdk" : "mobile_sdk_no_measure";
        String pathPrefix = "show_3d_models_in_js_viewer_by_profile_id";
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(stableEndpoint)
                .appendPath(pathPrefix)
                .appendPath(profileId)
                .appendPath("true")
                .appendPath(measurementMode)
                .appendPath("null")
                .appendPath("null");
        mMWProgressBar.setVisibility(View.VISIBLE);
        // The progress bar stays visible until loadViewerUrl runs with the resolved URL.
        mRequestProfileViewerUrlAsync = new RequestProfileViewerUrlAsync(this::loadViewerUrl);
        mRequestProfileViewerUrlAsync.execute(builder.build().toString(), token);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
