/*
 * Lists the camera sites stored by CameraProvider and routes taps and menus to viewing, adding,
 * editing or deleting them. Each row is a HashMap that getItemMap reads back by position. Its keys
 * ("_id", "name", "ip", "port", "account", "password", "resolution", "channel", plus "IP_PORT" for
 * the subtitle) must match what the provider builds. Add and edit open SiteSettingView for a
 * result, and any RESULT_OK rebuilds the adapter from the provider. Delete rebuilds the adapter
 * itself when the provider reports success.
 */
package tw.com.selsalix;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

import tw.com.selsalix.camera.Camera;
import tw.com.selsalix.camera.Profile;
import tw.com.selsalix.camera.SiteInfo;

public class SiteListView extends ListActivity {
	public static final String TAG = "CameraList";

	/**
	 * Both menu handlers use these ids, so any of them can be dispatched from either menu.
	 */
	public static final int MENU_ITEM_INSERT = Menu.FIRST;
	public static final int MENU_ITEM_DELETE = Menu.FIRST + 1;
	public static final int MENU_ITEM_EDIT = Menu.FIRST + 2;
	public static final int MENU_ITEM_BACK = Menu.FIRST + 3;
	
	private ImageButton buttonAdd;
	
	public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.site_list);
        
        buttonAdd = (ImageButton) findViewById(R.id.site_list_add);
        buttonAdd.setOnClickListener(btnOnClick);
        
        ListView listView = getListView();
        // Registering this activity as the listener routes long presses on rows to
        // onCreateContextMenu below.
        listView.setOnCreateContextMenuListener(this);
        
        setListAdapter(getList());
    }
	
	public ListAdapter getList() {
		// The provider is opened only for this query and closed once the maps are returned. The
		// adapter keeps the list, not the provider.
		CameraProvider provider = new CameraProvider(this);
		List<HashMap<String, String>> maps = provider.getCameras();
		provider.close();

		// Only "name" and "IP_PORT" are displayed, in the two text lines of the built-in two-line
		// row. The other keys stay in each map for tap, edit and delete handling.
		ListAdapter adapter = new SimpleAdapter(this, maps,
				android.R.layout.simple_list_item_2, new String[] { "name",
						"IP_PORT" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		
		return adapter;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ListAdapter adapter = getListAdapter();
		
		Intent intent = new Intent(this, LiveView.class);
		HashMap<String, String> map = getItemMap(adapter, position);
		
		// The row's strings are split between SiteInfo (connection and login) and Profile
		// (resolution and channel), then bundled into one Camera.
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
		
		// putExtra takes only Serializable or Parcelable objects here, so Camera has to be one of
		// these for this call to compile.
		intent.putExtra("camera", camera);
		
		startActivity(intent);
	}

	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo;
		try {
			// A menu info that is not an adapter row info is logged, and no items are added.
			adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		
		// Check if there any items in this list
		HashMap<String, String> map = getItemMap(getListAdapter(), adapterMenuInfo.position);
		if (map != null) {
			// The row's name becomes the menu header, and edit and delete act on this long-pressed
			// row.
			menu.setHeaderTitle(map.get("name"));
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}
		
		switch (item.getItemId()) {
			case MENU_ITEM_INSERT:
				doAdd();
				break;
			case MENU_ITEM_DELETE:
				// info.position is the long-pressed row, independent of the list's current
				// selection.
				doDelete(info.position);
				break;
			case MENU_ITEM_EDIT:
				doEdit(info.position);
				break;
			case MENU_ITEM_BACK:
				setResult(RESULT_OK);
				finish();
				break;
		}
		return true;
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Insert is in group Menu.NONE, so the group removal in onPrepareOptionsMenu leaves it in
		// place.
		menu.add(Menu.NONE, MENU_ITEM_INSERT, 0, R.string.menu_add).setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean visible = getListAdapter().getCount() > 0;
		// This runs before every menu display. Removing group Menu.FIRST first stops edit and
		// delete from being added again each time, and leaves them hidden while the list is empty.
		menu.removeGroup(Menu.FIRST);

		if (visible) {
			menu.add(Menu.FIRST, MENU_ITEM_EDIT, 0, R.string.menu_edit).setIcon(android.R.drawable.ic_menu_edit);
			menu.add(Menu.FIRST, MENU_ITEM_DELETE, 0, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
		}
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case MENU_ITEM_INSERT:
				doAdd();
				break;
			case MENU_ITEM_DELETE:
				// getSelectedItemPosition returns -1 when no row is selected, for example in touch
				// mode, and doDelete and doEdit then do nothing.
				doDelete(this.getSelectedItemPosition());
				break;
			case MENU_ITEM_EDIT:
				doEdit(this.getSelectedItemPosition());
				break;
			case MENU_ITEM_BACK:
				setResult(RESULT_OK);
				finish();
		}
		return true;
	}
	
	private View.OnClickListener btnOnClick = new View.OnClickListener() {
	    public void onClick(View view) {
	    	doAdd();
	    }
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			// This switches on the result code, not the request code. Add (1) and edit (3) both
			// reload the list after RESULT_OK, and any other result leaves the list as it is.
			switch (resultCode) {
				case RESULT_OK:
					setListAdapter(getList());
					break;
			}
	}
	
	public void doAdd() {
		Intent intent = new Intent(this, SiteSettingView.class);
		startActivityForResult(intent, 1);
	}
	
	public void doEdit(int mPosition) {
		ListAdapter adapter = getListAdapter();
		// The guard covers the -1 "no selection" position and an empty list.
		if(mPosition > -1 && adapter.getCount() > 0) {
			Intent intent = new Intent(this, SiteSettingView.class);
			HashMap<String, String> map = getItemMap(adapter, mPosition);

			// Each field is sent as a string extra under the same key it has in the row map.
			intent.putExtra("_id", map.get("_id"));
			intent.putExtra("name", map.get("name"));
			intent.putExtra("ip", map.get("ip"));
			intent.putExtra("port", map.get("port"));
			intent.putExtra("account", map.get("account"));
			intent.putExtra("password", map.get("password"));
			intent.putExtra("resolution", map.get("resolution"));
			intent.putExtra("channel", map.get("channel"));
			
			// Request code 3 marks this as an edit and add uses 1, though onActivityResult looks
			// only at the result code.
			startActivityForResult(intent, 3);
		}
	}
	
	public void doDelete(int mPosition) {
		ListAdapter adapter = getListAdapter();
		if(mPosition > -1 && adapter.getCount() > 0) {
			HashMap<String, String> map = getItemMap(adapter, mPosition);
			CameraProvider provider = new CameraProvider(this);
			// The row is deleted by its "_id". The list is rebuilt only when the provider reports
			// success, so a failed delete leaves the rows as shown.
			boolean bResult = provider.delete(map.get("_id"));
			if (bResult)
				setListAdapter(getList());
		}
	}
	
	private HashMap<String, String> getItemMap(ListAdapter adapter, int mPosition) {
		// SimpleAdapter.getItem returns the map at that position from the list passed in getList,
		// so this unchecked cast holds for adapters built there.
		return (HashMap<String, String>) adapter.getItem(mPosition);
	}
}
