/*
 * Shows a live camera feed as a stream of bitmaps and lets the user switch site, resolution and
 * channel, drive PTZ, set GPIO outputs, take snapshots, toggle fit-to-screen and start or stop
 * audio. Video and audio each run through an Activator that wraps a VideoReceiver or
 * AudioReceiver. Both post messages to Handler subclasses created on the UI thread, so frames,
 * status text and errors reach the views there. The shared mCamera supplies the site, profile and
 * options that every request URL and dialog reads. The settings dialogs change it and then call
 * reconnect, so only the streams already running restart with the new values.
 */
package tw.com.selsalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tw.com.selsalix.camera.Camera;
import tw.com.selsalix.camera.Profile;
import tw.com.selsalix.camera.SiteInfo;

/**
 * The activity holds at most one video pump and one audio pump at a time, and a non-null pump
 * field is the only test for "connected".
 */
public class LiveView extends Activity {

	private static final String TAG = "LiveView";

	/**
	 * These are item ids for the options menu, which onPrepareOptionsMenu rebuilds in group
	 * Menu.FIRST and onMenuItemSelected dispatches on, so each value must stay unique.
	 */
	private static final int MENU_ITEM_VIDEO_CONNECT = 1;
	private static final int MENU_ITEM_VIDEO_DISCONNECT = 2;
	private static final int MENU_ITEM_BACK = 3;
	private static final int MENU_ITEM_SITE = 4;
	private static final int MENU_ITEM_RESOLUTION = 5;
	private static final int MENU_ITEM_CHANNEL = 6;
	private static final int MENU_ITEM_PTZ = 7;
	private static final int MENU_ITEM_FIT_TO_SCREEN = 8;
	private static final int MENU_ITEM_SNAPSHOT = 9;
	private static final int MENU_ITEM_AUDIO_CONNECT = 10;
	private static final int MENU_ITEM_AUDIO_DISCONNECT = 11;
	private static final int MENU_ITEM_GPIO = 12;

	/**
	 * The handlers are created once in onCreate and given to every receiver and pump, so messages
	 * from an already terminated pump still arrive here and must be checked against the current
	 * pump.
	 */
	private VideoEventHandler mVideoEvent = null;
	private AudioEventHandler mAudioEvent = null;
	private ImageView mCameraView = null;
	private TextView mMessageView = null;
	/**
	 * Set from the "camera" intent extra in onCreate and replaced by a new Camera when a site is
	 * picked; the resolution and channel dialogs change its profile in place before reconnecting.
	 */
	private Camera mCamera = null;
	/**
	 * Null means video is not connected; only videoConnect sets it and only videoDisconnect clears
	 * it.
	 */
	private Activator mVideoPump = null;
	private Activator mAudioPump = null;
    /**
     * The last frame delivered by a DATA message, kept so SaveImage can write it; it stays null
     * until the first frame arrives.
     */
    private Bitmap mImg = null;
	/**
	 * Stored site rows, read once in onCreate; the site dialog reads the keys "_id", "name", "ip",
	 * "port", "account", "password", "resolution" and "channel" from each map.
	 */
	private List<HashMap<String, String>> mCameras = null;

	/**
	 * For btnVideo, btnAudio and btnFitScreen the view tag is the toggle state: null means off,
	 * true means on.
	 */
	private ImageButton btnSite = null;
	private ImageButton btnVideo = null;
	private ImageButton btnResolution = null;
	private ImageButton btnChannel = null;
	private ImageButton btnPTZ = null;
	private ImageButton btnSnapshot = null;
	private ImageButton btnFitScreen = null;
	private ImageButton btnAudio = null;

	/**
	 * The toolbar's tag is true while it is shown and null while hidden, and the PTZ button
	 * toggles between the two.
	 */
	private LinearLayout ptzToolbar = null;
	private ImageButton btnPtzLeft = null;
	private ImageButton btnPtzUp = null;
	private ImageButton btnPtzCenter = null;
	private ImageButton btnPtzDown = null;
	private ImageButton btnPtzRight = null;
	private ImageButton btnPtzZoomIn = null;
	private ImageButton btnPtzZoomOut = null;
	
	private CultureInfo mCultureInfo = null;
	private HorizontalScrollView scrollToolBar = null;
	
