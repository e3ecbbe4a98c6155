/*
 * Serializable holder that groups a camera's profile, site information and options; each reference
 * starts null and changes only through its setter, which stores the given object without checks or
 * copying.
 */
package tw.com.selsalix.camera;

import java.io.Serializable;

public class Camera implements Serializable {
	private static final long serialVersionUID = -3010351940820535770L;

	private Profile 	mProfile	= null;
	private SiteInfo	mSiteInfo	= null;
	private Options		mOptions	= null;
	
	public Camera() {}
	
	public Profile getProfile() {
		return mProfile;
	}

	public void setProfile(Profile profile) {
		this.mProfile = profile;
	}
	
	public SiteInfo getSiteInfo() {
		return mSiteInfo;
	}

	public void setSiteInfo(SiteInfo siteInfo) {
		this.mSiteInfo = siteInfo;
	}
	
	public Options getOptions() {
		return mOptions;
	}

	public void setOptions(Options options) {
		this.mOptions = options;
	}

}
