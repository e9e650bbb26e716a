/*
 * Binds the six children of the title_bar layout to typed fields: two ImageViews, three TextViews
 * and a plain View, all below a ConstraintLayout root. Callers either inflate the layout through
 * one of the inflate methods or pass an existing root to bind. On every route, bind finds all six
 * ids before the private constructor is called, so each public field is non-null for the binding's
 * lifetime. A missing id stops binding with a NullPointerException that names it.
 */
package com.galsanix.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galsanix.sdk.R;

public final class TitleBarBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView titleBarLeftButton;

  @NonNull
  public final TextView titleBarLeftText;

  /**
   * Typed only as View, so callers get no widget-specific methods on it; binding checks only that
   * it is present under the root.
   */
  @NonNull
  public final View titleBarLine;

  @NonNull
  public final ImageView titleBarRightButton;

  @NonNull
  public final TextView titleBarRightText;

  @NonNull
  public final TextView titleBarTitle;

  private TitleBarBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView titleBarLeftButton, @NonNull TextView titleBarLeftText,
      @NonNull View titleBarLine, @NonNull ImageView titleBarRightButton,
      @NonNull TextView titleBarRightText, @NonNull TextView titleBarTitle) {
    this.rootView = rootView;
    this.titleBarLeftButton = titleBarLeftButton;
    this.titleBarLeftText = titleBarLeftText;
    this.titleBarLine = titleBarLine;
    this.titleBarRightButton = titleBarRightButton;
    this.titleBarRightText = titleBarRightText;
    this.titleBarTitle = titleBarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitleBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root comes back unattached even when a parent is given, so bind receives the title bar's
    // own ConstraintLayout rather than the parent.
    View root = inflater.inflate(R.layout.title_bar, parent, false);
    // parent must be non-null on this path, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleBarBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      // Left-side views are found before right-side ones, and the title last; the first absent id
      // in this order is the one reported.
      id = R.id.title_bar_left_button;
      ImageView titleBarLeftButton = rootView.findViewById(id);
      if (titleBarLeftButton == null) {
        break missingId;
      }

      id = R.id.title_bar_left_text;
      TextView titleBarLeftText = rootView.findViewById(id);
      if (titleBarLeftText == null) {
        break missingId;
      }

      id = R.id.title_bar_line;
      View titleBarLine = rootView.findViewById(id);
      if (titleBarLine == null) {
        break missingId;
      }

      id = R.id.title_bar_right_button;
      ImageView titleBarRightButton = rootView.findViewById(id);
      if (titleBarRightButton == null) {
        break missingId;
      }

      id = R.id.title_bar_right_text;
      TextView titleBarRightText = rootView.findViewById(id);
      if (titleBarRightText == null) {
        break missingId;
      }

      id = R.id.title_bar_title;
      TextView titleBarTitle = rootView.findViewById(id);
      if (titleBarTitle == null) {
        break missingId;
      }

      return new TitleBarBinding((ConstraintLayout) rootView, titleBarLeftButton, titleBarLeftText,
          titleBarLine, titleBarRightButton, titleBarRightText, titleBarTitle);
    }
    // Resolves the integer id back to its resource name for the message; for example, a missing
    // title_bar_line is reported by that name rather than by a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
