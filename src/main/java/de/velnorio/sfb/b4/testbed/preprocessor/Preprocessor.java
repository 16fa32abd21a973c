/*
 * Inlines a service's header into its CPU source file. The constructor reads the source lines.
 * preprocess then reads three files: the sibling header named after the source without its "_cpu"
 * part, and plugin.h and common.h from the include folder one directory up. It replaces the
 * header's include line with the header's lines, and inside those it replaces the plugin and
 * common include lines with the contents of those files. The listed standard includes are dropped
 * at every level, and any read failure prints to stderr and leaves the output unwritten.
 */
package de.velnorio.sfb.b4.testbed.preprocessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preprocessor {
    File inputFile;
    List<String> input;

    public Preprocessor(File inputFile) {
        // Stores the absolute, normalized path so that getParentFile() later yields real
        // directories even when a bare relative file name was passed.
        this.inputFile = inputFile.toPath().toAbsolutePath().normalize().toFile();
        try {
            // If reading fails, input stays null and preprocess does nothing.
            this.input = Files.readAllLines(inputFile.toPath());
        } catch (IOException e) {
            System.err.println(
                    "Could not read input file: " + inputFile.getAbsolutePath() + " (" + e.getMessage() + ")");
        }
    }

    public void preprocess(File output) {
        if (this.input == null) {
            return;
        }
        // Get header
        String needle = inputFile.getName().substring(0, inputFile.getName().lastIndexOf("_cpu")) + ".h";
        File headerFile = new File(inputFile.getParentFile(), needle);
        List<String> header;
        Log.log("Reading header file: '" + headerFile.getAbsolutePath() + "'");
        try {
            header = Files.readAllLines(headerFile.toPath());
        } catch (IOException e) {
            System.err.println(
                    "Could not read header file: " + headerFile.getAbsolutePath() + " (" + e.getMessage() + ")");
            return;
        }

        // Get plugin.h
        File pluginFile = new File(inputFile.getParentFile().getParentFile(), "include/plugin.h");
        List<String> plugin;
        Log.log("Reading plugin file: '" + pluginFile.getAbsolutePath() + "'");
        try {
            plugin = Files.readAllLines(pluginFile.toPath());
        } catch (IOException e) {
            System.err.println(
                    "Could not read plugin file: " + pluginFile.getAbsolutePath() + " (" + e.getMessage() + ")");
            return;
        }

        // Get common.h
        File commonFile = new File(inputFile.getParentFile().getParentFile(), "include/common.h");
        List<String> common;
        Log.log("Reading common file: '" + commonFile.getAbsolutePath() + "'");
        try {
            common = Files.readAllLines(commonFile.toPath());
        } catch (IOException e) {
            System.err.println(
                    "Could not read common file: " + commonFile.getAbsolutePath() + " (" + e.getMessage() + ")");
            return;
        }

        // The bare file name becomes the full include directive, matched with contains, so
        // trailing text on that line is tolerated.
        needle = "#include \"" + needle + "\"";
        String pluginNeedle = "#include \"../include/plugin.h\"";
        String commonNeedle = "#include \"../include/common.h\"";
        String[] toBeRemoved = new String[] { "#include <stdlib.h>", "#include <dlfcn.h>", "#include <string.h>",
                "#include <math.h>" };
        List<String> result = new ArrayList<>();
        for (String line : this.input) {
            // Removal needs an exact whole-line match, so a listed include with extra spaces or a
            // trailing comment is kept.
            if (!Arrays.asList(toBeRemoved).contains(line)) {
                if (line.contains(needle)) {
                    Log.log("Found needle: " + needle);
                    for (String h : header) {
                        if (!Arrays.asList(toBeRemoved).contains(h)) {
                            // Expansion goes one level deep only: plugin and common lines are
                            // copied without scanning them for further includes.
                            if (h.contains(pluginNeedle)) {
                                Log.log("Found needle: " + pluginNeedle);
                                for (String p : plugin) {
                                    if (!Arrays.asList(toBeRemoved).contains(p)) {
                                        result.add(p);
                                    }
                                }
                            } else if (h.contains(commonNeedle)) {
                                Log.log("Found needle: " + commonNeedle);
                                for (String p : common) {
                                    if (!Arrays.asList(toBeRemoved).contains(p)) {
                                        result.add(p);
                                    }
                                }
                            } else {
                                result.add(h);
                            }
                        }
                    }
                } else {
                    result.add(line);
                }
            }
        }

        try {
            // Each line is written with the platform line separator, and an existing output file
            // is overwritten.
            Files.write(output.toPath(), result, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println(
                    "Could not write output file: " + output.getAbsolutePath() + " (" + e.getMessage() + ")");
        }
    }
}
