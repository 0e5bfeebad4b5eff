/*
 * Collects every file under a start directory that passes the file filter, descending only into
 * directories that pass the directory filter.
 */
package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.IOFileFilter;

public class SearchTypesWalker extends DirectoryWalker<File> {

    public SearchTypesWalker(IOFileFilter dirFilter, IOFileFilter fileFilter) {
        // A depth limit of -1 puts no limit on how deep the walk goes.
        super(dirFilter, fileFilter, -1);
    }

    public LinkedList<File> getFiles(File startDirectory) throws IOException {
        // A new list on each call lets the same walker be reused for several searches.
        LinkedList<File> files = new LinkedList<File>();

        walk(startDirectory, files);

        return files;
    }

    @Override
    protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
        results.add(file);
    }
}
