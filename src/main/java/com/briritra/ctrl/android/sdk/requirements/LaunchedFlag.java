package com.briritra.ctrl.android.sdk.requirements;

/**
 * Flag to control phone settings launch and dialog dismissal.
 */
public class LaunchedFlag {
  /**
   * Starts false. The positive button sets it, so the dismiss that follows the click does not also
   * report NOT_RESOLVED.
   */
  private boolean launched;

  /**
   * @return {@code true} if a dialog or Activity was launched, meaning a successful result
   * is expected from it.
   */
  public boolean launched() {
    return launched;
  }

  /**
   * @param launched {@code true} if a dialog was launched, meaning a successful result is expected
   * from it.
   *
   * @return this flag for the sake of chaining
   */
  public LaunchedFlag launched(boolean launched) {
    this.launched = launched;
    return this;
  }

  @Override
  public String toString() {
    return "LaunchedFlag{" +
        "launched=" + launched +
        '}';
  }
}
