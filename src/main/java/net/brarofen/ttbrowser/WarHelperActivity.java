/*
 * Runs a one-on-one fight against the game site inside a native screen. Each page fetched through
 * the shared Volley queue is scraped with regular expressions into the player's HP, stamina,
 * spirit and experience, the enemy's name and HP, and up to three action URLs. Those URLs are kept
 * in the tags of the attack button and the two skill buttons. A click clears the tag and requests
 * that URL, and the answer goes back through handleResponse, so the fight advances one request per
 * tap. A page can also end the screen: a validation challenge returns result 999 with a redirect
 * URL, and a win, a loss or an empty status finishes with RESULT_OK.
 */
package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockActivity;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.android.DialogUtil.DialogCallback;
import net.brarofen.lib.android.MessagePopupWindow;
import net.brarofen.lib.android.ads.IAd;
import net.brarofen.lib.android.ads.NoAd;
import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.ttbrowser.tasks.CheckForControlFlagTask;
import net.brarofen.ttbrowser.tasks.LoginTask;
import net.brarofen.ttbrowser.tasks.RecoveryTask;

public class WarHelperActivity extends SherlockActivity {
	ActionBarSherlock sherlock = ActionBarSherlock.wrap(this);

	// action bar view
	private View nav;

	// view for self info
	private View playerInfoSelf;
	TextView hpView;
	ProgressBar hpProgress;
	TextView staminaView;
	ProgressBar staminaProgress;
	TextView kiaiView;
	ProgressBar kiaiProgress;
	TextView expView;
	ProgressBar expProgress;

	// view for other info
	private View playerInfoOther;
	TextView nickNameViewOther;
	TextView hpViewOther;
	ProgressBar hpProgressOther;

	private Button btnAttack;
	private Button btnHeal;
	private Button btnWaza, btnWaza2;
	private TextView textInfoMessage;
	private MessagePopupWindow selfMessage;
	private MessagePopupWindow otherMessage;

	private Typeface font1;

	private My my;
	private String initialBattleUrl;
	/**
	 * Set by every request call, so the heal button can fetch the same URL again once recovery has
	 * finished.
	 */
	private String lastRequestUrl;

	private RequestQueue requestQueue;
	private BrowserParameter param;

	LinearLayout adContainer;
	private IAd ad;

	/** 自動入院防止機能が有効か */
	private boolean nyuinStopper = false;

	/** 自動入院防止機能の発動HP */
	private int nyuinStopperThreshold = 20;

	/** 対戦相手のアバター画像を表示するか */
	private boolean displayEnemyAvatar = true;

