package tw.com.selsalix.camera;

import java.io.Serializable;

/**
 * The stream asked for: resolution (e.g. "VGA" or "vga") and video channel (e.g. "1").
 */
public class Profile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mResolution	= null;
	private String mChannel		= null;

	public String getResolution() {
		return mResolution;
	}

	public void setResolution(String resolution) {
		this.mResolution = resolution;
	}

	public String getChannel() {
		return mChannel;
	}

	public void setChannel(String channel) {
		this.mChannel = channel;
	}
}
