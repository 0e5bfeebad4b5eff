/*
 * Supplies bzip2 decoding to StreamDecompressor, which names the output, copies the data, wraps
 * errors and deletes the archive.
 */
package ru.torteza.update.postproc;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class BZipDecompressor extends StreamDecompressor {

    @Override
    protected InputStream open(InputStream in) throws IOException {
        return new BZip2CompressorInputStream(in);
    }
}
