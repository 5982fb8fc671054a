/*
 * Tests run Main as a separate JVM in a temporary folder, then check the jar, the pending .update
 * file and the fileUpdaterLog.txt it leaves behind. The run helper puts a local stubs folder first
 * on PATH so that command names resolve to stub programs, and it passes JVM options such as
 * os.name to choose the platform branch. startProcess is instead called directly in this JVM.
 */
package com.taltaren.fileupdater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    /**
     * JUnit gives each test a fresh empty directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** Runs Main in a child JVM with the given working directory, as the application starts it. */
    private static int run(Path workDir, String... jvmOptions) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        pb.command().addAll(List.of(jvmOptions));
        pb.command().addAll(List.of("-cp", System.getProperty("java.class.path"), Main.class.getName()));
        // The stubs path is made absolute against the test's own working directory before the
        // child starts in workDir, and prepending it lets stubs win over system commands of the
        // same name.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // waitFor blocks until the child exits and returns its exit code, which the tests expect
        // to be 0.
        return pb.directory(workDir.toFile()).inheritIO().start().waitFor();
    }

    private static String log(Path folder) throws Exception {
        return Files.readString(folder.resolve("fileUpdaterLog.txt"));
    }

    @Test
    void replacesJarWithPendingUpdate() throws Exception {
        Files.writeString(dir.resolve("LifeCommander4.jar"), "old");
        Files.writeString(dir.resolve("LifeCommander4.jar.update"), "new");
        assertEquals(0, run(dir));
        assertEquals("new", Files.readString(dir.resolve("LifeCommander4.jar")));
        assertFalse(Files.exists(dir.resolve("LifeCommander4.jar.update")));
        assertTrue(log(dir).contains("Rename update file - true"));
    }

    @Test
    void leavesJarWithoutPendingUpdate() throws Exception {
        Files.writeString(dir.resolve("LifeCommander4.jar"), "old");
        assertEquals(0, run(dir));
        assertEquals("old", Files.readString(dir.resolve("LifeCommander4.jar")));
        assertTrue(log(dir).contains("Update file is not exists"));
    }

    @Test
    void startProcessReturnsOutputLines() {
        assertEquals("one\ntwo\n", Main.startProcess("printf %s\\n one two"));
        // An unknown command gives an empty string rather than an exception.
        assertEquals("", Main.startProcess("no-such-command-here"));
    }

    @Test
    void windowsKillsAndReplacesInAppFolder() throws Exception {
        Path app = Files.createDirectory(dir.resolve("app"));
        Files.writeString(app.resolve("LifeCommander4.jar"), "old");
        Files.writeString(app.resolve("LifeCommander4.jar.update"), "new");
        // COPY_ATTRIBUTES carries the stub's file attributes, such as permissions, over to the
        // copy.
        Files.copy(Path.of("stubs", "LifeCommander4.exe"), dir.resolve("LifeCommander4.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        // With a Windows os.name, the jar and the log are expected in the app subfolder rather
        // than in dir itself.
        assertEquals(0, run(dir, "-Dos.name=Windows OS X"));
        assertEquals("new", Files.readString(app.resolve("LifeCommander4.jar")));
        assertTrue(log(app).contains("Process answer line taskkill /IM \"LifeCommander4.exe\" /F"));
    }

    @Test
    void macRestartsWithOpen() throws Exception {
        Files.writeString(dir.resolve("LifeCommander4.jar.update"), "new");
        // Only the update file exists here, so the test checks just the completion line in the
        // log.
        assertEquals(0, run(dir, "-Dos.name=Mac OS X"));
        assertTrue(log(dir).contains("Command completed"));
    }
}
