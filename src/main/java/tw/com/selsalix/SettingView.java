/*
 * Settings screen with two rows, one for the snapshot folder and one for the language, whose
 * labels come from CultureInfo string keys. The path button opens DirectoryBrowserView for a
 * result, and when it returns the row is refreshed from shared preferences. The language button
 * opens a list dialog that stores the chosen entry's short name and then relaunches Main on the
 * settings tab. mCultureInfo is created and loaded before any label is set, because every text and
 * the language list come from it.
 */
package tw.com.selsalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

public class SettingView extends Activity {
	private static final String TAG = "SettingView";
	
	private static final int DIALOG_LANGUAGE = 1;
	/**
	 * Used as the request code for the directory browser, not as a dialog id.
	 */
	private static final int DIALOG_SET_SNAPSHOT_PATH = 2;
	
	private CultureInfo mCultureInfo = null;
	
	private ImageButton btnPath;
	private TextView textPath;
	private TextView textPathTitle;
	private TextView textPathValue;
	
	private ImageButton btnLanguage;
	private TextView textLanguage;
	private TextView textLanguageTitle;
	private TextView textLanguageValue;
	
	private View.OnClickListener btnPathOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(SettingView.this, DirectoryBrowserView.class);
			startActivityForResult(intent, DIALOG_SET_SNAPSHOT_PATH);
		}
	};
	
	private View.OnClickListener btnLanguageOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			SettingView.this.showDialog(DIALOG_LANGUAGE);
		}
	};
	
	public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	
    	mCultureInfo = new CultureInfo(this);
    	// Loaded before any label is filled, so GetResString and getLanguage reflect the saved
    	// language.
    	mCultureInfo.loadLanguage();
    	
    	setContentView(R.layout.setting);

    	textPath = (TextView) findViewById(R.id.setting_snapshot);
    	textPath.setText(mCultureInfo.GetResString("setting_snapshot"));
    	
    	textPathTitle = (TextView) findViewById(R.id.setting_snapshot_title);
    	textPathTitle.setText(mCultureInfo.GetResString("setting_snapshot_title"));
    	
    	textPathValue = (TextView) findViewById(R.id.setting_snapshot_value);
    	// textPathValue is looked up first because setPath writes into it.
    	setPath();
    	
    	btnPath = (ImageButton) findViewById(R.id.setting_path_button);
    	btnPath.setImageResource(R.drawable.btn_setting);
        btnPath.setOnClickListener(btnPathOnClick);
        
    	textLanguage = (TextView) findViewById(R.id.setting_language);
    	textLanguage.setText(mCultureInfo.GetResString("setting_language"));
    	
    	textLanguageTitle = (TextView) findViewById(R.id.setting_language_title);
    	textLanguageTitle.setText(mCultureInfo.GetResString("setting_language_title"));
    	
    	textLanguageValue = (TextView) findViewById(R.id.setting_language_value);
    	setLanguage();
    	
    	btnLanguage = (ImageButton) findViewById(R.id.setting_language_button);
    	btnLanguage.setImageResource(R.drawable.btn_setting);
        btnLanguage.setOnClickListener(btnLanguageOnClick);
    }
	
	private void setPath(){
		SharedPreferences settings = getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE);
		String path = settings.getString(Globals.SNAPSHOT_PATH, "");
		
		Log.i(TAG, path);

		File f = new File(path);
		// The row shows the stored path only when it names an existing file or directory.
		// Otherwise it shows the localized default label.
		if (!f.exists())
			path = mCultureInfo.GetResString("setting_snapshot_default");
		
		textPathValue.setText(path);
	}
	
	private void setLanguage(){
		// getLanguage is used as an index into getListName, so it has to fall within that array.
		textLanguageValue.setText(mCultureInfo.getListName()[mCultureInfo.getLanguage()]);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This runs on any result code, so a cancelled browse still rereads the preference and
		// redraws the same value.
		switch (requestCode) {
			case DIALOG_SET_SNAPSHOT_PATH:
				setPath();
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_LANGUAGE:
				// The framework caches dialogs built here and reuses them on later showDialog
				// calls, so the item list is fixed when the dialog is first created.
				dialog = new AlertDialog.Builder(SettingView.this)
				.setItems(mCultureInfo.getListName(), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which is the index of the tapped entry in getListName.
								mCultureInfo.setLanguage(which);
					        	
					        	SharedPreferences settings = getSharedPreferences(Globals.PREF_NAME, Context.MODE_PRIVATE);
					        	SharedPreferences.Editor editor = settings.edit();
					        	editor.putString(Globals.LANGUAGE, mCultureInfo.getShortName());
					        	// commit writes synchronously, so the preference is saved before
					        	// the restart below.
					        	editor.commit();
					        	
					        	// Restart the main screen so the new language is applied
					        	finish();
					        	
					        	Intent intent = new Intent(SettingView.this, Main.class);
					        	// Passes TAB_SETTING under Main.TAB_NAME so that the relaunched
					        	// screen can reopen on this tab.
					        	intent.putExtra(Main.TAB_NAME, Main.TAB_SETTING);
					        	startActivity(intent);
							}
						})
				.create();
				break;
			default:
				// Unknown ids fall back to the base Activity, which returns null.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
}
