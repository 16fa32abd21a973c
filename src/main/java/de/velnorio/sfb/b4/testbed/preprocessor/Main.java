/*
 * Command-line entry point that preprocesses one C source file into an output file, taking input
 * and output paths from the first two arguments or from built-in defaults when none are given.
 */
package de.velnorio.sfb.b4.testbed.preprocessor;

import java.io.File;

public class Main {
    public static void main(String[] args) {
        if (args == null || args.length == 0) {
            args = new String[2];

            args[0] = "D:/temp/TestBed_B4/basicServices/service_median/service_median_cpu.c";
            args[1] = "D:/temp/TestBed_B4/basicServices/service_median/service_median_cpu_preprocessed.c";
        }

        @SuppressWarnings("null")
        File input = new File(args[0]);
        File output = new File(args[1]);

        Log.forceLog("Preprocessing... ");

        // The constructor reads the input right away, and preprocess then writes the output.
        Preprocessor preprocessor = new Preprocessor(input);
        preprocessor.preprocess(output);

        Log.forceLog("done!\n");
    }
}
