/*
 * Shows the JPEG files in the snapshot directory stored in shared preferences as a horizontal
 * Gallery of downscaled thumbnails, with a "position/total" caption for the selected one. updateUI
 * rebuilds the layout, reloads the file array and attaches a fresh ImageFileAdapter. The adapter
 * reads that array through getImageCount and getImageView, and getImageView decodes each bitmap
 * with getBitmap. The array is the state all of these share, so it is loaded before the adapter is
 * set.
 */
package tw.com.selsalix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Hashtable;

public class PhotoViewer extends Activity implements AdapterView.OnItemSelectedListener {
	private TextView mMessage = null;
	private File[] mImageFiles = null;
	private Gallery mImageGallery = null;

	/**
	 * Checked by absolute file path in getImageView before a new view is built.
	 */
	private Hashtable<String, ImageView> mImageMap = new Hashtable<String, ImageView>();
	
	/**
	 * Thumbnail box in pixels, also used as the divisor that picks the decode sample size.
	 */
	private static final int MAX_WIDTH = 250;
	private static final int MAX_HEIGHT = 188;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		updateUI();
	}

	private void updateUI() {
		setContentView(R.layout.picture_viewer);

		loadFiles();

		mMessage = (TextView) findViewById(R.id.picture_viewer_message);

		mImageGallery = (Gallery) findViewById(R.id.picture_viewer_gallery);
		mImageGallery.setAdapter(new ImageFileAdapter());
		mImageGallery.setOnItemSelectedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up a snapshot path changed in settings and any newly
		// saved files.
		updateUI();
	}

	private void loadFiles() {
		try {
			SharedPreferences settings = getSharedPreferences(
					Globals.PREF_NAME, Context.MODE_PRIVATE);
			String snapshotPath = settings.getString(
					Globals.SNAPSHOT_PATH,
					Globals.SNAPSHOT_PATH_DEFAULT);

			File snapshotDir = new File(snapshotPath);
			// If the directory is missing, mImageFiles keeps its previous value, which is null on
			// the first load.
			if (snapshotDir.exists())
				mImageFiles = snapshotDir
						.listFiles(new ExtensionFileFilter("jpg"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private ImageView getImageView(int position) {
		ImageView instance = null;

		// The adapter only asks for positions below getImageCount, so this index stays in range.
		String path = mImageFiles[position].getAbsolutePath();
		instance = mImageMap.get(path);

		if (instance == null) {
			instance = new ImageView(this);
			instance.setImageBitmap(getBitmap(position));
			instance.setScaleType(ImageView.ScaleType.CENTER_CROP);

			Gallery.LayoutParams lp = new Gallery.LayoutParams(MAX_WIDTH,
					MAX_HEIGHT);
			instance.setLayoutParams(lp);
		}

		return instance;
	}

	private Bitmap getBitmap(int position) {
		Bitmap bitmap = null;

		if (mImageFiles != null && position > -1
				&& position < mImageFiles.length) {
			try {
				// First pass reads only the image bounds to pick a sample size
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				bitmap = BitmapFactory.decodeFile(mImageFiles[position]
						.getAbsolutePath(), options);
				int width = options.outWidth;
				int height = options.outHeight;

				double scale;
				// The division is done on ints before the result is stored in the double, so the
				// fraction is dropped. For example, 1000x600 gives 1000/250 = 4 and a sample size
				// of 5, and 400x300 gives 1 and a sample size of 2. A square image takes the
				// height branch.
				if (width > height)
					scale = width / MAX_WIDTH;
				else
					scale = height / MAX_HEIGHT;

				options = new BitmapFactory.Options();
				// The +1 keeps the sample size at least 1 for images smaller than the box, where
				// the division gives 0.
				options.inSampleSize = (int)scale + 1;

				bitmap = BitmapFactory.decodeFile(mImageFiles[position]
						.getAbsolutePath(), options);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Null when the array is null, the position is out of range, or decoding throws.
		return bitmap;
	}

	private int getImageCount() {
		return mImageFiles == null ? 0 : mImageFiles.length;
	}

	public void onItemSelected(AdapterView<?> parent, View currentView,
			int position, long id) {
		int size = getImageCount();

		if (size == 0)
			mMessage.setText("");
		else
			mMessage.setText(new StringBuilder().append(position + 1)
					.append("/").append(size));
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public class ImageFileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return getImageCount();
		}

		/**
		 * The item is just the boxed position, and the views come from getView.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return getImageView(position);
		}
	}
}
