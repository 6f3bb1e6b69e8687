package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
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
import net.brarofen.ttbrowser.tasks.LoginTask;
import net.brarofen.ttbrowser.tasks.RecoveryTask;

/**
 * 通常のタイマンのヘルパー。抗争ヘルパー（WarHelperActivity）と同じ画面で、通常の設定
 * （入院防止・2つ目の得意技ボタン）を使う。
 * 結果: 決着で RESULT_OK、画像認証で 999、バトルのページでない答えで 998（どちらも "redirect_url"）。
 */
public class BattleHelperActivity extends SherlockActivity {

	private static final Pattern patternEnemyStatus = Pattern.compile("<div id=\"EnemyStatus\">(.*?)</div>");
	private static final Pattern patternPlayerStatus = Pattern.compile("<div id=\"PlayerStatus\">(.*?)</div>");
	private static final Pattern patternOtherName = Pattern.compile("<li>(.*?)\\[<span style=\"color: #ffff00;\">Lv:(.*?)</span>\\]</li>", Pattern.DOTALL);
	private static final Pattern patternBattleUrl = Pattern
			.compile("<a.*?onclick=\"isLink\\('(https://tantora.jp/battle\\?other_id=.*?&amp;skill_id=.*?&amp;hash=.*?)'\\)\">");
	private static final Pattern patternStatusValue = Pattern.compile("<p class=\"now\">([0-9]+)</p>");
	private static final Pattern patternStatusPer = Pattern.compile("<li class=\"gauge\" style=\"width:([\\d]{1,99})%;\">", Pattern.DOTALL);
	private static final Pattern patternBattleDamage = Pattern.compile("<span style=\"color: #ff0a00;\">([\\d]{1,99})</span>のダメージを与えた", Pattern.DOTALL);
	private static final Pattern patternBattleDamaged = Pattern.compile("<span style=\"color: #ff0a00;\">([\\d]{1,99})</span>のダメージを受けた", Pattern.DOTALL);
	private static final Pattern patternOtherAvatarImageUrl = Pattern.compile("url\\('(https://image.tantora.jp/avatar/.*?)'\\)", Pattern.DOTALL);
	private static final Pattern patternOtherId = Pattern.compile("name=\"other_id\" value=\"(.*?)\"", Pattern.DOTALL);

	private My my;
	private BrowserParameter param;
	private RequestQueue requestQueue;
	private String initialBattleUrl;
	private String lastRequestUrl;
	private boolean onetime = true;

