/*
 * Main screen, a TabActivity. It logs the package version and the platform build values, and it
 * adds the version name to the window title. It loads the language through CultureInfo, then
 * builds three tabs that host the site list, the image viewer and the settings activities. Last,
 * it opens the tab named by the launching intent's "tab" extra.
 */
package tw.com.selsalix;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

public class Main extends TabActivity {
	
	private static final String TAG = "Main";
	
	/**
	 * TAB_NAME is the intent extra key; the other three are the tab tags it may name.
	 */
	public static final String TAB_NAME    = "tab";
	public static final String TAB_SITE    = "Site";
	public static final String TAB_PHOTO   = "Photo";
	public static final String TAB_SETTING = "Setting";
	
	private CultureInfo mCultureInfo = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        PackageInfo pinfo = null;
		  try 
		  {
			  pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		  } 
		  catch (PackageManager.NameNotFoundException e1) 
		  {
			 e1.printStackTrace();
		  }
		  
		  // If the package lookup failed, pinfo is null and the title stays unchanged.
		  if (pinfo != null)
		  {
			  Log.i(TAG, "versionCode="+pinfo.versionCode);
			  Log.i(TAG, "versionName="+pinfo.versionName);
			  setTitle(getTitle() + "  " + pinfo.versionName);
		  }
		  
		  Log.i(TAG,  "SDK="+Build.VERSION.SDK );
		  Log.i(TAG,  "RELEASE="+Build.VERSION.RELEASE);
		  Log.i(TAG,  "INCREMENTAL="+Build.VERSION.INCREMENTAL);

		  // The language is loaded before the tab labels below are read through GetResString.
		  mCultureInfo = new CultureInfo(this);
		  mCultureInfo.loadLanguage();
		  
        TabHost tabHost = getTabHost();
        TabHost.TabSpec spec;
        Intent intent = null;

        // Tab for Site
        intent = new Intent(this, SiteListView.class);
        // Each tab runs a whole activity through its Intent, with a localized label and an icon.
        // The tag given to newTabSpec is what the final setCurrentTabByTag matches.
        spec = tabHost.newTabSpec(TAB_SITE).setIndicator(
        	mCultureInfo.GetResString("main_site"),
            getResources().getDrawable(R.drawable.tab_site)).setContent(intent);
        tabHost.addTab(spec);

        // Tab for Photo
        intent = new Intent(this, ImageViewer.class);
        spec = tabHost.newTabSpec(TAB_PHOTO).setIndicator(
        	 mCultureInfo.GetResString("main_photo"),
            getResources().getDrawable(R.drawable.tab_photo)).setContent(intent);
        tabHost.addTab(spec);

        // Tab for Setting
        intent = new Intent(this, SettingView.class);
        spec = tabHost.newTabSpec(TAB_SETTING).setIndicator(
        	mCultureInfo.GetResString("main_setting"),
            getResources().getDrawable(R.drawable.tab_setting)).setContent(intent);
        tabHost.addTab(spec);

        // 获取要显示的tab
        String tag = getIntent().getStringExtra(TAB_NAME);
        
        // 切换到指定的tab
        tabHost.setCurrentTabByTag(tag);
    }
}