	/**
	 * Toolbar clicks are told apart by view identity, and the toggling buttons read their own tag
	 * to decide which way to switch.
	 */
	private OnClickListener btnOnClick = new OnClickListener() {
		public void onClick(View v) {
			if (v == btnSite) {
				showSiteDialog();
			} else if (v == btnVideo) {
				// videoConnect sets this tag and videoDisconnect clears it, so the tag follows the
				// pump state and one button can both start and stop video.
				if (btnVideo.getTag() == null) {
					videoConnect();
				} else {
					videoDisconnect();
				}
			} else if (v == btnAudio) {
				if (btnAudio.getTag() == null) {
					audioConnect();
				} else {
					audioDisconnect();
				}
			} else if (v == btnResolution) {
				showResolutionDialog();
			} else if (v == btnChannel) {
				showChannelDialog();
			} else if (v == btnPTZ) {
				// Until the camera reports options with PTZ support, a click on the PTZ button
				// does nothing.
				if (mCamera != null && mCamera.getOptions() != null && mCamera.getOptions().isSupportPTZ()) {
					if (ptzToolbar.getTag() == null) {
						ptzToolbar.setTag(true);
						ptzToolbar.setVisibility(View.VISIBLE);
						ptzToolbar.invalidate();
					} else {
						ptzToolbar.setTag(null);
						ptzToolbar.setVisibility(View.INVISIBLE);
						ptzToolbar.invalidate();
					}
				}
			} else if (v == btnSnapshot) {
				SaveImage();
			} else if (v == btnFitScreen) {
				// The on state stretches the image to fill the parent with FIT_XY; the off state
				// shows it at natural size with MATRIX and wrap_content. scrollTo(0, 0) resets any
				// offset so each mode starts at the top left.
				if (btnFitScreen.getTag() == null) {
					btnFitScreen.setTag(true);
					mCameraView.scrollTo(0, 0);
					mCameraView.setScaleType(ScaleType.FIT_XY);
					mCameraView.getLayoutParams().width = LayoutParams.FILL_PARENT;
					mCameraView.getLayoutParams().height = LayoutParams.FILL_PARENT;
					mCameraView.invalidate();
				} else {
					btnFitScreen.setTag(null);
					mCameraView.scrollTo(0, 0);
					mCameraView.setScaleType(ScaleType.MATRIX);
					mCameraView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					mCameraView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					mCameraView.invalidate();
				}
			}
		}
	};
	
	private OnClickListener ptzOnClick = new OnClickListener() {
		public void onClick(View v) {
			String sCmd = null;
			if(v == btnPtzLeft) {
				sCmd = "Left";
			} else if(v == btnPtzUp) {
				sCmd = "Up";
			} else if(v == btnPtzCenter) {
				sCmd = "Home";
			} else if(v == btnPtzDown) {
				sCmd = "Down";
			} else if(v == btnPtzRight) {
				sCmd = "Right";
			} else if(v == btnPtzZoomIn) {
				sCmd = "ZoomIn";
			} else if(v == btnPtzZoomOut) {
				sCmd = "ZoomOut";
			}
			// A view that matches none of the PTZ buttons leaves sCmd null, and no request is
			// built.
			if(sCmd != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("http://");
				sb.append(mCamera.getSiteInfo().getIp());
				sb.append(":");
				sb.append(mCamera.getSiteInfo().getPort());
				sb.append("/SetPTZ.cgi?Dir=");
				sb.append(sCmd);
				sb.append("&CH=");
				sb.append(mCamera.getProfile().getChannel());
				sb.append("&Size=");
				sb.append(mCamera.getProfile().getResolution());
				Log.i(TAG, sb.toString());
				// The URL is handed to AsyncSender together with the camera, and no result is read
				// back here.
				new AsyncSender(mCamera, sb.toString());
			}
		}
	};

	/**
	 * Reads the stored sites through a CameraProvider, closes it, and shows each row's "name"
	 * value in a one-line list item.
	 */
	public ListAdapter getList() {
		CameraProvider camera = new CameraProvider(this);
		List<HashMap<String,String>> hmapCameras = camera.getCameras();
		camera.close();
		ListAdapter list = new SimpleAdapter(this, hmapCameras,
				android.R.layout.simple_list_item_1, new String[] { "name" },
				new int[] { android.R.id.text1 });
		return list;
	}