	private View playerInfoSelf;
	private View playerInfoOther;
	/** 攻撃・技1・技2。タグに次に開くURLを持つ */
	private Button[] actionButtons;
	private TextView textInfoMessage;
	private MessagePopupWindow selfMessage;
	private MessagePopupWindow otherMessage;
	private LinearLayout adContainer;
	private IAd ad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battle_helper);

		Shared shared = (Shared) getApplication();
		my = shared.getMy();
		if (my == null) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		param = my.getAccount().getBrowserParameter();
		initialBattleUrl = shared.getBattleUrl();
		requestQueue = shared.getRequestQueue();

		View nav = LayoutInflater.from(this).inflate(R.layout.nav2, null);
		getSupportActionBar().setCustomView(nav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(new BitmapDrawable(getResources(), my.getAvatarImage()));
		((TextView) nav.findViewById(R.id.nickname)).setText(my.getAccount().getName());

		playerInfoSelf = findViewById(R.id.player_info_self);
		playerInfoOther = findViewById(R.id.player_info_other);
		selfMessage = popup(shared);
		otherMessage = popup(shared);

		actionButtons = new Button[] { (Button) findViewById(R.id.btn_attack), (Button) findViewById(R.id.btn_waza),
				(Button) findViewById(R.id.btn_waza2) };
		for (Button button : actionButtons) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String battleUrl = (String) v.getTag();
					v.setTag(null);
					if (battleUrl != null) {
						request(battleUrl);
					}
				}
			});
		}
		if (!param.isEnable_secondary_skill_button()) {
			actionButtons[2].setVisibility(View.INVISIBLE);
		}
		findViewById(R.id.btn_heal).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.notifyMessage("回復実行中", Gravity.TOP, BattleHelperActivity.this);
				new RecoveryTask(my, 0, true, true, false, param, new RecoveryTask.Callback() {
					@Override
					public void onFinish() {
						DialogUtil.notifyMessage("回復しました", Gravity.TOP, BattleHelperActivity.this);
						request(lastRequestUrl);
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		textInfoMessage = (TextView) findViewById(R.id.infoMessage);
		adContainer = (LinearLayout) findViewById(R.id.ad_container);

		request(initialBattleUrl);
		checkForControlFlags();
	}

	private MessagePopupWindow popup(Shared shared) {
		MessagePopupWindow popup = new MessagePopupWindow(this);
		popup.setTextColor(Color.WHITE);
		popup.setTypeface(shared.getFont1());
		popup.setTextSize(24);
		return popup;
	}

	private void request(String url) {
		lastRequestUrl = url;
		requestQueue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String res) {
				handleResponse(res);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				actionButtons[0].setTag(initialBattleUrl);
			}
		})).setTag(this);
	}

	@Override
	protected void onDestroy() {
		// A turn answered after the screen is gone must not touch its views or show dialogs.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	private void cancelRequest() {
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	private void finishWith(int resultCode, String redirectUrl) {
		cancelRequest();
		setResult(resultCode, redirectUrl == null ? null : new Intent().putExtra("redirect_url", redirectUrl));
		finish();
	}

	@SuppressLint("NewApi")
	private void handleResponse(String res) {
		if (res.indexOf("document.location = \"login:\"") != -1) {
			DialogUtil.notifyMessage("ログアウトされました。再ログインを試みます。", this);
			new LoginTask(my, new LoginTask.Callback() {
				@Override
				public void onFinish() {
					((Shared) getApplication()).getStack().setCookie("sid=" + my.getNet().getSid());
					request(initialBattleUrl);
				}

				@Override
				public void onError() {
					actionButtons[0].setTag(initialBattleUrl);
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}
		Matcher matcher = patternOtherId.matcher(res);
		if (res.indexOf("※画像に表示されている数字を半角にて入力してください") != -1 && matcher.find()) {
			finishWith(999, "https://tantora.jp/battle/handcheck?other_id=" + matcher.group(1));
			return;
		}
		if (onetime && res.indexOf("既にタイマンしている") != -1) {
			DialogUtil.showMessageDialog("既にタイマンしています。", new DialogUtil.DialogCallback() {
				@Override
				public void onOK() {
					finishWith(RESULT_OK, null);
				}
			}, this);
			return;
		}
		Matcher playerStatus = patternPlayerStatus.matcher(res);
		if (!playerStatus.find()) {
			// バトルのページではない: 呼び出し元でそのページを開かせる
			finishWith(998, lastRequestUrl);
			return;
		}
		if (onetime) {
			((ImageView) playerInfoSelf.findViewById(R.id.avatar_image)).setImageBitmap(my.getAvatarImage());
			((TextView) playerInfoSelf.findViewById(R.id.nickname)).setText(my.getAccount().getName() + " [Lv:" + my.getLevel() + "]");
			matcher = patternOtherAvatarImageUrl.matcher(res);
			if (matcher.find()) {
				((NetworkImageView) playerInfoOther.findViewById(R.id.avatar_image)).setImageUrl(matcher.group(1),
						new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
							@Override
							public void putBitmap(String url, Bitmap bitmap) {
							}

							@Override
							public Bitmap getBitmap(String url) {
								return null;
							}
						}));
			}
			onetime = false;
		}

		int damage = firstInt(patternBattleDamage, res);
		int damaged = firstInt(patternBattleDamaged, res);
		Matcher enemyStatus = patternEnemyStatus.matcher(res);
		String otherView = enemyStatus.find() ? enemyStatus.group(1) : "";
		String otherName = "";
		matcher = patternOtherName.matcher(res);
		if (matcher.find()) {
			otherName = Html.fromHtml(matcher.group(1)).toString();
		}

		// 自分: HP・体力・気合い・経験値の順。表示するHPは今回の被ダメージを引いた値
		int[] values = allInts(patternStatusValue, playerStatus.group(1));
		int[] pers = allInts(patternStatusPer, playerStatus.group(1));
		values[0] = Math.max(0, values[0] - damaged);
		int[] ids = { R.id.hp, R.id.stamina, R.id.kiai, R.id.exp };
		int[] progressIds = { R.id.hp_progress, R.id.stamina_progress, R.id.kiai_progress, R.id.exp_progress };
		for (int i = 0; i < 4; i++) {
			((TextView) playerInfoSelf.findViewById(ids[i])).setText(values[i] + "");
			ProgressBar bar = (ProgressBar) playerInfoSelf.findViewById(progressIds[i]);
			bar.setMax(100);
			bar.setProgress(pers[i]);
		}
		((TextView) playerInfoOther.findViewById(R.id.nickname)).setText(otherName);
		((TextView) playerInfoOther.findViewById(R.id.hp)).setText(Math.max(0, firstInt(patternStatusValue, otherView) - damage) + "");
		ProgressBar otherBar = (ProgressBar) playerInfoOther.findViewById(R.id.hp_progress);
		otherBar.setMax(100);
		otherBar.setProgress(firstInt(patternStatusPer, otherView));
		showDamage(selfMessage, damaged, playerInfoSelf);
		showDamage(otherMessage, damage, playerInfoOther);

		// 攻撃、得意技1、得意技2 のURLはページの順。技ボタンには得意技の名前
		matcher = patternBattleUrl.matcher(res);
		for (int i = 0; i < 3; i++) {
			Button button = actionButtons[i];
			if (matcher.find() && my.getSkillList().size() > i) {
				button.setTag(Html.fromHtml(matcher.group(1)).toString());
				if (i > 0) {
					button.setText(my.getSkillList().get(i).skillName.split("\\(")[0]);
				}
			} else if (i == 0) {
				button.setTag(initialBattleUrl);
			} else {
				button.setText("なし");
				button.setTag(null);
			}
		}

		if (res.indexOf("倒した") != -1 || res.indexOf("敗北した") != -1) {
			boolean won = res.indexOf("倒した") != -1;
			DialogUtil.showMessageDialog(won ? "勝利！！！" : "敗北・・・", otherName + (won ? "に勝利した！！！" : "に敗北した・・・"),
					new DialogUtil.DialogCallback() {
						@Override
						public void onOK() {
							finishWith(RESULT_OK, null);
						}
					}, this);
			return;
		}

		// 入院防止: HPゲージがしきい値を下回ったらボタンを止める
		boolean stop = param.isNyuin_stopper() && pers[0] < param.getNyuin_stopper_threshold();
		textInfoMessage.setText(stop ? "入院防止機能が働きました。回復してください。" : "");
		if (stop) {
			DialogUtil.notifyMessage("入院防止機能が働きました。回復してください。", this);
		}
		for (int i = 0; i < 3; i++) {
			Button button = actionButtons[i];
			button.setTextColor(Color.parseColor(stop ? "#333333" : "#ffffff"));
			button.setBackgroundResource(stop ? R.drawable.btn_circle_gray : i == 0 ? R.drawable.btn_circle_red : R.drawable.btn_circle_yellow);
			button.setEnabled(!stop && (i == 0 || button.getTag() != null));
		}
	}

	private static int firstInt(Pattern pattern, String text) {
		Matcher m = pattern.matcher(text);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	private static int[] allInts(Pattern pattern, String text) {
		int[] values = new int[4];
		Matcher m = pattern.matcher(text);
		for (int i = 0; i < 4 && m.find(); i++) {
			values[i] = Integer.parseInt(m.group(1));
		}
		return values;
	}

	private static void showDamage(MessagePopupWindow popup, int damage, View parent) {
		if (damage > 0) {
			popup.setMessage(String.format("%d", damage));
			popup.update();
			popup.showParentCenter(parent);
		}
	}

	@SuppressLint("NewApi")
	private void checkForControlFlags() {
		new CheckForControlFlagTask(this, new Net(), new CheckForControlFlagTask.Callback() {
			@Override
			public void onFinish(String[] flags) {
				if (!"1".equals(flags[0])) {
					ad = new NoAd(BattleHelperActivity.this, adContainer, new IAd.OnClickCallback() {
						@Override
						public void onClick() {
							ad.delete();
							ad.create();
						}
					});
					ad.create();
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
