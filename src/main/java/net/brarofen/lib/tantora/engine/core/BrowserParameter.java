/*
 * Holds one account's browser settings as plain fields with defaults: recovery switches with item
 * ids, helpers, stoppers with thresholds, and heroic line and max values. It is serialized inside
 * Account, so every saved or exported list carries it. Getters and setters only read and store,
 * with no checks. Item ids are kept as strings, and each id comes in three forms, plain, war_ and
 * heroic_, that share one default.
 */
package net.brarofen.lib.tantora.engine.core;

import java.io.Serializable;

/**
 * アカウントごとのブラウザ設定。初期値は旧設定からの移行時の既定値と同じ。
 */
public class BrowserParameter implements Serializable {

	/**
	 * With a fixed value, a stored stream missing a field still loads. That field then gets the
	 * Java default (false, 0 or null), not the initializer here; a missing heroic_heal_max loads
	 * as 0, not 100.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * False on every new instance until setMigration(true) is called.
	 */
	private boolean migration = false;
	/**
	 * Each recovery_* switch is followed by its plain, war_ and heroic_ item ids, which start as
	 * the same string.
	 */
	private boolean recovery_hp = true;
	/**
	 * Stored as text, so any string, including null, is accepted and compared as text.
	 */
	private String hp_item_id = "255";
	private String war_hp_item_id = "255";
	private String heroic_hp_item_id = "255";
	private boolean recovery_stamina = true;
	private String stamina_item_id = "184";
	private String war_stamina_item_id = "184";
	private String heroic_stamina_item_id = "184";
	private boolean recovery_kiai = true;
	private String kiai_item_id = "378";
	private String war_kiai_item_id = "378";
	private String heroic_kiai_item_id = "378";
	/**
	 * Starts true like the recovery switches.
	 */
	private boolean mudadukai = true;
	private boolean recovery_confirm = true;
	private boolean logoff_recovery = true;
	private boolean battle_helper = false;
	private boolean nyuin_stopper = false;
	/**
	 * Default 20; any int is accepted, including values below zero.
	 */
	private int nyuin_stopper_threshold = 20;
	private boolean enable_secondary_skill_button = false;
	private boolean kachikomi_helper = false;
	private boolean kachikomi_enable_secondary_skill_button = false;
	private boolean war_helper = false;
	private boolean war_nyuin_stopper = false;
	/**
	 * Has the same default of 20 as the plain stopper threshold, but is stored and set on its own.
	 */
	private int war_nyuin_stopper_threshold = 20;
	private boolean war_display_enemy_avatar = true;
	private boolean war_enable_secondary_skill_button = false;
	private boolean war_enable_auto_select_target = false;
	/**
	 * The heroic settings come in line and max pairs: heal starts at 30 and 100, kiai at 0 and
	 * 100.
	 */
	private int heroic_heal_line = 30;
	private int heroic_heal_max = 100;
	private int heroic_kiai_line = 0;
	private int heroic_kiai_max = 100;
	/**
	 * Kept as a string like the item ids, starting at "0".
	 */
	private String heroic_skill_id = "0";

	public boolean isMigration() {
		return migration;
	}

	public void setMigration(boolean migration) {
		this.migration = migration;
	}

	public boolean isRecovery_hp() {
		return recovery_hp;
	}

	public void setRecovery_hp(boolean recovery_hp) {
		this.recovery_hp = recovery_hp;
	}

	/**
	 * Returns the stored string as is, "255" until it is changed.
	 */
	public String getHp_item_id() {
		return hp_item_id;
	}

	public void setHp_item_id(String hp_item_id) {
		this.hp_item_id = hp_item_id;
	}

	public String getWar_hp_item_id() {
		return war_hp_item_id;
	}

	public void setWar_hp_item_id(String war_hp_item_id) {
		this.war_hp_item_id = war_hp_item_id;
	}

	public String getHeroic_hp_item_id() {
		return heroic_hp_item_id;
	}

	public void setHeroic_hp_item_id(String heroic_hp_item_id) {
		this.heroic_hp_item_id = heroic_hp_item_id;
	}

	public boolean isRecovery_stamina() {
		return recovery_stamina;
	}

	public void setRecovery_stamina(boolean recovery_stamina) {
		this.recovery_stamina = recovery_stamina;
	}

	public String getStamina_item_id() {
		return stamina_item_id;
	}

	public void setStamina_item_id(String stamina_item_id) {
		this.stamina_item_id = stamina_item_id;
	}

	public String getWar_stamina_item_id() {
		return war_stamina_item_id;
	}

	public void setWar_stamina_item_id(String war_stamina_item_id) {
		this.war_stamina_item_id = war_stamina_item_id;
	}

	public String getHeroic_stamina_item_id() {
		return heroic_stamina_item_id;
	}

	public void setHeroic_stamina_item_id(String heroic_stamina_item_id) {
		this.heroic_stamina_item_id = heroic_stamina_item_id;
	}

	public boolean isRecovery_kiai() {
		return recovery_kiai;
	}

	public void setRecovery_kiai(boolean recovery_kiai) {
		this.recovery_kiai = recovery_kiai;
	}

	public String getKiai_item_id() {
		return kiai_item_id;
	}

	public void setKiai_item_id(String kiai_item_id) {
		this.kiai_item_id = kiai_item_id;
	}

