package com.briritra.ctrl.android.sdk.requirements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.Spanned;

import com.briritra.ctrl.android.sdk.utils.BuildUtils;
import com.briritra.ctrl.android.sdk.utils.Preconditions;

/**
 * Holds the activity and callback only between attach() and detach(). Subclasses reach them
 * through activity() and deliverResult(), which check that the requirement is attached.
 */
public abstract class AbsRequirement implements Requirement {
  private Activity activity;
  private Callback callback;

  @Override
  public void attach(@NonNull Activity activity, @NonNull Callback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public void detach() {
    this.activity = null;
    this.callback = null;
  }

  @NonNull
  protected Activity activity() {
    Preconditions.checkNonNull(activity, getClass().getSimpleName() + " is not in attached state");
    return activity;
  }

  /**
   * @return {@code true} if the requirement object is attached to an activity and can start
   * the resolution of the requirement.
   */
  protected boolean isAttached() {
    // Both fields must be set. detach() clears them together.
    return activity != null && callback != null;
  }

  /**
   * With CtrlRequirementsImpl as the callback, this call detaches the requirement. After it, no
   * further activity() or deliverResult() call is valid.
   */
  protected void deliverResult(@NonNull Result result) {
    Preconditions.checkNonNull(
        callback, getClass().getSimpleName() + " is not in attached state");
    callback.onRequirementResult(this, result);
  }

  /**
   * Convenience method that preprocess some text with tags (<b>, <i>, etc) to a CharSequence
   * with appropriate formatting.
   *
   * @param message Passes to {@link Activity#getString(int)}
   *
   * @return Formatted text message
   *
   * @see Html
   */
  @SuppressLint("NewApi")
  protected CharSequence formatMessage(@StringRes int message) {
    // FROM_HTML_MODE_COMPACT exists only from API 24 (N). Older versions use the deprecated
    // one-argument overload, hence the NewApi suppression.
    if (BuildUtils.canIUse(VERSION_CODES.N)) {
      return Html.fromHtml(activity().getString(message), Html.FROM_HTML_MODE_COMPACT);

    } else {
      @SuppressWarnings("deprecation")
      Spanned result = Html.fromHtml(activity().getString(message));
      return result;
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // By default, ignore activity result.
    // Child classes should return true if they handled the result.
    return false;
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // By default, ignore permission result.
    // Child classes should return true if they handled the result.
    return false;
  }

}
