package com.briritra.ctrl.android.sdk.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation was created in order to tag classes and methods of Ctrl SDK which
 * <b>SHOULD NOT</b> be used in client application.
 * <p>
 * It is not enforced somehow at compile time and can be ignored by client's IDE during the development.
 * So use it on your own risk.
 */
@Retention(RetentionPolicy.RUNTIME)
@PrivateApi
public @interface PrivateApi {

}
