/*
 * Shows a form for adding or editing one camera site: name, address, port, login, resolution and
 * channel. onCreate localizes the labels and buttons through CultureInfo, binds the widgets and
 * then calls updateData. updateData fills both spinners from array resources and, when the
 * starting intent carries an "_id" extra, preloads the fields from the other extras. Saving or
 * discarding, from a button or the options menu, goes through the single btnOnClick listener,
 * which inserts or updates through CameraProvider, sets the activity result and finishes.
 */
package tw.com.selsalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class SiteSettingView extends Activity
{
	public static final String TAG = "CameraSetting";
	
	
	public  static final int MENU_ITEM_SAVE = Menu.FIRST;
	public  static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
	public  static final int MENU_ITEM_DISCARD = Menu.FIRST + 2;
	
	/**
	 * Created in onCreate before any label text is set; every GetResString call in this class
	 * depends on it, including the menu built later.
	 */
	private CultureInfo mCultureInfo = null;
	
	/**
	 * Row id of the site being edited; it stays null for a new site, which makes a save insert
	 * instead of update.
	 */
	private String sID;
	
	private TextView mLabelName;
	private TextView mLabelIP;
	private TextView mLabelPort;
	private TextView mLabelAccount;
	private TextView mLabelPassword;
	private TextView mLabelResolution;
	private TextView mLabelChannel;

	private Spinner mSpinnerResolution;
	private Spinner mSpinnerChannel;
	private EditText mEditName;
	private EditText mEditIP;
	private EditText mEditPort;
	private EditText mEditAccount;
	private EditText mEditPassword;
	private Button mButtonSave;
	private Button mButtonDiscard;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mCultureInfo = new CultureInfo(this);
        mCultureInfo.loadLanguage();
        
        sID = null;
        
        setContentView(R.layout.site_setting);
        
        mLabelName = (TextView) findViewById(R.id.site_setting_name);
        mLabelName.setText(mCultureInfo.GetResString("site_setting_name"));
        mLabelIP = (TextView) findViewById(R.id.site_setting_ip);
        mLabelIP.setText(mCultureInfo.GetResString("site_setting_ip"));
        mLabelPort = (TextView) findViewById(R.id.site_setting_port);
        mLabelPort.setText(mCultureInfo.GetResString("site_setting_port"));
        mLabelAccount = (TextView) findViewById(R.id.site_setting_account);
        mLabelAccount.setText(mCultureInfo.GetResString("site_setting_account"));
        mLabelPassword = (TextView) findViewById(R.id.site_setting_password);
        mLabelPassword.setText(mCultureInfo.GetResString("site_setting_password"));
        mLabelResolution = (TextView) findViewById(R.id.site_setting_resolution);
        mLabelResolution.setText(mCultureInfo.GetResString("site_setting_resolution"));
        mLabelChannel = (TextView) findViewById(R.id.site_setting_channel);
        mLabelChannel.setText(mCultureInfo.GetResString("site_setting_channel"));
        
        mSpinnerResolution = (Spinner) findViewById(R.id.site_setting_resolution_spinner);
        mSpinnerChannel = (Spinner) findViewById(R.id.site_setting_channel_spinner);
        mEditName = (EditText) findViewById(R.id.site_setting_name_edit);
        mEditIP = (EditText) findViewById(R.id.site_setting_ip_edit);
        mEditPort = (EditText) findViewById(R.id.site_setting_port_edit);
        mEditAccount = (EditText) findViewById(R.id.site_setting_account_edit);
        mEditPassword = (EditText) findViewById(R.id.site_setting_password_edit);
        mButtonSave = (Button) findViewById(R.id.site_setting_save);
        mButtonSave.setText(mCultureInfo.GetResString("menu_save"));
        
        
        mButtonDiscard = (Button) findViewById(R.id.site_setting_discard);
        mButtonDiscard.setText(mCultureInfo.GetResString("menu_discard"));
       
        mButtonSave.setOnClickListener(btnOnClick);
        mButtonDiscard.setOnClickListener(btnOnClick);
        
        // Must run after the widgets are bound, since it sets spinner adapters and edit text on
        // them.
        updateData();
    }
       
    public void updateData()
    {
    	// Adapters are set before the extras are read so that the setSelection calls below have
    	// positions to select.
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.resolutions, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mSpinnerResolution.setAdapter(adapter);
    	
    	adapter = ArrayAdapter.createFromResource(this, R.array.channels, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mSpinnerChannel.setAdapter(adapter);
    	
    	
    	Intent intent = getIntent();
    	
    	String sValue = intent.getStringExtra("_id");
    	
    	// Without an "_id" extra the form stays blank and sID stays null, so a save creates a new
    	// row.
    	if( sValue!=null )
    	{
    		sID = sValue;
    		
    		sValue = intent.getStringExtra("name");
			mEditName.setText(sValue);
			
			sValue = intent.getStringExtra("ip");
			mEditIP.setText(sValue);
			
			sValue = intent.getStringExtra("port");
			mEditPort.setText(sValue);			
			
			sValue = intent.getStringExtra("account");
			mEditAccount.setText(sValue);
			
			sValue = intent.getStringExtra("password");
			mEditPassword.setText(sValue);
			
			sValue = intent.getStringExtra("resolution");
			
			// Compares every entry case-insensitively without stopping at the first match, so the
			// last matching position wins; with no match the spinner keeps its first position.
			String[] resolutions = getResources().getStringArray(R.array.resolutions);
			int iCount=0;
			for(String resolution:resolutions)
			{
				if( resolution.equalsIgnoreCase(sValue) )
				{
					mSpinnerResolution.setSelection(iCount);
				}
				iCount++;
			}
			sValue = intent.getStringExtra("channel");
			// The channel extra is first used as a numeric position, e.g. "2" selects index 2; a
			// missing or non-numeric value makes parseInt throw. The loop below then overrides
			// that choice with any entry whose text equals the extra.
			mSpinnerChannel.setSelection( Integer.parseInt( sValue ));
			String[] channels = getResources().getStringArray(R.array.channels);
			iCount = 0;
			for(String channel:channels)
			{
				if( channel.equalsIgnoreCase(sValue) )
				{
					mSpinnerChannel.setSelection(iCount);
				}
				iCount++;
			}			
    	}
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);

    	// Only save and discard are added; both are routed to btnOnClick so the menu and the
    	// buttons behave the same.
    	MenuItem mi = menu.add(0, MENU_ITEM_SAVE, 0, mCultureInfo.GetResString("menu_save"));
		mi.setIcon(android.R.drawable.ic_menu_save);
		
		mi = menu.add(0, MENU_ITEM_DISCARD, 0, mCultureInfo.GetResString("menu_discard"));
		mi.setIcon(android.R.drawable.ic_menu_revert);
		
        return true;
    }
    
 	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		super.onOptionsItemSelected(item);

   		// Returns true for every item, including ids this switch does not handle.
   		switch (item.getItemId())
   		{
   	    	case MENU_ITEM_SAVE:
  	    	{
  	    		// Passing the button itself lets the listener's identity check pick the save
  	    		// branch.
  	    		btnOnClick.onClick(mButtonSave);
 	        	break;
   	    	}
   	    	case MENU_ITEM_DISCARD:
   	    	{
   	    		btnOnClick.onClick(mButtonDiscard);
   	    		break;
   	    	}
   	    	default:
   	    	{
   	    		break;
   	    	}
   	  	}
		
   		return true;
    }
 	
 	private View.OnClickListener btnOnClick = new View.OnClickListener() 
 	{
		public void onClick(View v)
		{
			if( v==mButtonSave )
			{
				CameraProvider cp = new CameraProvider(SiteSettingView.this);
				
				boolean bResult;
				
				// Spinner values are stored as their displayed text, not their positions.
				if( sID==null )
				{
					bResult = cp.insert(mEditName.getText().toString(), mEditIP.getText().toString(),
							mEditPort.getText().toString(), mEditAccount.getText().toString(), 
							mEditPassword.getText().toString(), mSpinnerResolution.getSelectedItem().toString(),
							mSpinnerChannel.getSelectedItem().toString());
				}
				else
				{
					bResult = cp.update(sID, mEditName.getText().toString(), mEditIP.getText().toString(),
										mEditPort.getText().toString(), mEditAccount.getText().toString(), 
										mEditPassword.getText().toString(), mSpinnerResolution.getSelectedItem().toString(),
										mSpinnerChannel.getSelectedItem().toString());
				}
				// The provider is closed before the result is set, after both insert and update.
				cp.close();
				// A failed insert or update reports RESULT_CANCELED, the same result a discard
				// gives.
				if( bResult==true )
				{
					SiteSettingView.this.setResult(RESULT_OK);
				}
				else
				{
					SiteSettingView.this.setResult(RESULT_CANCELED);
				}
				SiteSettingView.this.finish();
			}
			else if(v == mButtonDiscard)
			{
				// Nothing is written; the activity only reports cancellation and closes.
				SiteSettingView.this.setResult(RESULT_CANCELED);
				SiteSettingView.this.finish();
			}
		}
 	};

}
