/*
 * Supplies gzip decoding to StreamDecompressor, which drives all file handling around this one
 * wrapper.
 */
package ru.torteza.update.postproc;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GZipDecompressor extends StreamDecompressor {

    @Override
    protected InputStream open(InputStream in) throws IOException {
        return new GZIPInputStream(in);
    }
}
