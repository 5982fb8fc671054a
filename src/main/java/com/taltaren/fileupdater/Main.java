/*
 * Swaps an application jar for its pending ".update" copy and relaunches the application. main
 * picks the folder that holds the jar, redirects System.out to a log file there, and exits early
 * when no update file exists. On Windows it force-kills the running exe through startProcess, then
 * deletes the old jar, renames the update into its place and starts the exe again. On Mac it
 * reopens the app by name. startProcess runs one command and both logs and collects its standard
 * output.
 */
package com.taltaren.fileupdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Objects;

public class Main {
    private static final String currentFileName = "LifeCommander4.jar";
    private static final String exeFileName = "LifeCommander4.exe";
    private static final String appName = "LifeCommander4";
    /**
     * Resolved once from the working directory; every path below is built from it.
     */
    private static final File currentDirectory = new File(Paths.get("").toAbsolutePath().toString());

    /**
     * Replaces the application jar with its ".update" file and restarts the application.
     * @param args
     */

    public static void main(String[] args) {
        PrintStream ps = null;
        File correctAppFolder = null;

        // Checked by substring, so an OS name with neither "Windows" nor "Mac" gets only the file
        // swap, with no kill and no relaunch.
        String currentOs = System.getProperty("os.name");
        if (currentOs.contains("Windows")) {
            // On Windows the jar lives in the "app" subfolder
            for (File f : Objects.requireNonNull(currentDirectory.listFiles())) {
                if ("app".equals(f.getName())) {
                    correctAppFolder = f;
                    break;
                }
            }
        }
        if (correctAppFolder == null) {
            correctAppFolder = currentDirectory;
        }
        try {
            System.out.println("Current directory " + correctAppFolder.getAbsolutePath());
            // If the log file cannot be created, ps stays null and all later output remains on the
            // console.
            ps = new PrintStream(correctAppFolder.getAbsolutePath() + File.separator + "fileUpdaterLog.txt");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (ps != null) {
            System.setOut(ps);
        }
        // Printed a second time because output now goes to the log file, while the first print
        // went to the console.
        System.out.println("Current directory " + correctAppFolder.getAbsolutePath());

        long start = System.currentTimeMillis();
        File updatedFile = new File(correctAppFolder.getAbsolutePath() + File.separator + currentFileName + ".update");
        File currentFile = new File(correctAppFolder.getAbsolutePath() + File.separator + currentFileName);
        System.out.println("Updated file path - " + updatedFile.getAbsolutePath());
        System.out.println("Current file path - " + currentFile.getAbsolutePath());
        // Exits with status 0 without killing or relaunching anything.
        if (!updatedFile.exists()) {
            System.out.println("Update file is not exists");
            System.exit(0);
        }
        if (currentOs.contains("Windows")) {
            startProcess("taskkill /IM \"" + exeFileName + "\" /F");
        }

        try {
            // The old jar is deleted only after this one-second pause that follows the kill
            // command.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (currentFile.exists()) {
            // The results of delete and renameTo are only logged, and the relaunch below runs
            // whatever they return.
            System.out.println("CurrentFile was deleted - " + currentFile.delete());
        }
        System.out.println("Rename update file - " + updatedFile.renameTo(currentFile));

        // Elapsed milliseconds since start, so the one-second pause and the taskkill run are
        // included.
        System.out.println("Time for coping is " + (System.currentTimeMillis() - start));

        if (currentOs.contains("Windows")) {
            try {
                // Launches the exe in the working directory with every "app" removed from the
                // path, so started inside the "app" folder or from its parent it runs the exe one
                // level above "app". A launch failure aborts with a RuntimeException.
                File exeFolder = new File(currentDirectory.getAbsolutePath().replace("app", ""));
                Runtime.getRuntime().exec(new File(exeFolder, exeFileName).getPath(), null, exeFolder);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        if (currentOs.contains("Mac")) {
            try {
                // A failure here is only logged, unlike the Windows branch, which rethrows.
                Runtime.getRuntime().exec("open -a " + appName);
                System.out.println("Command completed");
            } catch (IOException e) {
                System.out.println(e.getMessage());
                e.printStackTrace();
            }
        }
        System.exit(0);
    }


    /**
     * Runs the command through Runtime.exec and reads its standard output line by line until the
     * stream ends. It returns every line, each followed by "\n". On any exception it logs the
     * error and returns what was collected so far, which may be empty.
     */
    public static String startProcess(String commandText) {
        BufferedReader inputStream = null;
        StringBuilder resultString = new StringBuilder();

        try {
            Process p = Runtime.getRuntime().exec(commandText);
            inputStream = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while ((line = inputStream.readLine()) != null) {
                System.out.println("Process answer line " + line);
                resultString.append(line).append("\n");
            }
        } catch (Exception err) {
            System.out.println("Start process error " + err.getMessage());
            err.printStackTrace();
        } finally {
            // Null when exec itself failed, so the close is skipped.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    System.out.println("close inputStream error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return resultString.toString();
    }
}
