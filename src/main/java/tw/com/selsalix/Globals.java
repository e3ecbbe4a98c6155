/*
 * Shared constants: the preference file and its keys, the default snapshot folder (DCIM under
 * external storage, read once when the class loads), the root path, and the class-path prefixes
 * CultureInfo searches for language files.
 */
package tw.com.selsalix;

import android.os.Environment;

import java.io.File;

public class Globals {
    public static final String PREF_NAME = "tw.com.hunt";
    public static final String SNAPSHOT_PATH = "snapshot.Path";

    public static final String SNAPSHOT_PATH_DEFAULT =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + "DCIM";

    public static final String ROOT_PATH = "/";
    public static final String PATH_RESOURCE = "/res/";
	public static final String PATH_LANGUAGE = "/lang/";
	public static final String LANGUAGE = "language";
}
