/*
 * A Serializable record of one account: login data, level, avatar URL, and per-account settings
 * such as browser parameters, bookmarks and parts sets. uid is random at creation and has no
 * setter. AccountManager.updateAccount finds an account by it, while import matches by email
 * instead. The list getters return the stored lists themselves, so changes persist only when the
 * account list is saved again.
 */
package net.brarofen.lib.tantora.engine.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ゲームのアカウント（ログイン情報と、アカウントごとに保存するもの）
 */
public class Account implements Serializable {

	/**
	 * A fixed value lets saved lists still load after fields are added. Removing a field or
	 * changing its type can still make reading fail.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String email;
	private String pwd;
	private int level;
	private String avaUrl;
	/**
	 * Deserialization does not run this initializer, so a loaded account keeps its stored uid.
	 * Every newly built account gets a fresh one.
	 */
	private String uid = UUID.randomUUID().toString();
	private BrowserParameter browserParameter = new BrowserParameter();
	/**
	 * Callers change these lists in place through the getters.
	 */
	private List<Bookmark> privateBookmarks = new ArrayList<Bookmark>();
	private List<PartsSet> partsSets = new ArrayList<PartsSet>();
	private List<PartsSet> avatarPartsSets = new ArrayList<PartsSet>();
	private String prevPresendReceiveDateTime;
	/**
	 * Typed Serializable because the whole account is serialized; a value whose graph is not
	 * serializable makes AccountManager's save throw IllegalStateException.
	 */
	private Serializable autoBattleParam;
	private List<String> noRepairList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * The password is part of the serialized record, and so of every saved and exported list.
	 */
	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getAvaUrl() {
		return avaUrl;
	}

	public void setAvaUrl(String avaUrl) {
		this.avaUrl = avaUrl;
	}

	public String getUid() {
		return uid;
	}

	public BrowserParameter getBrowserParameter() {
		return browserParameter;
	}

	public void setBrowserParameter(BrowserParameter browserParameter) {
		this.browserParameter = browserParameter;
	}

	public List<Bookmark> getPrivateBookmarks() {
		return privateBookmarks;
	}

	public List<PartsSet> getPartsSets() {
		return partsSets;
	}

	public List<PartsSet> getAvatarPartsSets() {
		return avatarPartsSets;
	}

	public String getPrevPresendReceiveDateTime() {
		return prevPresendReceiveDateTime;
	}

	public void setPrevPresendReceiveDateTime(String prevPresendReceiveDateTime) {
		this.prevPresendReceiveDateTime = prevPresendReceiveDateTime;
	}

	public void setAutoBattleParam(Serializable autoBattleParam) {
		this.autoBattleParam = autoBattleParam;
	}

	public void setNoRepairList(List<String> noRepairList) {
		this.noRepairList = noRepairList;
	}
}