	/**
	 * Both streams stop whenever the activity leaves the foreground. Only video comes back on its
	 * own in onStart, so audio has to be restarted by the user.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		videoDisconnect();
		audioDisconnect();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Video connects on every start, so coming back to the activity resumes the feed without a
	 * button press.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		scrollToolBar.requestChildFocus(null, btnPTZ);
		videoConnect();
	}
	
	/**
	 * Both disconnect calls do nothing when their pump is already null, so running them after
	 * onPause is harmless.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		videoDisconnect();
		audioDisconnect();
	}

	/**
	 * The order here matters. The language loads before any GetResString call, the views are found
	 * before listeners and EnableSupport touch them, and mCamera is read before EnableSupport
	 * checks its options.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the package version cannot be read, the title simply stays without it and the error
		// is only printed.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			setTitle(getTitle() + "  " + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// CultureInfo supplies every dialog title, menu label and status message, so loadLanguage
		// must run before any of them are built.
		mCultureInfo = new CultureInfo(this);
		mCultureInfo.loadLanguage();
		setContentView(R.layout.live);
		
		mMessageView = (TextView) findViewById(R.id.live_message);
		mCameraView = (ImageView) findViewById(R.id.live_view);
		btnSite = (ImageButton) findViewById(R.id.btn_site);
		btnVideo = (ImageButton) findViewById(R.id.btn_video);
		btnResolution = (ImageButton) findViewById(R.id.btn_resolution);
		btnChannel = (ImageButton) findViewById(R.id.btn_channel);
		btnPTZ = (ImageButton) findViewById(R.id.btn_ptz);
		btnSnapshot = (ImageButton) findViewById(R.id.btn_snapshot);
		btnFitScreen = (ImageButton) findViewById(R.id.btn_fit_screen);
		btnAudio = (ImageButton) findViewById(R.id.btn_audio);
		
		ptzToolbar = (LinearLayout) findViewById(R.id.ptz_toolbar);
		btnPtzLeft = (ImageButton) findViewById(R.id.ptz_left);
		btnPtzUp = (ImageButton) findViewById(R.id.ptz_up);
		btnPtzCenter = (ImageButton) findViewById(R.id.ptz_center);
		btnPtzDown = (ImageButton) findViewById(R.id.ptz_down);
		btnPtzRight = (ImageButton) findViewById(R.id.ptz_right);
		btnPtzZoomIn = (ImageButton) findViewById(R.id.ptz_zoom_in);
		btnPtzZoomOut = (ImageButton) findViewById(R.id.ptz_zoom_out);
		
		scrollToolBar = (HorizontalScrollView) findViewById(R.id.scroll_toolbar);
		
		btnSite.setOnClickListener(btnOnClick);
		btnVideo.setOnClickListener(btnOnClick);
		btnResolution.setOnClickListener(btnOnClick);
		btnChannel.setOnClickListener(btnOnClick);
		btnPTZ.setOnClickListener(btnOnClick);
		btnSnapshot.setOnClickListener(btnOnClick);
		btnFitScreen.setOnClickListener(btnOnClick);
		btnAudio.setOnClickListener(btnOnClick);
		
		btnPtzLeft.setOnClickListener(ptzOnClick);
		btnPtzUp.setOnClickListener(ptzOnClick);
		btnPtzCenter.setOnClickListener(ptzOnClick);
		btnPtzDown.setOnClickListener(ptzOnClick);
		btnPtzRight.setOnClickListener(ptzOnClick);
		btnPtzZoomIn.setOnClickListener(ptzOnClick);
		btnPtzZoomOut.setOnClickListener(ptzOnClick);

		// Created on the UI thread, these Handlers run handleMessage there, which is what lets
		// them update views directly.
		mVideoEvent = new VideoEventHandler();
		mAudioEvent = new AudioEventHandler();
		
		// MATRIX matches the off state of fit-to-screen, which is the default because
		// btnFitScreen's tag starts as null.
		mCameraView.setBackgroundColor(0);
		mCameraView.setScaleType(ScaleType.MATRIX);
		
		mCamera = (Camera) getIntent().getSerializableExtra("camera");

		// The site list is read only here, so the site dialog offers the rows that existed when
		// the activity was created.
		CameraProvider camera = new CameraProvider(this);
		mCameras = camera.getCameras();
		
		// Sets the PTZ and audio buttons from the camera's options. It runs again on
		// ACTION_GET_INFO and after a site change, when those options may differ.
		EnableSupport();
		
	}
	
	/**
	 * When options exist, this only enables and re-icons the PTZ and audio buttons that the
	 * options support and leaves the others as they are. Without options, both buttons are
	 * disabled, a running audio stream is stopped and the PTZ toolbar is hidden.
	 */
	private void EnableSupport() {
		if (mCamera != null && mCamera.getOptions() != null) {//Support PTZ?
			Log.i(TAG, "isSupportPTZ()" + mCamera.getOptions().isSupportPTZ());
			if(mCamera.getOptions().isSupportPTZ()) {
				btnPTZ.setImageResource(R.drawable.btn_ptz);
				btnPTZ.setEnabled(true);
			}
			Log.i(TAG, "isSupportAudio()" + mCamera.getOptions().isSupportAudio());
			if (mCamera.getOptions().isSupportAudio()) {//Support Audio?
				// The audio icon shows whether an audio pump is running right now, so the enabled
				// button matches the real stream state.
				if (audioConnected() == false) {
					btnAudio.setImageResource(R.drawable.btn_audio);
				} else {
					btnAudio.setImageResource(R.drawable.btn_audio_running);
				}
				btnAudio.setEnabled(true);
			}
		} else {
			btnPTZ.setImageResource(R.drawable.btn_ptz_disable);
			if (audioConnected()) {
				audioDisconnect();
			}
			btnAudio.setImageResource(R.drawable.btn_audio_disable);
			btnPTZ.setEnabled(false);
			ptzToolbar.setTag(null);
			ptzToolbar.setVisibility(View.INVISIBLE);
			btnAudio.setEnabled(false);
		}
	}

