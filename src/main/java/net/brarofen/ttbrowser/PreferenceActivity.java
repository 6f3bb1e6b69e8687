/*
 * Builds a settings screen that edits one account's browser parameters and saves the whole account
 * after every single change. onCreate loads the preference layout, gets the current account holder
 * from the application object, and closes the screen if there is none. Otherwise it keeps that
 * account's BrowserParameter in the field param and runs one setup method per preference. Each
 * setup method first registers a change listener that writes the new value into param, refreshes
 * the summary where one is shown and calls saveParam; it then sets the widget's shown value or
 * summary from param. Two buttons copy these settings to every other account and empty the app's
 * cache directory.
 */
package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import net.brarofen.lib.android.Common;
import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.android.SeekBarPreference;
import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;

/**
 * Lint is silenced for the whole class because onCreate calls setHomeAsUpIndicator on the platform
 * action bar, a call that is only made behind the SDK check below.
 */
@SuppressLint("NewApi")
public class PreferenceActivity extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content layout holds the two buttons looked up later with findViewById, so it must
		// be set before those lookups. The preference XML supplies every key the setup methods
		// pass to findPreference.
		setContentView(R.layout.preference_container);
		addPreferencesFromResource(R.xml.preference);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// setHomeAsUpIndicator exists only from API 18 (JELLY_BEAN_MR2), so older devices skip it
		// and keep the default up arrow.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			getActionBar().setHomeAsUpIndicator(R.drawable.back_s);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		final Shared shared = (Shared) getApplication();
		my = shared.getMy();
		// With no current account there is nothing to edit: the screen finishes at once, no
		// listener is registered and param stays null.
		if(my == null){
			finish();
		}else{
			// Every listener below writes into this object and then calls saveParam, which
			// persists my's account.
			param = my.getAccount().getBrowserParameter();
			
			// Each setup call reads param, so all of them must run after the assignment above.
			// They do not depend on each other, so their order only follows the grouping of the
			// screen.
			setupRecoveryHp();
			setupHpItem();
			setupWarHpItem();
			setupHeroicHpItem();
			
			setupRecoveryStamina();
			setupStaminaItem();
			setupWarStaminaItem();
			setupHeroicStaminaItem();
			
			setupRecoveryKiai();
			setupKiaiItem();
			setupWarKiaiItem();
			setupHeroicKiaiItem();
			
			setupMudadukai();
			
			setupRecoveryConfirm();
			
			setupBattleHelper();
			setupNyuinStopper();
			setupNyuinStopperThreshold();
			setupEnableSecondarySkillButton();
			
			setupKachikomiHelper();
			setupKachikomiEnableSecondarySkillButton();

			setupWarHelper();
			setupWarNyuinStopper();
			setupWarNyuinStopperThreshold();
			setupWarDisplayEnemyAvatar();
			setupWarEnableSecondarySkillButton();
			setupWarEnableAutoSelectTarget();
			
			setupHeroicHealLine();
			setupHeroicHealMax();
			setupHeroicKiaiLine();
			setupHeroicKiaiMax();
			setupHeroicSkillId();
			
			// The copy button asks for confirmation first; the copy runs only in onYes.
			Button btnCopy = (Button) findViewById(R.id.btn_copy_setting);
			btnCopy.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtil.showConfirmDialog("このアカウントの設定を他のアカウントにコピーします。\nよろしいですか？", new DialogUtil.DialogCallback() {
						@Override
						public void onYes() {
							// One manager is reused for every account updated in the loop, while
							// saveParam creates a new one per call.
							AccountManager accountMan = new AccountManager(PreferenceActivity.this);
							// The list comes from the application object, the same source as my,
							// so the uid comparison below can pick out the current account.
							for(My m : shared.getAccountList()){
								Account acc = m.getAccount();
								// This account keeps its own parameters, which this screen
								// goes on editing.
								if (acc.getUid().equals(my.getAccount().getUid())) continue;
								try {
									// Each other account gets its own clone, so later edits on this
									// screen do not also change the other accounts. A failure for
									// one account is printed and the loop moves on, and the
									// completion message is shown either way.
									acc.setBrowserParameter(Common.clone(my.getAccount().getBrowserParameter()));
									// Each other account is persisted right after it gets its
									// clone, so a failure on a later account does not undo the
									// earlier ones.
									accountMan.updateAccount(acc);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// This message shows even if some accounts failed in the loop, because
							// those exceptions are only printed.
							DialogUtil.showMessageDialog("設定のコピーが完了しました。", null, PreferenceActivity.this);
						}
					}, PreferenceActivity.this);
				}
			});
			
			Button btnClearCache = (Button) findViewById(R.id.btn_clear_cache);
			btnClearCache.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogUtil.showConfirmDialog("アプリのキャッシュデータをクリアします。\nよろしいですか？", new DialogUtil.DialogCallback() {
						@Override
						public void onYes() {
							// The cache is deleted synchronously on the UI thread, so the message
							// dialog appears only after deletion has finished or given up.
							PreferenceActivity.trimCache(PreferenceActivity.this);
							DialogUtil.showMessageDialog("キャッシュデータをクリアしました。", null, PreferenceActivity.this);
						}
					}, PreferenceActivity.this);
				}
			});
		}
	}

	/**
	 * Deletes the app's cache directory recursively, the directory itself included. Any exception
	 * is swallowed, so callers always go on as if it succeeded.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if(dir!= null && dir.isDirectory()){
				deleteDir(dir);
			}
		}catch(Exception e) {}
	}

	/**
	 * Deletes depth-first and returns whether the final delete succeeded. For a directory it
	 * deletes each child first and stops at the first failure, returning false and leaving the
	 * remaining children and the directory in place. A plain file goes straight to delete.
	 * Example: for cache/a/b.txt, deleteDir(cache) calls deleteDir(cache/a), which calls
	 * deleteDir(cache/a/b.txt); the file goes, then a, then cache.
	 */
	public static boolean deleteDir(File dir) {
		if (dir!= null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * This is the pattern every checkbox setup follows. The listener returns true, so the
	 * preference also keeps the new checked state itself. The summary is chosen from param after
	 * the setter, so it matches what was saved.
	 */
	private void setupRecoveryHp(){
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("recovery_hp");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setRecovery_hp((Boolean)newValue);
				if(param.isRecovery_hp()){
					pref.setSummary("一発回復時にHPを回復します。");
				}else{
					pref.setSummary("一発回復時にHPは回復しません。");
				}
				saveParam();
				return true;
			}
		});

		// The checked state is forced from the account's param, because the same preference keys
		// serve every account. setChecked does not call the change listener, so this first sync
		// saves nothing.
		if(param.isRecovery_hp()){
			pref.setChecked(true);
			pref.setSummary("一発回復時にHPを回復します。");
		}else{
			pref.setChecked(false);
			pref.setSummary("一発回復時にHPは回復しません。");
		}
	}

	/**
	 * Same pattern as setupRecoveryHp, for the stamina flag of one-shot recovery.
	 */
	private void setupRecoveryStamina(){
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("recovery_stamina");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setRecovery_stamina((Boolean)newValue);
				if(param.isRecovery_stamina()){
					pref.setSummary("一発回復時に体力を回復します。");
				}else{
					pref.setSummary("一発回復時に体力は回復しません。");
				}
				saveParam();
				return true;
			}
		});
		if(param.isRecovery_stamina()){
			pref.setChecked(true);
			pref.setSummary("一発回復時に体力を回復します。");
		}else{
			pref.setChecked(false);
			pref.setSummary("一発回復時に体力は回復しません。");
		}
	}

	/**
	 * Same pattern as setupRecoveryHp, for the kiai flag of one-shot recovery.
	 */
	private void setupRecoveryKiai(){
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("recovery_kiai");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setRecovery_kiai((Boolean)newValue);
				if(param.isRecovery_kiai()){
					pref.setSummary("一発回復時に気合いを回復します。");
				}else{
					pref.setSummary("一発回復時に気合いは回復しません。");
				}
				saveParam();
				return true;
			}
		});
		if(param.isRecovery_kiai()){
			pref.setChecked(true);
			pref.setSummary("一発回復時に気合いを回復します。");
		}else{
			pref.setChecked(false);
			pref.setSummary("一発回復時に気合いは回復しません。");
		}
	}

	/**
	 * newValue is the item id as text and is stored as it is. The shown name comes from the
	 * preference's own getSelectedItemName, not from param.
	 */
	private void setupHpItem(){
		final InputHpItemPreference pref = (InputHpItemPreference) findPreference("hp_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String hpItemId = newValue.toString();
				String hpItemName = pref.getSelectedItemName();
				param.setHp_item_id(hpItemId);
				pref.setSummary(String.format("%sを使用します。", hpItemName));
				saveParam();
				return true;
			}
		});
		// Unlike the checkbox setups, nothing here pushes param's id into the widget. The first
		// summary is whatever name the preference itself reports.
		String hpItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", hpItemName));
	}

	/**
	 * Same flow as setupHpItem, but the id goes to the war HP item field of param.
	 */
	private void setupWarHpItem(){
		final InputHpItemPreference pref = (InputHpItemPreference) findPreference("war_hp_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String hpItemId = newValue.toString();
				String hpItemName = pref.getSelectedItemName();
				param.setWar_hp_item_id(hpItemId);
				pref.setSummary(String.format("%sを使用します。", hpItemName));
				saveParam();
				return true;
			}
		});
		String hpItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", hpItemName));
	}

	/**
	 * Same flow as setupHpItem with the stamina item preference, storing the normal stamina item
	 * id.
	 */
	private void setupStaminaItem(){
		final InputStaminaItemPreference pref = (InputStaminaItemPreference) findPreference("stamina_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String staminaItemId = newValue.toString();
				String staminaItemName = pref.getSelectedItemName();
				param.setStamina_item_id(staminaItemId);
				pref.setSummary(String.format("%sを使用します。", staminaItemName));
				saveParam();
				return true;
			}
		});
		String staminaItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", staminaItemName));
	}

	/**
	 * Same flow as setupStaminaItem, storing the war stamina item id.
	 */
	private void setupWarStaminaItem(){
		final InputStaminaItemPreference pref = (InputStaminaItemPreference) findPreference("war_stamina_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String staminaItemId = newValue.toString();
				String staminaItemName = pref.getSelectedItemName();
				param.setWar_stamina_item_id(staminaItemId);
				pref.setSummary(String.format("%sを使用します。", staminaItemName));
				saveParam();
				return true;
			}
		});
		String staminaItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", staminaItemName));
	}

	/**
	 * Same flow as setupHpItem with the kiai item preference, storing the normal kiai item id.
	 */
	private void setupKiaiItem(){
		final InputKiaiItemPreference pref = (InputKiaiItemPreference) findPreference("kiai_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String kiaiItemId = newValue.toString();
				String kiaiItemName = pref.getSelectedItemName();
				param.setKiai_item_id(kiaiItemId);
				pref.setSummary(String.format("%sを使用します。", kiaiItemName));
				saveParam();
				return true;
			}
		});
		String kiaiItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", kiaiItemName));
	}

	/**
	 * Same flow as setupKiaiItem, storing the war kiai item id.
	 */
	private void setupWarKiaiItem(){
		final InputKiaiItemPreference pref = (InputKiaiItemPreference) findPreference("war_kiai_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String kiaiItemId = newValue.toString();
				String kiaiItemName = pref.getSelectedItemName();
				param.setWar_kiai_item_id(kiaiItemId);
				pref.setSummary(String.format("%sを使用します。", kiaiItemName));
				saveParam();
				return true;
			}
		});
		String kiaiItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", kiaiItemName));
	}

	/**
	 * A checkbox with no summary handling: only the flag is stored and saved, and the initial
	 * checked state comes from param.
	 */
	private void setupMudadukai(){
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("mudadukai");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setMudadukai((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if(param.isMudadukai()){
			pref.setChecked(true);
		}else{
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern as setupMudadukai, for the recovery confirmation flag.
	 */
	private void setupRecoveryConfirm(){
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("recovery_confirm");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setRecovery_confirm((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if(param.isRecovery_confirm()){
			pref.setChecked(true);
		}else{
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern, for the battle helper flag.
	 */
	private void setupBattleHelper() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("battle_helper");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setBattle_helper((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isBattle_helper()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern. It toggles the stopper whose percentage the next setup edits.
	 */
	private void setupNyuinStopper() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("nyuin_stopper");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setNyuin_stopper((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isNyuin_stopper()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * The seek bar value goes through toString and Integer.valueOf, so the listener accepts an
	 * Integer or a numeric String. In the format, %% prints a literal percent sign; for a value of
	 * 30 the summary begins "HPが30%を".
	 */
	private void setupNyuinStopperThreshold() {
		final SeekBarPreference pref = (SeekBarPreference) findPreference("nyuin_stopper_threshold");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int nyuinStopperThreshold = Integer.valueOf(newValue.toString());
				param.setNyuin_stopper_threshold(nyuinStopperThreshold);
				pref.setSummary(String.format("HPが%d%%を下回ったら入院防止機能が働き、一旦攻撃ができなくなります。HP回復後、攻撃できるようになります。", nyuinStopperThreshold));
				saveParam();
				return true;
			}
		});
		// setProgress restores the saved percentage on the bar, and the summary is then built from
		// the same getter, so the two agree.
		pref.setProgress(param.getNyuin_stopper_threshold());
		pref.setSummary(String.format("HPが%d%%を下回ったら入院防止機能が働き、一旦攻撃ができなくなります。HP回復後、攻撃できるようになります。", param.getNyuin_stopper_threshold()));
	}

	/**
	 * Same plain checkbox pattern, for the secondary skill button in normal battle.
	 */
	private void setupEnableSecondarySkillButton() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("enable_secondary_skill_button");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setEnable_secondary_skill_button((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isEnable_secondary_skill_button()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern, for the kachikomi helper flag.
	 */
	private void setupKachikomiHelper() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("kachikomi_helper");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setKachikomi_helper((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isKachikomi_helper()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern, for the kachikomi secondary skill button.
	 */
	private void setupKachikomiEnableSecondarySkillButton() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("kachikomi_enable_secondary_skill_button");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setKachikomi_enable_secondary_skill_button((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isKachikomi_enable_secondary_skill_button()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern, for the war helper flag.
	 */
	private void setupWarHelper() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("war_helper");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setWar_helper((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isWar_helper()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern, for the war stopper whose threshold the next setup edits.
	 */
	private void setupWarNyuinStopper() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("war_nyuin_stopper");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setWar_nyuin_stopper((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isWar_nyuin_stopper()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same as setupNyuinStopperThreshold, but it reads and writes the war threshold field.
	 */
	private void setupWarNyuinStopperThreshold() {
		final SeekBarPreference pref = (SeekBarPreference) findPreference("war_nyuin_stopper_threshold");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int nyuinStopperThreshold = Integer.valueOf(newValue.toString());
				param.setWar_nyuin_stopper_threshold(nyuinStopperThreshold);
				pref.setSummary(String.format("HPが%d%%を下回ったら入院防止機能が働き、一旦攻撃ができなくなります。HP回復後、攻撃できるようになります。", nyuinStopperThreshold));
				saveParam();
				return true;
			}
		});
		pref.setProgress(param.getWar_nyuin_stopper_threshold());
		pref.setSummary(String.format("HPが%d%%を下回ったら入院防止機能が働き、一旦攻撃ができなくなります。HP回復後、攻撃できるようになります。", param.getWar_nyuin_stopper_threshold()));
	}

	/**
	 * Same plain checkbox pattern, for showing enemy avatars in war.
	 */
	private void setupWarDisplayEnemyAvatar() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("war_display_enemy_avatar");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setWar_display_enemy_avatar((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if(param.isWar_display_enemy_avatar()){
			pref.setChecked(true);
		}else{
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern, for the war secondary skill button.
	 */
	private void setupWarEnableSecondarySkillButton() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("war_enable_secondary_skill_button");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setWar_enable_secondary_skill_button((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isWar_enable_secondary_skill_button()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same plain checkbox pattern, for automatic target selection in war.
	 */
	private void setupWarEnableAutoSelectTarget() {
		final CheckBoxPreference pref = (CheckBoxPreference) findPreference("war_enable_auto_select_target");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				param.setWar_enable_auto_select_target((Boolean)newValue);
				saveParam();
				return true;
			}
		});
		if (param.isWar_enable_auto_select_target()) {
			pref.setChecked(true);
		} else {
			pref.setChecked(false);
		}
	}

	/**
	 * Same flow as setupHpItem, storing the heroic HP item id.
	 */
	private void setupHeroicHpItem(){
		final InputHpItemPreference pref = (InputHpItemPreference) findPreference("heroic_hp_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String hpItemId = newValue.toString();
				String hpItemName = pref.getSelectedItemName();
				param.setHeroic_hp_item_id(hpItemId);
				pref.setSummary(String.format("%sを使用します。", hpItemName));
				saveParam();
				return true;
			}
		});
		String hpItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", hpItemName));
	}

	/**
	 * Same flow as setupStaminaItem, storing the heroic stamina item id.
	 */
	private void setupHeroicStaminaItem(){
		final InputStaminaItemPreference pref = (InputStaminaItemPreference) findPreference("heroic_stamina_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String staminaItemId = newValue.toString();
				String staminaItemName = pref.getSelectedItemName();
				param.setHeroic_stamina_item_id(staminaItemId);
				pref.setSummary(String.format("%sを使用します。", staminaItemName));
				saveParam();
				return true;
			}
		});
		String staminaItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", staminaItemName));
	}

	/**
	 * Same flow as setupKiaiItem, storing the heroic kiai item id.
	 */
	private void setupHeroicKiaiItem(){
		final InputKiaiItemPreference pref = (InputKiaiItemPreference) findPreference("heroic_kiai_item_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String kiaiItemId = newValue.toString();
				String kiaiItemName = pref.getSelectedItemName();
				param.setHeroic_kiai_item_id(kiaiItemId);
				pref.setSummary(String.format("%sを使用します。", kiaiItemName));
				saveParam();
				return true;
			}
		});
		String kiaiItemName = pref.getSelectedItemName();
		pref.setSummary(String.format("%sを使用します。", kiaiItemName));
	}

	/**
	 * Stores the HP percentage below which heroic mode heals. A bar value of 40 gives the summary
	 * "HPが40%を下回ったらHP回復します。".
	 */
	private void setupHeroicHealLine() {
		final SeekBarPreference pref = (SeekBarPreference) findPreference("heroic_heal_line");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int healLine = Integer.valueOf(newValue.toString());
				param.setHeroic_heal_line(healLine);
				pref.setSummary(String.format("HPが%d%%を下回ったらHP回復します。", healLine));
				saveParam();
				return true;
			}
		});
		int healLine = param.getHeroic_heal_line();
		pref.setProgress(healLine);
		pref.setSummary(String.format("HPが%d%%を下回ったらHP回復します。", healLine));
	}

	/**
	 * Stores the percentage heroic healing restores HP up to, built the same way as the heal line.
	 */
	private void setupHeroicHealMax() {
		final SeekBarPreference pref = (SeekBarPreference) findPreference("heroic_heal_max");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int healMax = Integer.valueOf(newValue.toString());
				param.setHeroic_heal_max(healMax);
				pref.setSummary(String.format("HPを%d%%まで回復します。", healMax));
				saveParam();
				return true;
			}
		});
		int healMax = param.getHeroic_heal_max();
		pref.setProgress(healMax);
		pref.setSummary(String.format("HPを%d%%まで回復します。", healMax));
	}

	/**
	 * A kiai line of 0 is a special case with a fixed summary that contains no number. Any other
	 * value shows the percentage; 25, for example, gives "気合いが25%を下回ったら…".
	 */
	private void setupHeroicKiaiLine() {
		final SeekBarPreference pref = (SeekBarPreference) findPreference("heroic_kiai_line");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int kiaiLine = Integer.valueOf(newValue.toString());
				param.setHeroic_kiai_line(kiaiLine);
				if (kiaiLine == 0) {
					pref.setSummary(String.format("無効。使用する得意技に必要な気合いが足りなくなったら回復します。", kiaiLine));
				} else {
					pref.setSummary(String.format("気合いが%d%%を下回ったら気合い回復します。", kiaiLine));
				}
				saveParam();
				return true;
			}
		});
		int kiaiLine = param.getHeroic_kiai_line();
		pref.setProgress(kiaiLine);
		// The same zero check as the listener, so the first summary matches the text a later
		// change would show.
		if (kiaiLine == 0) {
			pref.setSummary(String.format("無効。使用する得意技に必要な気合いが足りなくなったら回復します。", kiaiLine));
		} else {
			pref.setSummary(String.format("気合いが%d%%を下回ったら気合い回復します。", kiaiLine));
		}
	}

	/**
	 * Stores the percentage heroic kiai recovery refills up to, built the same way as the HP
	 * maximum.
	 */
	private void setupHeroicKiaiMax() {
		final SeekBarPreference pref = (SeekBarPreference) findPreference("heroic_kiai_max");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int kiaiMax = Integer.valueOf(newValue.toString());
				param.setHeroic_kiai_max(kiaiMax);
				pref.setSummary(String.format("気合いを%d%%まで回復します。", kiaiMax));
				saveParam();
				return true;
			}
		});
		int kiaiMax = param.getHeroic_kiai_max();
		pref.setProgress(kiaiMax);
		pref.setSummary(String.format("気合いを%d%%まで回復します。", kiaiMax));
	}

	/**
	 * The listener maps the chosen value back to its entry label through findIndexOfValue, stores
	 * the value as the skill id and shows the label.
	 */
	private void setupHeroicSkillId() {
		final ListPreference pref = (ListPreference) findPreference("heroic_skill_id");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String sValue = newValue.toString();
				int index = pref.findIndexOfValue(sValue);
				String itemName = pref.getEntries()[index].toString();
				param.setHeroic_skill_id(sValue);
				pref.setSummary(itemName);
				saveParam();
				return true;
			}
		});
		// The first display parses the stored id and uses it directly as a position in the list.
		// So each id must equal its entry's index; id "2" selects and labels the third entry.
		int index = Integer.parseInt(param.getHeroic_skill_id());
		pref.setValueIndex(index);
		String itemName = pref.getEntries()[index].toString();
		pref.setSummary(itemName);
	}

	/**
	 * Default shared preferences for this context, assigned in onCreate.
	 */
	private SharedPreferences sp;
	/**
	 * The current account holder taken from the application. It is null only before onCreate, or
	 * when there was none and the screen finished.
	 */
	private My my = null;
	/**
	 * The parameters of my's account. Every listener writes into this object.
	 */
	private BrowserParameter param = null;

	/**
	 * Persists the whole account, not just the changed field, with a new manager per call. my is
	 * never null here, because listeners are only registered on the branch where it was found.
	 */
	private void saveParam(){
		AccountManager accountMan = new AccountManager(this);
		accountMan.updateAccount(my.getAccount());
	}

	/**
	 * The home item, enabled in onCreate, closes the screen. Every other item goes to the
	 * superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
