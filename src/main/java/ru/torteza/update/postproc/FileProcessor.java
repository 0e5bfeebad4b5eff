/*
 * A single-method contract for an action applied to one file.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;

public interface FileProcessor {
    void process(File f) throws IOException;
}
