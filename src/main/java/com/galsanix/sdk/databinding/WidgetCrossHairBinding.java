/*
 * Binds the two image views of the widget_cross_hair layout, ivCenter and ivMove, under a
 * ConstraintLayout root. Each inflate method creates the root unattached, adds it to the parent
 * only on request, and passes it to bind. bind returns a binding only after both ids are found,
 * and otherwise throws a NullPointerException naming the missing one.
 */
package com.galsanix.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galsanix.sdk.R;

public final class WidgetCrossHairBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView ivCenter;

  @NonNull
  public final AppCompatImageView ivMove;

  private WidgetCrossHairBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivCenter, @NonNull AppCompatImageView ivMove) {
    this.rootView = rootView;
    this.ivCenter = ivCenter;
    this.ivMove = ivMove;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetCrossHairBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetCrossHairBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_cross_hair, parent, false);
    // attachToParent true needs a non-null parent here, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetCrossHairBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.iv_center;
      AppCompatImageView ivCenter = rootView.findViewById(id);
      if (ivCenter == null) {
        break missingId;
      }

      id = R.id.iv_move;
      AppCompatImageView ivMove = rootView.findViewById(id);
      if (ivMove == null) {
        break missingId;
      }

      // Reached only when both lookups returned views; the cast requires the root itself to be a
      // ConstraintLayout.
      return new WidgetCrossHairBinding((ConstraintLayout) rootView, ivCenter, ivMove);
    }
    // id is R.id.iv_center or R.id.iv_move, whichever lookup failed first, since each break
    // directly follows its assignment.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
