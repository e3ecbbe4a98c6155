/*
 * Shows the jpg snapshots from the directory stored in the shared preferences, one at a time in a
 * ViewFlipper, moved by horizontal flings. Each onResume lists the files again and rebuilds the
 * views from the first image. Three ImageViews make a sliding window: the current one is the
 * flipper's only child, and its neighbours are decoded ahead. A fling attaches the matching
 * neighbour, flips to it, detaches the old view, shifts the window and decodes the next neighbour.
 * A label shows the position as "n/count".
 */
package tw.com.selsalix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;

public class ImageViewer extends Activity {
	
	/**
	 * Size of each ImageView and the target used to pick a downsampling factor in getBitmap.
	 */
	private static final int MAX_WIDTH = 250;
	private static final int MAX_HEIGHT = 188;
	
	private ViewFlipper mFlipper = null;
	private File[] mImageFiles = null;
	/**
	 * Index into mImageFiles of the image on screen; showMessage shows it one-based.
	 */
	private int iPos = 0;
	private TextView mMessage = null;
	
	private GestureDetector mGestureDetector = null;
	
	private Animation mAnimationRightIn = null;
	private Animation mAnimationLeftOut = null;
	private Animation mAnimationLeftIn = null;
	private Animation mAnimationRightOut = null;
	
