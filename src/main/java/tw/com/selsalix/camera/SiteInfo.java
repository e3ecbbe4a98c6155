/*
 * Serializable holder for one camera site's id, name, IP, port, account and password, each a
 * String that starts null and is set and read through plain accessors; nothing here parses or
 * checks a value.
 */
package tw.com.selsalix.camera;

import java.io.Serializable;

/**
 * Where a camera is reached and with which credentials; the fields hold the stored row's text.
 */
public class SiteInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mId		= null;
	private String mName	= null;
	private String mIp		= null;
	/**
	 * Port stays text, so no number range or digit check happens at this point.
	 */
	private String mPort	= null;
	private String mAccount	= null;
	private String mPassword	= null;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getIp() {
		return mIp;
	}

	public void setIp(String ip) {
		this.mIp = ip;
	}

	public String getPort() {
		return mPort;
	}

	public void setPort(String port) {
		this.mPort = port;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
}
