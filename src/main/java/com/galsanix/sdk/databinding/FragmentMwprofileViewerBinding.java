/*
 * Binds the WebView and ProgressBar of the fragment_mwprofile_viewer layout, whose root must be a
 * FrameLayout, to typed fields. Both inflate methods inflate the layout and hand its root to bind.
 * bind finds the two children by id before the private constructor runs, so a binding never holds
 * a null view. A missing child ends in a NullPointerException naming its id.
 */
package com.galsanix.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galsanix.sdk.R;

public final class FragmentMwprofileViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView mwProfileWebview;

  @NonNull
  public final ProgressBar mwProgressBar;

  private FragmentMwprofileViewerBinding(@NonNull FrameLayout rootView,
      @NonNull WebView mwProfileWebview, @NonNull ProgressBar mwProgressBar) {
    this.rootView = rootView;
    this.mwProfileWebview = mwProfileWebview;
    this.mwProgressBar = mwProgressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMwprofileViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMwprofileViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_mwprofile_viewer, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMwprofileViewerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The WebView is looked up first, so when both ids are absent the error names
    // mw_profile_webview.
    missingId: {
      id = R.id.mw_profile_webview;
      WebView mwProfileWebview = rootView.findViewById(id);
      if (mwProfileWebview == null) {
        break missingId;
      }

      id = R.id.mw_progress_bar;
      ProgressBar mwProgressBar = rootView.findViewById(id);
      if (mwProgressBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a FrameLayout, even when both
      // children were found.
      return new FragmentMwprofileViewerBinding((FrameLayout) rootView, mwProfileWebview,
          mwProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