	/**
	 * Preselects the row whose "_id" equals the current site id, or none (-1) if no row matches.
	 * Picking a row builds a new Camera from that row's stored site and profile fields only.
	 */
	private void showSiteDialog() {
		int iCount = mCameras.size();
		int iSelected = -1;
		String[] arr = new String[iCount];
		for (int i = 0; i < iCount; i++) {
			HashMap<String, String> map = mCameras.get(i);
			arr[i] = map.get("name");
			if (mCamera.getSiteInfo().getId().equals(map.get("_id"))) {
				iSelected = i;
			}
		}

		new AlertDialog.Builder(this)
				.setTitle(mCultureInfo.GetResString("menu_site"))
				.setSingleChoiceItems(arr, iSelected,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The dialog is closed before the camera is swapped and the
								// streams restart.
								dialog.cancel();
								HashMap<String, String> map = mCameras
										.get(which);
								SiteInfo siteInfo = new SiteInfo();
								siteInfo.setId(map.get("_id"));
								siteInfo.setName(map.get("name"));
								siteInfo.setIp(map.get("ip"));
								siteInfo.setPort(map.get("port"));
								siteInfo.setAccount(map.get("account"));
								siteInfo.setPassword(map.get("password"));
								Profile profile = new Profile();
								profile.setResolution(map.get("resolution"));
								profile.setChannel(map.get("channel"));
								Camera camera = new Camera();
								camera.setSiteInfo(siteInfo);
								camera.setProfile(profile);
								mCamera = camera;
								// reconnect restarts only the streams that are running, so if
								// video was off the new site is used on the next videoConnect.
								// EnableSupport then updates the buttons for the new camera.
								reconnect();
								EnableSupport();
							}
						})
				.setNegativeButton(mCultureInfo.GetResString("dialog_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
	}

	/**
	 * Lists resolution names from the camera's options, or the resources array when there are no
	 * options. The preselected index is the last entry that matches the profile's resolution
	 * ignoring case.
	 */
	private void showResolutionDialog() {
		String[] items = null;
		if(mCamera != null && mCamera.getOptions() != null) {
			items = mCamera.getOptions().getResolutionNames();
		} else {
			items = getResources().getStringArray(R.array.resolutions);
		}
		int iSelected = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equalsIgnoreCase(mCamera.getProfile().getResolution())) {
				iSelected = i;
			}
		}

		new AlertDialog.Builder(this)
				.setTitle(mCultureInfo.GetResString("menu_resolution"))
				.setSingleChoiceItems(
						items,
						iSelected,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								if(mCamera != null && mCamera.getOptions() != null) {
									// The display name at index which and the value from
									// getResolution(which) must come from the same position,
									// because the value stored in the profile may differ from the
									// label the user saw.
									mCamera.getProfile().setResolution(mCamera.getOptions().getResolution(which));
								} else {
									mCamera.getProfile().setResolution(getResources().getStringArray(R.array.resolutions)[which]);
								}
								reconnect();
							}
						})
				.setNegativeButton(mCultureInfo.GetResString("dialog_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
	}

	/**
	 * Works like the resolution dialog, but falls back to the resources array also when the
	 * options carry no channel names. Matching here is exact, not case-insensitive.
	 */
	private void showChannelDialog() {
		String[] items = null;
		if(mCamera != null && mCamera.getOptions() != null && mCamera.getOptions().getVideoChannelNames() != null) {
			items = mCamera.getOptions().getVideoChannelNames();
		} else {
			items = getResources().getStringArray(R.array.channels);
		}
		int iSelected = -1;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(mCamera.getProfile().getChannel())) {
				iSelected = i;
			}
		}

		new AlertDialog.Builder(this)
				.setTitle(mCultureInfo.GetResString("menu_channel"))
				.setSingleChoiceItems(items, iSelected,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								// The same three-part test as when the list was built decides
								// where the value comes from, so which indexes the same source
								// that supplied the labels.
								if(mCamera != null && mCamera.getOptions() != null && mCamera.getOptions().getVideoChannelNames() != null) {
									mCamera.getProfile().setChannel(mCamera.getOptions().getVideoChannel(which));
								} else {
									mCamera.getProfile().setChannel(getResources().getStringArray(R.array.channels)[which]);
								}
								reconnect();
							}
						})
				.setNegativeButton(mCultureInfo.GetResString("dialog_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
	}

	/**
	 * The list holds seven fixed commands and then one "P<n>:<name>" entry per preset, and it is
	 * filled only when the options have a preset array. The order of the seven labels must match
	 * the items array in the click handler, because the clicked index picks the Dir value.
	 */
	private void showPTZDialog() {
		List<String> list = new ArrayList<String>();
		if (mCamera.getOptions() != null && mCamera.getOptions().getPreset() != null) {
			String[] saPreset = mCamera.getOptions().getPreset();
			list.add(mCultureInfo.GetResString("ptz_home"));
			list.add(mCultureInfo.GetResString("ptz_left"));
			list.add(mCultureInfo.GetResString("ptz_right"));
			list.add(mCultureInfo.GetResString("ptz_up"));
			list.add(mCultureInfo.GetResString("ptz_down"));
			list.add(mCultureInfo.GetResString("ptz_zoom_in"));
			list.add(mCultureInfo.GetResString("ptz_zoom_out"));
			if (saPreset != null) {
				for (int i = 0; i < saPreset.length; i++) {
					list.add("P" + (i + 1) + ":" + saPreset[i]);
				}
			}
		}
		String[] saPtz = new String[list.size()];
		list.toArray(saPtz);
		new AlertDialog.Builder(this)
				.setTitle(mCultureInfo.GetResString("ptz_title"))
				.setItems(saPtz,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String[] items = { "Home", "Left", "Right",
										"Up", "Down", "ZoomIn",
										"ZoomOut" };
								String sCmd = items[0];
								// entries past the fixed commands are presets
								if (which < items.length) {
									sCmd = items[which];
								} else {
									// Worked case: with seven fixed commands, which = 8 gives 8 -
									// 7 + 1 = 2, so Dir=Point2 is sent, matching the entry
									// labelled "P2:".
									sCmd = "Point"
											+ (which - items.length + 1);
								}
								StringBuilder sb = new StringBuilder();
								sb.append("http://");
								sb.append(mCamera.getSiteInfo().getIp());
								sb.append(":");
								sb.append(mCamera.getSiteInfo().getPort());
								sb.append("/SetPTZ.cgi?");
								sb.append("Dir=");
								sb.append(sCmd);
								sb.append("&");
								sb.append("CH=");
								sb.append(mCamera.getProfile().getChannel());
								sb.append("&");
								sb.append("Size=");
								sb.append(mCamera.getProfile()
										.getResolution());
								Log.i(TAG, sb.toString());
								new AsyncSender(mCamera, sb.toString());
							}
						})
				.setNegativeButton(mCultureInfo.GetResString("dialog_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
	}

	/**
	 * Shows one checkbox per GPIO output from the options' boolean array. Each label is
	 * "ViewerMenuGPIO<n>" from CultureInfo, or "menu_gpio" plus the number when that string is
	 * empty. With no options or no array the dialog has no items.
	 */
	private void showGpioDialog() {
		boolean[] baValues = null;
		int iLen = 0;
		if (mCamera != null && mCamera.getOptions() != null) {
			baValues = mCamera.getOptions().getGpio();
			if (baValues != null) {
				iLen = baValues.length;
			}
		}
		String[] items = new String[iLen];
		for (int i = 0; i < iLen; i++) {
			String sGPIO = mCultureInfo.GetResString("ViewerMenuGPIO"
					+ (i + 1));
			if (sGPIO.length() == 0) {
				sGPIO = mCultureInfo.GetResString("menu_gpio");
				sGPIO += " " + (i + 1);
			}
			items[i] = sGPIO;
		}
		new AlertDialog.Builder(this)
				.setTitle(mCultureInfo.GetResString("menu_gpio"))
				.setMultiChoiceItems(
						items,
						baValues,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// A checkbox change is written straight into the array that
								// getGpio returns, and the OK handler later reads that array to
								// build the request.
								if (mCamera != null
										&& mCamera.getOptions() != null
										&& mCamera.getOptions().getGpio() != null) {
									mCamera.getOptions().getGpio()[which] = isChecked;
								}
							}
						})
				.setPositiveButton(mCultureInfo.GetResString("dialog_ok"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								boolean[] items = null;
								if (mCamera != null
										&& mCamera.getOptions() != null) {
									items = mCamera.getOptions().getGpio();
								}
								if (items != null) {
									String sCmd;
									StringBuilder sb = new StringBuilder();
									// Each output becomes OutNSTA=1 or 0, joined by "&", e.g.
									// [true, false] gives "Out1STA=1&Out2STA=0".
									for (int i = 0; i < items.length; i++) {
										if (i > 0) {
											sb.append("&");
										}
										sb.append("Out");
										sb.append(i + 1);
										sb.append("STA=");
										sb.append(items[i] ? "1" : "0");
									}
									sCmd = sb.toString();
									sb = new StringBuilder();
									sb.append("http://");
									sb.append(mCamera.getSiteInfo().getIp());
									sb.append(":");
									sb.append(mCamera.getSiteInfo().getPort());
									sb.append("/SetGPIO.cgi?");
									sb.append("CH=");
									sb.append(mCamera.getProfile()
											.getChannel());
									sb.append(sCmd.length() > 0
											&& sCmd.charAt(0) != '&' ? "&" : "");
									sb.append(sCmd);
									Log.i(TAG, sb.toString());
									new AsyncSender(mCamera, sb.toString());
								}
							}
						})
				.setNegativeButton(mCultureInfo.GetResString("dialog_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
	}

	/**
	 * Each entry of getGpioCustomer is a ready-made query fragment, and picking an item sends that
	 * entry as is. The labels use the same naming scheme as the checkbox GPIO dialog.
	 */
	private void showGpioCustomerDialog() {
		String[] items = null;
		int iLen = 0;
		if (mCamera != null && mCamera.getOptions() != null) {
			items = mCamera.getOptions().getGpioCustomer();
			if (items != null) {
				iLen = items.length;
			}
		}
		items = new String[iLen];
		for (int i = 0; i < iLen; i++) {
			String sGPIO = mCultureInfo.GetResString("ViewerMenuGPIO"
					+ (i + 1));
			if (sGPIO.length() == 0) {
				sGPIO = mCultureInfo.GetResString("menu_gpio");
				sGPIO += " " + (i + 1);
			}
			items[i] = sGPIO;
		}
		new AlertDialog.Builder(this)
				.setTitle(mCultureInfo.GetResString("menu_gpio"))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fragments are read again at click time, and which is bounds-checked
						// against that array before it is used.
						String[] items = null;
						if (mCamera != null
								&& mCamera.getOptions() != null) {
							items = mCamera.getOptions().getGpioCustomer();
						}
						if (items != null) {
							if (which < items.length) {
								String sCmd = items[which];
								StringBuilder sb = new StringBuilder();
								sb.append("http://");
								sb.append(mCamera.getSiteInfo().getIp());
								sb.append(":");
								sb.append(mCamera.getSiteInfo().getPort());
								sb.append("/SetGPIO.cgi?");
								sb.append("CH=");
								sb.append(mCamera.getProfile().getChannel());
								// For example, the fragment "Out1STA=1" is sent as
								// "...CH=c&Out1STA=1", while "&Out1STA=1" is appended unchanged so
								// no "&" is doubled.
								sb.append(sCmd.length() > 0
										&& sCmd.charAt(0) != '&' ? "&" : "");
								sb.append(sCmd);
								Log.i(TAG, sb.toString());
								new AsyncSender(mCamera, sb.toString());
							}
						}
					}

				})
				.setNegativeButton(mCultureInfo.GetResString("dialog_cancel"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
	}

	/**
	 * A modal alert with only an OK button, used by processErrorMessage for the error codes that
	 * deserve one.
	 */
	private void showErrorDialog(String errMsg) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(mCultureInfo.GetResString("dialog_error"))
				.setMessage(errMsg)
				.setPositiveButton(mCultureInfo.GetResString("dialog_ok"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
	}

	/**
	 * The menu starts empty here, and onPrepareOptionsMenu fills it each time it is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Menu picks reuse the same actions as the toolbar. PTZ and GPIO are checked again against the
	 * options, and a snapshot is taken only while video is connected.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case MENU_ITEM_VIDEO_CONNECT:
			videoConnect();
			break;
		case MENU_ITEM_VIDEO_DISCONNECT:
			videoDisconnect();
			break;
		case MENU_ITEM_BACK:
			videoDisconnect();
			finish();
			break;
		case MENU_ITEM_SITE:
			showSiteDialog();
			break;
		case MENU_ITEM_RESOLUTION:
			showResolutionDialog();
			break;
		case MENU_ITEM_CHANNEL:
			showChannelDialog();
			break;
		case MENU_ITEM_PTZ:
			if (mCamera != null && mCamera.getOptions() != null
					&& mCamera.getOptions().isSupportPTZ()) {
				showPTZDialog();
			}
			break;
		case MENU_ITEM_FIT_TO_SCREEN:
			// Reusing the toolbar listener keeps the menu and the button on the same tag, so the
			// two never disagree about the fit-to-screen state.
			btnOnClick.onClick(btnFitScreen);
			break;
		case MENU_ITEM_SNAPSHOT:
			if(videoConnected()) {
				SaveImage();
			}
			break;
		case MENU_ITEM_AUDIO_CONNECT:
			audioConnect();
			break;
		case MENU_ITEM_AUDIO_DISCONNECT:
			audioDisconnect();
			break;
		case MENU_ITEM_GPIO:
			if (mCamera != null && mCamera.getOptions() != null
					&& mCamera.getOptions().isSupportGPIO()) {
				// A customer GPIO list, when present, is shown instead of the checkbox dialog.
				if (mCamera.getOptions().getGpioCustomer() != null) {
					showGpioCustomerDialog();
				} else {
					showGpioDialog();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Writes the last received frame as a JPEG at quality 80 into the folder from preferences,
	 * named by local time to the second plus ".jpg". It does nothing when no frame has arrived
	 * yet.
	 */
	private void SaveImage() {
		if (mImg != null) {
			String fileName = null;
			boolean bSuccess = false;
			FileOutputStream fos = null;
			try {
				SharedPreferences sharedPref = getSharedPreferences(
					Globals.PREF_NAME, Context.MODE_PRIVATE);
				String path = sharedPref.getString(Globals.SNAPSHOT_PATH, Globals.SNAPSHOT_PATH_DEFAULT);
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMdd_HHmmss");
				fileName = dateFormat.format(date);
				fileName += ".jpg";
				Log.i(TAG, fileName);
				File folder = new File(path);
				// Only a missing folder is created here; a folder that already exists is used as
				// is.
				if (folder.exists() == false) {
					folder.mkdir();
				}
				File file = new File(folder.getAbsolutePath() + File.separator + fileName);
				file.createNewFile();
				fos = new FileOutputStream(file);
				int percent = 80;
				// bSuccess is true only when compress reports success, and any exception skips
				// straight to catch with bSuccess still false, so the toast then says the save
				// failed.
				bSuccess = mImg.compress(Bitmap.CompressFormat.JPEG, percent, fos);
				fos.flush();
				fos.close();
				// Clearing fos after a normal close keeps the finally block from closing the
				// stream a second time. The finally block only closes it when an exception left it
				// open.
				fos = null;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			if (bSuccess) {
				Toast.makeText(this, "Save Image to " + fileName,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "Save Image fail", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Connected here only means a pump object exists, not that frames are actually arriving.
	 */
	public boolean videoConnected() {
		return mVideoPump != null;
	}

	public boolean audioConnected() {
		return mAudioPump != null;
	}

	/**
	 * Used after a site, resolution or channel change. Each stream restarts only if it was
	 * running, so the new receiver is built from the updated mCamera.
	 */
	public void reconnect() {
		videoReconnect();
		audioReconnect();
	}

	public void audioReconnect() {
		if (audioConnected()) {
			audioDisconnect();
			audioConnect();
		}
	}

	public void videoReconnect() {
		if (videoConnected()) {
			videoDisconnect();
			videoConnect();
		}
	}

	/**
	 * Does nothing while a pump exists. Otherwise the tag and icon switch to running first, and
	 * the receiver and pump share mVideoEvent so both data and action messages reach the same
	 * handler.
	 */
	public void videoConnect() {
		if(mVideoPump == null) {
			btnVideo.setTag(true);
			btnVideo.setImageResource(R.drawable.btn_connect_running);
			VideoReceiver newReceiver = new VideoReceiver(mCamera);
			newReceiver.setEventHandler(mVideoEvent);
			mVideoPump = new Activator(newReceiver);
			mVideoPump.setEventHandler(mVideoEvent);
			mVideoPump.start();
		}
	}

	/**
	 * After terminate the field is cleared at once, so a later ACTION_END from this pump no longer
	 * matches mVideoPump and is ignored by the handler.
	 */
	public void videoDisconnect() {
		if (mVideoPump != null) {
			btnVideo.setTag(null);
			btnVideo.setImageResource(R.drawable.btn_connect);
			mVideoPump.terminate();
			mVideoPump = null;
		}
	}

	/**
	 * Audio starts only when the camera's options report audio support and no audio pump is
	 * running. Before any options are known, calling this does nothing.
	 */
	public void audioConnect() {
		if (mCamera.getOptions() != null
				&& mCamera.getOptions().isSupportAudio() && mAudioPump == null) {
			btnAudio.setTag(true);
			btnAudio.setImageResource(R.drawable.btn_audio_running);
			btnAudio.invalidate();
			AudioReceiver newReceiver = new AudioReceiver(mCamera);
			newReceiver.setEventHandler(mAudioEvent);
			mAudioPump = new Activator(newReceiver);
			mAudioPump.setEventHandler(mAudioEvent);
			mAudioPump.start();
		}
	}

	/**
	 * Like videoDisconnect, this resets the button tag and icon so the next toolbar click starts
	 * audio again.
	 */
	public void audioDisconnect() {
		if (mAudioPump != null) {
			btnAudio.setTag(null);
			btnAudio.setImageResource(R.drawable.btn_audio);
			mAudioPump.terminate();
			mAudioPump = null;
		}
	}

	/**
	 * Rebuilt every time the menu opens: removing group Menu.FIRST first keeps items from piling
	 * up. The connected branch offers disconnect and snapshot, while the disconnected branch
	 * offers connect and leaves snapshot out.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.removeGroup(Menu.FIRST);
		if (videoConnected()) {
			menu.add(Menu.FIRST, MENU_ITEM_VIDEO_DISCONNECT, 0, mCultureInfo.GetResString("menu_video_disconnect"));
			if (mCamera.getOptions() != null
					&& mCamera.getOptions().isSupportAudio()) {
				if (audioConnected()) {
					menu.add(Menu.FIRST, MENU_ITEM_AUDIO_DISCONNECT, 0, mCultureInfo.GetResString("menu_audio_disconnect"));
				} else {
					menu.add(Menu.FIRST, MENU_ITEM_AUDIO_CONNECT, 0, mCultureInfo.GetResString("menu_audio_connect"));
				}
			}
			menu.add(Menu.FIRST, MENU_ITEM_SITE, 0, mCultureInfo.GetResString("menu_site"));
			menu.add(Menu.FIRST, MENU_ITEM_RESOLUTION, 0, mCultureInfo.GetResString("menu_resolution"));
			menu.add(Menu.FIRST, MENU_ITEM_CHANNEL, 0, mCultureInfo.GetResString("menu_channel"));
			if(mCamera.getOptions() != null && mCamera.getOptions().isSupportPTZ()) {
				menu.add(Menu.FIRST, MENU_ITEM_PTZ, 0, mCultureInfo.GetResString("menu_ptz"));
			}
			if (mCamera.getOptions() != null && mCamera.getOptions().isSupportGPIO()) {
				menu.add(Menu.FIRST, MENU_ITEM_GPIO, 0, mCultureInfo.GetResString("menu_gpio"));
			}
			menu.add(Menu.FIRST, MENU_ITEM_FIT_TO_SCREEN, 0, mCultureInfo.GetResString("menu_fit_to_screen"));
			menu.add(Menu.FIRST, MENU_ITEM_SNAPSHOT, 0, mCultureInfo.GetResString("menu_snapshot"));
		} else {
			menu.add(Menu.FIRST, MENU_ITEM_VIDEO_CONNECT, 0, mCultureInfo.GetResString("menu_video_connect"));
			if (mCamera.getOptions() != null
					&& mCamera.getOptions().isSupportAudio()) {
				if (audioConnected()) {
					menu.add(Menu.FIRST, MENU_ITEM_AUDIO_DISCONNECT, 0, mCultureInfo.GetResString("menu_audio_disconnect"));
				} else {
					menu.add(Menu.FIRST, MENU_ITEM_AUDIO_CONNECT, 0, mCultureInfo.GetResString("menu_audio_connect"));
				}
			}
			menu.add(Menu.FIRST, MENU_ITEM_SITE, 0, mCultureInfo.GetResString("menu_site"));
			menu.add(Menu.FIRST, MENU_ITEM_RESOLUTION, 0, mCultureInfo.GetResString("menu_resolution"));
			menu.add(Menu.FIRST, MENU_ITEM_CHANNEL, 0, mCultureInfo.GetResString("menu_channel"));
			if(mCamera.getOptions() != null && mCamera.getOptions().isSupportPTZ()) {
				menu.add(Menu.FIRST, MENU_ITEM_PTZ, 0, mCultureInfo.GetResString("menu_ptz"));
			}
			if (mCamera.getOptions() != null && mCamera.getOptions().isSupportGPIO()) {
				menu.add(Menu.FIRST, MENU_ITEM_GPIO, 0, mCultureInfo.GetResString("menu_gpio"));
			}
			menu.add(Menu.FIRST, MENU_ITEM_FIT_TO_SCREEN, 0, mCultureInfo.GetResString("menu_fit_to_screen"));
		}
		return true;
	}

	/**
	 * EventTypes.ACTION carries an Activator action in arg2 and EventTypes.ERROR an error code.
	 */
	class AudioEventHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == EventTypes.ACTION) {
				switch (msg.arg2) {
				case Activator.ACTION_END:
					// ACTION_END stops the stream only if it came from the current pump. A late
					// message from an earlier pump must not tear down a newer connection.
					if (mAudioPump == msg.obj) {
						audioDisconnect();
					}
					break;
				default:
					break;
				}
			} else if (msg.what == EventTypes.ERROR) {
				// Audio errors go through the same path as video errors.
				processErrorMessage(msg.arg2, msg.obj);
			}
		}
	}

	/**
	 * Runs on the UI thread and turns receiver and pump messages into view updates. DATA carries a
	 * Bitmap in obj, and ACTION carries an Activator action in arg2.
	 */
	class VideoEventHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == EventTypes.DATA) {
				try {
					mCameraView.setBackgroundColor(0);
					// Keeping the frame in mImg is what lets SaveImage write the picture currently
					// on screen.
					mImg = (Bitmap) msg.obj;
					mCameraView.setImageBitmap(mImg);
				} catch (Exception ex) {
					Log.i(TAG, ex.toString());
				}
			} else if (msg.what == EventTypes.ACTION) {
				switch (msg.arg2) {
				case Activator.ACTION_END:
					// Only the current pump's end tears down the connection, but the image is
					// cleared for any ended pump.
					if (mVideoPump == msg.obj) {
						videoDisconnect();
					}
					mCameraView.setImageBitmap(null);
					break;
				case Activator.ACTION_CONNECT:
					mMessageView.setText(mCultureInfo.GetResString("msg_connect"));
					break;
				case Activator.ACTION_CONNECTING:
					mMessageView.setText(mCultureInfo.GetResString("msg_connecting"));
					mMessageView.setText(null);
					break;
				// Re-runs EnableSupport so the buttons follow the options mCamera holds at this
				// point.
				case Activator.ACTION_GET_INFO:
					mMessageView.setText(mCultureInfo.GetResString("msg_init"));
					EnableSupport();
					break;
				case Activator.ACTION_DISCONNECT:
					mCameraView.setImageBitmap(null);
					mMessageView.setText(mCultureInfo.GetResString("msg_disconnect"));
					break;
				// The retry message text is followed by whatever object the pump put in obj.
				case Activator.ACTION_RETRY:
					String value = mCultureInfo.GetResString("msg_retry");
					value += msg.obj;
					mMessageView.setText(value);
					break;
				default:
					break;
				}
			} else if (msg.what == EventTypes.ERROR) {
				processErrorMessage(msg.arg2, msg.obj);
			}
		}
	}

	/**
	 * Turns an error code into localized text. Codes strictly between HTTP_RECONNECT and
	 * ERR_GENERAL open a modal dialog, all other codes only replace the status line, and a null
	 * message is just logged.
	 */
	public void processErrorMessage(int errCode, Object obj) {
		String sErrorMsg = ErrorCodes.getErrorMessage(mCultureInfo, errCode, obj);
		Log.e(TAG, "ERR=" + sErrorMsg);
		if (sErrorMsg != null) {
			if (ErrorCodes.ERR_GENERAL > errCode && errCode > ErrorCodes.HTTP_RECONNECT) {
				showErrorDialog(sErrorMsg);
			} else {
				mMessageView.setText(sErrorMsg);
			}
		}
	}

	/**
	 * Both disconnect calls are no-ops if onPause or onStop already stopped the streams.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		videoDisconnect();
		audioDisconnect();
	}
}