	public String getWar_kiai_item_id() {
		return war_kiai_item_id;
	}

	public void setWar_kiai_item_id(String war_kiai_item_id) {
		this.war_kiai_item_id = war_kiai_item_id;
	}

	public String getHeroic_kiai_item_id() {
		return heroic_kiai_item_id;
	}

	public void setHeroic_kiai_item_id(String heroic_kiai_item_id) {
		this.heroic_kiai_item_id = heroic_kiai_item_id;
	}

	public boolean isMudadukai() {
		return mudadukai;
	}

	public void setMudadukai(boolean mudadukai) {
		this.mudadukai = mudadukai;
	}

	public boolean isRecovery_confirm() {
		return recovery_confirm;
	}

	public void setRecovery_confirm(boolean recovery_confirm) {
		this.recovery_confirm = recovery_confirm;
	}

	public void setLogoff_recovery(boolean logoff_recovery) {
		this.logoff_recovery = logoff_recovery;
	}

	public boolean isBattle_helper() {
		return battle_helper;
	}

	public void setBattle_helper(boolean battle_helper) {
		this.battle_helper = battle_helper;
	}

	public boolean isNyuin_stopper() {
		return nyuin_stopper;
	}

	public void setNyuin_stopper(boolean nyuin_stopper) {
		this.nyuin_stopper = nyuin_stopper;
	}

	public int getNyuin_stopper_threshold() {
		return nyuin_stopper_threshold;
	}

	/**
	 * Stores the value unchecked; a caller must keep it in whatever range it relies on.
	 */
	public void setNyuin_stopper_threshold(int nyuin_stopper_threshold) {
		this.nyuin_stopper_threshold = nyuin_stopper_threshold;
	}

	public boolean isEnable_secondary_skill_button() {
		return enable_secondary_skill_button;
	}

	public void setEnable_secondary_skill_button(boolean enable_secondary_skill_button) {
		this.enable_secondary_skill_button = enable_secondary_skill_button;
	}

	public boolean isKachikomi_helper() {
		return kachikomi_helper;
	}

	public void setKachikomi_helper(boolean kachikomi_helper) {
		this.kachikomi_helper = kachikomi_helper;
	}

	public boolean isKachikomi_enable_secondary_skill_button() {
		return kachikomi_enable_secondary_skill_button;
	}

	public void setKachikomi_enable_secondary_skill_button(boolean kachikomi_enable_secondary_skill_button) {
		this.kachikomi_enable_secondary_skill_button = kachikomi_enable_secondary_skill_button;
	}

	public boolean isWar_helper() {
		return war_helper;
	}

	public void setWar_helper(boolean war_helper) {
		this.war_helper = war_helper;
	}

	public boolean isWar_nyuin_stopper() {
		return war_nyuin_stopper;
	}

	public void setWar_nyuin_stopper(boolean war_nyuin_stopper) {
		this.war_nyuin_stopper = war_nyuin_stopper;
	}

	public int getWar_nyuin_stopper_threshold() {
		return war_nyuin_stopper_threshold;
	}

	public void setWar_nyuin_stopper_threshold(int war_nyuin_stopper_threshold) {
		this.war_nyuin_stopper_threshold = war_nyuin_stopper_threshold;
	}

	public boolean isWar_display_enemy_avatar() {
		return war_display_enemy_avatar;
	}

	public void setWar_display_enemy_avatar(boolean war_display_enemy_avatar) {
		this.war_display_enemy_avatar = war_display_enemy_avatar;
	}

	public boolean isWar_enable_secondary_skill_button() {
		return war_enable_secondary_skill_button;
	}

	public void setWar_enable_secondary_skill_button(boolean war_enable_secondary_skill_button) {
		this.war_enable_secondary_skill_button = war_enable_secondary_skill_button;
	}

	public boolean isWar_enable_auto_select_target() {
		return war_enable_auto_select_target;
	}

	public void setWar_enable_auto_select_target(boolean war_enable_auto_select_target) {
		this.war_enable_auto_select_target = war_enable_auto_select_target;
	}

	public int getHeroic_heal_line() {
		return heroic_heal_line;
	}

	/**
	 * Nothing makes the line stay at or below heroic_heal_max; setting 150 with max 100 is kept.
	 */
	public void setHeroic_heal_line(int heroic_heal_line) {
		this.heroic_heal_line = heroic_heal_line;
	}

	public int getHeroic_heal_max() {
		return heroic_heal_max;
	}

	public void setHeroic_heal_max(int heroic_heal_max) {
		this.heroic_heal_max = heroic_heal_max;
	}

	public int getHeroic_kiai_line() {
		return heroic_kiai_line;
	}

	/**
	 * Like the heal pair, this is not checked against heroic_kiai_max.
	 */
	public void setHeroic_kiai_line(int heroic_kiai_line) {
		this.heroic_kiai_line = heroic_kiai_line;
	}

	public int getHeroic_kiai_max() {
		return heroic_kiai_max;
	}

	public void setHeroic_kiai_max(int heroic_kiai_max) {
		this.heroic_kiai_max = heroic_kiai_max;
	}

	public String getHeroic_skill_id() {
		return heroic_skill_id;
	}

	/**
	 * Any string is stored, including null.
	 */
	public void setHeroic_skill_id(String heroic_skill_id) {
		this.heroic_skill_id = heroic_skill_id;
	}
}
