/*
 * Runs one event battle as a native screen instead of a web page. request() fetches a battle page
 * through the application's shared Volley queue and refreshes the player's status with
 * RefreshPlayerStatusTask. handleResponse() then scrapes the HTML with regexes and Jsoup to fill
 * the two status panels, the menu items and the attack and skill buttons. Each button holds its
 * next URL in its view tag, and a click uses up the tag and calls request() again, so the battle
 * moves forward one page at a time. lastRequestUrl is the shared state that heal, retry and skill
 * changes reload. The screen closes with RESULT_OK after a win, a loss or a missing player, or
 * with result 999 and a redirect URL for pages it does not handle.
 */
package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.android.MessagePopupWindow;
import net.brarofen.lib.android.ads.IAd;
import net.brarofen.lib.android.ads.NoAd;
import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.lib.tantora.engine.core.Skill;
import net.brarofen.ttbrowser.tasks.CheckForControlFlagTask;
import net.brarofen.ttbrowser.tasks.LoginTask;
import net.brarofen.ttbrowser.tasks.RecoveryTask;
import net.brarofen.ttbrowser.tasks.RefreshPlayerStatusTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class KachikomiHelperActivity extends SherlockActivity {

  /**
   * The lazy group stops at the first '&', so the captured value never takes in later query
   * parameters.
   */
  private static final Pattern patternEID = Pattern.compile("eid=(.*?)&");
  /**
   * Captures each <dd> body on the rescue list page; DOTALL lets one entry span several lines.
   */
  private static final Pattern patternSankaList = Pattern.compile("<dd>(.*?)</dd>", Pattern.DOTALL);
  /**
   * Group 1 runs from the opening list item to the first space and holds the HTML-escaped name,
   * which is decoded later. Group 2 is the level text up to the closing tag.
   */
  private static final Pattern patternOtherName = Pattern.compile("<div id=\"Enemy\"><ul><li>(.*?) (.*?)</li>", Pattern.DOTALL);
  /**
   * Captures the four arguments of the page's battleAttack script call. Only the first three
   * (event id, skill id, hash) are used to build the attack URL.
   */
  private static final Pattern patternBattleHash = Pattern.compile("battleAttack\\('https://tantora.jp/event_kachikomi18/battle-api',(.*?), (.*?), '(.*?)', (.*?)\\)", Pattern.DOTALL);
  /**
   * Matches each skill link item, plain or with class "setting". Group 2 is the href and group 3
   * the skill name before its "(Lv.n)" suffix. handleResponse calls find() twice on one matcher to
   * get the first and second skill.
   */
  private static final Pattern patternWazaUrl2 = Pattern.compile("<li( | class=\"setting\")><a id=\"\" href=\"(.*?)\">(.*?)\\(Lv\\.[\\d]{1,99}\\).*?:[\\d]{1,99}</a>", Pattern.DOTALL);
  /**
   * Group 1 is the opponent's image file name, which is reused under the thumbnail path.
   */
  private static final Pattern patternOtherAvatarImageUrl = Pattern.compile("<img src=\"https://image.tantora.jp/sp_st/img/event/kachikomi18/chara/(.*?)\".*?>", Pattern.DOTALL);

  /**
   * There is no DOTALL flag, so this only matches when the enemy HP markup sits on a single line.
   * Group 1 is the current HP and group 2 the maximum.
   */
  private static final Pattern patternStatusEnemy = Pattern.compile("<dt id=\"EnemyHp\">Enemy HP</dt>.*?<p class=\"now\">(.*?)</p><p class=\"max\">(.*?)</p></dt>");

  /**
   * Group 1 is the damage the player dealt in this response; group 2 is not read.
   */
  private static final Pattern patternBattleDamage = Pattern.compile("<div id=\"PlayerAttack\".*?><p class=\"AttackDamage\">(.*?)</p>.*?<p class=\"AttackExp\">(.*?)</p>", Pattern.DOTALL);
  /**
   * Group 1 is the damage the enemy dealt to the player in this response.
   */
  private static final Pattern patternBattleDamaged = Pattern.compile("<div id=\"EnemyAttack\".*?><p class=\"AttackDamage\">(.*?)</p>", Pattern.DOTALL);

  /**
   * URL of the latest request(). The heal button, the congestion retry and the skill equip all
   * reload it.
   */
  private String lastRequestUrl;
  /**
   * Event id taken from the initial battle URL. It is only used to build the rescue list URL and
   * stays empty if the URL has none.
   */
  private String eid = "";
  /**
   * Stays true until the first handled battle page has set both avatars.
   */
  private boolean onetime = true;

  /**
   * Content view of the rescue list dialog. It is inflated once and reused every time the list
   * opens.
   */
  private View rescueList;

  TextView kiaiView;
  ProgressBar kiaiProgress;

  TextView staminaView;
  ProgressBar staminaProgress;

  TextView expView;
  ProgressBar expProgress;

  TextView hpView;
  ProgressBar hpProgress;

  TextView hpViewOther;
  TextView nickNameViewOther;
  ProgressBar hpProgressOther;

  LinearLayout adContainer;

  /**
   * Account browser settings. They decide whether the second skill button is visible and are
   * passed to RecoveryTask.
   */
  private BrowserParameter param;
  private My my;

  private RequestQueue requestQueue;

  private Typeface font1;

  private MessagePopupWindow selfMessage;
  private MessagePopupWindow otherMessage;
  private IAd ad;

  /**
   * URL the screen loads first. It is also put back on the attack button after request or login
   * errors.
   */
  private String initialBattleUrl;

  private View nav;

  ActionBarSherlock sherlock = ActionBarSherlock.wrap(this);

  private View playerInfoSelf;
  private View playerInfoOther;

  /**
   * Each attack or skill button holds its next battle URL in its view tag, which handleResponse
   * sets.
   */
  private Button btnAttack;
  private Button btnHeal;
  private Button btnWaza;
  private Button btnWaza2;

  MenuItem menuHelp;
  MenuItem menuRescueList;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.battle_helper);

    Shared shared = (Shared)getApplication();

    my = shared.getMy();
    // Without a player there is nothing to show, so the screen closes at once with RESULT_OK and
    // none of the views are set up.
    if (my == null) {
      setResult(RESULT_OK);
      finish();
    } else {
      param = my.getAccount().getBrowserParameter();
  
      initialBattleUrl = shared.getBattleUrl();
  
      // Appending '&' lets patternEID match when eid is the last parameter: "battle?eid=42"
      // becomes "battle?eid=42&" and yields "42".
      Matcher matcher = patternEID.matcher(initialBattleUrl + "&");
      if (matcher.find()) {
        eid = matcher.group(1);
      }
  
      requestQueue = shared.getRequestQueue();
  
      LayoutInflater inflator = LayoutInflater.from(this);
      nav = inflator.inflate(R.layout.nav_battle_helper, null);
  
      getSupportActionBar().setCustomView(nav);
      getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      
      // The player's avatar bitmap from My becomes the action bar icon next to the custom nickname
      // view.
      Drawable d = new BitmapDrawable(getResources(), my.getAvatarImage());
      getSupportActionBar().setIcon(d);

      TextView tv = (TextView)nav.findViewById(R.id.nickname);
      tv.setText(my.getAccount().getName());

      playerInfoSelf = findViewById(R.id.player_info_self);
      hpView = (TextView)playerInfoSelf.findViewById(R.id.hp);
      hpProgress = (ProgressBar)playerInfoSelf.findViewById(R.id.hp_progress);
      staminaView = (TextView)playerInfoSelf.findViewById(R.id.stamina);
      staminaProgress = (ProgressBar)playerInfoSelf.findViewById(R.id.stamina_progress);
      kiaiView = (TextView)playerInfoSelf.findViewById(R.id.kiai);
      kiaiProgress = (ProgressBar)playerInfoSelf.findViewById(R.id.kiai_progress);
      expView = (TextView)playerInfoSelf.findViewById(R.id.exp);
      expProgress = (ProgressBar)playerInfoSelf.findViewById(R.id.exp_progress);

      playerInfoOther = findViewById(R.id.player_info_other);
      nickNameViewOther = (TextView)playerInfoOther.findViewById(R.id.nickname);
      hpViewOther = (TextView)playerInfoOther.findViewById(R.id.hp);
      hpProgressOther = (ProgressBar)playerInfoOther.findViewById(R.id.hp_progress);

      font1 = shared.getFont1();
  
      // These popups flash damage numbers over the player's own panel and over the opponent's
      // panel.
      selfMessage = new MessagePopupWindow(this);
      selfMessage.setTextColor(Color.parseColor("white"));
      selfMessage.setTypeface(font1);
      selfMessage.setTextSize(24);

      otherMessage = new MessagePopupWindow(this);
      otherMessage.setTextColor(Color.parseColor("white"));
      otherMessage.setTypeface(font1);
      otherMessage.setTextSize(24);

      btnAttack = (Button)findViewById(R.id.btn_attack);
      btnAttack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reading and then clearing the tag makes each URL usable once. Repeated taps before the
          // next page arrives send nothing until a handled response or a request error sets a tag
          // again.
          String battleUrl = (String)v.getTag();
          v.setTag(null);
          if (battleUrl != null) {
            request(battleUrl);
          }
        }
      });
      btnHeal = (Button)findViewById(R.id.btn_heal);
      btnHeal.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Runs recovery, then reloads the last page so the status panels show the restored
          // values.
          startQuickRecovery(new Callback(){
            @Override public void callback() {
              request(lastRequestUrl);
            }});
        }
      });
      btnWaza = (Button)findViewById(R.id.btn_waza);
      btnWaza.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Uses the same one-shot tag as the attack button.
          String battleUrl = (String)v.getTag();
          v.setTag(null);
          if (battleUrl != null) {
            request(battleUrl);
          }
        }
      });
      btnWaza2 = (Button)findViewById(R.id.btn_waza2);
      btnWaza2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String battleUrl = (String)v.getTag();
          v.setTag(null);
          if (battleUrl != null) {
            request(battleUrl);
          }
        }
      });
      // INVISIBLE keeps the button's space in the layout; handleResponse still sets its text and
      // tag.
      if (!param.isKachikomi_enable_secondary_skill_button()) {
        btnWaza2.setVisibility(View.INVISIBLE);        
      }

      Button btnSetSkill = (Button)findViewById(R.id.btn_set_skill);
      btnSetSkill.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showSetSkillDialog();
        }
      });

      LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      // Inflated once here. showRescueList detaches it from any earlier dialog before reusing it.
      rescueList = inflater.inflate(R.layout.rescue_list_dialog, (ViewGroup)findViewById(R.id.dialog_root));
  
      adContainer = (LinearLayout)findViewById(R.id.ad_container);

      // The ad is set up only after a control flag has been fetched in the background.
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
  public boolean onCreateOptionsMenu(Menu menu) {
    // Each page sets these items' visibility, so the first page is requested once they exist.
    boolean first = menuHelp == null;
    // Item id 1 matches the rescue-request case in onOptionsItemSelected, and id 2 matches the
    // participant list.
    menuHelp = menu.add(Menu.NONE, 1, 0, "救援要請");
    menuHelp.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    menuRescueList = menu.add(Menu.NONE, 2, 0, "参加者リスト");
    menuRescueList.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    // Only the first menu creation loads the initial page, so a later recreation of the menu does
    // not restart the battle.
    if (first) {
      request(initialBattleUrl);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    case 1:
      // request() overwrites lastRequestUrl, so the battle URL is saved before the rescue request
      // is sent.
      String battleUrl = lastRequestUrl;
      // The rescue response passes through refreshPlayerStatus and handleResponse like any battle
      // page.
      request("https://tantora.jp/event_kachikomi18/rescue-request");
      lastRequestUrl = battleUrl; // 回復・得意技設定の後は救援要請ではなくバトルを読み直す
      // The notice appears straight away, before the request has completed.
      DialogUtil.notifyMessage("救援要請をしました。", Gravity.TOP, this);
      break;
    case 2:
      showRescueList();
      break;
    default:
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  private void showRescueList() {
    
    // A View can have only one parent, so the reused view is removed from its last dialog before a
    // new dialog adds it.
    ViewGroup vg = (ViewGroup)rescueList.getParent();
    if (vg != null) {
      vg.removeView(rescueList);
    }
    String url = "https://tantora.jp/event_kachikomi18/rescue-list?eid=" + eid;
    StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
      @Override
      public void onResponse(String response) {
        
        StringBuilder sb = new StringBuilder();
        Matcher matcher = patternSankaList.matcher(response);

        // Each entry becomes one HTML line. A page with no entries gives an empty list, but the
        // dialog still opens.
        while (matcher.find()) {
          sb.append(matcher.group(1) + "<br>");
        }
        setTextView(rescueList, R.id.rescue_list, sb.toString());

        DialogUtil.showCustomDialog("参加リスト", rescueList, false, null, KachikomiHelperActivity.this);
      }}
      ,
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DialogUtil.notifyMessage("読み込みができませんでした。時間をおいて再読み込みをしてください。", KachikomiHelperActivity.this);
        }
      }
      ) {
    };
  
    requestQueue.add(req);
  }

  private void showSetSkillDialog() {

    // The dialog is built only after the current skill settings page has loaded and been parsed.
    requestSkill(new RequestSkillCallback(){
      @Override public void callback(List<Skill> skillList1, List<Skill> skillList2) {
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.set_skill_dialog, (ViewGroup)findViewById(R.id.dialog_root));
  
        final Spinner skill1 = (Spinner)view.findViewById(R.id.skill_1);
        final Spinner skill2 = (Spinner)view.findViewById(R.id.skill_2);
  
        ArrayAdapter<Skill> adapter1 = new ArrayAdapter<Skill>(KachikomiHelperActivity.this, android.R.layout.simple_spinner_item, skillList1.toArray(new Skill[0]));
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  
        ArrayAdapter<Skill> adapter2 = new ArrayAdapter<Skill>(KachikomiHelperActivity.this, android.R.layout.simple_spinner_item, skillList2.toArray(new Skill[0]));
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  
        int i;
        skill1.setAdapter(adapter1);
        // Preselects the option that the page marked as selected. If none is marked, the spinner
        // stays at its first item.
        for (i = 0; i < skillList1.size(); i++) {
          if (skillList1.get(i).selected) {
            skill1.setSelection(i);
            break;
          }
        }
  
        skill2.setAdapter(adapter2);
        for (i = 0; i < skillList2.size(); i++) {
          if (skillList2.get(i).selected) {
            skill2.setSelection(i);
            break;
          }
        }
  
        DialogUtil.showCustomDialog("得意技設定", view, true, new DialogUtil.DialogCallback() {
          @Override public void onOK() {

            // Both slots' ids are always sent, even when only one of them changed.
            Skill s1 = (Skill)skill1.getSelectedItem();
            Skill s2 = (Skill)skill2.getSelectedItem();
            requestEquipSkill(s1.skillId, s2.skillId);
          }
        }, KachikomiHelperActivity.this);
      }});
  }

  @SuppressLint("NewApi") private void requestEquipSkill(final String skillId1, final String skillId2) {

    String url = "https://tantora.jp/skill/equip-skill";
    StringRequest req = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>() {
          public void onResponse(String response) {
  
            // Refreshing the skill list does network I/O, so it runs in an AsyncTask. An
            // IOException is only logged, and the battle page is reloaded either way.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
              @Override
              protected Void doInBackground(Void... params) {
                try {
                  my.refreshSkillList();
  
                } catch (IOException e) {
                  e.printStackTrace();
                }
                request(lastRequestUrl);
                return null;
              }
  
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
              // Android3.0以上
              task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
              task.execute();
            }
          }
        }, new Response.ErrorListener() {
          public void onErrorResponse(VolleyError error) {
            // A failed equip still reloads the battle, so the buttons get fresh tags.
            request(lastRequestUrl);
          }
        }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", "application/x-www-form-urlencoded");
        return params;
      }

      @Override
      protected Map<String, String> getParams() throws AuthFailureError {
        // Form body with both slot ids plus type=active, matching the active_list form that
        // requestSkill reads.
        Map<String, String> params = new HashMap<String, String>();
        params.put("skills[0]", skillId1);
        params.put("skills[1]", skillId2);
        params.put("type", "active");
        return params;
      }
    };

    requestQueue.add(req);
  }

  private void requestSkill(final RequestSkillCallback cb) {

    String url = "https://tantora.jp/skill/settings";
    StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
      @Override
      public void onResponse(String response) {

        List<Skill> skillList1 = new ArrayList<Skill>();
        List<Skill> skillList2 = new ArrayList<Skill>();

        Document doc = Jsoup.parse(response);
        // Reads the options of the first slot's select in the active_list form. The value is the
        // skill id, the text is the display name, and the selected attribute marks the current
        // choice.
        Elements options1 =  doc.select("form[name=active_list] select[name=skills[0]] option");
        for (Element option : options1) {
          String skillId = option.attr("value");
          String skillName = option.text();
          boolean selected = option.hasAttr("selected");
          Skill skill = new Skill();
          skill.skillId = skillId;
          skill.skillName = skillName;
          skill.selected = selected;
          skillList1.add(skill);
        }
        // Same extraction for the second slot's select. If either select is missing, its list is
        // empty.
        Elements options2 =  doc.select("form[name=active_list] select[name=skills[1]] option");
        for (Element option : options2) {
          String skillId = option.attr("value");
          String skillName = option.text();
          boolean selected = option.hasAttr("selected");
          Skill skill = new Skill();
          skill.skillId = skillId;
          skill.skillName = skillName;
          skill.selected = selected;
          skillList2.add(skill);
        }

        // A null callback means the page is fetched and parsed with no result delivered.
        if (cb != null) {
          cb.callback(skillList1, skillList2);
        }
      }}
      ,
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          DialogUtil.notifyMessage("読み込みができませんでした。時間をおいて再読み込みをしてください。", KachikomiHelperActivity.this);
        }
      }
    ) {
    };
  
    requestQueue.add(req);
  }

  private void request(String url) {

    // Recorded before sending, so retries and reloads repeat this URL even if no response ever
    // arrives.
    lastRequestUrl = url;

    StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
      @Override
      public void onResponse(final String response) {

        // The player's own numbers come from My, so they are refreshed before the page is parsed.
        // refreshPlayerStatus calls back on error as well.
        refreshPlayerStatus(new Callback(){
          @Override public void callback() {
            handleResponse(response);
          }});
      }}
      ,
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          btnAttack.setTag(initialBattleUrl); // 攻撃ボタンで最初の戦闘URLから再開できるようにする
        }
      }
    ) {
    };
  
    requestQueue.add(req);
  }

  private void cancelRequest() {
    // The filter accepts everything, so every request in the application's shared queue is
    // cancelled, not only this screen's.
    requestQueue.cancelAll(new RequestQueue.RequestFilter(){
      @Override public boolean apply(Request<?> request) {
        return true;
      }});
  }

  private void requestKachikomiItem(String url) {

    // The response body is ignored. Success and failure both cancel pending requests and close the
    // screen with RESULT_OK.
    StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
      @Override
      public void onResponse(String response) {
        cancelRequest();
        setResult(RESULT_OK);
        finish();
      }}
      ,
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          cancelRequest();
          setResult(RESULT_OK);
          finish();
        }
      }
    ) {
    };
  
    requestQueue.add(req);
  }

  /**
   * Sorts one fetched page into a case. Logout, congestion and maintenance pages each get their
   * own handling, and ordinary battle pages update the screen. A page carrying either of the two
   * other markers checked below is handed back to the caller.
   */
  @SuppressLint("NewApi") private void handleResponse(final String res) {

    String otherName = "";
    String otherLevel = "";
    int otherHP = 0;
    int otherHPPer = 0;
    int damage = 0;
    int damaged = 0;

    // Responses that arrive after the screen has started closing are dropped.
    if (!this.isFinishing()) {
      // The page asks for a login redirect. After LoginTask finishes, the new session id is set as
      // the cookie on the shared HTTP stack and the battle restarts from the initial URL.
      if (res.indexOf("document.location = \"login:\"") != -1) {
        DialogUtil.notifyMessage("ログアウトされました。再ログインを試みます。", this);
        LoginTask task = new LoginTask(my, new LoginTask.Callback() {
          @Override public void onFinish() {
            ((Shared) getApplication()).getStack().setCookie("sid=" + my.getNet().getSid());
            request(initialBattleUrl);
          }
          @Override public void onError() {
            btnAttack.setTag(initialBattleUrl); // 攻撃ボタンで最初の戦闘URLから再開できるようにする
          }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // Android3.0以上
          task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
         task.execute();
        }
      } else if (res.indexOf("回線が混み合っています") != -1) {
        // Retries the same URL after one second. Each congestion page schedules exactly one more
        // retry.
        DialogUtil.notifyMessage("回線が混み合っています・・・", this);
        // 再試行
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
          @Override public void run() {
            request(lastRequestUrl);
          }}, 1000L);
      } else if (res.indexOf("システム調整中") != -1 && res.indexOf("再度アクセス") != -1) {
        // システム調整中の場合はヘルパーを終了する
        DialogUtil.notifyMessage("システム調整中の為、カチコミヘルパーを終了します・・・", this);
        // Both maintenance markers must appear before the helper closes; the closing gives no
        // result code.
        finish();
      } else if (res.indexOf("※画像に表示されている数字を半角で入力してください") == -1 && res.indexOf("一緒にいてもらわないといけないの") == -1) { // 画像認証などのページでなければヘルパーで処理する
        if (onetime) {
          {
            // The player's own avatar, name and level come from My.
            ImageView avatarView = (ImageView)playerInfoSelf.findViewById(R.id.avatar_image);
            avatarView.setImageBitmap(my.getAvatarImage());
            TextView playerNickNameView = (TextView)playerInfoSelf.findViewById(R.id.nickname);
            playerNickNameView.setText(my.getAccount().getName() + " [Lv." + my.getLevel() + "]");

          }
          {
            Matcher matcher = patternOtherAvatarImageUrl.matcher(res);
            if (matcher.find()) {
              // The file name from the battle page's character image is placed under the thumbnail
              // path.
              String url = "https://image.tantora.jp/sp_st/img/event/kachikomi18/thumbnail/" + matcher.group(1);
              NetworkImageView avatar = (NetworkImageView)playerInfoOther.findViewById(R.id.avatar_image);
              // This cache never returns or stores a bitmap, so the image is always fetched
              // through the request queue.
              avatar.setImageUrl(url, new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                @Override public Bitmap getBitmap(String url) {return null;}
                @Override public void putBitmap(String url, Bitmap bitmap) {}
              }));
            }
          }
          onetime = false;
        }
        
        //----------------------------------------------------------------------------------------
        // メニュー
        if (res.indexOf("救援要請") != -1) {
          // menuHelp and menuRescueList are non-null here because the first request is only sent
          // from onCreateOptionsMenu.
          menuHelp.setVisible(true);
        } else {
          menuHelp.setVisible(false);
        }
        if (res.indexOf("要請リスト") != -1) {
          menuRescueList.setVisible(true);
        } else {
          menuRescueList.setVisible(false);
        }
        //----------------------------------------------------------------------------------------
        // 相手へのダメージ計算
        Matcher matcher = patternBattleDamage.matcher(res);
        // An unparseable number is ignored and the value stays 0, which also suppresses the damage
        // popup.
        if (matcher.find()) {
          try {
            damage = Integer.valueOf(matcher.group(1).trim());
          } catch (Exception e) {
          }
        }
        //----------------------------------------------------------------------------------------
        // 相手が与えたダメージ計算
        matcher = patternBattleDamaged.matcher(res);
        if (matcher.find()) {
          try {
            damaged = Integer.valueOf(matcher.group(1).trim());
          } catch (Exception e) {
          }
        }
        //----------------------------------------------------------------------------------------
        // 相手情報取得
        matcher = patternOtherName.matcher(res);
        if (matcher.find()) {
          otherName = Html.fromHtml(matcher.group(1)).toString();
          otherLevel = matcher.group(2);
        }
        matcher = patternStatusEnemy.matcher(res);
        if (matcher.find()) {
          try {
            // The HP shown is the page's current value minus the damage parsed above, floored at
            // 0. For example, now 500, damage 120 and max 1000 give 380 and 38 percent.
            otherHP = Integer.valueOf(matcher.group(1).trim()) - damage;
            if (otherHP < 0) {
              otherHP = 0;
            }
            int otherHPMax = Integer.valueOf(matcher.group(2).trim());
            // The percentage truncates toward zero. If the maximum fails to parse, otherHP keeps
            // its value but the percentage stays 0.
            otherHPPer = (int)((double)otherHP / (double)otherHPMax * 100.0);
          } catch (Exception e) {
          }
        }

        //----------------------------------------------------------------------------------------
        // 自分情報取得
        int playerHP = my.getHp();
        int playerHPMax = my.getHpMax();
        // Percentages truncate: HP 37 of 120 is 30.8 and shows as 30.
        int playerHPPer = (int)((double)playerHP / (double)playerHPMax * 100.0);
        int playerSpirit = my.getKiai();
        int playerSpiritMax = my.getKiaiMax();
        int playerSpiritPer = (int)((double)playerSpirit / (double)playerSpiritMax * 100.0);
        int playerStamina = my.getStamina();
        int playerStaminaMax = my.getStaminaMax();
        int playerStaminaPer = (int)((double)playerStamina / (double)playerStaminaMax * 100.0);
        int playerExp = my.getExp();
        int playerExpMax = my.getExpMax();
        int playerExpPer = (int)((double)playerExp / (double)playerExpMax * 100.0);

        //----------------------------------------------------------------------------------------
        // 攻撃
        matcher = patternBattleHash.matcher(res);
        // The attack URL is rebuilt from the script's first three arguments. Without a match, the
        // attack button keeps whatever tag it has, which is null after a click.
        if (matcher.find()) {
          String eid = matcher.group(1);
          String skillId = matcher.group(2);
          String hash = matcher.group(3);
          String battleUrl = "https://tantora.jp/event_kachikomi18/battle?eid=" + eid + "&skill_id=" + skillId + "&h=" + hash;
          btnAttack.setTag(battleUrl);
        }

        //----------------------------------------------------------------------------------------
        // ワザ１
        matcher = patternWazaUrl2.matcher(res);
        if (matcher.find()) {
          // The href is HTML-decoded so that entities such as &amp; become plain characters. Its
          // set_skill_id parameter is renamed skill_id before the URL is stored as the button's
          // tag.
          String wazaUrl = Html.fromHtml(matcher.group(2)).toString().replace("set_skill_id=", "skill_id=");
          String wazaName = matcher.group(3);
          btnWaza.setText(wazaName);
          btnWaza.setTag(wazaUrl);
          btnWaza.setEnabled(true);
        } else {
          btnWaza.setText("なし");
          btnWaza.setTag(null);
          btnWaza.setEnabled(false);
        }

        //----------------------------------------------------------------------------------------
        // ワザ２
        if (matcher.find()) {
          String wazaUrl = Html.fromHtml(matcher.group(2)).toString().replace("set_skill_id=", "skill_id=");
          String wazaName = matcher.group(3);
          btnWaza2.setText(wazaName);
          btnWaza2.setTag(wazaUrl);
          btnWaza2.setEnabled(true);
        } else {
          btnWaza2.setText("なし");
          btnWaza2.setTag(null);
          btnWaza2.setEnabled(false);
        }

        // Both panels are redrawn on every handled page. The damage popups appear only for
        // non-zero values.
        updatePlayerView(playerHP, playerStamina, playerSpirit, playerExp, playerHPPer, playerStaminaPer, playerSpiritPer, playerExpPer, damaged);
        updateOtherView(otherName, otherLevel, otherHP, otherHPPer, damage);

        // Either outcome ends the helper through a dialog. A page with neither marker leaves the
        // screen waiting for the next click.
        if (res.indexOf("バトルに勝利") != -1 || res.indexOf("バトルに敗北") != -1) {
          if (res.indexOf("バトルに敗北") == -1) {
            String exp = "";
            String gekihaSu = "";
            String toubatsuPt = "";
            String toubatsuDo = "";
            String sankaItem = "";
            String tasseiItem = "";

            String kachikomiItem = "";
            int useItemFlag = 0;
            String kachikomiUseItemUrl = null;
            int dropItemFlag = 0;
            String kachikomiDropItemUrl = null;

            Document doc = Jsoup.parse(res);
            // Result rows are matched by the label text they contain, and the whole row text is
            // kept, label included.
            Elements sections = doc.select("article table tr");
            for (int i = 0; i < sections.size(); i++) {
              Element section = sections.get(i);
              String text = section.text();
              if (text.indexOf("獲得経験値") != -1) {
                exp = section.text();
              } else if (text.indexOf("猛者撃破数") != -1) {
                gekihaSu = section.text();
              } else if (text.indexOf("獲得討伐pt") != -1) {
                toubatsuPt = section.text();
              } else if (text.indexOf("獲得討伐度") != -1) {
                toubatsuDo = section.text();
              }
            }

            Elements players = doc.select("section");
            // The third section holds the player who finished the battle and the fourth holds the
            // participant list, so the page must contain at least four sections.
            String finishPlayer = players.get(2).select("dl").text();

            StringBuilder sb = new StringBuilder();
            for (Element player : players.get(3).select(".listPlayer li")) {
              Elements items = player.select("dd").select("p");
              // An entry with exactly two paragraphs shows the name and then the second
              // paragraph's HTML. Any other entry uses the whole dd text.
              if (items.size() == 2) {
                String n = items.get(0).text();
                String d = items.get(1).html();
                sb.append(n + "<br>");
                sb.append(d + "<br><br>");
              } else {
                String n = player.select("dd").text();
                sb.append(n + "<br><br>");
              }
            }
            String sankaPlayer = sb.toString();

            Elements items = doc.select("article p");
            for (int i = 0; i < items.size(); i++) {
              String text = items.get(i).text();
              // Each reward value is taken from the paragraphs after its label: one paragraph for
              // the participation reward, and two joined by a line break for the completion
              // reward.
              if (text.indexOf("参加報酬") != -1) {
                sankaItem = items.get(i + 1).text();
              } else if (text.indexOf("達成報酬") != -1) {
                tasseiItem = items.get(i + 1).text() + "<br>" + items.get(i + 2).text();
              }
            }

            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            final View v = inflater.inflate(R.layout.kachikomi_result_dialog, (ViewGroup)findViewById(R.id.dialog_root));
            if (kachikomiItem != null && !"".equals(kachikomiItem)) {
              setTextView(v, R.id.kachikomi_item, kachikomiItem);
              ((RadioButton)v.findViewById(R.id.use_kachikomi_item)).setChecked(false);
              ((RadioButton)v.findViewById(R.id.drop_kachikomi_item)).setChecked(false);
              v.findViewById(R.id.kachikomi_item_row1).setVisibility(View.VISIBLE);
              v.findViewById(R.id.kachikomi_item_row2).setVisibility(View.VISIBLE);
              if (useItemFlag != 0 && dropItemFlag != 0) {
                v.findViewById(R.id.use_kachikomi_item).setTag(kachikomiUseItemUrl);
                v.findViewById(R.id.drop_kachikomi_item).setTag(kachikomiDropItemUrl);
                v.findViewById(R.id.kachikomi_item_row3).setVisibility(View.VISIBLE);
              } else {
                v.findViewById(R.id.use_kachikomi_item).setTag(null);
                v.findViewById(R.id.drop_kachikomi_item).setTag(null);
                v.findViewById(R.id.kachikomi_item_row3).setVisibility(View.GONE);
              }
            } else {
              setTextView(v, R.id.kachikomi_item, "");
              ((RadioButton)v.findViewById(R.id.use_kachikomi_item)).setChecked(false);
              ((RadioButton)v.findViewById(R.id.drop_kachikomi_item)).setChecked(false);
              v.findViewById(R.id.kachikomi_item_row1).setVisibility(View.GONE);
              v.findViewById(R.id.kachikomi_item_row2).setVisibility(View.GONE);
              v.findViewById(R.id.kachikomi_item_row3).setVisibility(View.GONE);
            }
            // Each reward block's rows are hidden when its text is empty, and its text view is
            // cleared.
            if (sankaItem != null && !"".equals(sankaItem)) {
              setTextView(v, R.id.sanka_item, sankaItem);
              v.findViewById(R.id.sanka_item_row1).setVisibility(View.VISIBLE);
              v.findViewById(R.id.sanka_item_row2).setVisibility(View.VISIBLE);
            } else {
              setTextView(v, R.id.sanka_item, "");
              v.findViewById(R.id.sanka_item_row1).setVisibility(View.GONE);
              v.findViewById(R.id.sanka_item_row2).setVisibility(View.GONE);
            }
            if (tasseiItem != null && !"".equals(tasseiItem)) {
              setTextView(v, R.id.tassei_item, tasseiItem);
              v.findViewById(R.id.tassei_item_row1).setVisibility(View.VISIBLE);
              v.findViewById(R.id.tassei_item_row2).setVisibility(View.VISIBLE);
            } else {
              setTextView(v, R.id.tassei_item, "");
              v.findViewById(R.id.tassei_item_row1).setVisibility(View.GONE);
              v.findViewById(R.id.tassei_item_row2).setVisibility(View.GONE);
            }
            
            // These texts go through setTextView, so any HTML in them, such as the <br> separators
            // in the participant list, renders as markup.
            setTextView(v, R.id.get_exp, exp);
            setTextView(v, R.id.gekihasu, gekihaSu);
            setTextView(v, R.id.toubatsu_pt, toubatsuPt);
            setTextView(v, R.id.toubatsu_do, toubatsuDo);
            setTextView(v, R.id.finish_player, finishPlayer);
            setTextView(v, R.id.sanka_players, sankaPlayer);

            String title = "";
            if (res.indexOf("バトルに勝利") != -1) {
              title = otherName + otherLevel;
            } else {
              title = otherName + otherLevel;
            }
            DialogUtil.showCustomDialog(title, v, false, new DialogUtil.DialogCallback(){

              @Override
              public void onOK() {
                // A checked option sends the URL held in its tag. Otherwise pending requests are
                // cancelled and the screen closes with RESULT_OK.
                if (((RadioButton)v.findViewById(R.id.use_kachikomi_item)).isChecked()) {
                  requestKachikomiItem(v.findViewById(R.id.use_kachikomi_item).getTag().toString());
                } else if (((RadioButton)v.findViewById(R.id.drop_kachikomi_item)).isChecked()) {
                  requestKachikomiItem(v.findViewById(R.id.drop_kachikomi_item).getTag().toString());
                } else {
                  cancelRequest();
                  setResult(RESULT_OK);
                  finish();
                }
              }
              
            }, this);
          } else {
            // A loss needs no parsing: the dialog names the opponent and closes the screen on OK.
            DialogUtil.showMessageDialog("敗北！！！", otherName + otherLevel + "に敗北した！！！", new DialogUtil.DialogCallback(){
              @Override
              public void onOK() {
                cancelRequest();
                setResult(RESULT_OK);
                finish();
              }
            }, this);
          }
        }
      } else {
        // Pages the helper does not handle are passed back to the caller together with the last
        // requested URL.
        cancelRequest();
        Intent data = new Intent();
        data.putExtra("redirect_url", lastRequestUrl);
        setResult(999, data); // 999: redirect_url を呼び出し元で開かせる
        finish();
      }
    }

  }
  //----------------------------------------------------------------------------------------
  private void setTextView(View v, int id, String text) {
    TextView tv = (TextView)v.findViewById(id);
    // Text is parsed as HTML, so <br> and entities in scraped content render as markup rather than
    // showing literally.
    tv.setText(Html.fromHtml(text));
  }

  //----------------------------------------------------------------------------------------
  private void updatePlayerView(int hp, int stamina, int spirit, int exp, int hpPer, int staminaPer, int spiritPer, int expPer, int damage) {
    hpView.setText(hp + "");
    // The bars run from 0 to 100, so the truncated percentages are passed in directly.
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

    // The popup over the player's own panel shows damage received; nothing appears when it is 0.
    if (damage > 0) {
      selfMessage.setMessage(String.format("%d", damage));
      selfMessage.update();
      selfMessage.showParentCenter(playerInfoSelf);
    }
  }

  //----------------------------------------------------------------------------------------
  private void updateOtherView(String nickName, String level, int hp, int hpPer, int damage) {
    // When patternOtherName found nothing, name and level are empty, so the view shows " []".
    nickNameViewOther.setText(nickName + " [" + level + "]");
    hpViewOther.setText(hp + "");
    hpProgressOther.setMax(100);
    hpProgressOther.setProgress(hpPer);

    if (damage > 0) {
      otherMessage.setMessage(String.format("%d", damage));
      otherMessage.update();
      otherMessage.showParentCenter(playerInfoOther);
    }
  }

  //----------------------------------------------------------------------------------------
  private void startQuickRecovery(final Callback callback) {
    DialogUtil.notifyMessage("回復実行中", Gravity.TOP, this);
    recovery(new RecoveryTask.Callback() {
      @Override public void onFinish() {
        DialogUtil.notifyMessage("回復しました", Gravity.TOP, KachikomiHelperActivity.this);
        // The callback runs only on onFinish, since no error path is given to RecoveryTask here.
        if (callback != null) {
          callback.callback();
        }
      }
    });
  }

  @SuppressLint("NewApi")
  private void refreshPlayerStatus(final Callback callback) {

    RefreshPlayerStatusTask task = new RefreshPlayerStatusTask(my, new RefreshPlayerStatusTask.Callback() {
      @Override public void onFinish() {
        // callback must be non-null. Both outcomes run it, so a failed status refresh still
        // renders the page with whatever My currently holds.
        callback.callback();
      }
      @Override
      public void onError() {
        callback.callback(); // エラーでも強行
      }
    });
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Android3.0以上
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
     task.execute();
    }
  }

  @SuppressLint("NewApi")
  private void recovery(RecoveryTask.Callback cb) {
    RecoveryTask task = new RecoveryTask(my, 0, true, true, false, param, cb);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Android3.0以上
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
     task.execute();
    }
  }

  /**
   * 広告を無効にするフラグを取得する。
   */
  @SuppressLint("NewApi")
  private void checkForControlFlags() {

    Net net = new Net();
    // A fresh Net instance is used for the flag check rather than the player's session.
    CheckForControlFlagTask task = new CheckForControlFlagTask(KachikomiHelperActivity.this, net, new CheckForControlFlagTask.Callback(){
      @Override
      public void onFinish(String[] flags) {
        // Only the first flag is read, and only the exact value "1" turns the ad off.
        boolean disableAd = "1".equals(flags[0]);

        createAd(disableAd);
      }});
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Android3.0以上
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
     task.execute();
    }
  }

  private void createAd(boolean disableAd) {
    // When the ad is shown, a click on it deletes it and creates it again in the same container.
    if (!disableAd) {
     ad = new NoAd(KachikomiHelperActivity.this, adContainer, new IAd.OnClickCallback(){
       @Override public void onClick() {
         ad.delete();
         ad.create();
       }});
    ad.create();
    }
  }

  /**
   * Declared as a non-static inner class, so every instance carries a reference to the activity.
   */
  public abstract class Callback {
    public abstract void callback();
  }

  /**
   * Receives both slots' option lists in page order, each option with its selected flag.
   */
  public abstract class RequestSkillCallback {
    public abstract void callback(List<Skill> skillList1, List<Skill> skillList2);
  }

  /**
   * A Volley HTTP stack that adds a fixed User-Agent and cookie to every connection HurlStack
   * opens.
   */
  public class CustomHurlStack extends HurlStack {
    
    private String ua;
    private String cookie;

    public CustomHurlStack(String ua, String cookie) {
      super();
      this.ua = ua;
      this.cookie = cookie;
    }
  
    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
      HttpURLConnection conn = super.createConnection(url);
      // addRequestProperty adds to any value already set instead of replacing it.
      conn.addRequestProperty("User-Agent", ua);
      conn.addRequestProperty("cookie", cookie);
      return conn;
    }
  }
}
