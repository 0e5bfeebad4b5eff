/*
 * Decompresses a file through a decoder stream that a subclass provides, writes the result beside
 * it under its name minus the last extension, then deletes the original.
 */
package ru.torteza.update.postproc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Распаковывает сжатый файл x.ext в x рядом с ним и удаляет архив
 */
public abstract class StreamDecompressor implements FileProcessor {

    private static Logger log = Logger.getLogger("start");

    /**
     * Receives an already buffered file stream; try-with-resources in process closes the result.
     */
    protected abstract InputStream open(InputStream in) throws IOException;

    public void process(File f) throws IOException {

        log.info("    " + f);

        String name = f.getName();
        // Strips the last extension, e.g. data.txt.gz becomes data.txt; with no dot, substring(0,
        // -1) throws outside the try.
        File nf = new File(f.getParentFile(), name.substring(0, name.lastIndexOf('.')));

        try (InputStream fin = new FileInputStream(f);
                InputStream in = open(new BufferedInputStream(fin));
                OutputStream out = new FileOutputStream(nf)) {
            IOUtils.copy(in, out);
        } catch (Exception ex) {
            // Runtime failures from the decoder also become IOException; a partly written output
            // is not removed.
            throw new IOException("An error occurred while uncompressing file: " + f, ex);
        }
        log.info("        Uncompress successfully finished -> " + nf.getName());

        // Reached only after a full copy; a failed delete is logged, not thrown.
        if (f.delete()) {
            log.info("        Archive successfully removed");
        } else {
            log.info("        An error occurred while removing the archive");
        }
    }
}