	/**
	 * Cleared after the first usable response has set the player's avatar, the player's name and
	 * the enemy avatar, so that setup runs once per screen.
	 */
	private boolean onetime = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battle_helper);

		// If no account state is available, the screen closes with RESULT_OK and none of the views
		// or the request queue are set up.
		Shared shared = (Shared) getApplication();
		my = shared.getMy();

		if (my == null) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			param = my.getAccount().getBrowserParameter();

			initialBattleUrl = shared.getBattleUrl();
			requestQueue = shared.getRequestQueue();

			nyuinStopper = param.isWar_nyuin_stopper();
			nyuinStopperThreshold = param.getWar_nyuin_stopper_threshold();

			displayEnemyAvatar = param.isWar_display_enemy_avatar();

			// title
			nav = LayoutInflater.from(this).inflate(R.layout.nav2, null);
			getSupportActionBar().setCustomView(nav);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setIcon(new BitmapDrawable(getResources(), my.getAvatarImage()));

			TextView nickname = ((TextView) nav.findViewById(R.id.nickname));

			nickname.setText(my.getAccount().getName());

			// player info self

			playerInfoSelf = findViewById(R.id.player_info_self);

			hpView = (TextView) playerInfoSelf.findViewById(R.id.hp);
			hpProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.hp_progress);

			staminaView = (TextView) playerInfoSelf.findViewById(R.id.stamina);
			staminaProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.stamina_progress);

			kiaiView = (TextView) playerInfoSelf.findViewById(R.id.kiai);
			kiaiProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.kiai_progress);

			expView = (TextView) playerInfoSelf.findViewById(R.id.exp);
			expProgress = (ProgressBar) playerInfoSelf.findViewById(R.id.exp_progress);

			// player info other

			playerInfoOther = findViewById(R.id.player_info_other);
			nickNameViewOther = (TextView) playerInfoOther.findViewById(R.id.nickname);

			hpViewOther = (TextView) playerInfoOther.findViewById(R.id.hp);
			hpProgressOther = (ProgressBar) playerInfoOther.findViewById(R.id.hp_progress);

			font1 = shared.getFont1();

			selfMessage = new MessagePopupWindow(this);
			selfMessage.setTextColor(Color.parseColor("white"));
			selfMessage.setTypeface(font1);
			selfMessage.setTextSize(24);

			otherMessage = new MessagePopupWindow(this);
			otherMessage.setTextColor(Color.parseColor("white"));
			otherMessage.setTypeface(font1);
			otherMessage.setTextSize(24);

			// button

			btnAttack = (Button) findViewById(R.id.btn_attack);
			btnAttack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is cleared before the request goes out, so a second tap before the
					// next response arrives does nothing. handleResponse, or the error listener
					// for the attack button only, puts a URL back.
					String battleUrl = (String) v.getTag();
					v.setTag(null);

					if (battleUrl != null) {
						request(battleUrl);
					}
				}
			});

			btnHeal = (Button) findViewById(R.id.btn_heal);
			btnHeal.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// After recovery, the last requested URL is fetched again so the status bars
					// and buttons reflect the healed state.
					startQuickRecovery(new Callback() {
						@Override
						public void callback() {
							request(lastRequestUrl);
						}
					});
				}
			});

			btnWaza = (Button) findViewById(R.id.btn_waza);
			btnWaza.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String battleUrl = (String) v.getTag();
					v.setTag(null);

					if (battleUrl != null) {
						request(battleUrl);
					}
				}
			});

			btnWaza2 = (Button) findViewById(R.id.btn_waza2);
			btnWaza2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String battleUrl = (String) v.getTag();
					v.setTag(null);

					if (battleUrl != null) {
						request(battleUrl);
					}
				}
			});

			// Hiding the button only affects its display; handleResponse still fills its tag and
			// enables it when a third action link exists.
			if (!param.isWar_enable_secondary_skill_button()) {
				btnWaza2.setVisibility(View.INVISIBLE);
			}

			textInfoMessage = (TextView) findViewById(R.id.infoMessage);

			// ad container
			adContainer = (LinearLayout) findViewById(R.id.ad_container);

			// The first battle page fills every view and button tag; until it arrives, all three
			// action buttons have no tag and do nothing.
			request(initialBattleUrl);
			checkForControlFlags();
		}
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
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	private void request(String url) {
		lastRequestUrl = url;

		StringRequest req = new StringRequest(Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String res) {
				handleResponse(res);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request re-arms only the attack button, using the first battle URL, so
				// the user can restart the fight; the skill tags stay empty until a page parses.
				btnAttack.setTag(initialBattleUrl);
			}
		}) {
		};
		// Each request is tagged with this activity so that onDestroy can cancel just this
		// screen's requests.
		requestQueue.add(req).setTag(this);
	}

	private void cancelRequest() {
		// The filter accepts every request, so this cancels everything in the queue taken from the
		// application, not only requests tagged by this activity.
		requestQueue.cancelAll(new RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	private static final Pattern patternEnemyStatus = Pattern.compile("<div id=\"EnemyStatus\">(.*?)</div>");
	private static final Pattern patternPlayerStatus = Pattern.compile("<div id=\"PlayerStatus\">(.*?)</div>");
	private static final Pattern patternOtherName = Pattern.compile("<li>(.*?)\\[<span style=\"color: #ffff00;\">Lv:(.*?)</span>\\]</li>", Pattern.DOTALL);
	/**
	 * The same matcher is advanced three times in handleResponse: the first matching link feeds
	 * the attack button, the second the first skill, and the third the second skill. The captured
	 * URL still contains &amp; entities, which Html.fromHtml turns back into plain ampersands.
	 */
	private static final Pattern patternBattleUrl = Pattern
			.compile("<a.*?onclick=\"isLink\\('(https://tantora.jp/war/battle\\?other_id=.*?&amp;skill_id=.*?&amp;hash=.*?)'\\)\">");
	private static final Pattern patternStatusValue = Pattern.compile("<p class=\"now\">([0-9]+)</p>");
	/**
	 * Captures the width percentage of a gauge; handleResponse reads these in page order and feeds
	 * them to progress bars whose maximum is 100.
	 */
	private static final Pattern patternStatusPer = Pattern.compile("<li class=\"gauge\" style=\"width:([\\d]{1,99})%;\">", Pattern.DOTALL);

	private static final Pattern patternBattleDamage = Pattern.compile("<span style=\"color: #ff0a00;\">([\\d]{1,99})</span>のダメージを与えた", Pattern.DOTALL);
	private static final Pattern patternBattleDamaged = Pattern.compile("<span style=\"color: #ff0a00;\">([\\d]{1,99})</span>のダメージを受けた", Pattern.DOTALL);

	private static final Pattern patternOtherAvatarImageUrl = Pattern.compile("url\\('(https://image.tantora.jp/avatar/.*?)'\\)", Pattern.DOTALL);

	private static final Pattern patternOtherId = Pattern.compile("name=\"other_id\" value=\"(.*?)\"", Pattern.DOTALL);

	@SuppressLint("NewApi")
	private void handleResponse(String res) {

		String otherView = "";
		String playerView = "";

		String otherName = "";
		String otherLevel = "";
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

		// Every branch except the final else handles a normal game page. A page containing the
		// login redirect script means the session was lost.
		if (res.indexOf("document.location = \"login:\"") == -1) {
			// ログイン時以外

			if (res.indexOf("※画像に表示されている数字を半角にて入力してください") != -1) {
				// バリデーションチャレンジ発生時
				Matcher matcher = patternOtherId.matcher(res);
				// The screen is left only if an other_id can be read for the redirect URL;
				// otherwise parsing continues as for an ordinary page.
				if (matcher.find()) {
					cancelRequest();

					String otherId = matcher.group(1);
					Intent data = new Intent();
					data.putExtra("redirect_url", "https://tantora.jp/battle/handcheck?other_id=" + otherId);
					setResult(999, data);
					finish();
					return;
				}
			}

			if (onetime) {
				// 一度だけ実行する処理

				if (res.indexOf("既にタイマンしている") != -1) {
					DialogUtil.showMessageDialog("既にタイマンしています。", new DialogCallback() {
						@Override
						public void onOK() {
							cancelRequest();
							setResult(Activity.RESULT_OK);
							finish();
						}
					}, this);
					// Returning here leaves onetime true and the views unfilled; the dialog's OK
					// closes the screen.
					return;
				}

				// 自分のアバター画像をセット
				ImageView selfImage = (ImageView) playerInfoSelf.findViewById(R.id.avatar_image);
				selfImage.setImageBitmap(my.getAvatarImage());

				// 自分のニックネームをセット
				TextView selfName = (TextView) playerInfoSelf.findViewById(R.id.nickname);
				selfName.setText(my.getAccount().getName() + " [Lv:" + my.getLevel() + "]");

				if (displayEnemyAvatar) {
					// 敵キャラのアバター画像をセット
					Matcher matcher = patternOtherAvatarImageUrl.matcher(res);
					if (matcher.find()) {
						NetworkImageView otherImage = (NetworkImageView) playerInfoOther.findViewById(R.id.avatar_image);
						otherImage.setImageUrl(
								matcher.group(1) + "&swap=0&clip=90:65:157:209",
								new ImageLoader(requestQueue, new ImageCache() {
									@Override
									public void putBitmap(String url, Bitmap bitmap) {
									}

									@Override
									public Bitmap getBitmap(String url) {
										return null;
									}
								})
						);
					}
				}

				onetime = false;
			}

			// 与ダメージ
			Matcher matcher = patternBattleDamage.matcher(res);
			if (matcher.find()) {
				damage = Integer.valueOf(matcher.group(1).trim());
			}

			// 被ダメージ
			matcher = patternBattleDamaged.matcher(res);
			if (matcher.find()) {
				damaged = Integer.valueOf(matcher.group(1).trim());
			}

			// DIV取得
			matcher = patternEnemyStatus.matcher(res);
			if (matcher.find()) {
				otherView += matcher.group(1);
			}

			matcher = patternPlayerStatus.matcher(res);
			if (matcher.find()) {
				playerView += matcher.group(1);
			}

			// 対戦相手の名前&レベルを取得
			matcher = patternOtherName.matcher(res);
			if (matcher.find()) {
				otherName = Html.fromHtml(matcher.group(1)).toString();
				otherLevel = matcher.group(2);
			}

			// 敵のHPを取得
			matcher = patternStatusValue.matcher(otherView);
			// The damage just dealt is subtracted from the displayed HP and the result is floored
			// at 0. For example, a page showing 50 with 80 damage dealt gives 0.
			if (matcher.find()) {
				otherHP += Integer.valueOf(matcher.group(1).trim());
				otherHP -= damage;
				if (otherHP < 0) {
					otherHP = 0;
				}
			}

			// 敵のHP(%)を取得
			matcher = patternStatusPer.matcher(otherView);
			if (matcher.find()) {
				otherHPPer += Integer.valueOf(matcher.group(1).trim());
			}

			// 自分のステータスを取得
			matcher = patternStatusValue.matcher(playerView);
			int index = 0;
			// The player block is expected to list HP, stamina, spirit and experience in that
			// order. A fifth or later value has no case and is ignored, and a missing one stays 0.
			// HP is lowered by the damage taken, as for the enemy: 120 shown with 30 taken
			// displays 90.
			while (matcher.find()) {
				switch (index++) {
				case 0:
					playerHP += Integer.valueOf(matcher.group(1).trim());
					playerHP -= damaged;
					if (playerHP < 0) {
						playerHP = 0;
					}
					break;
				case 1:
					playerStamina += Integer.valueOf(matcher.group(1).trim());
					break;
				case 2:
					playerSpirit += Integer.valueOf(matcher.group(1).trim());
					break;
				case 3:
					playerExp += Integer.valueOf(matcher.group(1).trim());
					break;
				}
			}

			// If all four values are 0, either no player status block was found or every listed
			// value came out as 0; both cases end the fight without a dialog.
			if (playerHP == 0 && playerStamina == 0 && playerSpirit == 0 && playerExp == 0) {
				// タイマンを終了
				cancelRequest();
				setResult(Activity.RESULT_OK);
				finish();
				return;
			}

			// 自分のステータス%を取得
			matcher = patternStatusPer.matcher(playerView);
			index = 0;
			while (matcher.find()) {
				switch (index++) {
				case 0:
					playerHPPer += Integer.valueOf(matcher.group(1).trim());
					break;
				case 1:
					playerStaminaPer += Integer.valueOf(matcher.group(1).trim());
					break;
				case 2:
					playerSpiritPer += Integer.valueOf(matcher.group(1).trim());
					break;
				case 3:
					playerExpPer += Integer.valueOf(matcher.group(1).trim());
					break;
				}
			}

			// 攻撃ボタン
			matcher = patternBattleUrl.matcher(res);
			// Without a link, the attack button falls back to the first battle URL, so pressing it
			// starts the fight page again.
			if (matcher.find()) {
				String battleUrl = Html.fromHtml(matcher.group(1)).toString();
				btnAttack.setTag(battleUrl);
			} else {
				// 取得できなければ初期値に戻す
				btnAttack.setTag(initialBattleUrl);
			}

			// 技ボタン（1つ目）
			if (matcher.find() && my.getSkillList().size() > 1) {
				String battleUrl = Html.fromHtml(matcher.group(1)).toString();
				// Only the text before the first "(" is shown, so a skill named "Kick(3)" is
				// labelled "Kick".
				String skillName = my.getSkillList().get(1).skillName.split("\\(")[0];
				btnWaza.setText(skillName);
				btnWaza.setTag(battleUrl);
				btnWaza.setEnabled(true);
			} else {
				btnWaza.setText("なし");
				btnWaza.setTag(null);
				btnWaza.setEnabled(false);
			}

			// 技ボタン（2つ目）
			if (matcher.find() && my.getSkillList().size() > 2) {
				String battleUrl = Html.fromHtml(matcher.group(1)).toString();
				String skillName = my.getSkillList().get(2).skillName.split("\\(")[0];
				btnWaza2.setText(skillName);
				btnWaza2.setTag(battleUrl);
				btnWaza2.setEnabled(true);
			} else {
				btnWaza2.setText("なし");
				btnWaza2.setTag(null);
				btnWaza2.setEnabled(false);
			}

			// update view
			updatePlayerView(playerHP, playerStamina, playerSpirit, playerExp, playerHPPer, playerStaminaPer, playerSpiritPer, playerExpPer, damaged);
			updateOtherView(otherName, otherLevel, otherHP, otherHPPer, damage);

			// Victory and defeat are checked after the views are updated, so the final HP is
			// visible behind the dialog. Returning skips the button styling below.
			if (res.indexOf("倒した") != -1) {
				// 勝利
				DialogUtil.showMessageDialog("勝利！！！", otherName + "に勝利した！！！", new DialogCallback() {
					@Override
					public void onOK() {
						cancelRequest();
						setResult(Activity.RESULT_OK);
						finish();
					}
				}, this);
				return;
			} else if (res.indexOf("敗北した") != -1) {
				// 敗北
				DialogUtil.showMessageDialog("敗北・・・", otherName + "に敗北した・・・", new DialogCallback() {
					@Override
					public void onOK() {
						cancelRequest();
						setResult(Activity.RESULT_OK);
						finish();
					}
				}, this);
				return;
			}

			// The comparison is strict: with the threshold at 20, a gauge of 19% disables the
			// attack and skill buttons while 20% leaves them active. The heal button is not
			// touched, so healing remains possible.
			if (nyuinStopper && playerHPPer < nyuinStopperThreshold) {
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

				// A skill button is shown as active only when the parsing above gave it a URL tag.
				btnWaza.setTextColor(Color.parseColor(btnWaza.getTag() != null ? "#ffffff" : "#333333"));
				btnWaza.setBackgroundResource(btnWaza.getTag() != null ? R.drawable.btn_circle_yellow : R.drawable.btn_circle_gray);
				btnWaza.setEnabled(btnWaza.getTag() != null);

				btnWaza2.setTextColor(Color.parseColor(btnWaza2.getTag() != null ? "#ffffff" : "#333333"));
				btnWaza2.setBackgroundResource(btnWaza2.getTag() != null ? R.drawable.btn_circle_yellow : R.drawable.btn_circle_gray);
				btnWaza2.setEnabled(btnWaza2.getTag() != null);
			}
		} else {
			// ログアウトされた場合

			DialogUtil.notifyMessage("ログアウトされました。再ログインを試みます。", this);
			// After logging in again, the fight restarts from the first battle URL. After a failed
			// login the attack button restarts it, as after a failed request.
			LoginTask task = new LoginTask(my, new LoginTask.Callback() {
				@Override
				public void onFinish() {
					((Shared) getApplication()).getStack().setCookie("sid=" + my.getNet().getSid());
					request(initialBattleUrl);
				}

				@Override
				public void onError() {
					btnAttack.setTag(initialBattleUrl);
				}
			});

			// From Honeycomb on, execute runs AsyncTasks one after another on a single thread. The
			// thread pool lets the login run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}

	private void updatePlayerView(int hp, int stamina, int spirit, int exp,
			int hpPer, int staminaPer, int spiritPer, int expPer, int damage) {
		// The numbers are shown as absolute values, while the bars take the parsed gauge
		// percentages, so every maximum is 100.
		hpView.setText(hp + "");
		hpProgress.setMax(100);
		hpProgress.setProgress(hpPer);

		staminaView.setText(stamina + "");
		staminaProgress.setMax(100);
		staminaProgress.setProgress(staminaPer);

		kiaiView.setText(spirit + "");
		kiaiProgress.setMax(100);
		kiaiProgress.setProgress(spiritPer);

		expView.setText(exp + "");
		expProgress.setMax(100);
		expProgress.setProgress(expPer);

		// A damage popup is shown over the player panel only when damage was taken on this turn.
		if (damage > 0) {
			selfMessage.setMessage(String.format("%d", damage));
			selfMessage.update();
			selfMessage.showParentCenter(playerInfoSelf);
		}
	}

	/**
	 * Mirrors updatePlayerView for the enemy panel; only the enemy's name is shown here, and the
	 * level argument is not displayed.
	 */
	private void updateOtherView(String nickName, String level, int hp, int hpPer, int damage) {
		nickNameViewOther.setText(nickName);

		hpViewOther.setText(hp + "");
		hpProgressOther.setMax(100);
		hpProgressOther.setProgress(hpPer);

		if (damage > 0) {
			otherMessage.setMessage(String.format("%d", damage));
			otherMessage.update();
			otherMessage.showParentCenter(playerInfoOther);
		}
	}

	/**
	 * A notice is shown at the top before recovery starts, and a second one when the recovery task
	 * reports it has finished. The callback runs after that and may be null.
	 */
	private void startQuickRecovery(final Callback callback) {
		DialogUtil.notifyMessage("回復実行中", Gravity.TOP, this);
		recovery(new RecoveryTask.Callback() {
			@Override
			public void onFinish() {
				DialogUtil.notifyMessage("回復しました", Gravity.TOP, WarHelperActivity.this);
				if (callback != null) {
					callback.callback();
				}
			}
		});
	}

	/**
	 * 回復する
	 */
	@SuppressLint("NewApi")
	private void recovery(RecoveryTask.Callback callback) {
		// Recovery runs as a RecoveryTask built from the current account state and browser
		// parameters, and it calls the given callback when it finishes.
		RecoveryTask task = new RecoveryTask(my, 1, true, true, false, param, callback);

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
			public void onFinish(String[] controlFlags) {
				// Only the first flag is read: the value "1" turns ads off, and any other value,
				// including null, creates one.
				boolean disableAd = "1".equals(controlFlags[0]);
				createAd(disableAd);
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	private void createAd(boolean isDisableAd) {
		if (!isDisableAd) {
			// Clicking the ad deletes it and builds it again in the same container.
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

	/**
	 * A single-method hook that runs after quick recovery; the heal button uses it to refresh the
	 * battle page.
	 */
	public abstract class Callback {
		public abstract void callback();
	}
}
