package net.brarofen.lib.tantora.engine.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 自分（ログインするプレイヤー）の状態と、ゲームへの操作
 */
public class My {

	/** refreshAccountInfo のフラグ: ログインする */
	public static final int FLAG_LOGIN = 1;
	/** マイページ（名前・レベル・アバターURL・ゲージ）と得意技を読む */
	public static final int FLAG_PROFILE = 8;
	/** アバター画像を読む */
	public static final int FLAG_AVATAR = 32;

	/** アクセス制限中 */
	public static final int ERROR_RESTRICTED = -2;
	/** ログインできない */
	public static final int ERROR_LOGIN = -1;
	/** 通信・読み取りの失敗 */
	public static final int ERROR_FETCH = -3;

	private final Account account;
	private final Net net = new Net();
	private boolean needReload = true;
	private Bitmap avatarImage;
	private int level;
	private int hp, hpMax, kiai, kiaiMax, stamina, staminaMax, exp, expMax;
	private List<Skill> skillList = new ArrayList<Skill>();
	private List<PresentItem> presentList = new ArrayList<PresentItem>();

	public My(Account account) {
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}

	public Net getNet() {
		return net;
	}

	public boolean isNeedReload() {
		return needReload;
	}

	public void setNeedReload(boolean needReload) {
		this.needReload = needReload;
	}

	public Bitmap getAvatarImage() {
		return avatarImage;
	}

	public int getLevel() {
		return level;
	}

	public int getHp() {
		return hp;
	}

	public int getHpMax() {
		return hpMax;
	}

	public int getKiai() {
		return kiai;
	}

	public int getKiaiMax() {
		return kiaiMax;
	}

	public int getStamina() {
		return stamina;
	}

	public int getStaminaMax() {
		return staminaMax;
	}

	public int getExp() {
		return exp;
	}

	public int getExpMax() {
		return expMax;
	}

	/** 0 は通常攻撃、その後にセット中の得意技 */
	public List<Skill> getSkillList() {
		return skillList;
	}

	public List<PresentItem> getPresentList() {
		return presentList;
	}

	/**
	 * ログインする。
	 * @return 0、または ERROR_RESTRICTED / ERROR_LOGIN
	 */
	public int login() throws IOException {
		String page = net.login(account.getEmail(), account.getPwd());
		if (page.indexOf("アクセス制限") != -1) {
			return ERROR_RESTRICTED;
		}
		return net.getSid() == null ? ERROR_LOGIN : 0;
	}

	/**
	 * フラグで選んだ情報を読み込む。
	 * @return 0、またはエラーコード
	 */
	public int refreshAccountInfo(int flags) {
		try {
			if ((flags & FLAG_LOGIN) != 0) {
				int rv = login();
				if (rv != 0) {
					return rv;
				}
			}
			if ((flags & FLAG_PROFILE) != 0) {
				refreshStatus();
				refreshSkillList();
			}
			if ((flags & FLAG_AVATAR) != 0 && account.getAvaUrl() != null) {
				byte[] data = net.getBytes(account.getAvaUrl());
				avatarImage = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			return 0;
		} catch (IOException | RuntimeException e) {
			return ERROR_FETCH;
		}
	}

	/**
	 * マイページから名前・レベル・アバターURL・ゲージを読む。
	 */
	public void refreshStatus() throws IOException {
		Document doc = Jsoup.parse(net.get(Net.BASE_URL + "/my"));
		Element profile = doc.selectFirst("#profile");
		if (profile == null) {
			throw new IOException("not logged in");
		}
		account.setName(profile.select(".name").text());
		level = Integer.parseInt(profile.select(".level").text());
		account.setLevel(level);
		account.setAvaUrl(profile.select("img.avatar").attr("src"));
		int[] v;
		v = gauge(doc, "hp");
		hp = v[0];
		hpMax = v[1];
		v = gauge(doc, "stamina");
		stamina = v[0];
		staminaMax = v[1];
		v = gauge(doc, "kiai");
		kiai = v[0];
		kiaiMax = v[1];
		v = gauge(doc, "exp");
		exp = v[0];
		expMax = v[1];
	}

	/** "現在値/最大値" */
	private static int[] gauge(Document doc, String name) {
		String[] s = doc.select("#status ." + name).text().split("/");
		return new int[] { Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()) };
	}

	/**
	 * 得意技設定ページから、セット中の得意技でリストを作り直す。
	 */
	public void refreshSkillList() throws IOException {
		Document doc = Jsoup.parse(net.get(Net.BASE_URL + "/skill/settings"));
		List<Skill> list = new ArrayList<Skill>();
		Skill attack = new Skill();
		attack.skillId = "0";
		attack.skillName = "通常攻撃";
		list.add(attack);
		for (Element option : doc.select("form[name=active_list] select option[selected]")) {
			Skill skill = new Skill();
			skill.skillId = option.attr("value");
			skill.skillName = option.text();
			skill.selected = true;
			list.add(skill);
		}
		skillList = list;
	}
}
