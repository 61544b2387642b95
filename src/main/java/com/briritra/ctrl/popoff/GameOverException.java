/*
 * Checked exception type with no message, fields or behavior of its own.
 */
package com.briritra.ctrl.popoff;

public class GameOverException extends Exception {
}
