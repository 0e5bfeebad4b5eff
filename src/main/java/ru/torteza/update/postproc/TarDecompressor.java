/*
 * Unpacks a tar archive into the directory that holds it and deletes the archive once every entry
 * has been written. process opens the archive as a chain of file, buffered and tar streams and
 * walks the entries in order. It creates directory entries and copies file bodies through one
 * reused buffer, then closes the streams. The archive is removed only after the loop ends without
 * an exception.
 */
package ru.torteza.update.postproc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.log4j.Logger;

public class TarDecompressor implements FileProcessor {

    private static Logger log = Logger.getLogger("start");

    /**
     * Copy buffer of 5000 bytes, created once and reused by every call to process on this
     * instance.
     */
    private byte[] buffer;

    public TarDecompressor() {
        buffer = new byte[5 * 1000];
    }

    public void process(File f) throws IOException {

        log.info("    " + f);

        String srcPath = f.getParent();

        FileInputStream   fin = null;
        BufferedInputStream  in  = null;
        TarArchiveInputStream  tarIn = null;
        boolean success = false;

        try {

            fin = new FileInputStream(f);
            in  = new BufferedInputStream(fin);
            tarIn = new TarArchiveInputStream(in);

            // Each entry path is resolved against the archive's directory and compared with this
            // canonical form, so a name such as ../x that lands outside the directory aborts the
            // whole extraction with an IOException.
            String canonicalPath = new File(srcPath).getCanonicalPath();
            TarArchiveEntry tae = null;
            while ((tae = tarIn.getNextTarEntry()) != null) {
                log.info("        ->" + tae.getName() + ", size=" + tae.getSize());

                File nf = new File(srcPath, tae.getName());
                if (!nf.getCanonicalFile().toPath().startsWith(canonicalPath)) {
                    throw new IOException("Entry is outside the folder: " + tae.getName());
                }
                if (tae.isDirectory()) {
                    nf.mkdirs();
                } else {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(nf);

                        int n = 0;
                        // The tar stream reports end of data at the current entry's boundary, so
                        // this loop copies exactly one entry's body.
                        while (-1 != (n = tarIn.read(buffer))) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        if (out != null) {
                            try { out.close(); } catch (IOException ex) {}
                        }
                    }
                }
            }

            log.info("        Uncompress successfully finished");
            success = true;

        } catch (Exception ex) {
            // Any failure, including the outside-folder check, is rewrapped with the archive path,
            // and the archive file is kept.
            throw new IOException("An error occurred while uncompressing file: " + f, ex);
        } finally {
            if (fin != null) {
                try { fin.close(); } catch (Exception ex) {}
            }
            if (in != null) {
                try { in.close(); } catch (Exception ex) {}
            }
            if (tarIn != null) {
                try { tarIn.close(); } catch (Exception ex) {}
            }
        }

        if (success) {
            if (f.delete()) {
                log.info("        Tar archive successfully removed");    
            }
            else {
                log.info("        An error occurred while removing the tar archive");
            }
        }
    }
}
