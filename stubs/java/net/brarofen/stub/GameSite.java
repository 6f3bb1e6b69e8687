package net.brarofen.stub;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the game's site (tantora.jp and image.tantora.jp). Its state is a list of players
 * read from a data file (see stubs/game.txt); every page carries just the markup that the app's
 * parsers and regexes read. A page asked for without a valid sid cookie is the game's logged-out
 * page.
 */
public class GameSite {

	/** One part (or avatar part): stats in the order attack, defence, speed, kiai. */
	public static class Parts {
		public String id, slot, name;
		public int[] stats = new int[4];
		public boolean equipped;
	}

	public static class Present {
		public String id, date, name;
		public int num;
	}

	/** A battle opponent: a player, a war hideout or the kachikomi event's boss. */
	public static class Opponent {
		public String id, name;
		public int level, hp, hpMax, attack;
		/** who took part in the fight (kachikomi rescue list) */
		public List<String> participants = new ArrayList<String>();
	}

	public static class Player {
		public String email, password, name;
		public boolean restricted;
		public int level = 1, avatar = 1;
		public int hp, hpMax, stamina, staminaMax, kiai, kiaiMax, exp, expMax;
		/** item id → count; item id → gauge it restores (hp, stamina, kiai) */
		public Map<String, Integer> items = new LinkedHashMap<String, Integer>();
		public Map<String, String> itemKinds = new HashMap<String, String>();
		public Map<String, String> skills = new LinkedHashMap<String, String>();
		public String[] equippedSkills = { "", "" };
		public List<Parts> parts = new ArrayList<Parts>();
		public List<Parts> avatarParts = new ArrayList<Parts>();
		public List<Present> presents = new ArrayList<Present>();
		/** kachikomi notice id → confirmed */
		public Map<String, Boolean> kachikomi = new LinkedHashMap<String, Boolean>();
	}

	public final List<Player> players = new ArrayList<Player>();
	/** opponents by id; kachikomi bosses by event id */
	public final Map<String, Opponent> opponents = new LinkedHashMap<String, Opponent>();
	public final Map<String, Opponent> bosses = new LinkedHashMap<String, Opponent>();
	/** war team id → member ids; the team's hideout is the opponent with the team's id */
	public final Map<String, List<String>> teams = new HashMap<String, List<String>>();
	/** the event page announces a strong enemy */
	public boolean mosa;
	/** the next battle page asked for is the image check */
	public boolean captcha;
	/** the kachikomi page writes the boss's HP with thousands separators */
	public boolean hpSeparators;
	private final List<String> usedHashes = new ArrayList<String>();
	private int hashCount = 0;
	private final Map<String, Player> sessions = new HashMap<String, Player>();

