/*
 * Expands compressed files found under an application directory in two passes. The first pass
 * collects every regular file ending in .gz or .bz2 with SearchTypesWalker and hands each one to
 * GZipDecompressor or BZipDecompressor according to its suffix. The second pass then collects .tar
 * files and hands them to TarDecompressor. Because the tar search starts only after the first pass
 * has finished, it sees whatever files the first pass left on disk. IOExceptions from a search,
 * and any exception from a single file's decompression, are logged rather than thrown.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

public class Decompressor {
    
    private static final Logger log = Logger.getLogger("update");
    
    public static void process(File appDir) {
        
        log.info("Start decompress files");
        
        IOFileFilter arcFilter = FileFilterUtils.makeFileOnly(FileFilterUtils.or(
                FileFilterUtils.suffixFileFilter(".gz"),
                FileFilterUtils.suffixFileFilter(".bz2")));

        IOFileFilter tarFilter = FileFilterUtils.makeFileOnly(
                FileFilterUtils.suffixFileFilter(".tar"));
        
        // Used as the walker's directory filter, this rejects only directories named img, update
        // or log, so the walk never descends into those folders.
        IOFileFilter dirFilter = FileFilterUtils.notFileFilter(FileFilterUtils.makeDirectoryOnly(
                FileFilterUtils.or(
                FileFilterUtils.nameFileFilter("img"),
                FileFilterUtils.nameFileFilter("update"),
                FileFilterUtils.nameFileFilter("log"))));
        
        
        log.info("Search 'gz' and 'bz2' files");
        
        SearchTypesWalker stw = new SearchTypesWalker(dirFilter, arcFilter);

        try {
            LinkedList<File> files = stw.getFiles(appDir);
            if (files == null || files.isEmpty()) {
                log.info("Nothing todo");
            } else {
                GZipDecompressor gzd = new GZipDecompressor();
                BZipDecompressor bzd = new BZipDecompressor();
                for (File f : files) {
                    // Each file gets its own try, so one failing archive is logged and the loop
                    // goes on with the next file.
                    try {
                        // The filter already guaranteed one of the two suffixes. Both checks are
                        // case-sensitive, so a name ending in .GZ is never collected.
                        if (f.getAbsolutePath().endsWith(".gz")) {
                            gzd.process(f);
                        } else if (f.getAbsolutePath().endsWith(".bz2")) {
                            bzd.process(f);
                        }
                    }
                    catch (Exception ex) {
                        log.error("Error while decompressing: " + ex.getMessage());
                    }
                }
            }
            
        }
        catch (IOException ex) {
            log.error("Error while serching: " + ex.getMessage());
        }

        log.info("Search 'tar' files");
        // This is a fresh walker with the same directory filter but the tar file filter. The
        // second search runs even if the first one failed.
        stw = new SearchTypesWalker(dirFilter, tarFilter);

        try {
            LinkedList<File> files = stw.getFiles(appDir);
            if (files != null && !files.isEmpty()) {
                TarDecompressor td = new TarDecompressor();
                for (File f : files) {
                    try {
                        td.process(f);
                    }
                    catch (Exception ex) {
                        log.error("Error while decompressing: " + ex.getMessage());
                    }
                }
            }
            
        }
        catch (IOException ex) {
            log.error("Error while serching: " + ex.getMessage());
        }
    }
}
