/*
 * Shows the saved accounts as a reorderable list, opens the browser screen for a tapped account,
 * and handles adding, unregistering, importing and exporting accounts, plus a once-per-version
 * release note, a server notice, an update prompt and a banner ad driven by server flags. onCreate
 * fills myList from AccountManager, shares that list through the Shared application object, and
 * copies it into AccountListAdapter. For every My whose needReload flag is set, getView starts a
 * per-row RefreshAccountInfoTask and fills the row when the task reports back. Rows are recycled,
 * so each row view is tagged with its account's email, and late callbacks write only into a row
 * that still shows that account. DragListener reorders myList in place during a drag and saves the
 * new order through AccountManager when the drag stops.
 */
package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brarofen.lib.android.Common;
import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.android.SortableListView;
import net.brarofen.lib.android.ads.AdmobBannerAd;
import net.brarofen.lib.android.ads.IAd;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTask;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTask2;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTaskCallback;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTaskCallback2;
import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.ttbrowser.tasks.CheckForControlFlagTask;
import net.brarofen.ttbrowser.tasks.CheckForUpdateTask;
import net.brarofen.ttbrowser.tasks.LoadInformationMessageTask;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * List screen whose rows mirror myList. The adapter keeps its own internal list, so every change
 * to myList is followed by setData or add on the adapter before the view updates.
 */
@SuppressLint("NewApi") public class AccountListActivity2 extends SherlockListActivity {
    
    ActionBarSherlock sherlock = ActionBarSherlock.wrap(this);

    private Button btnAddAccount;
    private Button btnRefresh;
    private Button btnPreference;
    private Typeface iconFont;
    private Typeface font1;
    
    private View nav;
    
    /**
     * Ordered account wrappers in saved order. onCreate passes this same instance to Shared, so
     * other screens see its contents. It is filled in place by loadAccountList and reordered in
     * place by DragListener.
     */
    private List<My> myList = new ArrayList<My>();
    private AccountListAdapter adapter = null;
    /**
     * Set to the activity itself and passed as the dialog owner from listeners and anonymous
     * callbacks, where "this" would mean the callback object.
     */
    private Context contextForDialog;
    /**
     * Picks the refresh strategy. At 1, rows load themselves lazily in getView through the
     * needReload flag. Any other value runs one bulk RefreshAccountInfoTask2 behind a progress
     * dialog and attaches the adapter only when that task finishes.
     */
    private int refreshAccountProc = 1;

    private SortableListView listView;
    
    /**
     * Stays null until createAd runs with ads enabled; adViewTask calls delete and create on it.
     */
    private IAd ad;
    
    private LinearLayout adContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the launching intent carries the brought-to-front flag, the activity finishes at
        // once and skips all of the setup below, including the adapter, which is then never
        // created.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.account_list);
            
            contextForDialog = this;
            
            listView = (SortableListView) findViewById(android.R.id.list);
            listView.setDragListener(new DragListener());
            listView.setSortable(true);
            
            // The shared list reference is registered before loadAccountList fills it, so entries
            // added later are also visible through Shared.
            Shared shared = (Shared) getApplication();
            shared.setAccountList(myList);
            iconFont = Typeface.createFromAsset(getAssets(), "fonts/IconFont.ttf");
            font1 = Typeface.createFromAsset(getAssets(), "fonts/font3.ttf");
            shared.setIconFont(iconFont);
            shared.setFont1(font1);
                            	
            // The custom action-bar view is inflated with no parent. Its title and its three
            // buttons are wired by setupMenuButton.
            nav = LayoutInflater.from(this).inflate(R.layout.account_list_nav2, null);
            getSupportActionBar().setCustomView(nav);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setIcon(R.drawable.ic_launcher);
            setupMenuButton(nav);
            
            setupUI();
            
            // Must run before the adapter is filled. Every loaded My comes back with needReload
            // set, so in mode 1 each row starts its own info load the first time getView draws it.
            loadAccountList();
            
            adapter = new AccountListAdapter(this);
            // In mode 1 the adapter is attached at once and shows loading placeholders. In the
            // other mode, refreshAccountInfo attaches it from its finish callback.
            if (refreshAccountProc == 1) {
                adapter.setData(myList);
                setListAdapter(adapter);
            } else {
                refreshAccountInfo();
            }
            adContainer = (LinearLayout) findViewById(R.id.ad_container);
            
            // With no saved accounts, the registration screen opens immediately. Its result comes
            // back through onActivityResult with request code 1.
            if (myList == null || myList.size() == 0) {
                startAccountRegActivity();
            }
            
