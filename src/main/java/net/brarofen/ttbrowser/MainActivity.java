/*
 * Runs a WebView that logs into the game site with the stored account and adds native helpers
 * around it: recovery, equipment and avatar sets, bookmarks, present receipt, and ads. onCreate
 * wires the views, moves old SharedPreferences into the account's BrowserParameter once, and
 * builds a Volley queue that shares the WebView's user agent and its sid cookie. It then calls
 * mypage, which posts the login form and, once the first page finishes, swaps in a WebViewClient
 * that routes battle, kachikomi and war links to helper activities under request codes 1 to 3.
 * Their results come back through onActivityResult. Long operations run as AsyncTasks and report
 * through callbacks that reload the page and toggle DialogUtil dialogs, while the bookmark,
 * parts-set and present lists live in fields that the adapters reread through setData.
 */
package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brarofen.lib.android.Common;
import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.android.DialogUtil.DatePickerDialogCallback;
import net.brarofen.lib.android.DialogUtil.DialogCallback;
import net.brarofen.lib.android.DialogUtil.PromptDialogCallback;
import net.brarofen.lib.android.DialogUtil.SelectionDialogCallback;
import net.brarofen.lib.android.MessagePopupWindow;
import net.brarofen.lib.android.SortableListView;
import net.brarofen.lib.android.ads.AdmobBannerAd;
import net.brarofen.lib.android.ads.AdmobRewardVideoAd;
import net.brarofen.lib.android.ads.IAd;
import net.brarofen.lib.android.ads.IInterstitialAd;
import net.brarofen.lib.android.ads.IRewardVideoAd;
import net.brarofen.lib.android.ads.ZucksBannerAd;
import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.lib.tantora.engine.core.Bookmark;
import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.lib.tantora.engine.core.PartsSet;
import net.brarofen.lib.tantora.engine.core.PresentItem;
import net.brarofen.ttbrowser.tasks.AllUnarmAvatarTask;
import net.brarofen.ttbrowser.tasks.AllUnarmTask;
import net.brarofen.ttbrowser.tasks.ArmAvatarTask;
import net.brarofen.ttbrowser.tasks.ArmTask;
import net.brarofen.ttbrowser.tasks.AutoFigureTask;
import net.brarofen.ttbrowser.tasks.BestArmAvatarTask;
import net.brarofen.ttbrowser.tasks.BestArmTask;
import net.brarofen.ttbrowser.tasks.CheckForControlFlagTask;
import net.brarofen.ttbrowser.tasks.KachikomiConfirmTask;
import net.brarofen.ttbrowser.tasks.LoadPresentTask;
import net.brarofen.ttbrowser.tasks.PresetAvatarTask;
import net.brarofen.ttbrowser.tasks.PresetEquipsTask;
import net.brarofen.ttbrowser.tasks.ReceivePresentTask;
import net.brarofen.ttbrowser.tasks.RecoveryTask;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * State is held in fields shared by listeners, tasks and adapters: my is the session, param is its
 * BrowserParameter, and the list fields alias the account's own lists. Changes should therefore go
 * through the load and save helpers so the adapters and the stored account stay in step.
 */
public class MainActivity extends SherlockActivity {
	
	/**
	 * Parameterless hook that startQuickRecovery calls after RecoveryTask finishes, so a heal
	 * started from JavaScript can notify the page when it completes.
	 */
	public abstract class Callback {
		public abstract void callback();
	}
	
	/**
	 * Session taken from the Shared application in onCreate. When it is null the activity finishes
	 * at once, and webviewTantora and most other fields are never set.
	 */
	private My my = null;

	private Button btnPreference;

	private WebView webviewTantora;

	private TextView infoMessageView;

	private TextView infoPresentView;

	private SortableListView bookmarkListView;
	private ListView partsSetListView;
	private ListView avatarPartsSetListView;
	private ListView presentListView;
	private ListView presentListView2;
	private ListView linkListView;
	

	private SlidingDrawer bookmarksDrawer;
	private SlidingDrawer linksDrawer;
	private SlidingDrawer partsSetsDrawer;
	private SlidingDrawer avatarPartsSetsDrawer;
	private SlidingDrawer presentDrawer;

	private Typeface iconFont;

	/**
	 * Groups of heal-item presents, matched against healItemNames. presents2 holds every other
	 * present. loadPresentList clears and rebuilds both lists, receivePresent prunes them in
	 * place, and the same list objects are handed to ReceivePresentTask and to the adapters.
	 */
	private List<PresentItemGroup> presents = new ArrayList<PresentItemGroup>();
	private List<PresentItemGroup> presents2 = new ArrayList<PresentItemGroup>();
	private BookmarkListAdapter bookmarkListAdapter;
	private PartsSetListAdapter partsSetListAdapter;
	private AvatarPartsSetListAdapter avatarPartsSetListAdapter;
	private PresentListAdapter presentListAdapter;
	private PresentListAdapter presentListAdapter2;
	private LinkListAdapter linkListAdapter;
	private SharedPreferences prefs;

	/**
	 * Cached copy of a param switch. onCreate sets it, and onActivityResult with request code 9
	 * refreshes it. The URL router reads these fields rather than param.
	 */
	private boolean battleHelper = false;
	
	private boolean kachikomiHelper = false;

	private boolean warHelper = false;

	private View nav;

	/**
	 * Not assigned anywhere in this class, so it stays null.
	 */
	private List<Bookmark> links;

	private List<Bookmark> privateBookmarks;
	
	private List<PartsSet> partsSets;
	
	private List<PartsSet> avatarPartsSets;

	/**
	 * When set, war member-list links are intercepted so that warAutoSelect can pick a target.
	 */
	private boolean warAutoSelect = false;

	private BrowserParameter param;
	
	private MessagePopupWindow popupMessage;
	
	/**
	 * Activity context handed to DialogUtil from inside anonymous listeners, where this would
	 * refer to the listener.
	 */
	private Context contextForDialog;
	
	/**
	 * Speed passed to ReceivePresentTask and shown in the prompts. setPresentSpeed keeps it within
	 * 1..5 by wrapping any value above 5 back to 1.
	 */
	private int presentReceiveSpeed = 1;

	/**
	 * Volley HTTP stack built with the WebView's user agent. It receives the sid cookie whenever a
	 * game page finishes, so background requests run in the same session as the browser.
	 */
	private CustomHurlStack customHurlStack;

	private RequestQueue requestQueue;

	private IAd ad;
	private IInterstitialAd adInterstitial;
	private LinearLayout adContainer;
	private LinearLayout rewardAdContainer;
	
	private final String ADMOB_APP_ID = "<ADMOB_APP_ID>";
	private final String ADMOB_BANNER_UNIT_ID = "<ADMOB_BANNER_UNIT_ID>";
	
	private final String ZUCKS_BANNER_UNIT_ID = "<ZUCKS_BANNER_UNIT_ID>";
	
	private final String ADMOB_REWARD_VIDEO_UNIT_ID = "<ADMOB_REWARD_VIDEO_UNIT_ID>";
	
	/**
	 * Format for a javascript: URL that appends a script tag to the page head. The %d is filled
	 * with the current time in milliseconds, so every injection uses a distinct query string.
	 */
	private String heroicLoader = "javascript:(function(d){var s=d.createElement(\"script\");s.src=\"https://scripts.example/heroic.v9.js?%d\";d.getElementsByTagName(\"head\")[0].appendChild(s);})(document);";

	/**
	 * True while auto-heroic is on. Every finished heroic battle page then injects heroicLoader
	 * again, and loading any other page sets it back to false.
	 */
	private boolean autoHeroic = false;

	/**
	 * Stays null until createRewardVideoAd runs with ads enabled. showRewardVideo checks for null
	 * before using it.
	 */
	private List<IRewardVideoAd> adRewardVideoList = null;

	/**
	 * Set when the page requests the login: URL. The next finished game page then copies the new
	 * sid and clears the flag.
	 */
	boolean refreshCookie = false;
	
	ActionBarSherlock sherlock = ActionBarSherlock.wrap(this);
	
	/**
	 * Last battle URL handed to BattleHelperActivity. A link starting with it again is loaded
	 * directly, so returning to the same battle does not reopen the helper.
	 */
	private String battleHelperUrl = null;
	
	

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		contextForDialog = this;

		// Two tabs whose contents are existing layout children. They are built before anything
		// else because the drawers and lists below live inside them.
		TabHost tabs = (TabHost) findViewById(R.id.tabhost);
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec("tab1");
		spec.setIndicator("\u56de\u5fa9\u30a2\u30a4\u30c6\u30e0");
		spec.setContent(R.id.contentlayout1);
		tabs.addTab(spec);
		spec = tabs.newTabSpec("tab2");
		spec.setIndicator("\u305d\u306e\u4ed6");
		spec.setContent(R.id.contentlayout2);
		tabs.addTab(spec);

