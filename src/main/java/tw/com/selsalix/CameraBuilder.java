/*
 * Turns one camera row map, as returned by CameraProvider.getCameras, into a Camera: connection
 * fields go into a SiteInfo, and resolution and channel into a Profile.
 */
package tw.com.selsalix;

import java.util.HashMap;

import tw.com.selsalix.camera.Camera;
import tw.com.selsalix.camera.Profile;
import tw.com.selsalix.camera.SiteInfo;

public class CameraBuilder {
	/**
	 * Absent keys yield null from HashMap.get and reach the setters as null; the IP_PORT entry is
	 * not used.
	 */
	static public Camera create( final HashMap<String, String> camera ) {
		
		SiteInfo info = new SiteInfo();
		info.setId( camera.get(CameraProvider._ID) );
		info.setName( camera.get(CameraProvider.NAME) );
		info.setIp( camera.get(CameraProvider.IP) );
		info.setPort( camera.get(CameraProvider.PORT) );
		info.setAccount( camera.get(CameraProvider.ACCOUNT) );
		info.setPassword( camera.get(CameraProvider.PASSWORD) );
		
		Profile profile = new Profile();
		profile.setResolution( camera.get(CameraProvider.RESOLUTION) );
		profile.setChannel( camera.get(CameraProvider.CHANNEL) );
		
		Camera c = new Camera();
		c.setSiteInfo(info);
		c.setProfile(profile);
		
		return c;
	}
}
