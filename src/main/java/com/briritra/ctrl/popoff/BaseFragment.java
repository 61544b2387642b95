/*
 * Common support-library Fragment base type that adds no behavior of its own.
 */
package com.briritra.ctrl.popoff;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