		// Tabs do not take focus
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			tabs.getTabWidget().getChildAt(i).setFocusable(false);
		}

		// The adapters are created here before loadPrivateBookmarks and the parts-set loaders call
		// setData on them. The lists passed at this point are still null, and each setData treats
		// null as empty.
		initBookmarkListView();
		initPartsSetListView();
		initAvatarPartsSetListView();
		initPresentListView();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Shared is the Application subclass that carries the current account, the account list,
		// the request queue, the battle URL and the ad type between activities.
		Shared shared = (Shared) getApplication();
		
		this.my = shared.getMy();
		// Without a session there is nothing to log in with, so the activity closes. The rest of
		// setup is skipped, which is why onDestroy checks webviewTantora for null.
		if(this.my == null) {
			finish();
		} else {
			this.param = this.my.getAccount().getBrowserParameter();
			// Move the old shared preferences into the account's browser parameters once
			if(!this.param.isMigration()) {
				// Each key falls back to the default shown when the old preference was never
				// written.
				this.param.setRecovery_hp(prefs.getBoolean("recovery_hp", true));
				this.param.setHp_item_id(prefs.getString("hp_item_id", "255"));
				this.param.setWar_hp_item_id(prefs.getString("war_hp_item_id", "255"));
				this.param.setRecovery_stamina(prefs.getBoolean("recovery_stamina", true));
				this.param.setStamina_item_id(prefs.getString("stamina_item_id", "184"));
				this.param.setWar_stamina_item_id(prefs.getString("war_stamina_item_id", "184"));
				this.param.setRecovery_kiai(prefs.getBoolean("recovery_kiai", true));
				this.param.setKiai_item_id(prefs.getString("kiai_item_id", "378"));
				this.param.setWar_kiai_item_id(prefs.getString("war_kiai_item_id", "378"));
				this.param.setMudadukai(prefs.getBoolean("mudadukai", true));
				this.param.setRecovery_confirm(prefs.getBoolean("recovery_confirm", true));
				this.param.setBattle_helper(prefs.getBoolean("battle_helper", false));
				this.param.setNyuin_stopper(prefs.getBoolean("nyuin_stopper", false));
				this.param.setNyuin_stopper_threshold(prefs.getInt("nyuin_stopper_threshold", 20));
				this.param.setKachikomi_helper(prefs.getBoolean("kachikomi_helper", false));
				this.param.setWar_helper(prefs.getBoolean("war_helper", false));
				this.param.setWar_nyuin_stopper(prefs.getBoolean("war_nyuin_stopper", false));
				this.param.setWar_nyuin_stopper_threshold(prefs.getInt("war_nyuin_stopper_threshold", 20));
				this.param.setLogoff_recovery(prefs.getBoolean("logoff_recovery", true));
				
				// The flag is set before the account is saved, so this copy runs only once per
				// account. Later launches read these values from param only.
				this.param.setMigration(true);
				
				AccountManager accountMan = new AccountManager(this);
				accountMan.updateAccount(my.getAccount());
			}
			
			// Helper switches are cached here. They change again only when onActivityResult
			// handles request code 9.
			this.battleHelper = param.isBattle_helper();
			this.kachikomiHelper = param.isKachikomi_helper();
			this.warHelper = param.isWar_helper();
			this.warAutoSelect = param.isWar_enable_auto_select_target();

			this.iconFont = shared.getIconFont();
			
			// Custom action-bar view that holds the nickname and the preference button. The Back
			// handler and the drawer openers show and hide that button.
			this.nav = LayoutInflater.from(this).inflate(R.layout.nav, null);
			getSupportActionBar().setCustomView(this.nav);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
				
			getSupportActionBar().setIcon(new BitmapDrawable(getResources(), this.my.getAvatarImage()));

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setTitle(my.getAccount().getName());

			// From API 18 the framework action bar accepts a custom up indicator. Older versions
			// keep the default one.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				getActionBar().setHomeAsUpIndicator(R.drawable.back_s);
			}
			TextView nickname = (TextView)nav.findViewById(R.id.nickname);
			nickname.setText(my.getAccount().getName());
			
			bookmarksDrawer = (SlidingDrawer) findViewById(R.id.drawer_bookmarks);
			linksDrawer = (SlidingDrawer)findViewById(R.id.drawer_links);
			partsSetsDrawer = (SlidingDrawer)findViewById(R.id.drawer_parts_sets);
			avatarPartsSetsDrawer = (SlidingDrawer)findViewById(R.id.drawer_avatar_parts_sets);
			presentDrawer = (SlidingDrawer) findViewById(R.id.drawer_present);

			// Opening and closing the present drawer both set the receive speed to 5.
			// setPresentSpeed also recolours and rewrites the speed banner.
			presentDrawer.setOnDrawerOpenListener(new OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					setPresentSpeed(5);
				}
			});
			
			presentDrawer.setOnDrawerCloseListener(new OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					setPresentSpeed(5);
				}
			});

			// These read from the account and push into the adapters created above, so they must
			// run after the init*ListView calls.
			loadPrivateBookmarks();
			loadPartsSets();
			loadAvatarPartsSets();
			
			infoMessageView = (TextView) findViewById(R.id.infoMessage);
			
			{
				// Selected state lets the single-line banner scroll as a marquee. It stays hidden
				// until something makes it visible.
				infoPresentView = (TextView) findViewById(R.id.info_present);
				infoPresentView.setSelected(true);
				infoPresentView.setVisibility(View.GONE);
			}
			
			btnPreference = (Button) nav.findViewById(R.id.btn_preference);
			
			// Copies the item ids from param into the default SharedPreferences, then opens
			// PreferenceActivity under request code 9. On return, onActivityResult rereads the
			// helper switches from param.
			btnPreference.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Editor e = prefs.edit();
					e.putString("hp_item_id", param.getHp_item_id());
					e.putString("war_hp_item_id", param.getWar_hp_item_id());
					e.putString("stamina_item_id", param.getStamina_item_id());
					e.putString("war_stamina_item_id", param.getWar_stamina_item_id());
					e.putString("kiai_item_id", param.getKiai_item_id());
					e.putString("war_kiai_item_id", param.getWar_kiai_item_id());
					e.putString("heroic_hp_item_id", param.getHeroic_hp_item_id());
					e.putString("heroic_stamina_item_id", param.getHeroic_stamina_item_id());
					e.putString("heroic_kiai_item_id", param.getHeroic_kiai_item_id());
					e.commit();
					
					Intent intent = new Intent(MainActivity.this, PreferenceActivity.class);
					startActivityForResult(intent, 9);
				}
			});

			Button btnReload = (Button) findViewById(R.id.btnReload);
			btnReload.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					reload();
				}
			});

			Button btnAddBookmark = (Button) findViewById(R.id.btnAddBookmark);
			btnAddBookmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					bookmarkCurrentPage();
				}
			});

			Button btnRecovery = (Button) findViewById(R.id.btn_recovery);
			btnRecovery.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// When recovery_confirm is on, the user confirms first. Both paths recover HP
					// and kiai without forcing mudadukai, reload the page, and pass no callback.
					if(param.isRecovery_confirm()) {
						DialogUtil.showConfirmDialog("\u4e00\u767a\u56de\u5fa9\u3092\u5b9f\u884c\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
							@Override
							public void onYes() {
								// Do recovery
								startQuickRecovery(true, true, false, true, null);
							}
						},contextForDialog);
					} else {
						// Do recovery
						startQuickRecovery(true, true, false, true, null);
					}
				}
			});
			
			Button btnMyBookmark = (Button) findViewById(R.id.btn_my_bookmark);
			btnMyBookmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openBookmarks();
				}
			});

			Button btnMyCloset = (Button) findViewById(R.id.btn_my_closet);
			btnMyCloset.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openMyCloset();
				}
			});

			Button btnEquip = (Button) findViewById(R.id.btn_equip);
			btnEquip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					openPartsSets();
				}
			});

			Button btnPresent = (Button) findViewById(R.id.btn_present);
			btnPresent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					openPresent();
				}
			});

			Button btnRegisterPartsSet = (Button) findViewById(R.id.btn_register_partsset);
			btnRegisterPartsSet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtil.showConfirmDialog("\u73fe\u5728\u306e\u88c5\u5099\u3092\u8a18\u61b6\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
						@Override
						public void onYes() {
							presetCurrentEquips();
						}
					}, contextForDialog);
				}
			});

			Button btnAllUnarm = (Button) findViewById(R.id.btn_all_unarm);
			btnAllUnarm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtil.showConfirmDialog("\u3059\u3079\u3066\u306e\u30d1\u30fc\u30c4\u3092\u5916\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
						@Override
						public void onYes() {
							allUnarm();
						}
					}, contextForDialog);
				}
			});

			Button btnBestArm = (Button) findViewById(R.id.btn_best_arm);
			btnBestArm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Four priority choices. Spinner n starts on choice n, so by default the order
					// is the same as the array.
					final String[] selection = new String[]{
							"\u653b\u6483",
							"\u9632\u5fa1",
							"\u30b9\u30d4\u30fc\u30c9",
							"\u6c17\u5408\u3044"
					};
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		            View v = inflater.inflate(R.layout.best_arm_setting, (ViewGroup)findViewById(R.id.dialog_root));
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(contextForDialog, android.R.layout.simple_spinner_item, selection);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					final Spinner sp1 = (Spinner)v.findViewById(R.id.best_arm_1);
					final Spinner sp2 = (Spinner)v.findViewById(R.id.best_arm_2);
					final Spinner sp3 = (Spinner)v.findViewById(R.id.best_arm_3);
					final Spinner sp4 = (Spinner)v.findViewById(R.id.best_arm_4);
					{
						sp1.setAdapter(adapter);
						sp1.setSelection(0);
					}
					{
						sp2.setAdapter(adapter);
						sp2.setSelection(1);
					}
					{
						sp3.setAdapter(adapter);
						sp3.setSelection(2);
					}
					{
						sp4.setAdapter(adapter);
						sp4.setSelection(3);
					}
					
					DialogUtil.showCustomDialog("\u81ea\u52d5\u6700\u5f37\u88c5\u5099", v, true, new DialogCallback() {
						@Override
						public void onOK() {
							// Spinner positions become 1-based types for BestArmTask. For example,
							// leaving the first spinner on entry 0 gives type1 = 1, and
							// selection[type1-1] turns that back into the label used in every
							// message.
							final int type1 = sp1.getSelectedItemPosition() + 1;
							final int type2 = sp2.getSelectedItemPosition() + 1;
							final int type3 = sp3.getSelectedItemPosition() + 1;
							final int type4 = sp4.getSelectedItemPosition() + 1;
							DialogUtil.showConfirmDialog("\u300e" + selection[type1-1] + "\u300f\u91cd\u8996\u306e\u88c5\u5099\u306b\u5207\u308a\u66ff\u3048\u307e\u3059\u3002" + "\n" + "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", 14, new DialogCallback() {
								@Override
								public void onYes() {
									DialogUtil.showProgressDialog("\u300e" + selection[type1-1] + "\u300f\u91cd\u8996\u306e\u88c5\u5099\u306b\u5207\u308a\u66ff\u3048\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
									// Both outcomes reload the page so it shows the new equipment,
									// then close the progress dialog before the result message.
									bestArm(type1, type2, type3, type4, new BestArmTask.Callback() {
										@Override
										public void onFinish() {
											reload();
											DialogUtil.hideProgressDialog();
											DialogUtil.showMessageDialog("\u300e" + selection[type1-1] + "\u300f\u91cd\u8996\u306e\u88c5\u5099\u306b\u5207\u308a\u66ff\u3048\u307e\u3057\u305f\uff01", null, contextForDialog);
										}
										@Override
										public void onError() {
											reload();
											DialogUtil.hideProgressDialog();
											DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
										}
									});
								}
							}, contextForDialog);
						}
					}, contextForDialog);
				}
				
			});
			
			Button btnRegisterAvatarPartsSet = (Button) findViewById(R.id.btn_register_avatar_partsset);
			btnRegisterAvatarPartsSet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtil.showConfirmDialog("\u73fe\u5728\u306e\u30a2\u30d0\u30bf\u30fc\u88c5\u5099\u3092\u8a18\u61b6\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
						@Override
						public void onYes() {
							presetCurrentAvatarEquips();
						}
					}, contextForDialog);
				}
			});
			
			Button btnAllUnarmAvatar = (Button) findViewById(R.id.btn_all_unarm_avatar);
			btnAllUnarmAvatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtil.showConfirmDialog("\u3059\u3079\u3066\u306e\u30a2\u30d0\u30bf\u30fc\u30d1\u30fc\u30c4\u3092\u5916\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
						@Override
						public void onYes() {
							allUnarmAvatar();
						}
					}, contextForDialog);
				}
			});

			// Same dialog and flow as the equipment best-arm button, but it runs BestArmAvatarTask
			// against the avatar parts.
			Button btnBestArmAvatar = (Button) findViewById(R.id.btn_best_arm_avatar);
			btnBestArmAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					final String[] selection = new String[]{
							"\u653b\u6483",
							"\u9632\u5fa1",
							"\u30b9\u30d4\u30fc\u30c9",
							"\u6c17\u5408\u3044"
					};
					LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		            View v = inflater.inflate(R.layout.best_arm_setting, (ViewGroup)findViewById(R.id.dialog_root));
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(contextForDialog, android.R.layout.simple_spinner_item, selection);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					final Spinner sp1 = (Spinner)v.findViewById(R.id.best_arm_1);
					final Spinner sp2 = (Spinner)v.findViewById(R.id.best_arm_2);
					final Spinner sp3 = (Spinner)v.findViewById(R.id.best_arm_3);
					final Spinner sp4 = (Spinner)v.findViewById(R.id.best_arm_4);
					
					{
						sp1.setAdapter(adapter);
						sp1.setSelection(0);
					}
					{
						sp2.setAdapter(adapter);
						sp2.setSelection(1);
					}
					{
						sp3.setAdapter(adapter);
						sp3.setSelection(2);
					}
					{
						sp4.setAdapter(adapter);
						sp4.setSelection(3);
					}
					DialogUtil.showCustomDialog("\u81ea\u52d5\u6700\u5f37\u88c5\u5099", v, true, new DialogCallback() {
						@Override
						public void onOK() {
							final int type1 = sp1.getSelectedItemPosition() + 1;
							final int type2 = sp2.getSelectedItemPosition() + 1;
							final int type3 = sp3.getSelectedItemPosition() + 1;
							final int type4 = sp4.getSelectedItemPosition() + 1;
							DialogUtil.showConfirmDialog("\u300e" + selection[type1-1] + "\u300f\u91cd\u8996\u306e\u30a2\u30d0\u30bf\u30fc\u88c5\u5099\u306b\u5207\u308a\u66ff\u3048\u307e\u3059\u3002" + "\n" + "\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", 14, new DialogCallback() {
								@Override
								public void onYes() {
									DialogUtil.showProgressDialog("\u300e" + selection[type1-1] + "\u300f\u91cd\u8996\u306e\u30a2\u30d0\u30bf\u30fc\u88c5\u5099\u306b\u5207\u308a\u66ff\u3048\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
									bestArmAvatar(type1, type2, type3, type4, new BestArmAvatarTask.Callback() {
										@Override
										public void onFinish() {
											reload();
											DialogUtil.hideProgressDialog();
											DialogUtil.showMessageDialog("\u300e" + selection[type1-1] + "\u300f\u91cd\u8996\u306e\u30a2\u30d0\u30bf\u30fc\u88c5\u5099\u306b\u5207\u308a\u66ff\u3048\u307e\u3057\u305f\uff01", null, contextForDialog);
										}
										@Override
										public void onError() {
											reload();
											DialogUtil.hideProgressDialog();
											DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
										}
									});
								}
							}, contextForDialog);
						}
					}, contextForDialog);
				}
			});

			// Clears only this account's own bookmarks. Bookmarks that other accounts share are
			// attached again by the reload inside savePrivateBookmark.
			Button btnResetMyBookmark = (Button) findViewById(R.id.btn_reset_bookmark);
			btnResetMyBookmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogUtil.showConfirmDialog("MY\u30d6\u30c3\u30af\u30de\u30fc\u30af\u3092\u30ea\u30bb\u30c3\u30c8\u3057\u307e\u3059\u3002\n\n\u203b\u3053\u306e\u30a2\u30ab\u30a6\u30f3\u30c8\u306e\u3059\u3079\u3066\u306e\u30d6\u30c3\u30af\u30de\u30fc\u30af\u304c\u524a\u9664\u3055\u308c\u307e\u3059\u3002\n\n\u203b\u4ed6\u306e\u30a2\u30ab\u30a6\u30f3\u30c8\u306e\u30d6\u30c3\u30af\u30de\u30fc\u30af\u306f\u524a\u9664\u3055\u308c\u307e\u305b\u3093\u3002\n\n\u3088\u308d\u3057\u3067\u3059\u304b\uff1f", 14, new DialogCallback() {
						@Override
						public void onYes() {
							deleteAllPrivateBookmarks();
						}
					}, contextForDialog);
				}
			});

			Button btnAllSelectPresent = (Button) findViewById(R.id.btn_all_select_present);
			btnAllSelectPresent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Marks every group and all of its items as selected. The adapter is notified
					// inside the loop, so it redraws once per group.
					for (PresentItemGroup g : presents) {
						g.setSelected(true);
						g.setAllSelect(true);
						presentListAdapter.notifyDataSetChanged();
					}
				}
			});

			Button btnAllSelectPresent2 = (Button) findViewById(R.id.btn_all_select_present2);
			btnAllSelectPresent2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					for (PresentItemGroup g : presents2) {
						g.setSelected(true);
						g.setAllSelect(true);
						presentListAdapter2.notifyDataSetChanged();
					}
				}
			});

			// Reverse of the select-all button: every group and its items become unselected.
			Button btnAllDeSelectPresent = (Button) findViewById(R.id.btn_all_deselect_present);
			btnAllDeSelectPresent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					for (PresentItemGroup g : presents) {
						g.setSelected(false);
						g.setAllSelect(false);
						presentListAdapter.notifyDataSetChanged();
					}
				}
			});
			
			Button btnAllDeSelectPresent2 = (Button) findViewById(R.id.btn_all_deselect_present2);
			btnAllDeSelectPresent2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					for (PresentItemGroup g : presents2) {
						g.setSelected(false);
						g.setAllSelect(false);
						presentListAdapter2.notifyDataSetChanged();
					}
				}
			});

			// %s formats the int speed, so a speed of 5 prints 5. Both receive buttons call the
			// same receivePresent, which receives from both lists at once.
			Button btnReceivePresent = (Button) findViewById(R.id.btn_receive_present);
			btnReceivePresent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DialogUtil.showConfirmDialog(String.format("\u53d7\u3051\u53d6\u308a\u901f\u5ea6\u300e%s\u901f\u300f\u3067\u9078\u629e\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u3092\u53d7\u3051\u53d6\u308a\u307e\u3059\u3002" + "\n" + "\n" + "\u3088\u308d\u3057\u3067\u3059\u304b\uff1f", presentReceiveSpeed), 14, new DialogCallback() {
						@Override
						public void onYes() {
							receivePresent();
						}
					}, contextForDialog);
				}
			});

			Button btnReceivePresent2 = (Button) findViewById(R.id.btn_receive_present2);
			btnReceivePresent2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DialogUtil.showConfirmDialog(String.format("\u53d7\u3051\u53d6\u308a\u901f\u5ea6\u300e%s\u901f\u300f\u3067\u9078\u629e\u3057\u305f\u30a2\u30a4\u30c6\u30e0\u3092\u53d7\u3051\u53d6\u308a\u307e\u3059\u3002" + "\n" + "\n" + "\u3088\u308d\u3057\u3067\u3059\u304b\uff1f", presentReceiveSpeed), 14, new DialogCallback() {
						@Override
						public void onYes() {
							receivePresent();
						}
					}, contextForDialog);
				}
			});

			// Both search buttons open the same period selection, which reloads both lists
			// together.
			Button btnSearchPresent = (Button) findViewById(R.id.btn_search_present);
			btnSearchPresent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					searchPresent();
				}
			});
			
			Button btnSearchPresent2 = (Button) findViewById(R.id.btn_search_present2);
			btnSearchPresent2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					searchPresent();
				}
			});
			
			// Runs KachikomiConfirmTask behind a progress dialog. Success and error both reload
			// the page before the message is shown.
			Button btnAutoKachikomiConfirm = (Button) findViewById(R.id.btn_auto_kachikomi_confirm);
			btnAutoKachikomiConfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DialogUtil.showProgressDialog("\u672a\u78ba\u8a8d\u306e\u30ab\u30c1\u30b3\u30df\u3092\u78ba\u8a8d\u3057\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
					autoKachikomiConfirm(new KachikomiConfirmTask.Callback() {
						@Override
						public void onFinish() {
							reload();
							DialogUtil.hideProgressDialog();
							DialogUtil.showMessageDialog("\u30ab\u30c1\u30b3\u30df\u306e\u78ba\u8a8d\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\uff01", null, contextForDialog);
						}
						@Override
						public void onError() {
							reload();
							DialogUtil.hideProgressDialog();
							DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
						}
					});
				}
			});
			
			// The button tag holds the next action. "start" turns auto mode on and force-reloads
			// the page so onPageFinished injects the script. Any other tag, including none, turns
			// auto mode off and sets the tag back to "start". Both paths reset the remembered
			// skill index to -1.
			final Button btnAutoHeroic = (Button) findViewById(R.id.btn_auto_heroic);
			btnAutoHeroic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Object tag = btnAutoHeroic.getTag();
					if("start".equals(tag)) {
						btnAutoHeroic.setTag("stop");
						btnAutoHeroic.setText("\u81ea\u52d5\u6b66\u52c7\u4f1d\u505c\u6b62");
						jsInterface.setHeroicPrevSkillIndex(-1);
						autoHeroic = true;
						webviewTantora.loadUrl("javascript:window.location.reload( true )");
					} else {
						btnAutoHeroic.setTag("start");
						btnAutoHeroic.setText("\u81ea\u52d5\u6b66\u52c7\u4f1d\u958b\u59cb");
						jsInterface.setHeroicPrevSkillIndex(-1);
						autoHeroic = false;
					}
				}
			});
			// The WebView must be fully set up before mypage, which installs the clients and posts
			// the login.
			webviewTantora = (WebView) findViewById(R.id.webView1);
			webviewTantora.getSettings().setJavaScriptEnabled(true); // Enable
																		// java
																		// script
			webviewTantora.setVerticalScrollbarOverlay(true);
			webviewTantora.setWebChromeClient(new ChromeClient());
			
			// Page JavaScript can call the @JavascriptInterface methods of this object as
			// Android.name. The same instance keeps the heroic skill index between page loads.
			jsInterface = new JSInterface();
			webviewTantora.addJavascriptInterface(jsInterface, "Android");
			
			// The app's version suffix is added to the WebView's default agent. The result is
			// stored in Net and reused by the Volley stack, so both kinds of request send the same
			// agent.
			this.my.getNet().setUa(webviewTantora.getSettings().getUserAgentString() + shared.getTantoraVersionString());
			webviewTantora.getSettings().setUserAgentString(this.my.getNet().getUa());
			
			// The cookie starts empty. The first finished game page fills in sid=value through
			// setCookie.
			customHurlStack = new CustomHurlStack(my.getNet().getUa(), "");
			requestQueue = Volley.newRequestQueue(this, customHurlStack);
			requestQueue.start();
			// The queue and stack are published through Shared so that other activities can send
			// requests in the same session.
			shared.setRequestQueue(requestQueue);

			shared.setStack(customHurlStack);
            
			popupMessage = new MessagePopupWindow(this);
			popupMessage.setTextColor(Color.parseColor("white"));

			adContainer = (LinearLayout) findViewById(R.id.ad_container);
			rewardAdContainer = (LinearLayout) findViewById(R.id.reward_ad_container);

			// Needs iconFont, which is assigned above, because it sets the icon typeface on the
			// toolbar buttons.
			setupMenu();

			// Starts the login. Everything that needs the session waits for the WebView callbacks
			// installed inside mypage.
			mypage(my.getAccount().getEmail(), my.getAccount().getPwd());
			
			startDummyService();
			
			// Fetches remote flags that decide whether ads show, which ad type is used, and how
			// the ad is hidden after a click.
			checkForControlFlags();
		}
	}

	/**
	 * Installs a one-time client for the login response, then posts the login. When that page
	 * finishes, the client copies sid, replaces itself with the routing client and opens the my
	 * page. login is called last so the first client is already in place.
	 */
	protected void mypage(final String email, final String password) {
		webviewTantora.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, final String url) {
				// Only game-site pages carry the session cookie that is worth copying.
				if (url.indexOf("https://tantora.jp") != -1) {
					if(!StaticConfig.___DEBUG___) {Log.write("test", MainActivity.this);}
					{
						// The cookie string looks like "a=1; sid=xyz". Splitting on ";" and then
						// on "=" gives the key sid and the value xyz, which go to Net and to the
						// Volley stack.
						String cookieString = CookieManager.getInstance().getCookie(url);
						if(cookieString != null) {
							String[] cookies = CookieManager.getInstance().getCookie(url)
									.split(";");
							for (String kvp : cookies) {
								String k = kvp.split("=")[0].trim();
								String v = kvp.split("=")[1].trim();
								if ("sid".equals(k)) {
									my.getNet().setSid(v);
									customHurlStack.setCookie("sid=" + v);
								}
							}
						}						
					}
				}
				// The routing client stays installed from here on. mypage is not called again, so
				// this is the last client swap.
				webviewTantora.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean overrideLoading = true;
						if ("login:".equals(url)) {
							refreshCookie = true;
							login(email, password);
						} else if (url.startsWith("https://tantora.jp/battle?other_id=")) {
							// The helper is launched but the WebView still loads the battle page,
							// because overrideLoading is false. A URL starting with
							// battleHelperUrl is the same target seen again, so it is only loaded.
							if(battleHelper && (battleHelperUrl == null || !url.startsWith(battleHelperUrl))) {
								battleHelperUrl = url;
								startBattleHelper(url);
								overrideLoading = false;
							} else {
								overrideLoading = false;
							}
						} else if (url.startsWith("https://tantora.jp/event_kachikomi18/battle?eid=")) {
							if (kachikomiHelper) {
								// startKachikomiHelper always returns true, so the WebView skips
								// the page while the helper activity handles it.
								overrideLoading = startKachikomiHelper(url);
							} else {
								overrideLoading = false;
							}
						} else if (url.startsWith("https://tantora.jp/war/member-list?team_id=")) {
							if (warAutoSelect) {
								// warAutoSelect loads the list itself and then picks a target, so
								// the original navigation is cancelled.
								overrideLoading = warAutoSelect(url);
							} else {
								overrideLoading = false;
							}
						} else if (url.startsWith("https://tantora.jp/war/battle?other_id=")) {
							if (warHelper) {
								// With the war helper on, the battle page opens in
								// WarHelperActivity instead of the WebView.
								overrideLoading = startWarHelper(url);
							} else {
								overrideLoading = false;
							}
						} else if (url.startsWith("https://tantora.jp/war/attack-ajito?team_id=")) {
							if (warHelper) {
								overrideLoading = startAjitoHelper(url);
							} else {
								overrideLoading = false;
							}
						} else {
							overrideLoading = false;
						}
						return overrideLoading;
					}

					@Override
					public void onPageFinished(WebView view, final String url) {
						// Pick up the new session id after a re-login
						if (refreshCookie) {
							// The cookie is read only once the game page has one. Until then
							// refreshCookie stays true and the check repeats on the next finished
							// page.
							if (url.indexOf("https://tantora.jp") != -1 && CookieManager.getInstance().getCookie(url) != null) {
								String cookieString = CookieManager.getInstance().getCookie(url);
								String[] cookies = cookieString.split(";");
								for (String kvp : cookies) {
									String k = kvp.split("=")[0].trim();
									String v = kvp.split("=")[1].trim();
									if ("sid".equals(k)) {
										my.getNet().setSid(v);
										customHurlStack.setCookie("sid="+v);
									}
								}
								refreshCookie = false;
							}
						}
						
						// The kachikomi footer shows only on pages under the kachikomi path and is
						// hidden everywhere else.
						if(url.startsWith("https://tantora.jp/kachikomi")) {
							findViewById(R.id.footerKachikomi).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.footerKachikomi).setVisibility(View.GONE);
						}
						
						// On heroic battle pages with auto mode on, the loader is injected after
						// every page finish. Leaving those pages turns auto mode off and resets
						// the button to its start state.
						if (url.startsWith("https://tantora.jp/event_heroic3/battle")) {							
							findViewById(R.id.footerHeroic).setVisibility(View.VISIBLE);
							if(autoHeroic) {
								// The time in milliseconds fills the %d in heroicLoader, so no two
								// injections request the same script URL.
								String urlAttack = String.format(heroicLoader, new Date().getTime());
								webviewTantora.loadUrl(urlAttack);
							}
						} else {
							findViewById(R.id.footerHeroic).setVisibility(View.GONE);
							Button btnAutoHeroic = (Button) findViewById(R.id.btn_auto_heroic);
							btnAutoHeroic.setTag("start");
							btnAutoHeroic.setText("\u81ea\u52d5\u6b66\u52c7\u4f1d\u958b\u59cb");
							autoHeroic = false;
						}
					}
				});

				// Runs only after the login response finished, so the session cookie already
				// exists when the my page loads.
				webviewTantora.loadUrl("https://tantora.jp/my");
			}
		});
		login(email, password);
	}

	/**
	 * Builds the form body the login endpoint expects: login_id and password, each URL-encoded as
	 * UTF-8, plus x and y values from Common.getRandom. The response is handled by whichever
	 * WebViewClient is installed at that moment.
	 */
	private void login(final String email, final String pwd) {
		
		String loginUrl = "https://tantora.jp/nologin/login/try";

		String postData;
		try {
			postData = "login_id=" + URLEncoder.encode(String.valueOf(email), "UTF-8") + "&password="
					+ URLEncoder.encode(String.valueOf(pwd), "UTF-8") + "&x="
					+ Common.getRandom(1, 200) + "&y=" + Common.getRandom(1, 40);
		} catch (UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this branch only turns the checked exception into
			// an unchecked one.
			throw new IllegalStateException(e);
		}

		webviewTantora.postUrl(loginUrl, postData.getBytes());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a pending banner re-show posted by adClicked, so it cannot run against views
		// that are being torn down.
		handler.removeCallbacks(adViewTask);
		if(webviewTantora != null) {
			// Requests a logout before the WebView is destroyed. The dummy service is stopped only
			// when the WebView exists, which means onCreate got past the null-account check and
			// started the service.
			webviewTantora.loadUrl("https://tantora.jp/logout");
			webviewTantora.stopLoading();
			webviewTantora.clearCache(true);
			webviewTantora.setWebChromeClient(null);
			webviewTantora.setWebViewClient(null);
			webviewTantora.destroy();
			webviewTantora = null;
			stopDummyService();
		}
		super.onDestroy();
	}

	/**
	 * Back closes the first open drawer in a fixed order, and otherwise steps back in WebView
	 * history. Back is always consumed and never closes the activity; the up button in
	 * onOptionsItemSelected does that.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			btnPreference.setVisibility(View.VISIBLE);
			if (linksDrawer.isOpened()) {
				linksDrawer.animateClose();
			} else if (bookmarksDrawer.isOpened()) {
				bookmarksDrawer.animateClose();
			} else if (partsSetsDrawer.isOpened()) {
				partsSetsDrawer.animateClose();
			} else if (avatarPartsSetsDrawer.isOpened()) {
				avatarPartsSetsDrawer.animateClose();
			} else if (presentDrawer.isOpened()) {
				presentDrawer.animateClose();
			} else if (webviewTantora.canGoBack())
				webviewTantora.goBack();
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Request codes: 1 is the battle helper, 2 the kachikomi helper, 3 the war and ajito helpers,
	 * and 9 the preferences. Result 999, and 998 for code 1, carries a redirect_url extra to load.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 1) {
			
			if (resultCode == RESULT_OK) {
				// After a battle finishes normally, the battle list is shown and checkMosa
				// refreshes the banner.
				webviewTantora.loadUrl("https://tantora.jp/battle/list");
				checkMosa();
			} else if(resultCode == 999) {
				String redirectUrl = data.getStringExtra("redirect_url");
				webviewTantora.loadUrl(redirectUrl);
				
			} else if(resultCode == 998) {
				String redirectUrl = data.getStringExtra("redirect_url");
				webviewTantora.loadUrl(redirectUrl);
				
			}
		}
		
		if(requestCode == 2) {
			
			if (resultCode == RESULT_OK) {
				webviewTantora.reload();
				checkMosa();
			} else if(resultCode == 999) {
				String redirectUrl = data.getStringExtra("redirect_url");
				webviewTantora.loadUrl(redirectUrl);
				
			}
		}

		if(requestCode == 3) {
			
			if (resultCode == RESULT_OK) {
				// With auto-select on, returning from a war fight picks the next target from the
				// member list that is still shown, instead of reloading the page.
				if(this.warAutoSelect) {					
					warAutoSelect(webviewTantora.getUrl());
				} else {
					webviewTantora.reload();
				}
				checkMosa();
			} else if(resultCode == 999) {
				String redirectUrl = data.getStringExtra("redirect_url");
				webviewTantora.loadUrl(redirectUrl);
				
			}
		}
		

		// The preference screen may have changed param, so the cached helper switches are reread
		// here.
		if (requestCode == 9) {
			this.battleHelper = param.isBattle_helper();
			this.kachikomiHelper = param.isKachikomi_helper();
			this.warHelper = param.isWar_helper();
			this.warAutoSelect = param.isWar_enable_auto_select_target();
		}
	}

	/**
	 * Fetches the kachikomi event page through the shared Volley session. If either marker string
	 * appears in the HTML, a fixed message is shown; otherwise, and on any network error, the
	 * banner is cleared and hidden.
	 */
	private void checkMosa() {
		String url = "https://tantora.jp/event_kachikomi18/";
		StringRequest req = new StringRequest(Request.Method.GET, url, //
				new Response.Listener<String>() {
					@Override
					public void onResponse(String res) {
						if(res.indexOf("\u731b\u8005\u3068\u30d0\u30c8\u30eb") != -1 || res.indexOf("\u66b4\u541b\u3068\u30d0\u30c8\u30eb") != -1) {
							infoMessageView.setText("\u731b\u8005\u51fa\u73fe\u4e2d!!!");
							infoMessageView.setVisibility(View.VISIBLE);
						} else {
							infoMessageView.setText("");
							infoMessageView.setVisibility(View.GONE);
						}
					}
				}, //
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						infoMessageView.setText("");
						infoMessageView.setVisibility(View.GONE);
					}

				}) {
		};
		// Volley delivers both listeners on the main thread, which is why they may update
		// infoMessageView directly.
		requestQueue.add(req);
	}

	/**
	 * The URL travels to the helper through Shared rather than through Intent extras. Request code
	 * 1 routes the result to the battle branch of onActivityResult.
	 */
	private boolean startBattleHelper(String url) {
		Shared shared = (Shared) getApplication();
		shared.setBattleUrl(url);
		Intent intent = new Intent(MainActivity.this, BattleHelperActivity.class);
		startActivityForResult(intent, 1);
		return true;
	}
	
	private boolean startKachikomiHelper(String url) {
		Shared shared = (Shared) getApplication();
		shared.setBattleUrl(url);
		Intent intent = new Intent(MainActivity.this, KachikomiHelperActivity.class);
		startActivityForResult(intent, 2);
		return true;
	}
	
	/**
	 * HTML-scraping patterns. DOTALL lets the lazy .*? groups span line breaks in the fetched
	 * page.
	 */
	static final Pattern patternSearchMosaHelp = Pattern.compile("<ul class=\"list_raidboss\"> <li>(.*?)</article>", Pattern.DOTALL);
	static final Pattern patternMosaHelp = Pattern.compile("<img src=\"(https://image.tantora.jp/sp_st/img/event_kachikomi18/thumbnail/.*?)\".*?<div id=\"EnemyStatus\"> <dl class=\"hp\"> <dt>(.*?)</dt>.*?href=\"(.*?)\"", Pattern.DOTALL);
	static final Pattern patternMosa = Pattern.compile("<div id=\"Enemy\"><ul><li>(.*?)</li>", Pattern.DOTALL);
	/**
	 * Matches relative war battle links in the member list. Group 1 is the path with the numeric
	 * other_id, and the code adds the site prefix to it.
	 */
	private static Pattern patternBattleTargetUrl = Pattern.compile("<a class=\"memberListLink\" href=\"(/war/battle\\?other_id=[\\d]{1,99})\">", Pattern.DOTALL);
	/**
	 * Matches an absolute hideout attack link. It is used only when the member list has no battle
	 * links.
	 */
	private static Pattern patternBattleAjitoUrl = Pattern.compile("<a href=\"(https://tantora.jp/war/attack-ajito\\?team_id=[\\d]{1,99})\">", Pattern.DOTALL);
	
	/**
	 * Shows the member list and attacks a random member, or the hideout if no member is listed.
	 * @param url member list URL
	 * @return always true
	 */
	private boolean warAutoSelect(final String url) {
		// The WebView shows the list while Volley fetches the same URL separately so the HTML can
		// be parsed.
		webviewTantora.loadUrl(url);
		
		StringRequest req = new StringRequest(Request.Method.GET, url, //
				new Response.Listener<String>() {
					@Override
					public void onResponse(String res) {
						// Collects every member link on the page. One is then chosen at random:
						// with 3 links, nextInt(3) returns 0, 1 or 2, each equally likely.
						List<String> targetUrlList = new ArrayList<String>();
						Matcher matcher = MainActivity.patternBattleTargetUrl.matcher(res);
						while(matcher.find()) {
							String url = "https://tantora.jp" + matcher.group(1);
							targetUrlList.add(url);
						}
						
						String targetUrl = null;
						if(targetUrlList.size() > 0) {
							targetUrl = targetUrlList.get(new Random().nextInt(targetUrlList.size()));
						}
						if(targetUrl != null) {
							if(warHelper) {
								startWarHelper(targetUrl);								
							} else {
								webviewTantora.loadUrl(targetUrl);								
							}
						} else {
							// With no member links, the first hideout attack link is used instead.
							// If that is missing too, the list is loaded again.
							matcher = MainActivity.patternBattleAjitoUrl.matcher(res);
							if(matcher.find()) {
								targetUrl = matcher.group(1);
								if(warHelper) {
									startAjitoHelper(targetUrl);								
								} else {
									webviewTantora.loadUrl(targetUrl);								
								}
							} else {
								webviewTantora.loadUrl(url);								
							}
						}
					}
				}, //
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the list is simply loaded again, so the user still
						// sees the page.
						webviewTantora.loadUrl(url);
					}

				}) {
		};
		requestQueue.add(req);
		
		return true;
	}
	
	/**
	 * Shares request code 3 with startAjitoHelper, so both use the same result handling, including
	 * the next automatic pick.
	 */
	private boolean startWarHelper(final String url) {
		Shared shared = (Shared) getApplication();
		shared.setBattleUrl(url);
		Intent intent = new Intent(MainActivity.this, WarHelperActivity.class);
		startActivityForResult(intent, 3);
		return true;
	}
	
	private boolean startAjitoHelper(final String url) {
		Shared shared = (Shared) getApplication();
		shared.setBattleUrl(url);
		Intent intent = new Intent(MainActivity.this, AjitoHelperActivity.class);
		startActivityForResult(intent, 3);
		return true;
	}
	

	/**
	 * Shows a notice, runs RecoveryTask, and on finish optionally reloads and then calls callback.
	 * Only onFinish is handled here, so a failed recovery produces no message from this method.
	 */
	private void startQuickRecovery(boolean recoveryHp, boolean recoveryKiai, boolean forceKiaiMudadukai, final boolean reload, final Callback callback) {
		
		DialogUtil.notifyMessage("\u56de\u5fa9\u5b9f\u884c\u4e2d", contextForDialog);

		recovery(recoveryHp, recoveryKiai, forceKiaiMudadukai, new RecoveryTask.Callback() {
			@Override
			public void onFinish() {
				if(reload) {					
					reload();
				}
				DialogUtil.notifyMessage("\u56de\u5fa9\u3057\u307e\u3057\u305f", contextForDialog);
				if(callback != null) {
					callback.callback();
				}
			}
		});
	}

	
	@SuppressLint("NewApi")
	private void recovery(boolean recoveryHp, boolean recoveryKiai, boolean forceKiaiMudadukai, RecoveryTask.Callback cb) {

		// Type 0 is the default, 1 is used on war pages and 2 on heroic event pages. The type is
		// passed to RecoveryTask together with param.
		int type = 0;
		
		// The recovery type depends on the page being shown (normal, war, heroic event)
		{
			String url = webviewTantora.getUrl();
			// If the WebView has no URL yet, no task is started and cb is never called, so the
			// caller's notice is not followed by any completion.
			if(url != null) {
				if(url.startsWith("https://tantora.jp/war")) {
					type = 1;
				} else  if(url.startsWith("https://tantora.jp/event_heroic3")) {
					type = 2;
				}

				RecoveryTask task = new RecoveryTask(my, type, recoveryHp, recoveryKiai, forceKiaiMudadukai, param, cb);
				// From API 11 the thread pool lets this task run alongside others. The default
				// serial executor would queue it behind any task that is already running. The same
				// choice is repeated for every task in this class.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		}
	}

	/**
	 * Null check because tasks can finish after onDestroy has already destroyed the WebView and
	 * cleared the field.
	 */
	private void reload() {
		if(webviewTantora != null) {
			webviewTantora.reload();
		}
	}

	/**
	 * Asks for a name and ignores an input that is blank after trimming. On success,
	 * savePrivateBookmark writes the account to storage, and loadPartsSets rereads the account's
	 * parts-set list into the adapter.
	 */
	private void presetCurrentEquips() {
		DialogUtil.showPromptDialog("\u88c5\u5099\u306e\u8a18\u61b6", "\u73fe\u5728\u306e\u88c5\u5099\u3092\u8a18\u61b6\u3057\u307e\u3059\u3002" + "\n" + "\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", new PromptDialogCallback() {
			@Override
			public void onOK(String value) {
				String s = value.trim();
				if(s != null && !"".equals(s)) {
					DialogUtil.showProgressDialog("\u73fe\u5728\u306e\u88c5\u5099\u3092\u8a18\u61b6\u3057\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
					presetEquips(s, new PresetEquipsTask.Callback() {
						@Override
						public void onFinish() {
							savePrivateBookmark();
							loadPartsSets();
							DialogUtil.hideProgressDialog();
							DialogUtil.showMessageDialog("\u8a18\u61b6\u3057\u307e\u3057\u305f\uff01", null, contextForDialog);
						}
						@Override
						public void onError() {
							DialogUtil.hideProgressDialog();
							DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
						}
					});
				}
			}
			@Override
			public void onCancel() {
			}
		},contextForDialog);
	}

	@SuppressLint("NewApi")
	private void presetEquips(String presetName, PresetEquipsTask.Callback cb) {
		PresetEquipsTask task = new PresetEquipsTask(my, presetName, cb);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

	}
	
	/**
	 * Avatar counterpart of presetCurrentEquips. It runs PresetAvatarTask and then refreshes the
	 * avatar list.
	 */
	private void presetCurrentAvatarEquips() {
		DialogUtil.showPromptDialog("\u30a2\u30d0\u30bf\u30fc\u88c5\u5099\u306e\u8a18\u61b6", "\u73fe\u5728\u306e\u30a2\u30d0\u30bf\u30fc\u88c5\u5099\u3092\u8a18\u61b6\u3057\u307e\u3059\u3002" + "\n" + "\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", new PromptDialogCallback() {
			@Override
			public void onOK(String value) {
				String s = value.trim();
				if(s != null && !"".equals(s)) {
					DialogUtil.showProgressDialog("\u73fe\u5728\u306e\u30a2\u30d0\u30bf\u30fc\u88c5\u5099\u3092\u8a18\u61b6\u3057\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
					presetAvatarEquips(s, new PresetAvatarTask.Callback() {
						@Override
						public void onFinish() {
							savePrivateBookmark();
							loadAvatarPartsSets();
							DialogUtil.hideProgressDialog();
							DialogUtil.showMessageDialog("\u8a18\u61b6\u3057\u307e\u3057\u305f\uff01", null, contextForDialog);
						}
						@Override
						public void onError() {
							DialogUtil.hideProgressDialog();
							DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
						}
					});
				}
			}
			@Override
			public void onCancel() {
			}
		},contextForDialog);
	}

	@SuppressLint("NewApi")
	private void presetAvatarEquips(String presetName, PresetAvatarTask.Callback cb) {
		PresetAvatarTask task = new PresetAvatarTask(my, presetName, cb);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}

	}

	/**
	 * Shows a progress dialog around AllUnarmTask. Both outcomes reload the page so it shows the
	 * current equipment.
	 */
	private void allUnarm() {
		DialogUtil.showProgressDialog("\u3059\u3079\u3066\u306e\u30d1\u30fc\u30c4\u3092\u5916\u3057\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
		_allUnarm(new AllUnarmTask.Callback() {
			@Override
			public void onFinish() {
				reload();
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("\u3059\u3079\u3066\u306e\u30d1\u30fc\u30c4\u3092\u5916\u3057\u307e\u3057\u305f\uff01", null, contextForDialog);
			}
			@Override
			public void onError() {
				reload();
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void _allUnarm(AllUnarmTask.Callback cb) {
		AllUnarmTask task = new AllUnarmTask(my, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void allUnarmAvatar() {
		DialogUtil.showProgressDialog("\u3059\u3079\u3066\u306e\u30a2\u30d0\u30bf\u30fc\u30d1\u30fc\u30c4\u3092\u5916\u3057\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
		_allUnarmAvatar(new AllUnarmAvatarTask.Callback() {
			@Override
			public void onFinish() {
				reload();
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("\u3059\u3079\u3066\u306e\u30a2\u30d0\u30bf\u30fc\u30d1\u30fc\u30c4\u3092\u5916\u3057\u307e\u3057\u305f\uff01", null, contextForDialog);
			}
			@Override
			public void onError() {
				reload();
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
			}
		});
	}
	
	@SuppressLint("NewApi")
	private void _allUnarmAvatar(AllUnarmAvatarTask.Callback cb) {
		AllUnarmAvatarTask task = new AllUnarmAvatarTask(my, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Confirms with the set's name, then runs ArmTask. Success and error both reload before the
	 * dialogs close.
	 */
	private void arm(final PartsSet partsSet) {
		DialogUtil.showConfirmDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u306b\u5207\u308a\u66ff\u3048\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
			@Override
			public void onYes() {
				DialogUtil.showProgressDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u306b\u5207\u308a\u66ff\u3048\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
				_arm(partsSet, new ArmTask.Callback() {
					@Override
					public void onFinish() {
						reload();
						DialogUtil.hideProgressDialog();
						DialogUtil.showMessageDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u306b\u5207\u308a\u66ff\u3048\u307e\u3057\u305f\uff01", null, contextForDialog);
					}

					@Override
					public void onError() {
						reload();
						DialogUtil.hideProgressDialog();
						DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
					}
				});				
			}
		},contextForDialog);
	}

	@SuppressLint("NewApi")
	private void _arm(PartsSet partsSet, ArmTask.Callback cb) {
		ArmTask task = new ArmTask(my, partsSet, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@SuppressLint("NewApi")
	private void bestArm(int type1, int type2, int type3, int type4, BestArmTask.Callback cb) {
		BestArmTask task = new BestArmTask(my, type1, type2, type3, type4, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Same flow as arm, using ArmAvatarTask for avatar parts sets.
	 */
	private void armAvatar(final PartsSet partsSet) {
		DialogUtil.showConfirmDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u306b\u5207\u308a\u66ff\u3048\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
			@Override
			public void onYes() {
				DialogUtil.showProgressDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u306b\u5207\u308a\u66ff\u3048\u3066\u3044\u307e\u3059\u30fb\u30fb\u30fb", contextForDialog);
				_armAvatar(partsSet, new ArmAvatarTask.Callback() {
					@Override
					public void onFinish() {
						reload();
						DialogUtil.hideProgressDialog();
						DialogUtil.showMessageDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u306b\u5207\u308a\u66ff\u3048\u307e\u3057\u305f\uff01", null, contextForDialog);
					}

					@Override
					public void onError() {
						reload();
						DialogUtil.hideProgressDialog();
						DialogUtil.showMessageDialog("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6642\u9593\u3092\u304a\u3044\u3066\u518d\u5ea6\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, contextForDialog);
					}
				});				
			}
		},contextForDialog);
	}

	@SuppressLint("NewApi")
	private void _armAvatar(PartsSet partsSet, ArmAvatarTask.Callback cb) {
		ArmAvatarTask task = new ArmAvatarTask(my, partsSet, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@SuppressLint("NewApi")
	private void bestArmAvatar(int type1, int type2, int type3, int type4, BestArmAvatarTask.Callback cb) {
		BestArmAvatarTask task = new BestArmAvatarTask(my, type1, type2, type3, type4, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void autoKachikomiConfirm(KachikomiConfirmTask.Callback cb) {
		KachikomiConfirmTask task = new KachikomiConfirmTask(my, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@SuppressLint("NewApi")
	private void autoFigure(AutoFigureTask.Callback cb) {
		AutoFigureTask task = new AutoFigureTask(my, cb);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * The URL is read when the prompt opens, so navigating while the name is typed does not change
	 * what is saved.
	 */
	private void bookmarkCurrentPage() {
		final String url = webviewTantora.getUrl();
		DialogUtil.showPromptDialog("\u30d6\u30c3\u30af\u30de\u30fc\u30af\u4fdd\u5b58", "\u73fe\u5728\u8868\u793a\u3057\u3066\u3044\u308b\u30da\u30fc\u30b8\u3092\u30d6\u30c3\u30af\u30de\u30fc\u30af\u3057\u307e\u3059\u3002" + "\n" + "\u30d6\u30c3\u30af\u30de\u30fc\u30af\u306e\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", new PromptDialogCallback() {
			@Override
			public void onOK(String value) {
				String s = value.trim();
				if(s != null && !"".equals(s)) {
					addToPrivateBookmarks(url, s);
					DialogUtil.showMessageDialog("\u73fe\u5728\u306e\u30da\u30fc\u30b8\u3092\u30d6\u30c3\u30af\u30de\u30fc\u30af\u3057\u307e\u3057\u305f\u3002", null, contextForDialog);
				}
			}
			@Override
			public void onCancel() {
			}
		},contextForDialog);
	}

	/**
	 * Fills in a missing uid and owner on this account's bookmarks. It then points
	 * privateBookmarks at the account's own list and appends other accounts' shared bookmarks
	 * whose uid is not already present. Because of that aliasing, the foreign entries sit in the
	 * account's list until savePrivateBookmark strips them.
	 */
	private void loadPrivateBookmarks() {
		for(Bookmark bm : this.my.getAccount().getPrivateBookmarks()) {
			if(bm.getUid() == null || "".equals(bm.getUid())) {
				bm.setUid(UUID.randomUUID().toString());
			}
			if(bm.getOwnerUid() == null || "".equals(bm.getOwnerUid())) {
				bm.setOwnerUid(this.my.getAccount().getUid());
			}
		}
		this.privateBookmarks = this.my.getAccount().getPrivateBookmarks();

		Shared shared = (Shared) getApplication();
		List<My> accountList = shared.getAccountList();
		for(My m : accountList) {
			// Skips the current account. Bookmarks owned by this account that sit in another list
			// are also skipped.
			if(!m.getAccount().getUid().equals(this.my.getAccount().getUid())) {
				List<Bookmark> bms = m.getAccount().getPrivateBookmarks();
				for(Bookmark b : bms) {
					if(!this.my.getAccount().getUid().equals(b.getOwnerUid())) {
						// Add bookmarks that other accounts share
						if(b.isShared()) {
							if(!bookmarkIsExists(b)) {
								this.privateBookmarks.add(b);
							}
						}
					}
				}
			}
		}
		this.bookmarkListAdapter.setData(this.privateBookmarks);
		this.bookmarkListAdapter.notifyDataSetChanged();
	}

	/**
	 * Linear search by uid, which is the only key used to find duplicates across accounts.
	 */
	private boolean bookmarkIsExists(Bookmark target) {
		boolean found = false;
		for(Bookmark existing : this.privateBookmarks) {
			if(existing.getUid().equals(target.getUid())) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * New bookmarks get a fresh random uid and this account as owner, so other accounts can see
	 * them once they are shared.
	 */
	private void addToPrivateBookmarks(String url, String name) {
		Bookmark bm = new Bookmark();
		bm.setUid(UUID.randomUUID().toString());
		bm.setOwnerUid(this.my.getAccount().getUid());
		bm.setName(name);
		bm.setUrl(url);
		this.privateBookmarks.add(bm);
		
		savePrivateBookmark();
		
		this.bookmarkListAdapter.setData(privateBookmarks);
		this.bookmarkListAdapter.notifyDataSetChanged();
	}

	private void deleteFromPrivateBookmarks(final Bookmark bm) {
		DialogUtil.showConfirmDialog("\u300e" + bm.getName() + "\u300f\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
			@Override
			public void onYes() {
				privateBookmarks.remove(bm);
				savePrivateBookmark();
				bookmarkListAdapter.setData(privateBookmarks);
				bookmarkListAdapter.notifyDataSetChanged();
			}
		},contextForDialog);
	}

	/**
	 * Clears the account's list, which is the same object as privateBookmarks after loading. The
	 * reload inside savePrivateBookmark then brings back the bookmarks other accounts share.
	 */
	private void deleteAllPrivateBookmarks() {
		this.my.getAccount().getPrivateBookmarks().clear();
		
		savePrivateBookmark();
		
		this.bookmarkListAdapter.setData(privateBookmarks);
		this.bookmarkListAdapter.notifyDataSetChanged();
	}

	/**
	 * Every save goes through here, including saves for parts sets and presents. It strips foreign
	 * bookmarks, stores the current account and reloads. The loop walks backwards so removing by
	 * index does not skip an element: for [own, foreign, own], i=2 keeps, i=1 removes and i=0
	 * keeps.
	 */
	private void savePrivateBookmark() {
		Shared shared = (Shared) getApplication();
		
		// Drop bookmarks owned by other accounts from every account's list
		{
			List<My> accountList = shared.getAccountList();
			for(My m : accountList) {
				Account acc = m.getAccount();
				List<Bookmark> bms = acc.getPrivateBookmarks();
				for(int i = bms.size() - 1; i >= 0; i--) {
					Bookmark bm = bms.get(i);
					if(!acc.getUid().equals(bm.getOwnerUid())) {
						acc.getPrivateBookmarks().remove(i);
					}
				}
			}
		}
		
		// Only the current account is written. Other accounts were stripped in memory only.
		AccountManager accountMan = new AccountManager(this);
		accountMan.updateAccount(this.my.getAccount());
		
		// Reload, adding the shared bookmarks back
		loadPrivateBookmarks();
	}
	
	/**
	 * Flips the flag and saves. Other accounts see the change the next time they load their
	 * private bookmarks.
	 */
	private void toggleShareBookmark(final Bookmark bm) {
		bm.setShared(!bm.isShared());
		savePrivateBookmark();
		this.bookmarkListAdapter.setData(privateBookmarks);
		this.bookmarkListAdapter.notifyDataSetChanged();
	}

	/**
	 * partsSets becomes an alias of the account's list, so deletePartsSet removes from the account
	 * itself.
	 */
	private void loadPartsSets() {
		this.partsSets = this.my.getAccount().getPartsSets();
		this.partsSetListAdapter.setData(this.partsSets);
		this.partsSetListAdapter.notifyDataSetChanged();
	}

	private void loadAvatarPartsSets() {
		this.avatarPartsSets = this.my.getAccount().getAvatarPartsSets();
		this.avatarPartsSetListAdapter.setData(this.avatarPartsSets);
		this.avatarPartsSetListAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Loads the unreceived presents and groups them into heal items and others.
	 * @param limitTime "all" or a yyyy/MM/dd date
	 */
	@SuppressLint("NewApi")
	private void loadPresentList(String limitTime) {
		// The progress message depends on whether all presents or only those up to a date are
		// requested.
		String msg = null;
		if("all".equals(limitTime)) {
			msg = "\u3059\u3079\u3066\u306e\u672a\u53d7\u3051\u53d6\u308a\u30d7\u30ec\u30bb\u30f3\u30c8\u3092\u8868\u793a\u3057\u3066\u3044\u307e\u3059\u3002\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u30fb\u30fb\u30fb";
		} else {
			msg = limitTime + "\u307e\u3067\u306e\u672a\u53d7\u3051\u53d6\u308a\u30d7\u30ec\u30bb\u30f3\u30c8\u3092\u8868\u793a\u3057\u3066\u3044\u307e\u3059\u3002\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u30fb\u30fb\u30fb";
		}
		DialogUtil.showProgressDialog(msg, this);
		LoadPresentTask task = new LoadPresentTask(my, limitTime, new LoadPresentTask.Callback() {
			@Override
			public void onFinish() {
				DialogUtil.hideProgressDialog();
				
				presents.clear();
				presents2.clear();
				
				// Each present goes to the heal or the other list and joins the group with exactly
				// its name. For example, three presents with the same name form one group of three
				// items.
				List<PresentItem> items = my.getPresentList();
				for(PresentItem item : items) {
					if(isHealItem(item)) {
						PresentItemGroup g = findPresentItemGroup(presents, item.getPresentItemName());
						if(g == null) {
							g = new PresentItemGroup();
							g.setGroupName(item.getPresentItemName());
							presents.add(g);
						}
						g.getItems().add(item);
					} else {
						PresentItemGroup g = findPresentItemGroup(presents2, item.getPresentItemName());
						if(g == null) {
							g = new PresentItemGroup();
							g.setGroupName(item.getPresentItemName());
							presents2.add(g);
						}
						g.getItems().add(item);
					}
				}
				sortPresentItemGroup(presents);
				sortPresentItemGroup(presents2);
				
				presentListAdapter.setData(presents);
				presentListAdapter.notifyDataSetChanged();

				presentListAdapter2.setData(presents2);
				presentListAdapter2.notifyDataSetChanged();
			}
			@Override
			public void onError() {
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("\u30d7\u30ec\u30bc\u30f3\u30c8\u4e00\u89a7\u306e\u8868\u793a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", null, MainActivity.this);
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
		
	}
	
	/**
	 * Substring match, so a present matches when its name contains any entry of healItemNames.
	 */
	private boolean isHealItem(PresentItem item) {
		boolean found = false;
		for(String itemName : healItemNames) {
			if(item.getPresentItemName().indexOf(itemName) != -1) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	private PresentItemGroup findPresentItemGroup(List<PresentItemGroup> groups, String groupName) {
		PresentItemGroup g = null;
		for(PresentItemGroup group: groups) {
			if(group.getGroupName().equals(groupName)) {
				g = group;
				break;
			}
		}
		return g;
	}
	
	/**
	 * Groups are sorted by total count, largest first: totals 10 and 3 give (10-3)*-1 = -7, so the
	 * group with 10 comes first.
	 */
	private void sortPresentItemGroup(List<PresentItemGroup> g) {
		Collections.sort(g, new Comparator<PresentItemGroup>() {
            @Override
            public int compare(PresentItemGroup o1, PresentItemGroup o2) {
            	return (o1.getNumTotal() - o2.getNumTotal()) * -1;
            }
        });
		// Items with more pieces come first
		for(PresentItemGroup group : g) {
            List<PresentItem> items = group.getItems();
            Collections.sort(items, new Comparator<PresentItem>() {
                @Override
                public int compare(PresentItem o1, PresentItem o2) {
                	return (o1.getNumItems() - o2.getNumItems()) * -1;
                }
            });
		}
	}
	
	/**
	 * Name fragments. A present whose name contains any of them goes to presents, and all others
	 * go to presents2.
	 */
	private static String[] healItemNames = new String[] {
		"\u713c\u304d\u305d\u3070\uff8a\uff9f\uff9d",
		"\u56de\u5fa9\u3057\u3084\u304c\u308c",
		"\u725b\u4e3c\u7279\u76db\u308a",
		"\uff80\uff8a\uff9e\uff7a",
		"\u3064\u3051\u9eba",
		"\uff7c\uff9e\uff6c\uff9d\uff8e\uff9e\uff8c\uff97\uff9d\uff78",
		"\uff7b\uff70\uff9b\uff72\uff9d\uff7d\uff83\uff70\uff77",
		"\u7f36\uff7a\uff70\uff8b\uff70",
		"\uff84\uff9e\uff70\uff85\uff82",
		"\u725b\u4e73",
		"\uff9a\uff6f\uff84\uff9e\uff8d\uff8c\uff9e\uff9d",
		"\uff8b\uff9f\uff7b\uff9e",
		"\u5927\u76db\u308a\u9244\u706b\u4e3c",
		"\uff81\uff6c\uff70\uff8a\uff9d",
		"55\uff76\uff9a\uff70"
	};

	/**
	 * Removes the set from the account's list, which partsSets aliases, and stores the account
	 * through savePrivateBookmark.
	 */
	private void deletePartsSet(final PartsSet partsSet) {
		DialogUtil.showConfirmDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
			@Override
			public void onYes() {
				partsSets.remove(partsSet);
				savePrivateBookmark();
				partsSetListAdapter.setData(partsSets);
				partsSetListAdapter.notifyDataSetChanged();
			}
		},contextForDialog);
	}

	private void deleteAvatarPartsSet(final PartsSet partsSet) {
		DialogUtil.showConfirmDialog("\u300e" + partsSet.getPartsSetName() + "\u300f\u3092\u524a\u9664\u3057\u307e\u3059\u304b\uff1f", 14, new DialogCallback() {
			@Override
			public void onYes() {
				avatarPartsSets.remove(partsSet);
				savePrivateBookmark();
				avatarPartsSetListAdapter.setData(avatarPartsSets);
				avatarPartsSetListAdapter.notifyDataSetChanged();
			}
		},contextForDialog);
	}

	/**
	 * Closes every open drawer so that only one is ever open, then opens the bookmarks and hides
	 * the preference button. Back or choosing a bookmark shows the button again.
	 */
	private void openBookmarks() {
		if(linksDrawer.isOpened()) {
			linksDrawer.animateClose();
		}
		if(bookmarksDrawer.isOpened()) {
			bookmarksDrawer.animateClose();
		}
		if(partsSetsDrawer.isOpened()) {
			partsSetsDrawer.animateClose();
		}
		if(avatarPartsSetsDrawer.isOpened()) {
			avatarPartsSetsDrawer.animateClose();
		}
		if(presentDrawer.isOpened()) {
			presentDrawer.animateClose();
		}
		bookmarksDrawer.animateOpen();
		btnPreference.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unused")
	private void openLinks() {
		if(linksDrawer.isOpened()) {
			linksDrawer.animateClose();
		}
		if(bookmarksDrawer.isOpened()) {
			bookmarksDrawer.animateClose();
		}
		if(partsSetsDrawer.isOpened()) {
			partsSetsDrawer.animateClose();
		}
		if(avatarPartsSetsDrawer.isOpened()) {
			avatarPartsSetsDrawer.animateClose();
		}
		if(presentDrawer.isOpened()) {
			presentDrawer.animateClose();
		}
		linksDrawer.animateOpen();
		btnPreference.setVisibility(View.GONE);
	}
	
	private void openMyCloset() {
		if(linksDrawer.isOpened()) {
			linksDrawer.animateClose();
		}
		if(bookmarksDrawer.isOpened()) {
			bookmarksDrawer.animateClose();
		}
		if(partsSetsDrawer.isOpened()) {
			partsSetsDrawer.animateClose();
		}
		if(avatarPartsSetsDrawer.isOpened()) {
			avatarPartsSetsDrawer.animateClose();
		}
		if(presentDrawer.isOpened()) {
			presentDrawer.animateClose();
		}
		avatarPartsSetsDrawer.animateOpen();
		btnPreference.setVisibility(View.GONE);
	}

	private void openPartsSets() {
		if(linksDrawer.isOpened()) {
			linksDrawer.animateClose();
		}
		if(bookmarksDrawer.isOpened()) {
			bookmarksDrawer.animateClose();
		}
		if(partsSetsDrawer.isOpened()) {
			partsSetsDrawer.animateClose();
		}
		if(avatarPartsSetsDrawer.isOpened()) {
			avatarPartsSetsDrawer.animateClose();
		}
		if(presentDrawer.isOpened()) {
			presentDrawer.animateClose();
		}
		partsSetsDrawer.animateOpen();
		btnPreference.setVisibility(View.GONE);
	}

	/**
	 * Opens the present drawer and immediately asks for the period, because the lists are only
	 * filled by loadPresentList.
	 */
	private void openPresent() {
		if(linksDrawer.isOpened()) {
			linksDrawer.animateClose();
		}
		if(bookmarksDrawer.isOpened()) {
			bookmarksDrawer.animateClose();
		}
		if(partsSetsDrawer.isOpened()) {
			partsSetsDrawer.animateClose();
		}
		if(avatarPartsSetsDrawer.isOpened()) {
			avatarPartsSetsDrawer.animateClose();
		}
		if(partsSetsDrawer.isOpened()) {
			partsSetsDrawer.animateClose();
		}
		if(presentDrawer.isOpened()) {
			presentDrawer.animateClose();
		}
		presentDrawer.animateOpen();
		btnPreference.setVisibility(View.GONE);
		
		searchPresent();
	}

	/**
	 * Runs ReceivePresentTask over both lists at the current speed. On finish, received items and
	 * groups left empty are removed, the start date becomes the previous receipt date, and the
	 * speed drops back to 1. On error only the dialog changes and the speed is reset.
	 */
	@SuppressLint("NewApi")
	private void receivePresent() {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(String.format("\u53d7\u3051\u53d6\u308a\u901f\u5ea6\u300e%d\u901f\u300f\u3067\u9078\u629e\u3057\u305f\u30d7\u30ec\u30bc\u30f3\u30c8\u3092\u53d7\u3051\u53d6\u3063\u3066\u3044\u307e\u3059...", presentReceiveSpeed), this);
		final SimpleDateFormat df = new SimpleDateFormat( "yyyy/MM/dd" , Locale.JAPANESE );
		// The yyyy/MM/dd date is taken when the receipt starts. The same format is used for the
		// limit dates passed to loadPresentList.
		final String nowDate = df.format(Calendar.getInstance().getTime());
		ReceivePresentTask task = new ReceivePresentTask(my, presents, presents2, presentReceiveSpeed, new ReceivePresentTask.Callback() {
			@Override
			public void onFinish() {
				// Remove received items and groups that became empty
				List<List<PresentItemGroup>> groupsList = new ArrayList<List<PresentItemGroup>>();
				groupsList.add(presents);
				groupsList.add(presents2);
				
				for(List<PresentItemGroup> groups : groupsList) {
					// Groups and items are walked backwards so that removing by index does not
					// skip the next entry.
					for(int g = groups.size() - 1; g >= 0; g--) {
						PresentItemGroup group = groups.get(g);
						List<PresentItem> items = group.getItems();
						for (int i = items.size()-1; i >=0; i--) {
							PresentItem item = items.get(i);
							if (item.isReceived()) {
								items.remove(i);
							}
						}
						group.setSelected(false);
						if(group.getItems().size() == 0) {
							groups.remove(g);
						}
					}
				}
				
				presentListAdapter.setData(presents);
				presentListAdapter.notifyDataSetChanged();
				
				presentListAdapter2.setData(presents2);
				presentListAdapter2.notifyDataSetChanged();
				
				my.getAccount().setPrevPresendReceiveDateTime(nowDate);
				// saves the account without the other accounts' shared bookmarks
				savePrivateBookmark();
				
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("\u30d7\u30ec\u30bc\u30f3\u30c8\u306e\u53d7\u3051\u53d6\u308a\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002", null, MainActivity.this);
				
				setPresentSpeed(1);
			}
			@Override
			public void onProgress(final String itemName) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String msg = String.format("\u53d7\u3051\u53d6\u308a\u901f\u5ea6\u300e%d\u901f\u300f\u3067\u9078\u629e\u3057\u305f\u30d7\u30ec\u30bc\u30f3\u30c8\u3092\u53d7\u3051\u53d6\u3063\u3066\u3044\u307e\u3059..." + "\n" + "\n", presentReceiveSpeed);
						dialog.setMessage(msg + itemName + "\u3092\u53d7\u3051\u53d6\u308a\u307e\u3057\u305f\u3002");
					}
				});
			}
			@Override
			public void onError() {
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("\u30d7\u30ec\u30bc\u30f3\u30c8\u306e\u53d7\u3051\u53d6\u308a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", null, MainActivity.this);
				
				setPresentSpeed(1);
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Asks for the period of unreceived presents to show: all, up to a chosen date,
	 * or up to the date of the previous receipt.
	 */
	private void searchPresent() {
		// The third choice is added only when a previous receipt date exists, so index 2 can only
		// be picked when prevTime is set.
		final String prevTime = my.getAccount().getPrevPresendReceiveDateTime();
		String[] selection;
		if(prevTime == null) {
			selection = new String[]{
					"\u3059\u3079\u3066", "\u6307\u5b9a\u3059\u308b\u65e5\u4ed8\u307e\u3067",
			};
		} else {
			selection = new String[]{
					"\u3059\u3079\u3066", "\u6307\u5b9a\u3059\u308b\u65e5\u4ed8\u307e\u3067", String.format("\u524d\u56de\u53d7\u3051\u53d6\u308a\u3092\u5b9f\u884c\u3057\u305f\u65e5\u4ed8\uff08%s\uff09\u307e\u3067", prevTime),
			};
		}
		DialogUtil.showSelectionDialog("\u672a\u53d7\u3051\u53d6\u308a\u30d7\u30ec\u30bc\u30f3\u30c8\u306e\u8868\u793a\u671f\u9593\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044\u3002", selection, new SelectionDialogCallback() {
			@Override
			public void onSelected(int index) {
				switch(index){
				case 0:
					DialogUtil.showConfirmDialog("\u3059\u3079\u3066\u306e\u672a\u53d7\u3051\u53d6\u308a\u30d7\u30ec\u30bc\u30f3\u30c8\u3092\u8868\u793a\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", new DialogCallback() {
						@Override
						public void onYes() {
							loadPresentList("all");
						}
					}, MainActivity.this);
					break;
				case 1:
					DialogUtil.showCalendarDialog(null, new DatePickerDialogCallback() {
						@Override
						public void onSelect(Date date) {
							final SimpleDateFormat df = new SimpleDateFormat( "yyyy/MM/dd" , Locale.JAPANESE );
							final String limitDate = df.format(date);
							DialogUtil.showConfirmDialog(limitDate + "\u307e\u3067\u306e\u672a\u53d7\u3051\u53d6\u308a\u30d7\u30ec\u30bc\u30f3\u30c8\u3092\u8868\u793a\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", new DialogCallback() {
								@Override
								public void onYes() {
									loadPresentList(limitDate);
								}
							}, MainActivity.this);
						}
					}, MainActivity.this);
					break;
				case 2:
					DialogUtil.showConfirmDialog("\u524d\u56de\u53d7\u3051\u53d6\u308a\u3057\u305f\u65e5\u4ed8\uff08" + prevTime + "\uff09\u307e\u3067\u306e\u672a\u53d7\u3051\u53d6\u308a\u30d7\u30ec\u30bc\u30f3\u30c8\u3092\u8868\u793a\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f", new DialogCallback() {
						@Override
						public void onYes() {
							loadPresentList(prevTime);
						}
					}, MainActivity.this);
					break;
				}
			}
		}, this);
	}

	/**
	 * The list is sortable by drag, and BookmarkListDragListener reorders privateBookmarks itself.
	 */
	private void initBookmarkListView() {
		bookmarkListView = (SortableListView) findViewById(R.id.bookmark_list);
		
		bookmarkListView.setDragListener(new BookmarkListDragListener());
		bookmarkListView.setSortable(true);
		
		bookmarkListAdapter = new BookmarkListAdapter(this);
		bookmarkListAdapter.setData(this.privateBookmarks);
		bookmarkListView.setAdapter(bookmarkListAdapter);
		
		bookmarkListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				// Open bookmark
				Bookmark bm = (Bookmark) listView.getItemAtPosition(position);
				// Stored http links are changed to https before loading. Closing the drawer brings
				// the preference button back.
				String url = bm.getUrl().replace("http://", "https://");
				webviewTantora.loadUrl(url);
				bookmarksDrawer.animateClose();
				btnPreference.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void initPartsSetListView() {
		partsSetListView = (ListView) findViewById(R.id.parts_set_list);
		
		partsSetListAdapter = new PartsSetListAdapter(this);
		partsSetListAdapter.setData(this.partsSets);
		partsSetListView.setAdapter(partsSetListAdapter);
		
		partsSetListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				// Choosing a set asks for confirmation first; arm runs the task only after yes.
				final PartsSet partsSet = (PartsSet) listView.getItemAtPosition(position);
				arm(partsSet);
			}
		});
	}
	
	private void initAvatarPartsSetListView() {
		avatarPartsSetListView = (ListView) findViewById(R.id.avatar_parts_set_list);
		
		avatarPartsSetListAdapter = new AvatarPartsSetListAdapter(this);
		avatarPartsSetListAdapter.setData(this.avatarPartsSets);
		avatarPartsSetListView.setAdapter(avatarPartsSetListAdapter);
		
		avatarPartsSetListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				final PartsSet partsSet = (PartsSet) listView.getItemAtPosition(position);
				armAvatar(partsSet);
			}
		});
	}
	
	private void initPresentListView() {
		presentListView = (ListView) findViewById(R.id.present_list);
		
		presentListAdapter = new PresentListAdapter(this);
		presentListAdapter.setData(this.presents);
		presentListView.setAdapter(presentListAdapter);
		
		presentListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {
				final PresentItemGroup group = (PresentItemGroup) listView.getItemAtPosition(position);
				// The prompt text includes the group's total count. Any text that
				// NumberUtils.isNumber accepts is converted with toInt and stored as the group's
				// selected count.
				DialogUtil.showPromptDialog("\u53d7\u3051\u53d6\u308a\u6570\u306e\u6307\u5b9a", "1\u304b\u3089" + group.getNumTotal() +"\u307e\u3067\u3067\u3001\u304a\u304a\u307e\u304b\u306a\u53d7\u3051\u53d6\u308a\u6570\u91cf\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", new PromptDialogCallback() {
					@Override
					public void onOK(String value) {
						if(NumberUtils.isNumber(value)) {
							int num = NumberUtils.toInt(value);
							group.setNumSelected(num);
							presentListAdapter.notifyDataSetChanged();
						} else {
							DialogUtil.showMessageDialog("\u53d7\u3051\u53d6\u308a\u6570\u91cf\u3092\u6b63\u3057\u304f\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", null, MainActivity.this);
						}
					}
					
					@Override
					public void onCancel() {
					}
				}, MainActivity.this);
			}
		});

		// The second list has no item click handler, so its groups are chosen only through the row
		// checkboxes.
		presentListView2 = (ListView) findViewById(R.id.present_list2);
		
		presentListAdapter2 = new PresentListAdapter(this);
		presentListAdapter2.setData(this.presents2);
		presentListView2.setAdapter(presentListAdapter2);
	}

	/**
	 * Reads an asset line by line and adds a newline after each line. If opening or reading fails,
	 * it shows a toast and returns null. A failure when closing also shows the toast, but the text
	 * that was read is still returned.
	 */
	private String loadTextFile(String filePath) {
		AssetManager as = getResources().getAssets();
		BufferedReader br = null;
		String text = null;
		StringBuilder sb = new StringBuilder();
		boolean failed = false;
		try {
			InputStream is = as.open(filePath);
			br = new BufferedReader(new InputStreamReader(is));
			String str;
			while ((str = br.readLine()) != null) {
				sb.append(str + "\n");
			}
			text = sb.toString();
		} catch (IOException e) {
			failed = true;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					failed = true;
				}
			}
		}
		if (failed) {
			Toast.makeText(this, "\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", Toast.LENGTH_SHORT).show();
		}
		return text;
	}
	
	/**
	 * Rows without a URL act as group headers: isEnabled returns false for them and getView shows
	 * only the name. setData leaves out entries with an empty name.
	 */
	public class LinkListAdapter extends ArrayAdapter<Bookmark> {

		private final LayoutInflater mInflater;

		public LinkListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<Bookmark> data) {
			clear();
			if (data != null) {
				for (Bookmark bm : data) {
					if(!TextUtils.isEmpty(bm.getName())) {					
						add(bm);
					}
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.link_list_item, parent,
						false);
			} else {
				view = convertView;
			}
			Bookmark bm = getItem(position);

			final TextView groupNameText = (TextView) view
					.findViewById(R.id.group_name);
			final TextView linkNameText = (TextView) view
					.findViewById(R.id.link_name);
			final TextView linkUrlText = (TextView) view
					.findViewById(R.id.link_url);

			if(!isEnabled(position)) {
				groupNameText.setText(bm.getName());
				groupNameText.setVisibility(View.VISIBLE);
				linkNameText.setText("");
				linkUrlText.setText("");
				linkNameText.setVisibility(View.GONE);
				linkUrlText.setVisibility(View.GONE);
			} else {
				groupNameText.setVisibility(View.GONE);
				groupNameText.setText("");
				linkNameText.setText(Html.fromHtml(bm.getName()));
				linkUrlText.setText(bm.getUrl());
				linkNameText.setVisibility(View.VISIBLE);
				linkUrlText.setVisibility(View.GONE);
			}
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			Bookmark bm = getItem(position);
			return bm.getUrl() != null;
		}
	}

	/**
	 * Position of the row being dragged. BookmarkListAdapter hides that row, and -1 means no drag
	 * is in progress.
	 */
	int mDraggingPosition = -1; 

	class BookmarkListDragListener extends SortableListView.SimpleDragListener {

		@Override
		public int onStartDrag(int position) {
			System.out.println("position:" + position);
			mDraggingPosition = position;
			bookmarkListView.invalidateViews();
			return position;
		}

		/**
		 * Moves one element by shifting its neighbours. For example, from 1 to 3 in [A,B,C,D], B
		 * is saved, C and D move up to give [A,C,D,D], and index 3 becomes B: [A,C,D,B].
		 */
		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			// Negative or equal positions mean nothing moved, so the old position is kept.
			if (positionFrom < 0 || positionTo < 0 ||
					positionFrom == positionTo) {
				return positionFrom;
			}

			int min;
			int max;
			Bookmark data;

			if (positionFrom < positionTo) {
				min = positionFrom;
				max = positionTo;
				data = privateBookmarks.get(min);
				for (int i = min; i < max; i++) {
					privateBookmarks.set(i, privateBookmarks.get(i + 1));
				}
				privateBookmarks.set(max, data);

			} else if (positionFrom > positionTo) {
				min = positionTo;
				max = positionFrom;
				data = privateBookmarks.get(max);
				for (int i = max; i > min; i--) {
					privateBookmarks.set(i, privateBookmarks.get(i - 1));
				}
				privateBookmarks.set(min, data);
			}

			bookmarkListAdapter.setData(privateBookmarks);
			bookmarkListAdapter.notifyDataSetChanged();
			
			mDraggingPosition = positionTo;
			bookmarkListView.invalidateViews();

			return positionTo;

		}

		/**
		 * Persists the final order only when the drop happens, so a drag that is interrupted still
		 * leaves the list reordered in memory.
		 */
		@Override
		public boolean onStopDrag(int positionFrom, int positionTo) {

			bookmarkListAdapter.setData(privateBookmarks);
			bookmarkListAdapter.notifyDataSetChanged();
			
			mDraggingPosition = -1;
			bookmarkListView.invalidateViews();
			
			
			savePrivateBookmark();
			
			return super.onStopDrag(positionFrom, positionTo);
		}
	}
	

	
	/**
	 * Same rows as PartsSetListAdapter, but the delete button removes from avatarPartsSets.
	 */
	public class AvatarPartsSetListAdapter extends ArrayAdapter<PartsSet> {

		private final LayoutInflater mInflater;

		public AvatarPartsSetListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<PartsSet> data) {
			clear();
			if (data != null) {
				for (final PartsSet partsSet : data) {
					if(!TextUtils.isEmpty(partsSet.getPartsSetName())) {
						add(partsSet);
					}
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.parts_set_list_item, parent,
						false);
			} else {
				view = convertView;
			}
			final PartsSet partsSet = getItem(position);

			final TextView partsSetNameText = (TextView) view
					.findViewById(R.id.parts_set_name);
			final Button deletePartsSet = (Button) view
					.findViewById(R.id.btnRemovePartsSet);

			partsSetNameText.setText(Html.fromHtml(partsSet.getPartsSetName()));

			deletePartsSet.setTypeface(iconFont);
			deletePartsSet.setText(Html.fromHtml("&#xf0a7"));

			deletePartsSet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteAvatarPartsSet(partsSet);
				}
			});

			return view;
		}
	}

	/**
	 * Leaves out bookmarks without a uid. loadPrivateBookmarks gives a uid to every bookmark of
	 * this account before setData runs.
	 */
	public class BookmarkListAdapter extends ArrayAdapter<Bookmark> {

		private final LayoutInflater mInflater;

		public BookmarkListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<Bookmark> data) {
			clear();
			if (data != null) {
				for (Bookmark bm : data) {
					if(!TextUtils.isEmpty(bm.getUid())) {
						add(bm);
					}
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.bookmark_list_item, parent,
						false);
			} else {
				view = convertView;
			}
			final Bookmark bm = getItem(position);

			final TextView bookmarkNameText = (TextView) view
					.findViewById(R.id.bookmark_name);
			final TextView bookmarkUrlText = (TextView) view
					.findViewById(R.id.bookmark_url);
			final Button shareBookmark = (Button) view
					.findViewById(R.id.btnShareBookmark);
			final Button deleteBookmark = (Button) view
					.findViewById(R.id.btnRemoveBookmark);

			bookmarkNameText.setText(Html.fromHtml(bm.getName()));
			bookmarkUrlText.setText(bm.getUrl());

			shareBookmark.setTypeface(iconFont);
			shareBookmark.setText(Html.fromHtml("&#xf15d"));
			if(bm.isShared()) {
				shareBookmark.setTextColor(Color.parseColor("#33B5E5"));
			} else {
				shareBookmark.setTextColor(Color.parseColor("#333333"));
			}

			deleteBookmark.setTypeface(iconFont);
			deleteBookmark.setText(Html.fromHtml("&#xf0a7"));

			deleteBookmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteFromPrivateBookmarks(bm);
				}
			});

			shareBookmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleShareBookmark(bm);
					if(bm.isShared()) {
						DialogUtil.notifyMessage("\u5171\u6709\u8a2d\u5b9a\u3057\u307e\u3057\u305f\u3002", contextForDialog);
					} else {
						DialogUtil.notifyMessage("\u5171\u6709\u3092\u89e3\u9664\u3057\u307e\u3057\u305f\u3002", contextForDialog);
					}
				}
			});

			// Bookmarks shared by other accounts cannot be changed here
			if(!my.getAccount().getUid().equals(bm.getOwnerUid())) {
				shareBookmark.setVisibility(View.GONE);
				deleteBookmark.setVisibility(View.GONE);
			} else {
				shareBookmark.setVisibility(View.VISIBLE);
				deleteBookmark.setVisibility(View.VISIBLE);
			}

			// The dragged row stays in place as an invisible gap while the drag shows it
			// elsewhere.
			view.setVisibility(position == mDraggingPosition ? View.INVISIBLE : View.VISIBLE);
			return view;
		}
	}

	/**
	 * Rows show the set name and a delete button. setData leaves out sets with an empty name.
	 */
	public class PartsSetListAdapter extends ArrayAdapter<PartsSet> {

		private final LayoutInflater mInflater;

		public PartsSetListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<PartsSet> data) {
			clear();
			if (data != null) {
				for (final PartsSet partsSet : data) {
					if(!TextUtils.isEmpty(partsSet.getPartsSetName())) {
						add(partsSet);
					}
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.parts_set_list_item, parent,
						false);
			} else {
				view = convertView;
			}
			final PartsSet partsSet = getItem(position);

			final TextView partsSetNameText = (TextView) view
					.findViewById(R.id.parts_set_name);
			final Button deletePartsSet = (Button) view
					.findViewById(R.id.btnRemovePartsSet);

			partsSetNameText.setText(Html.fromHtml(partsSet.getPartsSetName()));

			deletePartsSet.setTypeface(iconFont);
			deletePartsSet.setText(Html.fromHtml("&#xf0a7"));

			deletePartsSet.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					deletePartsSet(partsSet);
				}
			});

			return view;
		}
	}
	
	public class PresentListAdapter extends ArrayAdapter<PresentItemGroup> {

		private final LayoutInflater mInflater;

		public PresentListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(List<PresentItemGroup> data) {
			clear();
			if (data != null) {
				for (final PresentItemGroup presentItemGroup : data) {
					if(!TextUtils.isEmpty(presentItemGroup.getGroupName())) {
						add(presentItemGroup);
					}
				}
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.present_list_item, parent,
						false);
			} else {
				view = convertView;
			}
			final PresentItemGroup presentItemGroup = getItem(position);

			final CheckBox selCheckBox = (CheckBox) view.findViewById(R.id.selected);
			// The listener is removed before setChecked, so a recycled row does not fire the
			// previous group's listener with this group's state.
			selCheckBox.setOnCheckedChangeListener(null);
			selCheckBox.setChecked(presentItemGroup.isSelected());
			final View parentView = view;
			// Ticking a row selects or clears every item of the group and refreshes the receive
			// count in the same row without redrawing the list.
			selCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					presentItemGroup.setSelected(isChecked);
					presentItemGroup.setAllSelect(isChecked);
					TextView numReceiveView = (TextView) parentView.findViewById(R.id.present_num_receive);
					numReceiveView.setText(Html.fromHtml("\u53d7\u53d6\u6570 : " + presentItemGroup.numSelected() + " \u500b"));
				}
			});
			
			TextView itemNameView = (TextView) view.findViewById(R.id.present_item_name);
			itemNameView.setText(Html.fromHtml(presentItemGroup.getGroupName()));
			
			TextView numItemView = (TextView) view.findViewById(R.id.present_num_items);
			numItemView.setText(Html.fromHtml("\u672a\u53d7\u53d6\u6570 : " + presentItemGroup.getNumTotal() + " \u500b"));
			
			TextView numReceiveView = (TextView) view.findViewById(R.id.present_num_receive);
			numReceiveView.setText(Html.fromHtml("\u53d7\u53d6\u6570 : " + presentItemGroup.numSelected() + " \u500b"));
			
			return view;
		}
	}
	
	/**
	 * Gives the toolbar buttons their icon-font glyphs. It must run after iconFont is assigned in
	 * onCreate.
	 */
	private void setupMenu() {
		Button btnRecovery = (Button) findViewById(R.id.btn_recovery);
		btnRecovery.setTypeface(iconFont);		
		btnRecovery.setText(Html.fromHtml("&#xf09d;"));

		Button btnPresent = (Button) findViewById(R.id.btn_present);
		btnPresent.setTypeface(iconFont);		
		btnPresent.setText(Html.fromHtml("&#xf099;"));

		Button btnEquip = (Button) findViewById(R.id.btn_equip);
		btnEquip.setTypeface(iconFont);		
		btnEquip.setText(Html.fromHtml("&#xf08b;"));
		
		Button btnMyCloset = (Button) findViewById(R.id.btn_my_closet);
		btnMyCloset.setTypeface(iconFont);		
		btnMyCloset.setText(Html.fromHtml("&#xf0a9;"));

		Button btnReload = (Button) findViewById(R.id.btnReload);
		btnReload.setTypeface(iconFont);		
		btnReload.setText(Html.fromHtml("&#xf11b"));

		Button btnAddBookmark = (Button) findViewById(R.id.btnAddBookmark);
		btnAddBookmark.setTypeface(iconFont);		
		btnAddBookmark.setText(Html.fromHtml("&#xf1c2"));

		Button btnMyBookmark = (Button) findViewById(R.id.btn_my_bookmark);
		btnMyBookmark.setTypeface(iconFont);		
		btnMyBookmark.setText(Html.fromHtml("&#xf0ca"));
	}
	
	/**
	 * Values 1 to 2 show in red, 3 to 4 in yellow, and 5 in light blue. For example, 6 wraps to 1
	 * and shows in red.
	 */
	private void setPresentSpeed(int s) {
		presentReceiveSpeed = s; 
		if(presentReceiveSpeed > 5) presentReceiveSpeed = 1;

		if(presentReceiveSpeed >= 1 && presentReceiveSpeed <= 2) {
			infoPresentView.setTextColor(Color.parseColor("red"));
		} else if(presentReceiveSpeed >= 3 && presentReceiveSpeed <= 4) {
			infoPresentView.setTextColor(Color.parseColor("yellow"));
		} else {
			infoPresentView.setTextColor(Color.parseColor("#33b5e5"));
		}
		infoPresentView.setText(String.format("\u73fe\u5728\u306e\u30d7\u30ec\u30bc\u30f3\u30c8\u53d7\u3051\u53d6\u308a\u901f\u5ea6\u306f\u300e%d\u901f\u300f\u3067\u3059\u3002\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", presentReceiveSpeed));
	}
	
	/**
	 * The up button finishes the activity; everything else is left to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	public final class ChromeClient extends WebChromeClient {
	}

	/**
	 * Methods that page JavaScript calls through the Android name. The getters read param live, so
	 * changes made in the preferences apply without a reload.
	 */
	public class JSInterface {
		
		/**
		 * Remembered between page loads. The auto-heroic button resets it to -1 when it starts and
		 * stops auto mode.
		 */
		private int heroicPrevSkillIndex = -1;
		
		@JavascriptInterface
		public void heal(final boolean recoveryHp, final boolean recoveryKiai, final boolean forceKiaiMudadukai) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startQuickRecovery(recoveryHp, recoveryKiai, forceKiaiMudadukai, false, new Callback() {
						@Override
						public void callback() {
							webviewTantora.loadUrl("javascript:healComplete();");
						}
					});
				}
			});
		}
		
		@JavascriptInterface
		public int getNyuinStopperThreashold() {
			return param.getNyuin_stopper_threshold();
		}
		
		@JavascriptInterface
		public int getHeroicHealLine() {
			return param.getHeroic_heal_line();
		}
		
		@JavascriptInterface
		public int getHeroicKiaiLine() {
			return param.getHeroic_kiai_line();
		}
		
		/**
		 * The skill id is stored as a string in param and converted to an int for the page.
		 */
		@JavascriptInterface
		public int getHeroicSkillIndex() {
			return Integer.parseInt(param.getHeroic_skill_id());
		}
		
		@JavascriptInterface
		public int getHeroicPrevSkillIndex() {
			return heroicPrevSkillIndex;
		}
		
		@JavascriptInterface
		public void setHeroicPrevSkillIndex(int prevSkillIndex) {
			heroicPrevSkillIndex = prevSkillIndex;
		}
		
	}

	
	
	private JSInterface jsInterface;

	/**
	 * Shows the banner again after the hide interval by deleting and recreating the ad. The reward
	 * button comes back when the ad type is 2. adClicked posts this task and onDestroy removes it.
	 */
	private final Runnable adViewTask = new Runnable() {
		@Override
		public void run() {
			adContainer.setVisibility(View.VISIBLE);
			ad.delete();
			ad.create();
			Shared shared = (Shared)getApplication();
			if(shared.getAdType() == 2) {
				showRewardAdContainer();
			}
		}
	};

	private boolean adRemoveFlag = false;
	/**
	 * Minutes to keep ads hidden after a click. The flag at index 3 from checkForControlFlags
	 * overwrites this value.
	 */
	private int adViewInterval = 15; // minutes
	private final Handler handler = new Handler();
	
	/**
	 * The flags are read by position: 0 disables ads, 1 is the ad mode, 2 says whether a click
	 * hides ads, 3 is the hide interval in minutes, 4 is the ad type kept in Shared, and 5 is the
	 * banner type.
	 */
	@SuppressLint("NewApi")
	private void checkForControlFlags() {
		Net net = new Net();
		CheckForControlFlagTask task = new CheckForControlFlagTask(this, net, new CheckForControlFlagTask.Callback() {
			@Override
			public void onFinish(String[] flags) {
				boolean disableAd = "1".equals(flags[0]);
				String adMode = flags[1];
				adRemoveFlag = "1".equals(flags[2]);
				adViewInterval = Integer.parseInt(flags[3]);
				
				int adType = Integer.parseInt(flags[4]);
				int adBannerType = Integer.parseInt(flags[5]);

				Shared shared = (Shared)getApplication();
				shared.setAdType(adType);
				
				createAd(disableAd, adMode, adBannerType);

				// Ad type 2 uses the rewarded video and its button. Any other type hides that
				// button.
				if(adType == 2) {
					resetRewardAd();
					createRewardVideoAd(disableAd);
					showRewardAdContainer();
				} else {
					hideRewardAdContainer();
				}
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/**
	 * Offers the video. Picking the first entry plays it, and the cancel entry does nothing.
	 */
	private void confirmRewardAd() {
		String msg = "\u77ed\u3044\u52d5\u753b\u3092\u6700\u5f8c\u307e\u3067\u898b\u308b\u3068\u3001\u4e00\u5b9a\u6642\u9593\u300e\u5e83\u544a\u3092\u975e\u8868\u793a\u300f\u306b\u3067\u304d\u307e\u3059\u3002";
		DialogUtil.showSelectionDialog(msg, new String[]{"\u52d5\u753b\u3092\u898b\u3066\u300e\u5e83\u544a\u3092\u6d88\u3059\u300f", "\u30ad\u30e3\u30f3\u30bb\u30eb"}, new SelectionDialogCallback() {
			@Override
			public void onSelected(int index) {
				if(index == 0) {
					showRewardVideo();
				}
			}
		}, this);
	}


	/**
	 * Loads the reward video early so it is more likely to be ready when the button is pressed.
	 * With ads disabled, adRewardVideoList stays null.
	 */
	private void createRewardVideoAd(boolean disableAd) {
		if(!disableAd) {
			adRewardVideoList = new ArrayList<IRewardVideoAd>();
			IRewardVideoAd rewardVideoAdmob = new AdmobRewardVideoAd(MainActivity.this, ADMOB_APP_ID, ADMOB_REWARD_VIDEO_UNIT_ID);
			rewardVideoAdmob.load();
			adRewardVideoList.add(rewardVideoAdmob);
			
			Button btnStartRewardConfirm = (Button) findViewById(R.id.btn_reward_ad_confirm);
			btnStartRewardConfirm.setTypeface(iconFont);		
			btnStartRewardConfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmRewardAd();
				}
			});
		}
	}

	/**
	 * Mode "R" chooses between the two banner classes, using AdmobBannerAd when
	 * Common.getRandom(2, 1) returns 1. Mode "1" always uses AdmobBannerAd, and any other mode
	 * uses ZucksBannerAd. Clicks hide the ads only when the ad type is 1.
	 */
	private void createAd(boolean disableAd, String adMode, final int adBannerType) {
		if(!disableAd) {
			if("R".equals(adMode)) {
				// Pick admob or zucks at random
				int rnd = Common.getRandom(2, 1);
				if(rnd == 1) {
					// admob
					ad = new AdmobBannerAd(this, ADMOB_BANNER_UNIT_ID, adBannerType, adContainer, new AdmobBannerAd.OnClickCallback() {
						@Override
						public void onClick() {
							Shared shared = (Shared)getApplication();
							if(shared.getAdType() == 1) {
								adClicked();
							}
						}
					});
					ad.create();
				} else {
					// zucks
					ad = new ZucksBannerAd(MainActivity.this, ZUCKS_BANNER_UNIT_ID, adBannerType, adContainer, new ZucksBannerAd.OnClickCallback() {
						@Override
						public void onClick() {
							Shared shared = (Shared)getApplication();
							if(shared.getAdType() == 1) {
								adClicked();
							}
						}
					});
					ad.create();
				}
			} else {
				if("1".equals(adMode)) {
					// admob
					ad = new AdmobBannerAd(this, ADMOB_BANNER_UNIT_ID, adBannerType, adContainer, new AdmobBannerAd.OnClickCallback() {
						@Override
						public void onClick() {
							Shared shared = (Shared)getApplication();
							if(shared.getAdType() == 1) {
								adClicked();
							}
						}
					});
					ad.create();
				} else {
					// zucks
					ad = new ZucksBannerAd(MainActivity.this, ZUCKS_BANNER_UNIT_ID, adBannerType, adContainer, new ZucksBannerAd.OnClickCallback() {
						@Override
						public void onClick() {
							Shared shared = (Shared)getApplication();
							if(shared.getAdType() == 1) {
								adClicked();
							}
						}
					});
					ad.create();
				}
			}
		}
	}

	/**
	 * Picks one loaded video from the list. Its reward callback grants the ad-free period. A video
	 * that is not ready is asked to load again, and the reward is granted without showing it.
	 */
	private void showRewardVideo() {
		if (adRewardVideoList != null && adRewardVideoList.size() > 0) {
			int index = Common.getRandom(adRewardVideoList.size()-1, 0);
			IRewardVideoAd adRewardVideo = adRewardVideoList.get(index);
			if (adRewardVideo != null && adRewardVideo.isLoaded()) {
				adRewardVideo.setAdRewardCallback(new  IRewardVideoAd.OnAdRewardCallback(){
					
					@Override
					public void onAdReward() {
						rewardedProc();
					}
				});
				if(!adRewardVideo.show(this)) {
					
				}
			} else {
				// Not loaded yet: reload and grant the reward anyway
				adRewardVideo.load();
				rewardedProc();
			}
		}
	}
	
	/**
	 * The reward hides the reward button and then goes through adClicked, so the banner hides only
	 * when adRemoveFlag is set.
	 */
	private void rewardedProc() {
		hideRewardAdContainer();
		adClicked();
				
		DialogUtil.showMessageDialog("\u5e83\u544a\u304c\u975e\u8868\u793a\u306b\u306a\u308a\u307e\u3057\u305f\u3002", new DialogCallback() {
			@Override
			public void onOK() {
			}
		}, this);
	}
	    
	private void showRewardAdContainer() {
		rewardAdContainer.setVisibility(View.VISIBLE);
	}

	private void hideRewardAdContainer() {
		rewardAdContainer.setVisibility(View.GONE);
	}

	private void resetRewardAd() {
		showRewardAdContainer();
	}
	
	/**
	 * With adRemoveFlag set, the ads are hidden and adViewTask is scheduled. For example, an
	 * interval of 15 gives 1000*60*15 = 900000 ms.
	 */
	private void adClicked() {
		if(adRemoveFlag) {
			adContainer.setVisibility(View.GONE);
			hideRewardAdContainer();

			handler.postDelayed(adViewTask, 1000*60*adViewInterval);
		}		
	}

    private Intent dummyServiceIntent;
    
	/**
	 * API 26 and later starts DummyService2 as a foreground service, and older versions start
	 * DummyService normally. The intent is kept so that onDestroy can stop the same service.
	 */
	@SuppressLint("NewApi")
	private void startDummyService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dummyServiceIntent = new Intent(this, DummyService2.class);
			dummyServiceIntent.addFlags(128);
			startForegroundService(dummyServiceIntent);
        } else {
            dummyServiceIntent = new Intent(this, DummyService.class);
            dummyServiceIntent.addFlags(128);
            startService(dummyServiceIntent);
        }
	}
	
	private void stopDummyService() {
		stopService(dummyServiceIntent);
	}

}
