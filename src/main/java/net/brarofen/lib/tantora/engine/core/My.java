package net.brarofen.lib.tantora.engine.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

	/** パーツ（またはアバターパーツ）1つ。stats は攻撃・防御・スピード・気合いの順。 */
	public static class Parts {
		public String id;
		public String slot;
		public int[] stats = new int[4];
		public boolean equipped;
	}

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
		Document doc = page("/my");
		Element profile = doc.selectFirst("#profile");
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
		Document doc = page("/skill/settings");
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

	/** 持っているアイテム: ID → 個数 */
	public Map<String, Integer> loadItems() throws IOException {
		Map<String, Integer> items = new LinkedHashMap<String, Integer>();
		for (Element li : page("/item/list").select("li.item")) {
			items.put(li.attr("data-id"), Integer.parseInt(li.attr("data-num")));
		}
		return items;
	}

	/**
	 * 一発回復。type（0 通常、1 抗争、2 武勇伝）で選んだアイテムリスト（優先順のカンマ区切り）から、
	 * 持っている最初のアイテムを使う。無駄遣いが off なら満タンのゲージには使わない。
	 * forceKiaiMudadukai は気合いだけその制限を外す。
	 */
	public void recover(int type, boolean recoveryHp, boolean recoveryKiai, boolean forceKiaiMudadukai, BrowserParameter param) throws IOException {
		refreshStatus();
		Map<String, Integer> items = loadItems();
		boolean waste = param.isMudadukai();
		if (recoveryHp && param.isRecovery_hp() && (waste || hp < hpMax)) {
			useFirstHeld(new String[] { param.getHp_item_id(), param.getWar_hp_item_id(), param.getHeroic_hp_item_id() }[type], items);
		}
		if (param.isRecovery_stamina() && (waste || stamina < staminaMax)) {
			useFirstHeld(new String[] { param.getStamina_item_id(), param.getWar_stamina_item_id(), param.getHeroic_stamina_item_id() }[type], items);
		}
		if (recoveryKiai && param.isRecovery_kiai() && (waste || forceKiaiMudadukai || kiai < kiaiMax)) {
			useFirstHeld(new String[] { param.getKiai_item_id(), param.getWar_kiai_item_id(), param.getHeroic_kiai_item_id() }[type], items);
		}
		refreshStatus();
	}

	private void useFirstHeld(String itemIds, Map<String, Integer> items) throws IOException {
		for (String id : itemIds.split(",")) {
			Integer n = items.get(id.trim());
			if (n != null && n > 0) {
				net.post(Net.BASE_URL + "/item/use", "item_id", id.trim());
				items.put(id.trim(), n - 1);
				return;
			}
		}
	}

	private static String partsPath(boolean avatar) {
		return avatar ? "/avatar-parts" : "/parts";
	}

	public List<Parts> loadParts(boolean avatar) throws IOException {
		List<Parts> list = new ArrayList<Parts>();
		for (Element li : page(partsPath(avatar) + "/list").select("li.parts")) {
			Parts parts = new Parts();
			parts.id = li.attr("data-id");
			parts.slot = li.attr("data-slot");
			String[] stats = li.attr("data-stats").split(",");
			for (int i = 0; i < 4; i++) {
				parts.stats[i] = Integer.parseInt(stats[i]);
			}
			parts.equipped = "1".equals(li.attr("data-equipped"));
			list.add(parts);
		}
		return list;
	}

	/**
	 * 今の装備を name で覚える（同じ名前があれば置き換える）。
	 */
	public void presetParts(String name, boolean avatar) throws IOException {
		PartsSet set = new PartsSet();
		set.setPartsSetName(name);
		for (Parts parts : loadParts(avatar)) {
			if (parts.equipped) {
				set.getPartsIds().add(parts.id);
			}
		}
		List<PartsSet> sets = avatar ? account.getAvatarPartsSets() : account.getPartsSets();
		for (int i = sets.size() - 1; i >= 0; i--) {
			if (name.equals(sets.get(i).getPartsSetName())) {
				sets.remove(i);
			}
		}
		sets.add(set);
	}

	public void arm(PartsSet set, boolean avatar) throws IOException {
		for (String id : set.getPartsIds()) {
			checked(net.post(Net.BASE_URL + partsPath(avatar) + "/equip", "parts_id", id));
		}
	}

	public void unarmAll(boolean avatar) throws IOException {
		for (Parts parts : loadParts(avatar)) {
			if (parts.equipped) {
				checked(net.post(Net.BASE_URL + partsPath(avatar) + "/unequip", "parts_id", parts.id));
			}
		}
	}

	/**
	 * 部位ごとに、types の順（1 攻撃、2 防御、3 スピード、4 気合い）で比べて一番よいパーツを装備する。
	 */
	public void bestArm(boolean avatar, int... types) throws IOException {
		Map<String, Parts> best = new LinkedHashMap<String, Parts>();
		for (Parts parts : loadParts(avatar)) {
			Parts b = best.get(parts.slot);
			if (b == null || compare(parts, b, types) > 0) {
				best.put(parts.slot, parts);
			}
		}
		for (Parts parts : best.values()) {
			if (!parts.equipped) {
				checked(net.post(Net.BASE_URL + partsPath(avatar) + "/equip", "parts_id", parts.id));
			}
		}
	}

	private static int compare(Parts a, Parts b, int[] types) {
		for (int type : types) {
			int c = Integer.compare(a.stats[type - 1], b.stats[type - 1]);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/** 未確認のカチコミをすべて確認する */
	public void confirmKachikomi() throws IOException {
		for (Element li : page("/kachikomi").select("li.kachikomi[data-confirmed=0]")) {
			checked(net.post(Net.BASE_URL + "/kachikomi/confirm", "kachikomi_id", li.attr("data-id")));
		}
	}

	/**
	 * 未受け取りのプレゼントを読む。limit は "all" か、その日付（yyyy/MM/dd）まで。
	 */
	public void loadPresentList(String limit) throws IOException {
		List<PresentItem> list = new ArrayList<PresentItem>();
		for (Element li : page("/present/list").select("li.present")) {
			if ("all".equals(limit) || li.attr("data-date").compareTo(limit) <= 0) {
				PresentItem item = new PresentItem();
				item.setPresentId(li.attr("data-id"));
				item.setNumItems(Integer.parseInt(li.attr("data-num")));
				item.setPresentItemName(li.text());
				list.add(item);
			}
		}
		presentList = list;
	}

	public void receivePresent(PresentItem item) throws IOException {
		checked(net.post(Net.BASE_URL + "/present/receive", "present_id", item.getPresentId()));
		item.setReceived(true);
	}

	private Document page(String path) throws IOException {
		return Jsoup.parse(checked(net.get(Net.BASE_URL + path)));
	}

	/** ログアウトされたページなら IOException */
	private static String checked(String html) throws IOException {
		if (html.indexOf("document.location = \"login:\"") != -1) {
			throw new IOException("logged out");
		}
		return html;
	}
}