	/**
	 * Reads the data file: "player=email password" starts a player, and the lines after it set
	 * its state (see stubs/game.txt).
	 */
	public static GameSite load(File dataFile) throws IOException {
		GameSite site = new GameSite();
		Player p = null;
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String key = line.substring(0, line.indexOf('='));
			String[] v = line.substring(key.length() + 1).trim().split("\\s+");
			if ("player".equals(key)) {
				p = new Player();
				p.email = v[0];
				p.password = v[1];
				site.players.add(p);
			} else if ("name".equals(key)) {
				p.name = v[0];
			} else if ("restricted".equals(key)) {
				p.restricted = Boolean.parseBoolean(v[0]);
			} else if ("level".equals(key)) {
				p.level = Integer.parseInt(v[0]);
			} else if ("avatar".equals(key)) {
				p.avatar = Integer.parseInt(v[0]);
			} else if ("status".equals(key)) {
				int[] s = new int[8];
				for (int i = 0; i < 4; i++) {
					String[] g = v[i].split("/");
					s[i * 2] = Integer.parseInt(g[0]);
					s[i * 2 + 1] = Integer.parseInt(g[1]);
				}
				p.hp = s[0]; p.hpMax = s[1]; p.stamina = s[2]; p.staminaMax = s[3];
				p.kiai = s[4]; p.kiaiMax = s[5]; p.exp = s[6]; p.expMax = s[7];
			} else if ("item".equals(key)) {
				p.items.put(v[0], Integer.parseInt(v[2]));
				p.itemKinds.put(v[0], v[1]);
			} else if ("skill".equals(key)) {
				p.skills.put(v[0], v[1]);
			} else if ("equip_skill".equals(key)) {
				p.equippedSkills = new String[] { v[0], v.length > 1 ? v[1] : "" };
			} else if ("parts".equals(key) || "avatar_parts".equals(key)) {
				Parts parts = new Parts();
				parts.id = v[0];
				parts.slot = v[1];
				parts.name = v[2];
				for (int i = 0; i < 4; i++) parts.stats[i] = Integer.parseInt(v[3 + i]);
				parts.equipped = "1".equals(v[7]);
				("parts".equals(key) ? p.parts : p.avatarParts).add(parts);
			} else if ("present".equals(key)) {
				Present present = new Present();
				present.id = v[0];
				present.date = v[1];
				present.num = Integer.parseInt(v[2]);
				present.name = v[3];
				p.presents.add(present);
			} else if ("kachikomi".equals(key)) {
				p.kachikomi.put(v[0], "1".equals(v[1]));
			} else if ("opponent".equals(key) || "boss".equals(key)) {
				Opponent o = new Opponent();
				o.id = v[0];
				o.name = v[1];
				o.level = Integer.parseInt(v[2]);
				o.hp = o.hpMax = Integer.parseInt(v[3]);
				o.attack = Integer.parseInt(v[4]);
				("boss".equals(key) ? site.bosses : site.opponents).put(o.id, o);
			} else if ("team".equals(key)) {
				site.teams.put(v[0], new ArrayList<String>(Arrays.asList(v).subList(1, v.length)));
			} else if ("mosa".equals(key)) {
				site.mosa = Boolean.parseBoolean(v[0]);
			}
		}
		return site;
	}

	public Player player(String email) {
		for (Player p : players) {
			if (p.email.equals(email)) return p;
		}
		return null;
	}

	/** Drops every session: each page then answers as logged out. */
	public synchronized void logoutAll() {
		sessions.clear();
	}

	synchronized void handle(HttpExchange ex, String host) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("image.tantora.jp".equals(host)) {
			avatarImage(ex, path);
			return;
		}
		Map<String, String> form = form(ex);
		if ("/nologin/login/try".equals(path)) {
			login(ex, form);
			return;
		}
		Player p = sessions.get(cookie(ex, "sid"));
		if (p == null) {
			html(ex, "<script>document.location = \"login:\";</script>");
			return;
		}
		String page = page(p, path, form);
		if (page == null) {
			StandInServer.send(ex, 404, "text/plain", "not found".getBytes());
		} else {
			html(ex, page);
		}
	}

	/** The page for a logged-in player, or null where the site has none. */
	protected String page(Player p, String path, Map<String, String> form) {
		if ("/my".equals(path)) {
			return "<div id=\"profile\"><span class=\"name\">" + p.name + "</span> Lv.<span class=\"level\">" + p.level
					+ "</span><img class=\"avatar\" src=\"https://image.tantora.jp/avatar/" + p.avatar + ".png\"></div>"
					+ "<dl id=\"status\"><dt>HP</dt><dd class=\"hp\">" + p.hp + "/" + p.hpMax + "</dd><dt>体力</dt><dd class=\"stamina\">"
					+ p.stamina + "/" + p.staminaMax + "</dd><dt>気合い</dt><dd class=\"kiai\">" + p.kiai + "/" + p.kiaiMax
					+ "</dd><dt>経験値</dt><dd class=\"exp\">" + p.exp + "/" + p.expMax + "</dd></dl>";
		}
		if ("/skill/settings".equals(path) || "/skill/equip-skill".equals(path)) {
			if (form.containsKey("skills[0]")) {
				p.equippedSkills = new String[] { form.get("skills[0]"), form.get("skills[1]") };
			}
			StringBuilder sb = new StringBuilder("<form name=\"active_list\">");
			for (int i = 0; i < 2; i++) {
				sb.append("<select name=\"skills[").append(i).append("]\">");
				for (Map.Entry<String, String> e : p.skills.entrySet()) {
					sb.append("<option value=\"").append(e.getKey()).append('"')
							.append(e.getKey().equals(p.equippedSkills[i]) ? " selected" : "").append('>').append(e.getValue()).append("</option>");
				}
				sb.append("</select>");
			}
			return sb.append("</form>").toString();
		}
		if ("/item/use".equals(path)) {
			String id = form.get("item_id");
			Integer n = p.items.get(id);
			if (n == null || n == 0) {
				return "<p>アイテムを持っていません</p>";
			}
			p.items.put(id, n - 1);
			String kind = p.itemKinds.get(id);
			if ("hp".equals(kind)) p.hp = p.hpMax;
			if ("stamina".equals(kind)) p.stamina = p.staminaMax;
			if ("kiai".equals(kind)) p.kiai = p.kiaiMax;
			return "<p>アイテムを使った</p>";
		}
		if ("/item/list".equals(path)) {
			StringBuilder sb = new StringBuilder("<ul id=\"items\">");
			for (Map.Entry<String, Integer> e : p.items.entrySet()) {
				if (e.getValue() > 0) {
					sb.append("<li class=\"item\" data-id=\"").append(e.getKey()).append("\" data-num=\"").append(e.getValue()).append("\"></li>");
				}
			}
			return sb.append("</ul>").toString();
		}
		if (path.startsWith("/parts/") || path.startsWith("/avatar-parts/")) {
			List<Parts> list = path.startsWith("/parts/") ? p.parts : p.avatarParts;
			String id = form.get("parts_id");
			for (Parts parts : list) {
				if (path.endsWith("/equip") && parts.id.equals(id)) {
					for (Parts other : list) {
						if (other.slot.equals(parts.slot)) other.equipped = false;
					}
					parts.equipped = true;
				} else if (path.endsWith("/unequip") && parts.id.equals(id)) {
					parts.equipped = false;
				}
			}
			StringBuilder sb = new StringBuilder("<ul id=\"parts\">");
			for (Parts parts : list) {
				sb.append("<li class=\"parts\" data-id=\"").append(parts.id).append("\" data-slot=\"").append(parts.slot)
						.append("\" data-stats=\"").append(parts.stats[0]).append(',').append(parts.stats[1]).append(',')
						.append(parts.stats[2]).append(',').append(parts.stats[3]).append("\" data-equipped=\"")
						.append(parts.equipped ? 1 : 0).append("\">").append(parts.name).append("</li>");
			}
			return sb.append("</ul>").toString();
		}
		if (path.startsWith("/present/")) {
			for (int i = p.presents.size() - 1; i >= 0; i--) {
				Present present = p.presents.get(i);
				if (path.endsWith("/receive") && present.id.equals(form.get("present_id"))) {
					p.presents.remove(i);
				}
			}
			StringBuilder sb = new StringBuilder("<ul id=\"presents\">");
			for (Present present : p.presents) {
				sb.append("<li class=\"present\" data-id=\"").append(present.id).append("\" data-date=\"").append(present.date)
						.append("\" data-num=\"").append(present.num).append("\">").append(present.name).append("</li>");
			}
			return sb.append("</ul>").toString();
		}
		if ("/battle".equals(path) || "/war/battle".equals(path)) {
			return battlePage(p, opponents.get(form.get("other_id")), "https://tantora.jp" + path + "?other_id=", form,
					"https://image.tantora.jp/avatar/" + form.get("other_id") + ".png");
		}
		if ("/war/attack-ajito".equals(path)) {
			return battlePage(p, opponents.get(form.get("team_id")), "https://tantora.jp/war/attack-ajito?team_id=", form,
					"https://image.tantora.jp/sp_st/img/war/enemy" + form.get("team_id") + ".png");
		}
		if ("/war/member-list".equals(path)) {
			StringBuilder sb = new StringBuilder();
			for (String id : teams.get(form.get("team_id"))) {
				if (opponents.get(id).hp > 0) {
					sb.append("<a class=\"memberListLink\" href=\"/war/battle?other_id=").append(id).append("\">")
							.append(opponents.get(id).name).append("</a>\n");
				}
			}
			return sb + "<a href=\"https://tantora.jp/war/attack-ajito?team_id=" + form.get("team_id") + "\">アジト</a>";
		}
		if (path.startsWith("/event_kachikomi18/")) {
			return kachikomiPage(p, path, form);
		}
		if (path.startsWith("/kachikomi")) {
			if (path.endsWith("/confirm")) {
				p.kachikomi.put(form.get("kachikomi_id"), true);
			}
			StringBuilder sb = new StringBuilder("<ul id=\"kachikomi\">");
			for (Map.Entry<String, Boolean> e : p.kachikomi.entrySet()) {
				sb.append("<li class=\"kachikomi\" data-id=\"").append(e.getKey()).append("\" data-confirmed=\"")
						.append(e.getValue() ? 1 : 0).append("\">カチコミを受けた</li>");
			}
			return sb.append("</ul>").toString();
		}
		return null;
	}

	/**
	 * One turn: the player's attack (plain 20, a skill 30), then the opponent's if it still stands.
	 * A hash is good for one turn; a used one shows the fight without a turn.
	 * @return damage dealt and taken, or null when no turn was fought
	 */
	private int[] turn(Player p, Opponent o, Map<String, String> form) {
		String hash = form.containsKey("hash") ? form.get("hash") : form.get("h");
		if (form.get("skill_id") == null || usedHashes.contains(hash) || o.hp == 0 || p.hp == 0) {
			return null;
		}
		usedHashes.add(hash);
		int dealt = Math.min(o.hp, "0".equals(form.get("skill_id")) ? 20 : 30);
		o.hp -= dealt;
		int taken = o.hp > 0 ? Math.min(p.hp, o.attack) : 0;
		p.hp -= taken;
		if (!o.participants.contains(p.name)) {
			o.participants.add(p.name);
		}
		return new int[] { dealt, taken };
	}

	private String hash() {
		return "h" + (++hashCount);
	}

	private static int per(int now, int max) {
		return max == 0 ? 0 : now * 100 / max;
	}

	/** The battle page of a normal or war fight, or of a war hideout. Status values are those before the turn. */
	private String battlePage(Player p, Opponent o, String url, Map<String, String> form, String avatarUrl) {
		if (captcha) {
			captcha = false;
			return "<p>※画像に表示されている数字を半角にて入力してください</p><form><input type=\"hidden\" name=\"other_id\" value=\"" + o.id + "\"></form>";
		}
		int[] before = { p.hp, p.stamina, p.kiai, p.exp };
		int[] max = { p.hpMax, p.staminaMax, p.kiaiMax, p.expMax };
		int enemyBefore = o.hp;
		int[] turn = turn(p, o, form);
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"enemy\" style=\"background:url('").append(avatarUrl).append("')\"></div>\n");
		sb.append("<ul><li>").append(o.name).append("[<span style=\"color: #ffff00;\">Lv:").append(o.level).append("</span>]</li></ul>\n");
		sb.append("<div id=\"EnemyStatus\"><p class=\"now\">").append(enemyBefore).append("</p><ul><li class=\"gauge\" style=\"width:")
				.append(per(enemyBefore, o.hpMax)).append("%;\"></li></ul></div>\n<div id=\"PlayerStatus\">");
		for (int i = 0; i < 4; i++) {
			sb.append("<p class=\"now\">").append(before[i]).append("</p><ul><li class=\"gauge\" style=\"width:").append(per(before[i], max[i])).append("%;\"></li></ul>");
		}
		sb.append("</div>\n");
		if (turn != null) {
			sb.append("<p><span style=\"color: #ff0a00;\">").append(turn[0]).append("</span>のダメージを与えた</p>\n");
			if (turn[1] > 0) {
				sb.append("<p><span style=\"color: #ff0a00;\">").append(turn[1]).append("</span>のダメージを受けた</p>\n");
			}
		}
		if (o.hp == 0) {
			sb.append("<p>").append(o.name).append("を倒した！</p>");
		} else if (p.hp == 0) {
			sb.append("<p>").append(o.name).append("に敗北した…</p>");
		} else {
			sb.append("<a href=\"#\" onclick=\"isLink('").append(url).append(o.id).append("&amp;skill_id=0&amp;hash=").append(hash()).append("')\">攻撃</a>\n");
			for (String skillId : p.equippedSkills) {
				if (!skillId.isEmpty()) {
					sb.append("<a href=\"#\" onclick=\"isLink('").append(url).append(o.id).append("&amp;skill_id=").append(skillId)
							.append("&amp;hash=").append(hash()).append("')\">").append(p.skills.get(skillId)).append("</a>\n");
				}
			}
		}
		return sb.toString();
	}

	/** The kachikomi event: its page, the boss fight and its result, rescue request and list. */
	private String kachikomiPage(Player p, String path, Map<String, String> form) {
		if ("/event_kachikomi18/".equals(path)) {
			return mosa ? "<p>猛者とバトル中！</p>" : "<p>イベント開催中</p>";
		}
		String eid = form.containsKey("eid") ? form.get("eid") : bosses.keySet().iterator().next();
		Opponent boss = bosses.get(eid);
		if ("/event_kachikomi18/rescue-list".equals(path)) {
			StringBuilder sb = new StringBuilder("<dl>");
			for (String name : boss.participants) {
				sb.append("<dd>").append(name).append("</dd>");
			}
			return sb.append("</dl>").toString();
		}
		if ("/event_kachikomi18/rescue-request".equals(path) && !boss.participants.contains(p.name)) {
			boss.participants.add(p.name);
		}
		if (captcha) {
			captcha = false;
			return "<p>※画像に表示されている数字を半角で入力してください</p>";
		}
		int enemyBefore = boss.hp;
		int[] turn = turn(p, boss, form);
		String enemy = "<div id=\"Enemy\"><ul><li>" + boss.name + " Lv." + boss.level + "</li></ul>"
				+ "<img src=\"https://image.tantora.jp/sp_st/img/event/kachikomi18/chara/" + eid + ".png\"></div>\n";
		if (boss.hp == 0) {
			return enemy + "<article><p>バトルに勝利</p><table><tr><td>獲得経験値</td><td>120</td></tr><tr><td>猛者撃破数</td><td>1</td></tr>"
					+ "<tr><td>獲得討伐pt</td><td>300</td></tr><tr><td>獲得討伐度</td><td>5%</td></tr></table>"
					+ "<section></section><section></section><section><dl><dt>とどめ</dt><dd>" + p.name + "</dd></dl></section>"
					+ "<section><ul class=\"listPlayer\"><li><dl><dd><p>" + p.name + "</p><p>与ダメージ " + boss.hpMax + "</p></dd></dl></li></ul></section>"
					+ "<p>参加報酬</p><p>回復しやがれ x1</p><p>達成報酬</p><p>木刀 x1</p><p>特攻服 x1</p></article>";
		}
		if (p.hp == 0) {
			return enemy + "<p>バトルに敗北</p>";
		}
		StringBuilder sb = new StringBuilder(enemy);
		String hp = hpSeparators ? "%,d" : "%d";
		sb.append("<dl><dt id=\"EnemyHp\">Enemy HP</dt><dd><p class=\"now\">").append(String.format(Locale.ROOT, hp, enemyBefore))
				.append("</p><p class=\"max\">").append(String.format(Locale.ROOT, hp, boss.hpMax)).append("</p></dt></dl>\n");
		if (turn != null) {
			sb.append("<div id=\"PlayerAttack\"><p class=\"AttackDamage\">").append(turn[0]).append("</p><p class=\"AttackExp\">+5</p></div>\n");
			sb.append("<div id=\"EnemyAttack\"><p class=\"AttackDamage\">").append(turn[1]).append("</p></div>\n");
		}
		sb.append("<script>battleAttack('https://tantora.jp/event_kachikomi18/battle-api',").append(eid).append(", 0, '").append(hash())
				.append("', 0)</script>\n<ul>");
		for (String skillId : p.equippedSkills) {
			if (!skillId.isEmpty()) {
				sb.append("<li ><a id=\"\" href=\"https://tantora.jp/event_kachikomi18/battle?eid=").append(eid).append("&amp;set_skill_id=")
						.append(skillId).append("&amp;h=").append(hash()).append("\">").append(p.skills.get(skillId).split("\\(")[0])
						.append("(Lv.1) 消費気合:5</a></li>\n");
			}
		}
		return sb.append("</ul>\n<a href=\"#\">救援要請</a> <a href=\"#\">要請リスト</a>").toString();
	}

	private void login(HttpExchange ex, Map<String, String> form) throws IOException {
		Player p = player(form.get("login_id"));
		if (p != null && p.restricted) {
			html(ex, "<p class=\"error\">このアカウントはアクセス制限中です。</p>");
		} else if (p == null || !p.password.equals(form.get("password"))) {
			html(ex, "<p class=\"error\">ログインIDかパスワードが違います。</p>");
		} else {
			String sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(sid, p);
			ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
			ex.getResponseHeaders().add("Location", "https://tantora.jp/my");
			ex.sendResponseHeaders(302, -1);
		}
	}

	/** A plain square in a colour picked from the avatar number. */
	private void avatarImage(HttpExchange ex, String path) throws IOException {
		String digits = path.replaceAll("\\D", "");
		int n = digits.isEmpty() ? 1 : Integer.parseInt(digits.substring(0, Math.min(6, digits.length())));
		BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((n * 0.17f) % 1f, 0.6f, 0.9f);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		StandInServer.send(ex, 200, "image/png", out.toByteArray());
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		StandInServer.send(ex, 200, "text/html; charset=utf-8",
				("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String kv : header.split(";")) {
				String[] p = kv.trim().split("=", 2);
				if (p.length == 2 && p[0].equals(name)) return p[1];
			}
		}
		return null;
	}

	/** The query string and, for a POST, the form body. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		try (InputStream in = ex.getRequestBody()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> map = new HashMap<String, String>();
			for (String s : ((query == null ? "" : query) + "&" + body).split("&")) {
				String[] kv = s.split("=", 2);
				if (kv.length == 2) {
					map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			return map;
		}
	}
}
