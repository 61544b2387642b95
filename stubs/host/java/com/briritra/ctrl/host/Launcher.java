/*
 * Host part, not app code: starts PopOff in Robolectric (its host here) the way the launcher does,
 * runs its main looper, prints each screen that comes up and writes a PNG screenshot of each under
 * target/screens/. Run by the README's start command.
 */
package com.briritra.ctrl.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Launcher {

    public static void main(String[] args) {
        final Result result = new JUnitCore().run(LaunchRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
