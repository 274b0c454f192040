/*
 * Walks a directory tree with commons-io DirectoryWalker and logs each file's absolute path at
 * debug level; go() starts the walk from the root given to the constructor and logs an IOException
 * instead of throwing it.
 */
package ch.calrerix.notfall.android.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;

import roboguice.util.Ln;

public class LoggingDirectoryWalker extends DirectoryWalker {

    private final File rootDir;

    public LoggingDirectoryWalker(File dir) {
        this.rootDir = dir;
    }

    @Override
    protected void handleFile(File file, int depth, Collection results) throws IOException {
        super.handleFile(file, depth, results);

        Ln.d(file.getAbsolutePath());
    }

    public void go() {
        try {
            // With a null results collection nothing is gathered; paths are only logged.
            walk(rootDir, null);
        } catch (IOException e) {
            Ln.e(e, "Directory dump failed for " + rootDir.getAbsolutePath());
        }
    }

}
