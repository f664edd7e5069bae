// The start command (README): runs the console, which starts the server stand-in and launches
// ui2.MainActivity under Robolectric.
package com.tordera.loan.server;

import com.tordera.loan.console.Console;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
