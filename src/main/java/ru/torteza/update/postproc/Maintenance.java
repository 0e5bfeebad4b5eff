/*
 * Applies deletion rules read from maintenance.rules in the update directory and reports whether
 * every required deletion succeeded. Each line must split into exactly an action and a relative
 * path. The action rm deletes that path under appDir, and rmu deletes it under both appDir and
 * updateDir. Unknown actions and malformed lines are logged and skipped, and a missing or
 * unreadable rules file still counts as success. A file that cannot be deleted is emptied and
 * scheduled for removal when the JVM exits.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class Maintenance {

    private static final Logger log = Logger.getLogger("update");

    public static final String ACTION_REMOVE = "rm";
    public static final String ACTION_REMOVE_UPDATE = "rmu";
    public static final String ACTION_MOVE = "mv";

    public boolean serve(File appDir, File updateDir) {

        // Starts true and is ANDed with each appDir deletion result, so a single failure makes the
        // call return false while later rules still run.
        boolean success = true;

        log.info("Start software maintenance");

        try {
            List<String> lines = FileUtils.readLines(new File(updateDir, "maintenance.rules"));
            if (lines.size() > 0) {
                for (String line : lines) {
                    log.debug("Process rule: " + line);

                    // For example, "rm lib/old.jar" gives ["rm", "lib/old.jar"]. A double space,
                    // or a path containing a space, gives more than two parts, and the line is
                    // rejected as incorrect.
                    String[] rule = line.trim().split(" ");
                    if (rule.length == 2) {
                        if (ACTION_REMOVE.equals(rule[0])) {
                            success &= deleteFile(new File(appDir, rule[1]));
                        } else if (ACTION_REMOVE_UPDATE.equals(rule[0])) {
                            success &= deleteFile(new File(appDir, rule[1]));
                            // The result of removing the copy in updateDir is discarded, so only
                            // the appDir deletion affects success.
                            deleteFile(new File(updateDir, rule[1]));
                        } else {
                            log.error("Unknown action: " + rule[0] + ", skip");
                        }
                    } else {
                        log.info("Rule not correct");
                    }
                }
            } else {
                log.info("Noting to do");
            }
        } catch (IOException ex) {
            log.info("Maintenance rules not found");
        }

        return success;
    }

    /**
     * Returns true when the file is gone or never existed, and false only when delete fails.
     */
    private boolean deleteFile(File file) {
        log.debug("    Try to remove file: " + file.getAbsolutePath());
        if (file.exists()) {
            if (file.delete()) {
                log.debug("    File deleted");
            } else {
                log.error("Error on delete file, reset file & set flag 'delete on exit'");

                FileOutputStream fos = null;
                try {
                    // Opening a FileOutputStream truncates the file to zero length, so the file is
                    // left empty even though it could not be removed. A FileNotFoundException here
                    // is ignored.
                    fos = new FileOutputStream(file);
                } catch (FileNotFoundException ex) {
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ex) {}
                    }
                }
                // deleteOnExit removes the file when the JVM terminates normally, yet the method
                // still reports failure for this run.
                file.deleteOnExit();
               return false;
            }
        } else {
            log.debug("    File not exist: " + file.getAbsolutePath());
        }
        return true;
    }
}
