/*
 * Copies an update tree from src into dst, skipping any file named list.xml, and then terminates
 * the process. Nothing is copied when src is missing or is not a directory. Copy errors and any
 * other Throwable are logged, so System.exit(0) is still reached after a failure. The JVM exits
 * with status 0 whether or not the copy worked, and callers never get control back.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

public class Mover {
    
    private static final Logger log = Logger.getLogger("update");

    public static void copy(File src, File dst) {
        
        try {
            log.info("=== Start update ==========================================");
            log.info("Source      : " + src.getAbsolutePath());
            log.info("Destination : " + dst.getAbsolutePath());

            if (src.exists() && src.isDirectory()) {
                try {
                    // Rejects only regular files named list.xml, at any depth. Directories pass
                    // the filter, so the whole tree is walked.
                    IOFileFilter ff = FileFilterUtils.notFileFilter(FileFilterUtils.makeFileOnly(
                            FileFilterUtils.or(
                                    FileFilterUtils.nameFileFilter("list.xml")
                                    )));
                    
                    // Existing files in dst are overwritten, and files in dst that are absent from
                    // src are left in place.
                    FileUtils.copyDirectory(src, dst, ff);

                    log.info("Copying files completed");
                    
                    log.info("Exit flag created");    
                }
                catch (IOException ex) {
                    log.error("An error occurred while updating", ex);
                }
            }
            
            log.info("=== Update finished =======================================");
        }
        catch (Throwable tw) {
            log.error(tw, tw);
        }
        
        System.exit(0);
    }
}
