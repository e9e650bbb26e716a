/*
 * Binds the views of the fragment_confirm layout to typed fields, so callers reach each widget
 * without their own findViewById calls. A caller either inflates the layout through one of the two
 * inflate methods or passes an already inflated root to bind. Both routes end in bind, which looks
 * up all twenty-two child views by id and only then calls the private constructor. An instance
 * therefore exists only when every listed view was found, and a failed lookup surfaces as a
 * NullPointerException naming the missing id rather than as a binding with null fields.
 */
package com.galsanix.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galsanix.sdk.R;

public final class FragmentConfirmBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; it is the same view object that bind received, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView ivArrow;

  @NonNull
  public final AppCompatImageView ivClose;

  @NonNull
  public final AppCompatImageView ivMaskFront;

  @NonNull
  public final AppCompatImageView ivMaskSide;

  @NonNull
  public final AppCompatImageView ivOriginalFront;

  @NonNull
  public final AppCompatImageView ivOriginalSide;

  @NonNull
  public final AppCompatImageView ivShield;

  @NonNull
  public final AppCompatImageView ivWarning;

  @NonNull
  public final ConstraintLayout layoutAdjust;

  @NonNull
  public final ConstraintLayout layoutFront;

  @NonNull
  public final ConstraintLayout layoutMaskFront;

  @NonNull
  public final ConstraintLayout layoutMaskSide;

  @NonNull
  public final ConstraintLayout layoutPanel;

  @NonNull
  public final FrameLayout layoutRetake;

  @NonNull
  public final ConstraintLayout layoutSide;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final AppCompatTextView tvAdjust;

  @NonNull
  public final AppCompatTextView tvConfirm;

  @NonNull
  public final AppCompatTextView tvPhotoNote;

  @NonNull
  public final AppCompatTextView tvRetake;

  @NonNull
  public final AppCompatTextView tvSuggestion;

  @NonNull
  public final View vShieldWrap;

  private FragmentConfirmBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView ivArrow, @NonNull AppCompatImageView ivClose,
      @NonNull AppCompatImageView ivMaskFront, @NonNull AppCompatImageView ivMaskSide,
      @NonNull AppCompatImageView ivOriginalFront, @NonNull AppCompatImageView ivOriginalSide,
      @NonNull AppCompatImageView ivShield, @NonNull AppCompatImageView ivWarning,
      @NonNull ConstraintLayout layoutAdjust, @NonNull ConstraintLayout layoutFront,
      @NonNull ConstraintLayout layoutMaskFront, @NonNull ConstraintLayout layoutMaskSide,
      @NonNull ConstraintLayout layoutPanel, @NonNull FrameLayout layoutRetake,
      @NonNull ConstraintLayout layoutSide, @NonNull ProgressBar pbLoading,
      @NonNull AppCompatTextView tvAdjust, @NonNull AppCompatTextView tvConfirm,
      @NonNull AppCompatTextView tvPhotoNote, @NonNull AppCompatTextView tvRetake,
      @NonNull AppCompatTextView tvSuggestion, @NonNull View vShieldWrap) {
    this.rootView = rootView;
    this.ivArrow = ivArrow;
    this.ivClose = ivClose;
    this.ivMaskFront = ivMaskFront;
    this.ivMaskSide = ivMaskSide;
    this.ivOriginalFront = ivOriginalFront;
    this.ivOriginalSide = ivOriginalSide;
    this.ivShield = ivShield;
    this.ivWarning = ivWarning;
    this.layoutAdjust = layoutAdjust;
    this.layoutFront = layoutFront;
    this.layoutMaskFront = layoutMaskFront;
    this.layoutMaskSide = layoutMaskSide;
    this.layoutPanel = layoutPanel;
    this.layoutRetake = layoutRetake;
    this.layoutSide = layoutSide;
    this.pbLoading = pbLoading;
    this.tvAdjust = tvAdjust;
    this.tvConfirm = tvConfirm;
    this.tvPhotoNote = tvPhotoNote;
    this.tvRetake = tvRetake;
    this.tvSuggestion = tvSuggestion;
    this.vShieldWrap = vShieldWrap;
  }

  /**
   * Returns the top-level view that bind received; every public field refers to a view found
   * within it, so adding this root to a hierarchy shows all of them.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent: the root is created without parent-derived layout parameters
   * and is not attached anywhere, so the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout's own root rather
    // than the parent, which is what bind needs; passing parent still lets the root's layout
    // attributes become parameters suited to that parent.
    View root = inflater.inflate(R.layout.fragment_confirm, parent, false);
    // Attachment is done by hand after inflation, so attachToParent true requires a non-null
    // parent, because parent.addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Child lookup is the same whether or not the root was attached, since bind searches only the
    // root it is given and that root's descendants.
    return bind(root);
  }

  /**
   * Works for any view whose subtree holds all twenty-two ids, such as a root inflated elsewhere;
   * the root itself must be a ConstraintLayout, or the final cast throws ClassCastException.
   */
  @NonNull
  public static FragmentConfirmBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block gives one exit for every failed lookup: a break jumps past the return to
    // the error path, while finding every view reaches the return and leaves the method from
    // inside the block.
    missingId: {
      // Lookups run in this fixed order and stop at the first null, so if several ids are absent,
      // only the earliest one listed is reported.
      id = R.id.iv_arrow;
      AppCompatImageView ivArrow = rootView.findViewById(id);
      if (ivArrow == null) {
        break missingId;
      }

      id = R.id.iv_close;
      AppCompatImageView ivClose = rootView.findViewById(id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.iv_mask_front;
      AppCompatImageView ivMaskFront = rootView.findViewById(id);
      if (ivMaskFront == null) {
        break missingId;
      }

      id = R.id.iv_mask_side;
      AppCompatImageView ivMaskSide = rootView.findViewById(id);
      if (ivMaskSide == null) {
        break missingId;
      }

      id = R.id.iv_original_front;
      AppCompatImageView ivOriginalFront = rootView.findViewById(id);
      if (ivOriginalFront == null) {
        break missingId;
      }

      id = R.id.iv_original_side;
      AppCompatImageView ivOriginalSide = rootView.findViewById(id);
      if (ivOriginalSide == null) {
        break missingId;
      }

      id = R.id.iv_shield;
      AppCompatImageView ivShield = rootView.findViewById(id);
      if (ivShield == null) {
        break missingId;
      }

      id = R.id.iv_warning;
      AppCompatImageView ivWarning = rootView.findViewById(id);
      if (ivWarning == null) {
        break missingId;
      }

      id = R.id.layout_adjust;
      ConstraintLayout layoutAdjust = rootView.findViewById(id);
      if (layoutAdjust == null) {
        break missingId;
      }

      id = R.id.layout_front;
      ConstraintLayout layoutFront = rootView.findViewById(id);
      if (layoutFront == null) {
        break missingId;
      }

      id = R.id.layout_mask_front;
      ConstraintLayout layoutMaskFront = rootView.findViewById(id);
      if (layoutMaskFront == null) {
        break missingId;
      }

      id = R.id.layout_mask_side;
      ConstraintLayout layoutMaskSide = rootView.findViewById(id);
      if (layoutMaskSide == null) {
        break missingId;
      }

      id = R.id.layout_panel;
      ConstraintLayout layoutPanel = rootView.findViewById(id);
      if (layoutPanel == null) {
        break missingId;
      }

      id = R.id.layout_retake;
      FrameLayout layoutRetake = rootView.findViewById(id);
      if (layoutRetake == null) {
        break missingId;
      }

      id = R.id.layout_side;
      ConstraintLayout layoutSide = rootView.findViewById(id);
      if (layoutSide == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = rootView.findViewById(id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tv_adjust;
      AppCompatTextView tvAdjust = rootView.findViewById(id);
      if (tvAdjust == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      AppCompatTextView tvConfirm = rootView.findViewById(id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tv_photo_note;
      AppCompatTextView tvPhotoNote = rootView.findViewById(id);
      if (tvPhotoNote == null) {
        break missingId;
      }

      id = R.id.tv_retake;
      AppCompatTextView tvRetake = rootView.findViewById(id);
      if (tvRetake == null) {
        break missingId;
      }

      id = R.id.tv_suggestion;
      AppCompatTextView tvSuggestion = rootView.findViewById(id);
      if (tvSuggestion == null) {
        break missingId;
      }

      id = R.id.v_shield_wrap;
      View vShieldWrap = rootView.findViewById(id);
      if (vShieldWrap == null) {
        break missingId;
      }

      // Every argument is non-null here. The arguments are positional and many share a type, so
      // they must follow the constructor's parameter order exactly; swapping two would still
      // compile but would bind the wrong view.
      return new FragmentConfirmBinding((ConstraintLayout) rootView, ivArrow, ivClose, ivMaskFront,
          ivMaskSide, ivOriginalFront, ivOriginalSide, ivShield, ivWarning, layoutAdjust,
          layoutFront, layoutMaskFront, layoutMaskSide, layoutPanel, layoutRetake, layoutSide,
          pbLoading, tvAdjust, tvConfirm, tvPhotoNote, tvRetake, tvSuggestion, vShieldWrap);
    }
    // id still holds the value assigned just before the failing lookup, because each break
    // directly follows that assignment. For example, if iv_close is absent, id is R.id.iv_close,
    // and getResourceName yields its full package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull return of bind and both inflate
    // methods true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