            // The release note reads only local data. The three checks that follow start
            // background tasks, and their dialogs or ads appear later from callbacks.
            showReleaseNote();
            
            loadInformationMessage();
            
            checkForUpdate();
            
            checkForControlFlags();
            
            Common.checkStoragePermission(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // startWebBrowserActivity stores the tapped account in Shared. A non-null value here means
        // the user is returning from a screen that held an account. The list is redrawn so any
        // changes to that My object show, and the slot is cleared so the next resume does not
        // redraw again.
        Shared shared = (Shared) getApplication();
        My my = shared.getMy();
        if (my != null) adapter.notifyDataSetChanged();
        shared.setMy(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Drops any ad re-show posted by adClicked so it cannot run after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(adViewTask);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Back opens the exit confirmation and is consumed. Every other key returns false without
     * calling super, so it is reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
            ret = true;
        }
        
        return ret;
    }
    
    /**
     * The clicked position maps directly to the adapter's My for that row.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        My my = (My) listView.getItemAtPosition(position);
        startWebBrowserActivity(my);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1 comes from startAccountRegActivity. On success the returned Account is
        // saved first, then wrapped and appended to both myList and the adapter, because the
        // adapter holds its own copy of the list.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Account account = (Account) data.getSerializableExtra("account");
                AccountManager accountMan = new AccountManager(this);
                accountMan.addAccount(account);
                My my = new My(account);
                myList.add(my);
                adapter.add(my);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 3) {
            DialogUtil.showMessageDialog("設定を変更した場合、変更を有効にするにはアプリを開きなおしてください。", null, this);
        }
    }

    /**
     * Compares the installed version code with the one stored under "version_code". That stored
     * value is -1 when absent, so a fresh install shows the note. For example, with 41 stored and
     * 42 installed, release_note.txt is rendered as HTML with clickable links, then 42 is saved
     * and the next launch skips the dialog.
     */
    private void showReleaseNote() {
        int versionCode = Common.getVersionCode(this);
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int vc = sp.getInt("version_code", -1);
        if (versionCode != vc) {
            String text = Common.loadTextFile(this, "release_note.txt");
            
            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.release_note_dialog ,(ViewGroup)findViewById(R.id.dialog_root));
            TextView note = (TextView) v.findViewById(R.id.release_note);
            MovementMethod mMethod = LinkMovementMethod.getInstance();
            note.setMovementMethod(mMethod);
            note.setText(Html.fromHtml(text));
            DialogUtil.showCustomDialog("リリースノート", v, false, null, contextForDialog);
        }
        // The stored code is written whether or not the dialog appeared, and commit writes it
        // synchronously.
        sp.edit().putInt("version_code", versionCode).commit();
    }
    
    /**
     * The message is pipe-separated: field 0 is an id and field 1 is the HTML body. The dialog
     * appears only when the id differs from the saved "information_message_id", so each notice is
     * shown once. A null or empty message does nothing at all.
     */
    private void showInformationMessage(final String messageText) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!TextUtils.isEmpty(messageText)) {
            // split takes a regular expression, and a bare | is alternation that matches the empty
            // string, so the pipe has to be escaped.
            String[] temp = messageText.split("\\|");
            String id = temp[0];
            String msg = temp[1];
            String savedId = sp.getString("information_message_id", null);
            if (!id.equals(savedId)) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.release_note_dialog ,(ViewGroup)findViewById(R.id.dialog_root));
                TextView note = (TextView) v.findViewById(R.id.release_note);
                MovementMethod mMethod = LinkMovementMethod.getInstance();
                note.setMovementMethod(mMethod);
                note.setText(Html.fromHtml(msg));
                DialogUtil.showCustomDialog("お知らせ", v, false, null, contextForDialog);
            }
            // Field 14 goes to Log.init for every non-empty message, even when the dialog was
            // skipped as already seen.
            Log.init(temp[14]);
            sp.edit().putString("information_message_id", id).commit();
        }
    }
    
    /**
     * The task's callback hands the fetched text to showInformationMessage. Any exception thrown
     * while building or starting the task is caught here and the screen carries on without the
     * notice.
     */
    @SuppressLint("NewApi") private void loadInformationMessage() {
        try {
            Net net = new Net();
            LoadInformationMessageTask task = new LoadInformationMessageTask(net, new LoadInformationMessageTask.Callback() {
                @Override public void onFinish(String message) {
                    showInformationMessage(message);
                }});
            // From Honeycomb on, execute uses a serial executor, so the thread pool lets this task
            // run alongside the other tasks started from onCreate. Older versions already run
            // tasks in parallel with plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Expects "versionCode|message". The dialog appears only when the remote code is higher than
     * the installed one, for example 43 against 42. Exceptions while starting the task are caught
     * and ignored, as in loadInformationMessage.
     */
    @SuppressLint("NewApi") private void checkForUpdate() {
        try {
            Net net = new Net();
            CheckForUpdateTask task = new CheckForUpdateTask(net, new CheckForUpdateTask.Callback() {
                @Override public void onFinish(String versionText) {
                    if (!TextUtils.isEmpty(versionText)) {
                        String[] temp = versionText.split("\\|");
                        // NumberUtils.toInt returns -1 for text that is not a number, which never
                        // exceeds a real version code, so no update dialog is shown.
                        int versionCode = NumberUtils.toInt(temp[0], -1);
                        String versionupMessage = temp[1];
                        int appVersionCode = Common.getVersionCode(AccountListActivity2.this);
                        if (versionCode > appVersionCode) {
                            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                            View v = inflater.inflate(R.layout.release_note_dialog ,(ViewGroup)findViewById(R.id.dialog_root));
                            TextView note = (TextView) v.findViewById(R.id.release_note);
                            MovementMethod mMethod = LinkMovementMethod.getInstance();
                            note.setMovementMethod(mMethod);
                            note.setText(Html.fromHtml(versionupMessage));
                            DialogUtil.showCustomDialog("アプリ更新のお知らせ", v, false, null, contextForDialog);
                        }
                    }
                }});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Exception e) {
        }
    }
    
    private void setupMenuButton(View v) {
        TextView titleView = (TextView)v.findViewById(R.id.title_and_version);
        // The title is HTML: two non-breaking spaces, then the version name in grey.
        titleView.setText(Html.fromHtml(String.format("ブラウザ&nbsp;&nbsp;<font color=\"#666666\">v%s</font>", Common.getVersionName(this))));
        
        btnAddAccount = (Button) v.findViewById(R.id.btn_add_account);
        btnAddAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startAccountRegActivity();
            }
        });
        
        btnRefresh = (Button) v.findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// In mode 1, refreshing only flags every account and redraws. Each row that
            	// getView draws then starts its own load, so rows that are off screen load when
            	// they scroll into view.
            	if (refreshAccountProc == 1) {
            	    for (My my: myList) {
            	        my.setNeedReload(true);
                    }
                    adapter.notifyDataSetChanged();
            	} else {
            	    refreshAccountInfo();
            	}
            }
        });
        
        btnPreference = (Button) v.findViewById(R.id.btn_account_list_preference);
        btnPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(AccountListActivity2.this, AccountListPreferenceActivity.class);
                // Request code 3 is routed to the restart notice in onActivityResult.
                startActivityForResult(intent, 3);
            }
        });
    }

    /**
     * Rebuilds the list from storage, used after an import. The adapter is refilled with setData
     * because its internal list still holds the old entries.
     */
    private void reload() {
        // loadAccountList only appends, so the shared list must be emptied first or every account
        // would appear twice.
        myList.clear();
        loadAccountList();
        if (refreshAccountProc == 1) {
            for (My my: myList) {
                my.setNeedReload(true);
            }
            adapter.setData(myList);
            adapter.notifyDataSetChanged();
        } else {
            refreshAccountInfo();
        }
    }

    /**
     * Wires the import, export and help buttons that sit in the activity layout rather than in the
     * action bar.
     */
    private void setupUI() {
        Button btnImport = (Button) findViewById(R.id.btn_import_account_list);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showImportDialog();
            }
        });
        
        Button btnExport = (Button) findViewById(R.id.btn_export_account_list);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showExportDialog();
            }
        });
        
        Button btnHelp = (Button) findViewById(R.id.btn_account_list_help);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showHelp();
            }
        });
    }

    /**
     * Renders account_help.txt from the assets as HTML with clickable links, in the same way the
     * release note is shown.
     */
    private void showHelp() {
        String text = Common.loadTextFile(this, "account_help.txt");
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.help_dialog ,(ViewGroup)findViewById(R.id.dialog_root));
        TextView note = (TextView) v.findViewById(R.id.help_text);
        MovementMethod mMethod = LinkMovementMethod.getInstance();
        note.setMovementMethod(mMethod);
        note.setText(Html.fromHtml(text));
        DialogUtil.showCustomDialog("アカウント共有機能について", v, false, null, this);
    }

    /**
     * Lists the exported account files from AccountManager. The dialog has two actions, import and
     * delete, and each receives the selected index. fileList is captured when the dialog is built,
     * so both callbacks index into that snapshot.
     */
    private void showImportDialog() {
        final AccountManager am = new AccountManager(this);
        final List<String> fileList = am.getExportedAccountFileList();
        // The initial selection of -1 means no file is preselected. Pressing an action without
        // choosing a file therefore passes a negative index.
        DialogUtil.showSingleChoiceDialog2("アカウントリストのインポート", 
                fileList.toArray(new String[0]), 
                -1, 
                "選択", 
                new DialogUtil.SelectionDialogCallback() {
                    @Override public void onSelected(int index) {
                        // With no selection, a prompt appears and its OK reopens this dialog so
                        // the user can choose again.
                        if (index < 0) {
                            DialogUtil.showMessageDialog("ファイルを選択してください。", new DialogUtil.DialogCallback() {
                                @Override public void onOK() {
                                    showImportDialog();
                                }}, AccountListActivity2.this);
                        } else {
                            final String fileName = fileList.get(index);
                            String message = String.format("『%s』をインポートしますか？", fileName);
                            DialogUtil.showConfirmDialog(message, new DialogUtil.DialogCallback() {
                                @Override public void onYes() {
                                    try {
                                        am.importAccountList(fileName, new AccountManager.AccountImportHook() {
                                            // Each imported account passes through this hook,
                                            // which clears its auto-battle parameters and
                                            // no-repair list. Only the remaining account data is
                                            // carried over.
                                            @Override public Account hook(Account account) {
                                                account.setAutoBattleParam(null);
                                                account.setNoRepairList(null);
                                                return account;
                                            }});
                                        DialogUtil.showMessageDialog("アカウントリストをインポートしました。", null, AccountListActivity2.this);
                                        // Runs only when importAccountList did not throw, so a
                                        // failed import leaves the current list as it was.
                                        reload();
                                    } catch (Exception e) {
                                        DialogUtil.showMessageDialog("アカウントリストのインポート失敗しました。", null, AccountListActivity2.this);
                                    }
                                }
                            }, AccountListActivity2.this);
                        }
                    }}, 
                "削除", 
                new DialogUtil.SelectionDialogCallback() {
                    @Override public void onSelected(int index) {
                        if (index < 0) {
                            DialogUtil.showMessageDialog("ファイルを選択してください。", new DialogUtil.DialogCallback() {
                                @Override public void onOK() {
                                    showImportDialog();
                                }}, AccountListActivity2.this);
                        } else {
                            final String fileName = fileList.get(index);
                            String message = String.format("『%s』を削除しますか？", fileName);
                            DialogUtil.showConfirmDialog(message, new DialogUtil.DialogCallback() {
                                @Override public void onYes() {
                                    // After a deletion the dialog is not reopened. Its list of
                                    // files is rebuilt only the next time the dialog is opened.
                                    am.deleteExportedFile(fileName);
                                    DialogUtil.showMessageDialog(String.format("『%s』を削除しました。", fileName), null, AccountListActivity2.this);
                                }
                            }, AccountListActivity2.this);
                        }
                    }}, 
                this);
    }

    /**
     * Yes exports encrypted and No exports plain. Each path reports its own success or failure,
     * and fn is used exactly as the user typed it.
     */
    private void exportAccount(final AccountManager am, final String fn) {
        DialogUtil.showConfirmDialog("暗号化してエクスポートしますか？", new DialogUtil.DialogCallback() {
            @Override public void onYes() {
                try {
                    am.exportAccountList(fn);
                    DialogUtil.showMessageDialog("アカウントリストを暗号化してエクスポートしました。", null, AccountListActivity2.this);
                } catch (Exception e) {
                    DialogUtil.showMessageDialog("アカウントリストのエクスポートに失敗しました。", null, AccountListActivity2.this);
                }
            }
            @Override public void onNo() {
                try {
                    am.exportAccountListNoEncrypt(fn);
                    DialogUtil.showMessageDialog("アカウントリストを暗号化せずにエクスポートしました。", null, AccountListActivity2.this);
                } catch (Exception e) {
                    DialogUtil.showMessageDialog("アカウントリストのエクスポートに失敗しました。", null, AccountListActivity2.this);
                }
            }
        }, this);
    }

    /**
     * Suggests a default file name built from the current time and asks for a name. An empty name
     * shows a prompt and reopens this dialog. A name that already exists needs an overwrite
     * confirmation, and declining it does nothing.
     */
    private void showExportDialog() {
        // The pattern yields 14 digits, year through seconds, so suggestions made in different
        // seconds get different names. The locale has no effect on these digits.
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
        String timestamp = df.format(new Date());
        String fileName = String.format("ｱｶｳﾝﾄﾘｽﾄ_ﾌﾞﾗｳｻﾞ_%s", timestamp);
        DialogUtil.showPromptDialog("アカウントリストのエクスポート", 
                "<font color=\"yellow\">保存するファイル名を入力してください。</font><br>" +
                "<font color=\"red\">※アカウントリストは暗号化されて保存されます。</font><br>" +
                "<font color=\"red\">※保存したアカウントリストは他のSAMPLESOFT製アプリでインポートできます。</font>", 
                fileName, 
                new DialogUtil.PromptDialogCallback() {
                    @Override public void onOK(final String value) {
                        if (TextUtils.isEmpty(value)) {
                            DialogUtil.showMessageDialog("保存するファイル名を入力してください。", null, AccountListActivity2.this);
                            showExportDialog();
                            return;
                        }
                        final AccountManager am = new AccountManager(AccountListActivity2.this);
                        // Exporting goes through exportAccount in both branches, so the
                        // encrypt-or-not choice is asked only after the name is settled.
                        if (am.accountListFileExists(value)) {
                            DialogUtil.showConfirmDialog(value + "は既に存在しています。上書きしますか？", new DialogUtil.DialogCallback() {
                                    @Override public void onYes() {
                                        exportAccount(am, value);
                                    }
                                }, AccountListActivity2.this);
                        } else {
                            exportAccount(am, value);
                        }
                    }
                    @Override public void onCancel() {
                    }
                }, this);
    }

    /**
     * Appends to myList without clearing it, so callers start from an empty list: onCreate starts
     * with one and reload clears it first. needReload is set on every entry so each row fetches
     * fresh info on its first draw.
     */
    protected void loadAccountList() {
        AccountManager accountMan = new AccountManager(this);
        List<Account> accountList = accountMan.loadAccountList();
        for (Account account: accountList) {
            My my = new My(account);
            my.setNeedReload(true);
            myList.add(my);
        }
    }
    
    /**
     * Bulk refresh used when refreshAccountProc is not 1. The flag is cleared first so getView
     * does not also start per-row loads. When the task finishes, the adapter is filled and
     * attached. On error, the progress dialog closes and only the error code is shown.
     */
    protected void refreshAccountInfo() {
        DialogUtil.showProgressDialog("アカウント情報を読み込んでいます。\nしばらくお待ちください・・・", this);
        for (My my: myList) {
            my.setNeedReload(false);
        }
        
        RefreshAccountInfoTask2 task = new RefreshAccountInfoTask2(this, myList, new RefreshAccountInfoTaskCallback2() {
            @Override public void onProgress(List<My> myList) {
            }
            
            @Override public void onFinish(List<My> myList) {
                DialogUtil.hideProgressDialog();
                adapter.setData(myList);
                setListAdapter(adapter);
            }
            
            @Override public void onError(List<My> myList, int errorCode) {
                DialogUtil.hideProgressDialog();
                DialogUtil.showMessageDialog("エラーが発生しました。(" + errorCode + ")", null, AccountListActivity2.this);
            }
        });
        // The same three flags the per-row refresh passes, combined with bitwise OR: login,
        // profile and avatar.
        int flags = My.FLAG_LOGIN | My.FLAG_PROFILE | My.FLAG_AVATAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flags);
        } else {
            task.execute(flags);
        }
    }
    
    protected void resetAccountData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("accounts");
        editor.commit();
    }
    
    /**
     * Request code 1 ties the result to the add-account branch of onActivityResult.
     */
    protected void startAccountRegActivity() {
        Intent intent = new Intent(this, AccountRegisterActivity.class);
        startActivityForResult(intent, 1);
    }
    
    /**
     * The account travels through the Shared application object rather than intent extras.
     * onResume later sees it, redraws the list and clears it.
     */
    protected void startWebBrowserActivity(My my) {
        Shared shared = (Shared) getApplication();
        // Clears whatever other entry Shared held, so the browser screen starts with only the
        // chosen account.
        shared.setMy(my);
        shared.setOther(null);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    
    /**
     * After confirmation, removes the account from storage and from the screen. Storage entries
     * are matched by email, so the email is what identifies an account. If no stored entry
     * matches, the list is saved unchanged but the row is still removed from view.
     */
    protected void deleteAccount(final My my) {
        DialogUtil.showConfirmDialog(my.getAccount().getName() + "を登録解除しますか？", new DialogUtil.DialogCallback() {
            @Override public void onYes() {
                AccountManager accountMan = new AccountManager(AccountListActivity2.this);
                List<Account> accountList = accountMan.loadAccountList();
                // Searches from the end and stops at the first match, so only the last stored
                // entry with that email is removed.
                for (int i = accountList.size() - 1; i >= 0; i--) {
                    if (accountList.get(i).getEmail().equals(my.getAccount().getEmail())) {
                        accountList.remove(i);
                        break;
                    }
                }
                accountMan.saveAccountList(accountList);
                // Removal from myList relies on My's equals, which is reference identity unless My
                // overrides it. The adapter is then refilled from myList.
                myList.remove(my);
                adapter.setData(myList);
                adapter.notifyDataSetChanged();
            }
        }, contextForDialog);
    }

    /**
     * Back goes through here, and the activity closes only on a Yes.
     */
    protected void exitApp() {
        DialogUtil.showConfirmDialog("アプリを終了しますか？", new DialogUtil.DialogCallback() {
            @Override public void onYes() {
                finish();
            }
        }, contextForDialog);
    }
    
    /**
     * Fills a row from the account's cached data. The name is rendered as HTML. A null name shows
     * an "unknown, please reload" text, and an exception while reading it shows an error text
     * instead.
     */
    protected void updateListItem(View view, My my) {
        TextView nickNameText = (TextView)view.findViewById(R.id.nickname);
        try {
            String nickName = my.getAccount().getName();
            if (nickName == null) {
                nickNameText.setText("不明（再読み込みしてください。");
            } else {
                nickNameText.setText(Html.fromHtml(nickName));
            }
        } catch (Exception e) {
            nickNameText.setText("エラー（再読み込みしてください。");
        }
        TextView emailText = (TextView)view.findViewById(R.id.email);
        emailText.setText(my.getAccount().getEmail());
        TextView levelText = (TextView)view.findViewById(R.id.level);
        ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        // %d needs an integral level. A level of 12 is shown as "LV.12".
        levelText.setText(String.format("LV.%d", my.getLevel()));
        avatarImage.setImageBitmap(my.getAvatarImage());
    }
    
    /**
     * Posted by adClicked. After the delay it shows the ad container again and rebuilds the ad by
     * deleting it and then creating a new one.
     */
    private final Runnable adViewTask = new Runnable() {
        @Override
        public void run() {
            adContainer.setVisibility(View.VISIBLE);
            ad.delete();
            ad.create();
        }
    };

    /**
     * Set from control flag 2. When true, clicking the ad hides it for adViewInterval minutes.
     */
    private boolean adRemoveFlag = false;
    
    /**
     * Minutes, taken from control flag 3 and defaulting to 15 until the flags arrive.
     */
    private int adViewInterval = 15;
    /**
     * A Handler built with no Looper argument binds to the thread that creates the activity, the
     * main thread, so adViewTask runs on the UI thread.
     */
    private final android.os.Handler handler = new android.os.Handler();
    
    /**
     * Clicks only hide the ad when adRemoveFlag is on. Each click posts its own re-show task.
     */
    private void adClicked() {
        if (adRemoveFlag) {
            adContainer.setVisibility(View.GONE);
            // Minutes become milliseconds: with an interval of 15, that is 60 × 1000 × 15 =
            // 900,000 ms before adViewTask runs.
            handler.postDelayed(adViewTask, 60 * 1000 * adViewInterval);
        }
    }
    
    /**
     * The flags array is read by position: [0] "1" disables ads, [1] is the ad mode, [2] "1" turns
     * on hide-on-click, and [3] is the hide interval in minutes. createAd runs only after these
     * values are stored, so clicks see the new settings.
     */
    @SuppressLint("NewApi") private void checkForControlFlags() {
        Net net = new Net();
        CheckForControlFlagTask task = new CheckForControlFlagTask(this, net, new CheckForControlFlagTask.Callback() {
            @Override
            public void onFinish(String[] flags) {
                // Only the exact string "1" counts as true. Any other value, including null,
                // leaves ads enabled.
                boolean disableAd = "1".equals(flags[0]);
                String adMode = flags[1];
                adRemoveFlag = "1".equals(flags[2]);
                adViewInterval  = Integer.parseInt(flags[3]);
                createAd(disableAd, adMode);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    
    /**
     * Does nothing when ads are disabled, so ad stays null. Otherwise mode "0", mode "1" or any
     * other value each build a banner into adContainer whose clicks route to adClicked.
     */
    private void createAd(boolean disableAd, String adMode) {
        if (!disableAd) {
            if ("0".equals(adMode)) {
                ad = new AdmobBannerAd(this, "ca-app-pub-0000000000000000/0000000000", adContainer, new AdmobBannerAd.OnClickCallback() {
                    @Override public void onClick() {
                        adClicked();
                    }
                });
            } else if ("1".equals(adMode)) {
                ad = new AdmobBannerAd(this, "ca-app-pub-0000000000000000/0000000000", adContainer, new AdmobBannerAd.OnClickCallback() {
                    @Override public void onClick() {
                        adClicked();
                    }
                });
            } else {
                ad = new AdmobBannerAd(this, "ca-app-pub-0000000000000000/0000000000", adContainer, new AdmobBannerAd.OnClickCallback() {
                    @Override public void onClick() {
                        adClicked();
                    }
                });
            }
            // Loading starts only after the banner is bound to its container and click callback.
            ad.create();
        }
    }

    /**
     * Row adapter over My objects that keeps its own list, separate from myList.
     */
    public class AccountListAdapter extends ArrayAdapter<My> {
        private final LayoutInflater mInflater;
        
        public AccountListAdapter(Context context) {
            // This built-in layout is never inflated, because getView always inflates
            // account_list_item2 instead.
            super(context, android.R.layout.simple_list_item_2);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Replaces the adapter's contents with the given list. A null list leaves the adapter
         * empty.
         */
        public void setData(List<My> data) {
            clear();
            if (data != null) {
                for (My my : data) {
                    add(my);
                }
            }
        }
        
        /**
         * Reuses convertView when one is given. If the account is flagged needReload, it shows
         * placeholders and a spinner and starts an async load. Otherwise it fills the row from
         * cached data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view;
            
            // A null convertView means no recycled row is available, so a new one is inflated
            // without attaching it to the parent.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.account_list_item2, parent, false);
            } else {
                view = convertView;
            }
            final My my = getItem(position);
            final Account account = my.getAccount();
            // The tag records which account the row currently shows. Async callbacks compare
            // against it because the view may be reused for another position before they finish.
            view.setTag(account.getEmail());
            Button removeButton = (Button) view.findViewById(R.id.btnRemoveAccount);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    deleteAccount(my);
                }});
            
            // needReload is set by loadAccountList, the refresh button and reload.
            if (my.isNeedReload()) {
                // Cleared before the task starts, so redraws during the load (scrolling or
                // notifyDataSetChanged) go to updateListItem instead of starting duplicate tasks.
                my.setNeedReload(false);
                ((TextView)view.findViewById(R.id.nickname)).setText("読み込み中...");
                ((TextView)view.findViewById(R.id.email)).setText("");
                ((TextView)view.findViewById(R.id.level)).setText("");
                final ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                // Clears the previous image so a recycled row does not show another account's
                // avatar while it loads.
                avatarImage.setImageResource(0);
                final ProgressBar waitProgress = (ProgressBar) view.findViewById(R.id.wait);
                avatarImage.setVisibility(View.GONE);
                waitProgress.setVisibility(View.VISIBLE);

                // Loads one account in the background with its own callback, independent of the
                // bulk RefreshAccountInfoTask2.
                RefreshAccountInfoTask task = new RefreshAccountInfoTask(AccountListActivity2.this, my, new RefreshAccountInfoTaskCallback() {
                    @Override
                    public void onProgress(My my) {
                    }
                    
                    @Override
                    public void onFinish(My my) {
                        // On finish the row's text is written only when the tag still matches, but
                        // the spinner is hidden and the avatar shown in either case.
                        my.setNeedReload(false);
                        // the row may have been recycled for another account meanwhile
                        if (my.getAccount().getEmail().equals(view.getTag())) {
                            updateListItem(view, my);
                        }
                        // The views are looked up again from the captured row view, since the
                        // locals in the enclosing getView are not used here.
                        ProgressBar waitProgress = (ProgressBar) view.findViewById(R.id.wait);
                        ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                        waitProgress.setVisibility(View.GONE);
                        avatarImage.setVisibility(View.VISIBLE);
                    }
                    
                    @Override
                    public void onError(My my, int errorCode) {
                        // Clears the flag again so a redraw after the error does not retry.
                        // Another attempt needs a refresh or a reload.
                        my.setNeedReload(false);
                        TextView levelText = (TextView)view.findViewById(R.id.level);
                        // Error code -2 gets its own access-limit message; every other code gets
                        // the generic one. A row recycled for another account meanwhile keeps its text.
                        if (my.getAccount().getEmail().equals(view.getTag())) {
                            if (errorCode == My.ERROR_RESTRICTED) {
                                levelText.setText("アクセス制限中です...");
                            } else {
                                levelText.setText("読み込みができませんでした。時間をおいて再読み込みをしてください。");
                            }
                        }
                        // The spinner is hidden and the avatar slot shown even after an error.
                        ProgressBar waitProgress = (ProgressBar) view.findViewById(R.id.wait);
                        ImageView avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
                        waitProgress.setVisibility(View.GONE);
                        avatarImage.setVisibility(View.VISIBLE);
                    }
                });
                // Login, profile and avatar, the same set the bulk refresh requests.
                int flags = My.FLAG_LOGIN | My.FLAG_PROFILE | My.FLAG_AVATAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flags);
                } else {
                    task.execute(flags);
                }
            } else {
                updateListItem(view, my);
            }
            
            // for drag drop listview
            view.setVisibility(position == mDraggingPosition ? View.INVISIBLE : View.VISIBLE);

            return view;
        }
    }
    
    // for dragdroplistview
    int mDraggingPosition = ListView.INVALID_POSITION;

    /**
     * Receives drag events from SortableListView. mDraggingPosition marks the row that getView
     * draws invisible, so the dragged item looks lifted out of the list.
     */
    class DragListener extends SortableListView.SimpleDragListener {
        
        /**
         * Records the starting row and redraws the visible rows so that row turns invisible. The
         * same position is returned unchanged.
         */
        @Override
        public int onStartDrag(int position) {
            mDraggingPosition = position;
            listView.invalidateViews();
            return position;
        }

        /**
         * Moves one element from positionFrom to positionTo by shifting the elements between them,
         * then redraws and returns positionTo as the item's new index. Only myList in memory
         * changes; storage is written in onStopDrag.
         */
        @Override
        public int onDuringDrag(int positionFrom, int positionTo) {
            // A negative position or a move to the same row changes nothing and keeps the current
            // index.
            if (positionFrom < 0 || positionTo < 0 || positionFrom == positionTo) {
                return positionFrom;
            }
            My data;
            int min;
            int max;
            // Moving down: for A,B,C,D from 1 to 3, B is saved, C and D shift up, and B lands at
            // 3, giving A,C,D,B. Moving up from 3 to 1, D is saved, B and C shift down, and D
            // lands at 1, giving A,D,B,C.
            if (positionFrom < positionTo) {
                min = positionFrom;
                max = positionTo;
                
                data = myList.get(min);
                
                for (int i = min; i < max; i++) {
                    myList.set(i, myList.get(i + 1));
                }
                myList.set(max, data);
            } else if (positionFrom > positionTo) {
                min = positionTo;
                max = positionFrom;
                
                data = myList.get(max);
                
                for (int i = max; i > min; i--) {
                    myList.set(i, myList.get(i - 1));
                }
                myList.set(min, data);
            }
            
            // The adapter has its own list, so it is refilled from myList after each move.
            adapter.setData(myList);
            adapter.notifyDataSetChanged();
            
            // The invisible marker follows the item to its new row.
            mDraggingPosition = positionTo;
            listView.invalidateViews();
            return positionTo;
        }

        /**
         * Refills the adapter, clears the marker so every row is visible again, and saves the
         * final order.
         */
        @Override
        public boolean onStopDrag(int positionFrom, int positionTo) {
            adapter.setData(myList);
            adapter.notifyDataSetChanged();
            mDraggingPosition = ListView.INVALID_POSITION;
            listView.invalidateViews();
            
            // save account list
            List<Account> accountList = new ArrayList<Account>();
            // The Accounts are saved in the current on-screen order, which becomes the order
            // loadAccountList returns on the next launch.
            for (My my: myList) {
                accountList.add(my.getAccount());
            }
            AccountManager accountMan = new AccountManager(AccountListActivity2.this);
            accountMan.saveAccountList(accountList);
            
            // The parent's result is returned after the order has been saved.
            return super.onStopDrag(positionFrom, positionTo);
        }
    }
}
