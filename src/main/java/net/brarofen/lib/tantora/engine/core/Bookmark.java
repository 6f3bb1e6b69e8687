/*
 * A Serializable bookmark holding its own uid, the uid of the owning account, a name, a URL and a
 * shared flag. Nothing is assigned at construction, so uid and ownerUid stay null until their
 * setters are called.
 */
package net.brarofen.lib.tantora.engine.core;

import java.io.Serializable;

/**
 * ブックマーク。shared ならほかのアカウントにも見える。
 */
public class Bookmark implements Serializable {

	/**
	 * Fixed so bookmarks stored inside saved accounts still load.
	 */
	private static final long serialVersionUID = 1L;

	private String uid;
	private String ownerUid;
	private String name;
	private String url;
	private boolean shared;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getOwnerUid() {
		return ownerUid;
	}

	public void setOwnerUid(String ownerUid) {
		this.ownerUid = ownerUid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}
}
