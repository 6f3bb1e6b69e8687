/*
 * Drives one hideout battle screen. Each turn it GETs a game page through the shared Volley queue,
 * scrapes the HTML with regexes and redraws both fighters' gauges and the action buttons. onCreate
 * wires the views and sends the first request to the battle URL held by the Shared application
 * object. Every response goes to handleResponse, which stores the next action links as button
 * tags, so a tap sends exactly the link from the latest page. The screen finishes with RESULT_OK
 * after a win, a loss, an already-running fight or an empty status block. It finishes with result
 * code 999 plus a redirect_url extra when a number-entry check page appears.
 */
package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.android.MessagePopupWindow;
import net.brarofen.lib.android.ads.IAd;
import net.brarofen.lib.android.ads.NoAd;
import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.ttbrowser.tasks.CheckForControlFlagTask;
import net.brarofen.ttbrowser.tasks.RecoveryTask;

public class AjitoHelperActivity extends SherlockActivity {
	
	/**
	 * Continuation that runs after a quick recovery finishes; the heal button uses it to reload
	 * the battle.
	 */
	abstract public class Callback {
		abstract public void callback();
	}
	
	ActionBarSherlock sherlock = ActionBarSherlock.wrap(this);
	
	/**
	 * Battle entry URL from Shared. It is both the first request and the fallback attack link when
	 * no next link is found or a request fails.
	 */
	private String initialBattleUrl;
	/**
	 * Set by every call to request; the heal button re-issues it after recovery.
	 */
	private String lastRequestUrl;
	private RequestQueue requestQueue;
	private My my;
	private BrowserParameter param;
	
	private Button btnAttack;
	private Button btnHeal;
	private Button btnWaza;
	private Button btnWaza2;
	private Typeface font1;
	private View nav;
	
	/**
	 * Both defaults are replaced in onCreate by the account's BrowserParameter. When the stopper
	 * is on, a turn whose own HP gauge percent is below the threshold disables the attack and
	 * skill buttons.
	 */
	private boolean nyuinStopper = false;
	private int nyuinStopperThreshold = 20;
	
	/*
	 * opponent status
	 */
	ProgressBar hpProgressOther;
	TextView hpViewOther;
	TextView nickNameViewOther;
	private View playerInfoOther;
	private MessagePopupWindow otherMessage;

	/*
	 * own status
	 */
	ProgressBar hpProgress;
	ProgressBar staminaProgress;
	TextView hpView;
	TextView staminaView;
	ProgressBar expProgress;
	TextView expView;
	ProgressBar kiaiProgress;
	TextView kiaiView;
	private MessagePopupWindow selfMessage;
	private View playerInfoSelf;
	
	private TextView textInfoMessage;
	