	/**
	 * mPrevView is null until the first forward fling. Past either end a neighbour is a view with
	 * no bitmap, which onFling never attaches because it checks iPos first.
	 */
	private ImageView mPrevView = null;
	private ImageView mCurrView = null;
	private ImageView mNextView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_viewer);
		// 声明手势监听类
		mGestureDetector = new GestureDetector(this, new LearnGestureListener());
		// 使能够接收长按信息
		mGestureDetector.setIsLongpressEnabled(true);
		
		// The right-in/left-out pair animates a move to the next image, and the left-in/right-out
		// pair a move back.
		mAnimationRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		mAnimationLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		mAnimationLeftIn  = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		mAnimationRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
	}

    @Override
    protected void onPause() {
        super.onPause();

		 // View references are dropped here and built again by init in onResume.
		 mPrevView = null;
		 mCurrView = null;
		 mNextView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

		  init();
    }
	
	private void init()
	{
		int count = 0;
		mFlipper = (ViewFlipper)findViewById(R.id.image_viewer);
		mMessage = (TextView)findViewById(R.id.image_viewer_message);
		
		mPrevView = null;
		mCurrView = null;
		mNextView = null;
		
		// If the directory does not exist, mImageFiles keeps its earlier value, which is null on
		// the first run.
		loadFiles();
		
		count = getImageCount();
		if(count > 0)
		{
			try
			{
				iPos = 0;
				mFlipper.removeAllViews();
				mCurrView = getImageView(iPos);
				mCurrView.setTag(mImageFiles[iPos].getAbsolutePath());
				// With a single image, position 1 is out of range, so getImageView returns an
				// empty view instead of throwing.
				mNextView = getImageView(iPos + 1);
				// Only the current view is attached; neighbours are added to the flipper when a
				// fling happens.
				mFlipper.addView(mCurrView, 0);
				
				showMessage();
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
			finally
			{
				iPos = 0;
				mFlipper.removeAllViews();
				mCurrView = getImageView(iPos);
				mCurrView.setTag(mImageFiles[iPos].getAbsolutePath());
				mNextView = getImageView(iPos + 1);
				mFlipper.addView(mCurrView, 0);
				
				showMessage();
			}
		}
	}
	
	private void showMessage()
	{
		int count = getImageCount();
		// With no images the label is cleared; otherwise, for example, iPos 2 of 5 shows "3/5".
		if(count == 0)
		{
			mMessage.setText("");
		}
		else
		{
			mMessage.setText(new StringBuilder().append(iPos + 1)
					                              .append("/")
					                              .append(count)
					                              .toString());
		}
	}
	
	/**
	 * Loads the jpg snapshots from the configured snapshot directory.
	 */
	private void loadFiles()
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE);
			String strSnapShotDir = settings.getString(Globals.SNAPSHOT_PATH, Globals.SNAPSHOT_PATH_DEFAULT);
			File fileDir = new File(strSnapShotDir);
			if(fileDir.exists())
			{
				// listFiles returns null if the directory cannot be listed, and getImageCount
				// treats that as zero.
				mImageFiles = fileDir.listFiles(new ExtensionFileFilter("jpg"));
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private ImageView getImageView(int position)
	{
		// A position outside the file list still gives a view, just with no bitmap and no tag.
		ImageView v = new ImageView(this);
		Bitmap bm = getBitmap(position);
		
		if(mImageFiles != null && position > -1 && position < mImageFiles.length)
		{
			v.setTag(mImageFiles[position].getAbsolutePath());
		}
		
		v.setImageBitmap(bm);
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// A fixed 250x188 frame; CENTER_CROP fills it and trims the overflow.
		v.setLayoutParams(new Gallery.LayoutParams(MAX_WIDTH, MAX_HEIGHT)); 
		
		return v;
	}
	
	private Bitmap getBitmap(int position)
	{
		Bitmap bm = null;
		if(mImageFiles != null && position > -1 && position < mImageFiles.length)
		{
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions into options and allocates no pixels.
				options.inJustDecodeBounds = true;
				bm = BitmapFactory.decodeFile(mImageFiles[position].getAbsolutePath(),options);
				int iWidth = options.outWidth;
				int iHeight = options.outHeight;
				int iRatio;
				// The longer side sets the ratio. Example: 1600x1200 gives 1600/250 = 6 and
				// inSampleSize 7; 1200x1600 gives 1600/188 = 8 and 9. The +1 keeps the factor at 1
				// or more for small images.
				if (iWidth > iHeight)
				{
					 iRatio = iWidth / MAX_WIDTH;
				}
				else
				{
					iRatio = iHeight / MAX_HEIGHT;
				}
				
				options = new BitmapFactory.Options();
		      options.inSampleSize = iRatio + 1;
		      bm = BitmapFactory.decodeFile(mImageFiles[position].getAbsolutePath(),options);
			}
			catch(Exception ex)
			{
				// On any decode error bm stays null, so the view shows nothing.
				ex.printStackTrace();
			}
		}
		
	   return bm;
	}
	
	private int getImageCount()
	{
		return (mImageFiles == null ? 0 : mImageFiles.length);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch on the activity goes to the detector, and only onFling changes the shown
		// image.
		return mGestureDetector.onTouchEvent(event);
	}
	
	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Time of the last accepted fling; any fling within 600 ms of it is ignored.
		 */
		long mPreTime = 0;
		// 按下（Touch Down） 时刻，如果尚未松开（Touch Up）同时又没有滑动（Scroll），那么便产生 onShowPress 消息
       // 按下时刻，又尚未松开，也没有滑动（Scroll），当这两个条件满足，且时间达到长按的时长的时候产生 onLongPress 消息
		
		// 轻击（Touch Up）消息。这似乎有点难理解。不过你记住：''轻击'' 就是‘‘触击与松开之间没有滑动时产生的消息‘‘就好
		@Override
		public boolean onSingleTapUp(MotionEvent ev)
		{
			return true;
		}
		// 短暂按下（Touch Down） 之后会产生如下的消息序列： Touch Down -> Show Press -> Touch Up
		@Override
		public void onShowPress(MotionEvent ev)
		{
			return;
		}
		@Override
		public void onLongPress(MotionEvent ev)
		{
			return;
		}
		// GESTURE_DRAG：拖拽，可以简单理解为Touch Down后，没有马上Touch up，然后又开始移动，但是移动的速度小于一定的阈值。如果移动的速度大于阈值，则为GESTURE_FLING
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return true;
		}
		// Touch Down时刻会产生该消息。就是这么简单
		@Override
		public boolean onDown(MotionEvent ev)
		{
			return true;
		}
		// GESTURE_FLING：快速滑动，Touch Down + Touch up +移动速度为fling，Touch Up：这个动作表示Touch Down后，快速移动并且Touch Up
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			Log.d("d", e1.toString());
			Log.d("e2", e2.toString());
			// Skips the fling while the flipper is auto-flipping or too soon after the last one.
			if (mFlipper.isFlipping() || System.currentTimeMillis() - mPreTime <= 600)
			{
				return true;
			}
			mPreTime = System.currentTimeMillis();
			
			// A finger moving left means the next image.
			if (e2.getX() - e1.getX() < 0)
			{
				// Next View
				if(iPos < getImageCount() - 1)
				{
					iPos += 1;
					mFlipper.setInAnimation(mAnimationRightIn);
					mFlipper.setOutAnimation(mAnimationLeftOut);
					
					// The neighbour goes in at index 1, showNext animates to it, and removing
					// index 0 leaves one child again.
					mFlipper.addView(mNextView, 1);
					showMessage();
					mFlipper.showNext();
					
					if(mFlipper.getChildCount() > 1)
					{
						mFlipper.removeViewAt(0);
					}
					
					mPrevView = null;
					// The window shifts forward: the old current becomes previous, the preloaded
					// next becomes current, and a new next is decoded.
					mPrevView = mCurrView;
					mCurrView = null;
					mCurrView = mNextView;
					mNextView = null;
	
					// Asks for the dropped bitmap to be collected before the next decode
					// allocates.
					System.gc();
					
					mNextView = getImageView(iPos + 1);
					System.gc();
				}
			}
			else
			{
				// Prev View
				if(iPos > 0)
				{
					iPos -= 1;
					mFlipper.setInAnimation(mAnimationLeftIn);
					mFlipper.setOutAnimation(mAnimationRightOut);
					// mPrevView is set whenever iPos > 0, either by an earlier forward fling or by
					// the decode at the end of a backward one.
					mFlipper.addView(mPrevView, 1);
					showMessage();
					mFlipper.showNext();
					if(mFlipper.getChildCount() > 1)
					{
						mFlipper.removeViewAt(0);
					}
					mNextView = null;
					// The window shifts back: the old current becomes next, and a new previous is
					// decoded below.
					mNextView = mCurrView;
					mCurrView = null;
					mCurrView = mPrevView;
					mPrevView = null;
					System.gc();
					mPrevView = getImageView(iPos - 1);
					System.gc();
				}
			}

			return true;
		}
	}
}
