package app.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class UriFileResolver {
    public final HashMap<String, File> roots = new HashMap<>();

    /**
     * The encoded path has the form "/<tag>/<rest>". The tag picks a root and the rest is resolved
     * under it. For example, "/files/a%20b.txt" gives tag "files" and path "a b.txt".
     */
    public final File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();

        // A path without a second '/' gives -1 here, and the substring call then throws.
        final int splitIndex = path.indexOf('/', 1);
        final String tag = Uri.decode(path.substring(1, splitIndex));
        path = Uri.decode(path.substring(splitIndex + 1));

        final File root = roots.get(tag);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }

        File file = new File(root, path);
        try {
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }

        // The path is made canonical first, so ".." segments are collapsed before this check
        // runs. It compares whole path segments, so a sibling folder whose name begins with the
        // root's name is outside it.
        if (!file.toPath().startsWith(root.toPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return file;
    }
}
