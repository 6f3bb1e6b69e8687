package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.app.Application;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;

import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import net.brarofen.lib.tantora.engine.core.Bookmark;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.lib.tantora.engine.core.Other;
import net.brarofen.ttbrowser.tasks.LoadTantoraVersionStringTask;

/**
 * アプリ全体で共有するデータ
 *
 */
public class Shared extends Application {

	// すべてアプリ起動時にプロセスのヒープに読み込まれる
	// このクラスのインスタンス変数がどのクラスのインスタンスからも
	// 参照可能としたい場合に使っている

	/** 自身についての情報 */
	private My my = null;

	/** 他ユーザーについての情報 */
	private Other other = null;
	
	/** マイボックス（マイアカウント）についての情報のリスト */
	private List<My> accountList;
	
	/** アイコンフォント Typeface */
	private Typeface iconFont;
	
	/** url of battle screen */
	private String battleUrl;
	
	/** ゴシック字体 */
	private Typeface font1;
	
	/** 共有の RequestQueue */
	private RequestQueue requestQueue;
	
	private CustomHurlStack stack;
	
	/** リンク */
	private List<Bookmark> links = new ArrayList<Bookmark>();
	

	/* タントラバージョン */
	private String tantoraVersionString = "";
	

	/* 広告タイプ */
	private int adType = 1;
	
	// インスタンス生成時に起動する
	// アプリ起動時のタイミングで読み込まれる
	@Override
	public void onCreate() {
		super.onCreate();
		
		// タントラバージョン文字列を読み込む
		loadTantoraVersionString();
	}
	
	/**
	 * @return the my
	 */
	public My getMy() {
		return my;
	}

	/**
	 * @param my the my to set
	 */
	public void setMy(My my) {
		this.my = my;
	}

	/**
	 * @return the other
	 */
	public Other getOther() {
		return other;
	}

	/**
	 * @param other the other to set
	 */
	public void setOther(Other other) {
		this.other = other;
	}

	/**
	 * マイボックス（マイアカウント）についての情報のリストを返す
	 * @return マイボックス（マイアカウント）についての情報のリスト
	 */
	public List<My> getAccountList() {
		return accountList;
	}

	/**
	 * マイボックス（マイアカウント）についての情報のリストを設定
	 * @param accountList マイボックス（マイアカウント）についての情報のリスト
	 */
	public void setAccountList(List<My> accountList) {
		this.accountList = accountList;
	}

	/**
	 * アイコンフォント Typeface を返す
	 * @return アイコンフォント Typeface
	 */
	public Typeface getIconFont() {
		return iconFont;
	}

	/**
	 * アイコンフォント Typeface をセットする
	 * @param iconFont アイコンフォント Typeface
	 */
	public void setIconFont(Typeface iconFont) {
		this.iconFont = iconFont;
	}

	/**
	 * バトル画面URLを返す
	 * @return url of battle screen
	 */
	public String getBattleUrl() {
		return battleUrl;
	}

	/**
	 * バトル画面URLを設定する
	 * @param battleUrl url of battle screen
	 */
	public void setBattleUrl(String battleUrl) {
		this.battleUrl = battleUrl;
	}

	/**
	 * ゴシック字体を返す
	 * @return ゴシック字体
	 */
	public Typeface getFont1() {
		return font1;
	}

	/**
	 * ゴシック字体を設定する
	 * @param font1 ゴシック字体
	 */
	public void setFont1(Typeface font1) {
		this.font1 = font1;
	}

	/**
	 * 共有の RequestQueue を返す
	 * @return 共有の RequestQueue
	 */
	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	/**
	 * 共有の RequestQueue を設定する
	 * @param requestQueue 共有の RequestQueue
	 */
	public void setRequestQueue(RequestQueue requestQueue) {
		this.requestQueue = requestQueue;
	}

	/**
	 * CustomHurlStack を返す
	 * @return CustomHurlStack
	 */
	public CustomHurlStack getStack() {
		return stack;
	}

	/**
	 * CustomHurlStack を設定する
	 * @param stack CustomHurlStack
	 */
	public void setStack(CustomHurlStack stack) {
		this.stack = stack;
	}

	/**
	 * リンクを返す
	 * @return リンク
	 */
	public List<Bookmark> getLinks() {
		return links;
	}

	/**
	 * リンクを設定する
	 * @param links リンク
	 */
	public void setLinks(List<Bookmark> links) {
		this.links = links;
	}

	/**
	 * タントラバージョン文字列を返す
	 * @return タントラバージョン文字列
	 */
	public String getTantoraVersionString() {
		return tantoraVersionString;
	}

	/**
	 * タントラバージョン文字列を設定する
	 * @param tantoraVersionString タントラバージョン文字列
	 */
	public void setTantoraVersionString(String tantoraVersionString) {
		this.tantoraVersionString = tantoraVersionString;
	}

	@SuppressLint("NewApi")
	private void loadTantoraVersionString() {

		try {
			Net net = new Net();
			LoadTantoraVersionStringTask task =
					new LoadTantoraVersionStringTask(net, new LoadTantoraVersionStringTask.Callback() {
				@Override
				public void onFinish(String result) {
					if (result == null) {
						// エラーの場合はココ
						tantoraVersionString = "tantora-android [" + "2.0.12" + "]";
					} else {
						// 取得できた場合はココ
						tantoraVersionString = result;
					}
				}
			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} catch (Exception e) {
			tantoraVersionString = "tantora-android [" + "2.0.7" + "]";
		}
	}

	/**
	 * 広告のタイプを返す
	 * @return 広告のタイプ
	 */
	public int getAdType() {
		return adType;
	}

	/**
	 * 広告のタイプを設定する
	 * @param adType 広告のタイプ
	 */
	public void setAdType(int adType) {
		this.adType = adType;
	}
}
