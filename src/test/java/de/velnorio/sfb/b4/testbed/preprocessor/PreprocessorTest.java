/*
 * Checks the preprocessor against a small tree in a temporary directory: a C source whose quoted
 * includes resolve, relative to each including file, to headers in a sibling directory. Setup
 * writes the tree and captures stdout and stderr before each test. Teardown restores the streams
 * and the static verbose flag, so each test starts with fresh files and quiet logging. The
 * expected output shows angle-bracket includes dropped unless a trailing comment follows, and
 * quoted includes replaced in place by their expanded contents.
 */
package de.velnorio.sfb.b4.testbed.preprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreprocessorTest {
    @TempDir
    Path root;
    File source;
    File output;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Saved when the test instance is built, before makeTree replaces the streams, so restore can
     * put the real ones back.
     */
    PrintStream oldOut = System.out;
    PrintStream oldErr = System.err;

    @BeforeEach
    void makeTree() throws IOException {
        Path service = Files.createDirectories(root.resolve("service_x"));
        Path include = Files.createDirectories(root.resolve("include"));
        source = service.resolve("service_x_cpu.c").toFile();
        output = service.resolve("out.c").toFile();
        Files.write(source.toPath(), List.of("#include <stdlib.h>", "#include <math.h> // kept",
                "#include \"service_x.h\" // header", "int main() { return 0; }"));
        Files.write(service.resolve("service_x.h"), List.of("#include <string.h>",
                "#include \"../include/plugin.h\"", "#include \"../include/common.h\"", "int f(void);"));
        Files.write(include.resolve("plugin.h"), List.of("#include <dlfcn.h>", "typedef int plugin;"));
        Files.write(include.resolve("common.h"), List.of("#define COMMON 1"));
        // Autoflush makes printed text reach the buffers at once, so assertions can read it
        // without flushing.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(oldOut);
        System.setErr(oldErr);
        // Verbose is static, so leaving it on would leak detail lines into later tests' captured
        // output.
        Log.verbose = false;
    }

    @Test
    void mainWritesExpandedSource() throws Exception {
        Main.main(new String[] { source.getPath(), output.getPath() });

        List<String> expected = List.of("#include <math.h> // kept", "typedef int plugin;", "#define COMMON 1",
                "int f(void);", "int main() { return 0; }");
        assertEquals(expected, Files.readAllLines(output.toPath()));
        // With verbose off, only the forceLog message appears; forceLog uses print, so this
        // newline must be part of the message itself.
        assertEquals("Preprocessing... done!\n", out.toString());

        // A bare file name, relative to the working directory, finds the same files.
        assertTrue(output.delete());
        // A child JVM is used because the running JVM's working directory cannot be changed; it
        // reuses this test's classpath and must exit with 0.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        assertEquals(0, new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                source.getName(), output.getName()).directory(source.getParentFile()).start().waitFor());
        assertEquals(expected, Files.readAllLines(output.toPath()));
    }

    @Test
    void missingSourceHeaderOrPluginGivesErrorAndNoOutput() throws IOException {
        File header = new File(source.getParentFile(), "service_x.h");
        File plugin = root.resolve("include/plugin.h").toFile();
        // The header comes after plugin, so while plugin is missing the header still includes it;
        // bytes are written back each round so only one file is ever missing.
        for (File missing : new File[] { source, plugin, header }) {
            byte[] kept = Files.readAllBytes(missing.toPath());
            assertTrue(missing.delete());
            new Preprocessor(source).preprocess(output);
            assertTrue(err.toString().contains(missing.getAbsolutePath()));
            assertFalse(output.exists());
            Files.write(missing.toPath(), kept);
        }
    }

    @Test
    void detailLinesOnlyWhileVerbose() {
        // Detail messages go through Log.log, which prints only while verbose is set.
        Log.verbose = true;
        new Preprocessor(source).preprocess(output);
        assertTrue(out.toString().contains("Found needle: #include \"../include/common.h\""));
    }
}