	/**
	 * This pattern and patternPlayerStatus have no DOTALL, so the block must sit on a single line,
	 * and the lazy group ends at the first closing div tag.
	 */
	private static final Pattern patternEnemyStatus =
			Pattern.compile("<div id=\"EnemyStatus\">(.*?)</div>");
	private static final Pattern patternPlayerStatus =
            Pattern.compile("<div id=\"PlayerStatus\">(.*?)</div>");
	/**
	 * Group 1 is the opponent name, still HTML-escaped until Html.fromHtml; group 2 is the level
	 * text.
	 */
	private static final Pattern patternOtherName =
			Pattern.compile("<li>(.*?)\\[<span style=\"color: #ffff00;\">Lv:(.*?)</span>\\]</li>",
					Pattern.DOTALL);
	/**
	 * Captures the link with its &amp; escapes intact. Callers decode it with Html.fromHtml before
	 * using it as a URL.
	 */
	private static final Pattern patternBattleUrl = 
			Pattern.compile("<a.*?onclick=\"isLink\\('(https://tantora.jp/war/attack-ajito\\?team_id=.*?&amp;skill_id=.*?&amp;hash=.*?)'\\)\">");
	/**
	 * Matched only inside an extracted status block. In the player block the occurrences come in
	 * the order HP, stamina, spirit, experience.
	 */
	private static final Pattern patternStatusValue =
			Pattern.compile("<p class=\"now\">([0-9]+)</p>");
	/**
	 * Gauge width in percent, used directly as ProgressBar progress on a 0..100 scale.
	 */
	private static final Pattern patternStatusPer =
			Pattern.compile("<li class=\"gauge\" style=\"width:([\\d]{1,99})%;\">",
					Pattern.DOTALL);
	/**
	 * Damage dealt this turn; it is subtracted from the opponent HP that is shown.
	 */
	private static final Pattern patternBattleDamage =
			Pattern.compile("<span style=\"color: #ff0a00;\">([\\d]{1,99})</span>のダメージを与えた",
					Pattern.DOTALL);
	/**
	 * Damage taken this turn; it is subtracted from the player's shown HP.
	 */
	private static final Pattern patternBattleDamaged =
			Pattern.compile("<span style=\"color: #ff0a00;\">([\\d]{1,99})</span>のダメージを受けた",
					Pattern.DOTALL);
	private static final Pattern patternOtherAvatarImageUrl =
			Pattern.compile("url\\('(https://image.tantora.jp/sp_st/img/war/enemy.*?)'\\)",
					Pattern.DOTALL);
	private static final Pattern patternOtherId = 
			Pattern.compile("name=\"other_id\" value=\"(.*?)\"", Pattern.DOTALL);
	
	/**
	 * True until the first usable response has filled in both avatars and the player's name line.
	 */
	private boolean onetime = true;
	
