/*
 * Accepts only regular files whose name, after the last dot, equals the given extension exactly,
 * with case counting.
 */
package tw.com.selsalix;

import java.io.File;
import java.io.FileFilter;

/**
 * This is a file filter for accepting only a single file type.
 *
 */
public class ExtensionFileFilter implements FileFilter {

    private String sExtension;

    public ExtensionFileFilter(String extension) {
        sExtension = extension;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) return false;

        String name = file.getName();
        int index = name.lastIndexOf(".");

        // Names with no dot, or with a dot at the end, are rejected. Example: 'a.JPG' fails for
        // 'jpg', and 'a.tar.gz' is compared only against 'gz'.
        if (index == -1 || index == name.length() - 1) {
            return false;
        }

        return sExtension.equals(name.substring(index + 1));
    }
}
