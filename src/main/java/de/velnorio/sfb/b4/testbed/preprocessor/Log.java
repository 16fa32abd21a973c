package de.velnorio.sfb.b4.testbed.preprocessor;

public class Log {
    // Turns on the detail messages of log; off by default.
    public static boolean verbose = false;

    public static void forceLog(String message) {
        System.out.print(message);
    }

    public static void log(String message) {
        if (verbose) {
            System.out.println(message);
        }
    }
}
