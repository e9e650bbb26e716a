/*
 * Looks up the ten required views of the camera fragment's layout in a fixed order and keeps typed
 * references to them. The fragment then reaches the preview, the cross hair, the joint overlay,
 * the two result layouts, and the texts and buttons through these fields. Both inflate methods end
 * in bind, which either returns a complete binding or throws, naming the first view it could not
 * find.
 */
package com.galsanix.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import com.galsanix.sdk.R;
import com.galsanix.sdk.posenet.JointsDrawView;
import com.galsanix.sdk.ui.MWCrossHairView;

/**
 * Typed references to the views of R.layout.fragment_camera: the preview, the pose guides and
 * the controls over it. The root is a FrameLayout.
 */
public final class FragmentCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MWCrossHairView crossHair;

  @NonNull
  public final TextView ivClose;

  @NonNull
  public final ImageView ivReference;

  @NonNull
  public final TextView ivShutter;

  @NonNull
  public final JointsDrawView jointView;

  @NonNull
  public final FrameLayout layoutBingo;

  @NonNull
  public final FrameLayout layoutWrong;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Instances come only from bind, after every view was found, which is what keeps the NonNull
   * fields true.
   */
  private FragmentCameraBinding(@NonNull FrameLayout rootView,
      @NonNull MWCrossHairView crossHair,
      @NonNull TextView ivClose,
      @NonNull ImageView ivReference,
      @NonNull TextView ivShutter,
      @NonNull JointsDrawView jointView,
      @NonNull FrameLayout layoutBingo,
      @NonNull FrameLayout layoutWrong,
      @NonNull TextView tvDesc,
      @NonNull TextView tvTitle,
      @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.crossHair = crossHair;
    this.ivClose = ivClose;
    this.ivReference = ivReference;
    this.ivShutter = ivShutter;
    this.jointView = jointView;
    this.layoutBingo = layoutBingo;
    this.layoutWrong = layoutWrong;
    this.tvDesc = tvDesc;
    this.tvTitle = tvTitle;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to inflate and adding the view afterwards keeps root as the inflated layout,
    // so bind searches that layout and not the parent.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so a break leaves id at the missing view. The order of
    // the checks decides which view is reported when several are absent: a layout lacking both
    // cross_hair and tv_title reports cross_hair.
    missingId: {
      id = R.id.cross_hair;
      MWCrossHairView crossHair = rootView.findViewById(id);
      if (crossHair == null) {
        break missingId;
      }

      id = R.id.iv_close;
      // ivClose and ivShutter are typed as TextView, so the view at these ids must be a TextView
      // or a subclass. A view of another class fails with ClassCastException at this assignment.
      TextView ivClose = rootView.findViewById(id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.iv_reference;
      ImageView ivReference = rootView.findViewById(id);
      if (ivReference == null) {
        break missingId;
      }

      id = R.id.iv_shutter;
      TextView ivShutter = rootView.findViewById(id);
      if (ivShutter == null) {
        break missingId;
      }

      id = R.id.joint_view;
      JointsDrawView jointView = rootView.findViewById(id);
      if (jointView == null) {
        break missingId;
      }

      id = R.id.layout_bingo;
      FrameLayout layoutBingo = rootView.findViewById(id);
      if (layoutBingo == null) {
        break missingId;
      }

      id = R.id.layout_wrong;
      FrameLayout layoutWrong = rootView.findViewById(id);
      if (layoutWrong == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvDesc = rootView.findViewById(id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.view_finder;
      PreviewView viewFinder = rootView.findViewById(id);
      if (viewFinder == null) {
        break missingId;
      }

      return new FragmentCameraBinding((FrameLayout) rootView, crossHair, ivClose, ivReference,
          ivShutter, jointView, layoutBingo, layoutWrong, tvDesc, tvTitle, viewFinder);
    }
    // getResourceName turns the id into its full resource name for the message. The failure is
    // reported as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