	LinearLayout adContainer;
	private IAd ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battle_helper);

		// init
		final Shared sh = (Shared) getApplication();
		my = sh.getMy();
		param = my.getAccount().getBrowserParameter();
		initialBattleUrl = sh.getBattleUrl();
		requestQueue = sh.getRequestQueue();
		
		nyuinStopper = param.isNyuin_stopper();
		nyuinStopperThreshold = param.getNyuin_stopper_threshold();
		
		// Navigation bar
		nav = LayoutInflater.from(this).inflate(R.layout.nav2, null);
		getSupportActionBar().setCustomView(nav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(new BitmapDrawable(getResources(), my.getAvatarImage()));
		final TextView nickName = (TextView) nav.findViewById(R.id.nickname);
		nickName.setText(my.getAccount().getName());
		
		/*
		 * own state
		 */
		playerInfoSelf = findViewById(R.id.player_info_self);
		hpView = (TextView) playerInfoSelf.findViewById(R.id.hp);
		hpProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.hp_progress);
		staminaView = (TextView) playerInfoSelf.findViewById(R.id.stamina);
		staminaProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.stamina_progress);
		kiaiView = (TextView) playerInfoSelf.findViewById(R.id.kiai);
		kiaiProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.kiai_progress);
		expView = (TextView) playerInfoSelf.findViewById(R.id.exp);
		expProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.exp_progress);
		
		/*
		 * opponent state
		 */
		playerInfoOther = findViewById(R.id.player_info_other);
		nickNameViewOther = (TextView) playerInfoOther.findViewById(R.id.nickname);
		hpViewOther = (TextView) playerInfoOther.findViewById(R.id.hp);
		hpProgressOther = (ProgressBar) playerInfoOther.findViewById(R.id.hp_progress);
		
		/*
		 * floating messages
		 */
		font1 = sh.getFont1();
		// Each popup floats the last damage number over its own side's panel. They are set up once
		// and reused every turn.
		selfMessage = new MessagePopupWindow(this);
		selfMessage.setTextColor(Color.parseColor("white"));
		selfMessage.setTypeface(font1);
		selfMessage.setTextSize(24);
		otherMessage = new MessagePopupWindow(this);
		otherMessage.setTextColor(Color.parseColor("white"));
		otherMessage.setTypeface(font1);
		otherMessage.setTextSize(24);
		
		/*
		 * action buttons
		 */
		btnAttack = (Button)findViewById(R.id.btn_attack);
		// The tag holds the next attack link from the last page. Clearing it before requesting
		// makes each link single-use, so a second tap before the reply arrives finds null and does
		// nothing.
		btnAttack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = (String)v.getTag();
				v.setTag(null);
				if (url != null) {
					request(url);
				}
			}
		});
		
		btnHeal = (Button)findViewById(R.id.btn_heal);
		// Runs a recovery task, then re-sends lastRequestUrl so handleResponse redraws the screen
		// from the page that comes back.
		btnHeal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startQuickRecovery(new Callback() {
					@Override
					public void callback() {
						request(lastRequestUrl);
					}
				});
			}
		});

		// Same single-use tag handling as the attack button, here with the first skill link.
		btnWaza = (Button)findViewById(R.id.btn_waza);
		btnWaza.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = (String)v.getTag();
				v.setTag(null);
				if (url != null) {
					request(url);
				}
			}
		});
		btnWaza2 = (Button)findViewById(R.id.btn_waza2);
		btnWaza2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = (String)v.getTag();
				v.setTag(null);
				if (url != null) {
					request(url);
				}
			}
		});
		// The second skill button is hidden rather than removed, so it keeps its place in the
		// layout. handleResponse still sets its tag and state.
		if (!param.isWar_enable_secondary_skill_button()) {
			btnWaza2.setVisibility(View.INVISIBLE);
		}
		
		textInfoMessage = (TextView)findViewById(R.id.infoMessage);
		
		adContainer = (LinearLayout)findViewById(R.id.ad_container);
		
		// First request; its response reaches handleResponse while onetime is still true.
		request(initialBattleUrl);
		checkForControlFlags();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// A turn answered after the screen is gone must not touch its views or show dialogs.
		requestQueue.cancelAll(this);
		super.onDestroy();
	}
	
	/**
	 * Every request is tagged with this activity so onDestroy can cancel it. Volley delivers
	 * responses on the main thread, so handleResponse can touch views.
	 */
	private void request(String url) {
		lastRequestUrl = url;
		StringRequest req = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleResponse(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the attack button falls back to the entry URL, so the next
						// tap restarts from the battle page instead of doing nothing.
						btnAttack.setTag(initialBattleUrl);
					}
				}) {
		};
		requestQueue.add(req).setTag(this);
	}
	
	/**
	 * The filter accepts every request, so this clears the whole shared queue, not only the
	 * requests tagged by this activity. It runs before each finish.
	 */
	private void cancelRequest() {
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}
	
	/**
	 * Scrapes one page in a fixed order: check-page redirect, first-time setup, damage numbers,
	 * status blocks, next links, then the end-of-battle check. Any value that is not found stays 0
	 * or "".
	 */
	private void handleResponse(String res) {
		int otherHP = 0;
		int otherHPPer = 0;
		int playerHP = 0;
		int playerHPPer = 0;
		int playerStamina = 0;
		int playerStaminaPer = 0;
		int playerSpirit = 0;
		int playerSpiritPer = 0;
		int playerExp = 0;
		int playerExpPer = 0;
		int damage = 0;
		int damaged = 0;
		String otherView = "";
		String playerView = "";
		String otherName = "";
		String otherLevel = "";
		
		// captcha page: redirect to the hand check
		if (res.indexOf("※画像に表示されている数字を半角にて入力してください") != -1) {
			Matcher m = patternOtherId.matcher(res);
			if (m.find()) {
				cancelRequest();
				
				final String otherId = m.group(1);
				Intent data = new Intent();
				data.putExtra("redirect_url", "https://tantora.jp/battle/handcheck?other_id=" + otherId);
				// Code 999 with the redirect_url extra tells the caller to open the check page;
				// the result is set before finish so the caller receives it.
				setResult(999, data);
				finish();
				return;
			}
		}
		
		// The already-fighting check runs only here, so later pages containing that text are
		// parsed normally. Returning early leaves onetime true.
		if (onetime) {
			// already in a fight
			if (res.indexOf("既にタイマンしている") != -1) {
				DialogUtil.showMessageDialog("既にタイマンしています。", new DialogUtil.DialogCallback() {
					@Override
					public void onOK() {
						cancelRequest();
						setResult(RESULT_OK);
						finish();
					}
				}, this);
				return;
			}
			
			// get image
			ImageView avatarView = (ImageView) playerInfoSelf.findViewById(R.id.avatar_image);
			avatarView.setImageBitmap(my.getAvatarImage());
			final TextView playerNickNameView = (TextView) playerInfoSelf.findViewById(R.id.nickname);
			playerNickNameView.setText(my.getAccount().getName() + " [Lv:" + my.getLevel() + "]");
			
			Matcher m = patternOtherAvatarImageUrl.matcher(res);
			if (m.find()) {
				NetworkImageView avatar = (NetworkImageView) playerInfoOther.findViewById(R.id.avatar_image);
				// This cache never returns or stores a bitmap, so each load fetches the image over
				// the network.
				ImageLoader imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
					@Override
					public Bitmap getBitmap(String s) {
						return null;
					}
						
					@Override
					public void putBitmap(String s, Bitmap bitmap) {}
				});
				avatar.setImageUrl(m.group(1), imageLoader);
			}
			onetime = false;
		}
		
		// Only the first damage figure on the page counts; if there is none, the value stays 0.
		Matcher m = patternBattleDamage.matcher(res);
		if (m.find()) {
			damage = Integer.valueOf(m.group(1).trim());
		}
		
		m = patternBattleDamaged.matcher(res);
		if (m.find()) {
			damaged = Integer.valueOf(m.group(1).trim());
		}
		
		m = patternEnemyStatus.matcher(res);
		if (m.find()) {
			otherView = m.group(1);
		}
		m = patternPlayerStatus.matcher(res);
		if (m.find()) {
			playerView = m.group(1);
		}
		m = patternOtherName.matcher(res);
		if (m.find()) {
			otherName = Html.fromHtml(m.group(1)).toString();
			otherLevel = m.group(2);
		}
		
		m = patternStatusValue.matcher(otherView);
		if (m.find()) {
			otherHP = Integer.valueOf(m.group(1).trim());
			// Example: the opponent block reads 120 and the page reports 30 damage dealt, so
			// otherHP becomes 90. With 150 damage it would reach -30 and is clamped to 0. The
			// percent gauge is used as it is.
			otherHP = otherHP - damage;
			if (otherHP < 0) otherHP = 0;
		}
		m = patternStatusPer.matcher(otherView);
		if (m.find()) {
			otherHPPer = Integer.valueOf(m.group(1).trim());
		}
		
		// Position in the block decides meaning. The first number is HP, reduced by damage taken
		// and clamped at 0, then stamina, spirit and experience; any extra numbers are ignored.
		m = patternStatusValue.matcher(playerView);
		int i = 0;
		while (m.find()) {
			switch (i) {
			case 0:
				playerHP = Integer.valueOf(m.group(1).trim());
				playerHP = playerHP - damaged;
				if (playerHP < 0) playerHP = 0;
				break;
			case 1:
				playerStamina = Integer.valueOf(m.group(1).trim());
				break;
			case 2:
				playerSpirit = Integer.valueOf(m.group(1).trim());
				break;
			case 3:
				playerExp = Integer.valueOf(m.group(1).trim());
				break;
			default:
				break;
			}
			i++;
		}
		
		// All four values are also zero when the player block was not found at all, so a page
		// without it ends the screen with RESULT_OK.
		if (playerHP == 0 && playerStamina == 0 && playerSpirit == 0 && playerExp == 0) {
			cancelRequest();
			setResult(RESULT_OK);
			finish();
		} else {
			m = patternStatusPer.matcher(playerView);
			i = 0;
			while (m.find()) {
				switch (i) {
				case 0:
					playerHPPer = Integer.valueOf(m.group(1).trim());
					break;
				case 1:
					playerStaminaPer = Integer.valueOf(m.group(1).trim());
					break;
				case 2:
					playerSpiritPer = Integer.valueOf(m.group(1).trim());
					break;
				case 3:
					playerExpPer = Integer.valueOf(m.group(1).trim());
					break;
				default:
					break;
				}
				i++;
			}
			
			// Save for next request
			String nextUrl;
			// The same matcher keeps advancing through the page. The first link goes to attack,
			// the second to the first skill button and the third to the second skill button.
			// Html.fromHtml turns &amp; back into &.
			m = patternBattleUrl.matcher(res);
			if (m.find()) {
				nextUrl = Html.fromHtml(m.group(1)).toString(); 
				btnAttack.setTag(nextUrl);
			} else {
				// With no attack link, the button falls back to the entry URL so it still works.
				btnAttack.setTag(initialBattleUrl);
			}
			
			if (m.find()) {
				nextUrl = Html.fromHtml(m.group(1)).toString(); 
				// The label is the text before the first '(' of skill list entry 1; for example
				// "Name(5)" becomes "Name". Entry 1 is paired with the second link on the page.
				String skillName = my.getSkillList().get(1).skillName.split("\\(")[0];
				System.out.println(skillName);
				System.out.println(nextUrl);
				btnWaza.setText(skillName);
				btnWaza.setTag(nextUrl);
				btnWaza.setEnabled(true);
			} else {
				System.out.println("技なし");
				btnWaza.setText("なし");
				btnWaza.setTag(null);
				btnWaza.setEnabled(false);
			}
			// The second skill needs a third link and at least three skill list entries. Otherwise
			// its button is labelled none and disabled.
			if (m.find() && my.getSkillList().size() > 2) {
				nextUrl = Html.fromHtml(m.group(1)).toString(); 
				String skillName2 = my.getSkillList().get(2).skillName.split("\\(")[0];
				btnWaza2.setText(skillName2);
				btnWaza2.setTag(nextUrl);
				btnWaza2.setEnabled(true);
			} else {
				btnWaza2.setText("なし");
				btnWaza2.setTag(null);
				btnWaza2.setEnabled(false);
			}
			
			updatePlayerView(playerHP, playerStamina, playerSpirit, playerExp, playerHPPer, playerStaminaPer, playerSpiritPer, playerExpPer, damaged);
			updateOtherView(otherName, otherLevel, otherHP, otherHPPer, damage);
			
			// win or lose
			if (res.indexOf("倒した") != -1) {
				DialogUtil.showMessageDialog("勝利！！！", otherName + "に勝利した！！！", new DialogUtil.DialogCallback() {
					@Override
					public void onOK() {
						cancelRequest();
						setResult(RESULT_OK);
						finish();
					}
				}, this);
			} else if (res.indexOf("敗北した") != -1) {
				DialogUtil.showMessageDialog("敗北・・・", otherName + "に敗北した・・・", new DialogUtil.DialogCallback() {
					@Override
					public void onOK() {
						cancelRequest();
						setResult(RESULT_OK);
						finish();
					}
				}, this);
			} else if (nyuinStopper && playerHPPer < nyuinStopperThreshold) {
				DialogUtil.notifyMessage("入院防止機能が働きました。回復してください。", this);
				textInfoMessage.setText("入院防止機能が働きました。回復してください。");
				btnAttack.setTextColor(Color.parseColor("#333333"));
				btnAttack.setBackgroundResource(R.drawable.btn_circle_gray);
				btnAttack.setEnabled(false);
				btnWaza.setTextColor(Color.parseColor("#333333"));
				btnWaza.setBackgroundResource(R.drawable.btn_circle_gray);
				btnWaza.setEnabled(false);
				btnWaza2.setTextColor(Color.parseColor("#333333"));
				btnWaza2.setBackgroundResource(R.drawable.btn_circle_gray);
				btnWaza2.setEnabled(false);
			} else {
				textInfoMessage.setText("");
				btnAttack.setTextColor(Color.parseColor("#ffffff"));
				btnAttack.setBackgroundResource(R.drawable.btn_circle_red);
				btnAttack.setEnabled(true);
				// A skill button lights up only when this page gave it a link, so its tag decides
				// its colour, drawable and enabled state.
				btnWaza.setTextColor(Color.parseColor(btnWaza.getTag() != null ? "#ffffff" : "#333333"));
				btnWaza.setBackgroundResource(btnWaza.getTag() != null ? R.drawable.btn_circle_yellow : R.drawable.btn_circle_gray);
				btnWaza.setEnabled(btnWaza.getTag() != null);
				btnWaza2.setTextColor(Color.parseColor(btnWaza2.getTag() != null ? "#ffffff" : "#333333"));
				btnWaza2.setBackgroundResource(btnWaza2.getTag() != null ? R.drawable.btn_circle_yellow : R.drawable.btn_circle_gray);
				btnWaza2.setEnabled(btnWaza2.getTag() != null);
			}
		}
	}

	/**
	 * Each bar uses a fixed max of 100 and takes the page's gauge percent. The text fields show
	 * raw values, with HP already reduced by damaged.
	 */
	private void updatePlayerView(int playerHP, int playerStamina, int playerSpirit, int playerExp, int playerHPPer, int playerStaminaPer, int playerSpiritPer, int playerExpPer, int damaged) {
		hpView.setText(playerHP + "");
		hpProgress.setMax(100);
		hpProgress.setProgress(playerHPPer);
		
		staminaView.setText(playerStamina + "");
		staminaProgress.setMax(100);
		staminaProgress.setProgress(playerStaminaPer);
		
		kiaiView.setText(playerSpirit + "");
		kiaiProgress.setMax(100);
		kiaiProgress.setProgress(playerSpiritPer);
		
		expView.setText(playerExp + "");
		expProgress.setMax(100);
		expProgress.setProgress(playerExpPer);
		
		// The popup is shown only when damage was taken this turn.
		if (damaged > 0) {
			selfMessage.setMessage(String.format("%d", damaged));
			selfMessage.update();
			selfMessage.showParentCenter(playerInfoSelf);
		}
	}

	private void updateOtherView(String otherName, String otherLevel, int otherHP, int otherHPPer, int damage) {
		nickNameViewOther.setText(otherName);
		hpViewOther.setText(otherHP + "");
		hpProgressOther.setMax(100);
		hpProgressOther.setProgress(otherHPPer);
		
		if (damage > 0) {
			otherMessage.setMessage(String.format("%d", damage));
			otherMessage.update();
			otherMessage.showParentCenter(playerInfoOther);
		}
	}
	
	/**
	 * Shows a notice and runs the recovery task. When the task finishes, it shows a second notice
	 * and runs the callback if one was given.
	 */
	private void startQuickRecovery(final Callback callback) {
		// 回復実行中
		DialogUtil.notifyMessage("回復実行中", Gravity.TOP, this);
		
		recovery(new RecoveryTask.Callback() {
			@Override
			public void onFinish() {
				// 回復しました。
				DialogUtil.notifyMessage("回復しました", Gravity.TOP, AjitoHelperActivity.this);
												
				if (callback != null) {
					callback.callback();
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void recovery(RecoveryTask.Callback cb) {
		RecoveryTask task = new RecoveryTask(my, 1, true, true, false, param, cb);
		
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time; the thread-pool executor
		// lets this task run beside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	@SuppressLint("NewApi")
	private void checkForControlFlags() {
		Net net = new Net();
		CheckForControlFlagTask task = new CheckForControlFlagTask(this, net, new CheckForControlFlagTask.Callback() {
			@Override
			public void onFinish(String[] flags) {
				// Only the first flag is read: "1" means no ad is built, and any other value
				// builds one.
				boolean disableAd = "1".equals(flags[0]);
				createAd(disableAd);
			}
		});
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	private void createAd(boolean disableAd) {
		if (!disableAd) {
			// Clicking the ad deletes it and creates it again inside the same container.
			ad = new NoAd(this, adContainer, new IAd.OnClickCallback() {
				@Override
				public void onClick() {
					ad.delete();
					ad.create();
				}
			});
			ad.create();
		}
	}
}
