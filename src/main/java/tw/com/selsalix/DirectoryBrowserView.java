/*
 * Lets the user walk the directory tree and store one directory as the snapshot path in shared
 * preferences. onCreate labels the views with CultureInfo texts, opens the saved path (or the root
 * if that path no longer exists) and calls updateDirectory, which installs a new FileListAdapter
 * for that directory. The adapter lists only subdirectories plus a '..' entry, each drawn by a
 * FileView. Clicking a row changes mCurrentDirectory and rebuilds the list. Save stores
 * mCurrentDirectory and returns RESULT_OK; Discard returns RESULT_CANCELED without writing
 * anything.
 */
package tw.com.selsalix;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for browsing directories and choosing the snapshot path.
 *
 */
public class DirectoryBrowserView extends ListActivity {
    private static final String TAG = "DirectoryBrowser";

    /**
     * This is both the directory on screen and the one Save stores. Every navigation step replaces
     * it before calling updateDirectory.
     */
    private File mCurrentDirectory = new File("/");
    private TextView mTextPathTitle;
    private Button mButtonSave ;
    private Button mButtonDiscard ;
    private TextView mTextPath;
    private CultureInfo mCultureInfo = null;
    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Appends the app's version name to the title. If the package lookup fails, the title
        // stays unchanged.
        try {
            PackageInfo pinfo =
                    getPackageManager()
                            .getPackageInfo(this.getPackageName(), 0);
            setTitle(getTitle() + "  " + pinfo.versionName);
        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
        }
        
        mCultureInfo = new CultureInfo(this);
        // The texts must be loaded before the labels below read them. A key that is not found
        // gives an empty label.
        mCultureInfo.loadLanguage();
        
        setContentView(R.layout.directory_browser);
        mTextPathTitle = (TextView)findViewById(R.id.directory_browser_path_title) ;
        mTextPathTitle.setText(mCultureInfo.GetResString("directory_browser_path_title"));
        
        mButtonSave = (Button)findViewById(R.id.directory_browser_save);
        mButtonSave.setText(mCultureInfo.GetResString("menu_save"));
    	mButtonSave.setOnClickListener( btnSaveOnClick );
    	
        mButtonDiscard = (Button)findViewById(R.id.directory_browser_discard);
        mButtonDiscard.setText(mCultureInfo.GetResString("menu_discard"));
        mButtonDiscard.setOnClickListener( btnDiscardOnClick );
        
        mTextPath = (TextView)findViewById(R.id.directory_browser_path_value);

        // Retrieve from preferences
        SharedPreferences prefs = getSharedPreferences(Globals.PREF_NAME,
                android.content.Context.MODE_PRIVATE);

        String path = prefs.getString(Globals.SNAPSHOT_PATH,
                Globals.SNAPSHOT_PATH_DEFAULT);
        Log.i(TAG, path);

        // Starts at the saved path, or at the DCIM default when nothing is saved. A path that no
        // longer exists falls back to the file-system root.
        mCurrentDirectory = new File(path);
        if (!mCurrentDirectory.exists()) {
            mCurrentDirectory = new File(Globals.ROOT_PATH);
        }

        updateDirectory(mCurrentDirectory);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The cast holds because the adapter's getView returns only FileView rows.
        FileView fv = (FileView) v;
        File f = fv.getFile();

        Log.i(TAG, f.getAbsolutePath());

        // The '..' entry is a relative File, so it is recognized by its name, and the parent is
        // taken from mCurrentDirectory rather than from the entry. At the root, getParentFile is
        // null and the click does nothing.
        if (f.getName().equals("..")) {
            // Move up to parent directory
            if (mCurrentDirectory.getParentFile() != null) {
                mCurrentDirectory = mCurrentDirectory.getParentFile();
                updateDirectory(mCurrentDirectory);
            }
        } else if (f.isDirectory()) {
            mCurrentDirectory = f;
            updateDirectory(mCurrentDirectory);
        }
    }
    
    private View.OnClickListener btnDiscardOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Closes without touching the stored path.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
	};
	
	private View.OnClickListener btnSaveOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Save preference
	        SharedPreferences preferences =
	        		getSharedPreferences(
	        				Globals.PREF_NAME,
	        				android.content.Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        // Stores the absolute path of the directory on screen. commit writes it synchronously,
	        // before the result is set and the activity closes.
	        editor.putString(Globals.SNAPSHOT_PATH, mCurrentDirectory.getAbsolutePath());
	        editor.commit();
	        setResult(Activity.RESULT_OK);
			finish();
		}
	};

    /**
     * Shows the path and replaces the adapter, so every directory change builds a fresh item list.
     */
    private void updateDirectory(File dir) {
        mTextPath.setText(dir.getPath());
        FileListAdapter mAdapter = new FileListAdapter(this, dir);
        setListAdapter(mAdapter);
    }

    /**
     * This is a custom adapter. The adapter will build a list of
     * File's. This list will only be the current directory. If the user
     * clicks on a directory in this list that item will become the root
     * File and the list of files will be rebuilt.
     */
    private class FileListAdapter extends BaseAdapter {
        private List<File> mItems = new ArrayList<File>();
        private Context mContext;

        /**
         * The items are built once, here: '..' first when root has a parent, then the
         * subdirectories in listFiles order, which is not sorted. Regular files are skipped, and a
         * root that is not a directory gives an empty list.
         */
        public FileListAdapter(Context context, File root) {
            mContext = context;

            if (root.isDirectory()) {
                // Add the ".." if we have a parent
                if (root.getParentFile() != null) {
                    mItems.add(new File(".."));
                }

                File[] fs = root.listFiles();

                // listFiles() returns null for unreadable directories
                if (fs != null) {
                    for (File f : fs) {
                        if (f.isDirectory()) {
                            mItems.add(f);
                        }
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the File. The File for a row is read from its FileView
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileView fv = null;

            // A recycled row is always a FileView from this adapter, so it is pointed at the new
            // File with setFile rather than rebuilt.
            if (null == convertView) {
                fv = new FileView(mContext, mItems.get(position));
            } else {
                fv = (FileView) convertView;
                fv.setFile(mItems.get(position));
            }

            return fv;
        }
    }

    /**
     * This provides a textview and image view. The image shows a folder
     * icon, or nothing for the parent entry.
     */
    private class FileView extends LinearLayout {
        private TextView mText;
        private ImageView mIcon;
        private File mFile;

        public FileView(Context context, File f) {
            super(context);

            mFile = f;

            setOrientation(LinearLayout.HORIZONTAL);
            mIcon = new ImageView(context);

            mIcon.setPadding(0, 2, 5, 0);
            addView(mIcon, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            mText = new TextView(context);
            // setFile writes to both mText and mIcon, so it runs only after both exist.
            setFile(mFile);
            mText.setTextSize(20);

            addView(mText, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }

        public void setFile(File f) {
            mFile = f;

            String filename = f.getPath();
            // Only the last path segment is shown; for example, /sdcard/DCIM shows as DCIM. '..'
            // has no separator and is shown as it is.
            int start = filename.lastIndexOf(File.separator);

            if (start > -1) {
                filename = filename.substring(start + 1);
            }

            mText.setText(filename);

            // Any name starting with two dots gets no icon, which is how the parent entry is
            // marked.
            if (filename.startsWith("..")) {
                mIcon.setImageBitmap(null);
            } else {
                mIcon.setImageResource(R.drawable.dir);
            }
        }

        public File getFile() {
            return mFile;
        }
    }
}
