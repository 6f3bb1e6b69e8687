/*
 * Shows the stored accounts as a drag-sortable list and lets the user add, edit, delete, import
 * and export them. Tapping a row refreshes that account and opens the main screen. Nothing is set
 * up until a remote kill check reports no kill. That check's callback loads the accounts into
 * myList, fills the adapter and starts the startup checks: release note, information message,
 * update and control flags. The control flags decide which banner or reward-video ads appear and
 * whether a click hides them for a while. myList is the shared state: the application object holds
 * the same list, the adapter copies it through setData, and drag, delete and import change it in
 * place.
 */
package net.brarofen.ttbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.brarofen.lib.android.Common;
import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.android.SortableListView;
import net.brarofen.lib.android.ads.AdmobBannerAd;
import net.brarofen.lib.android.ads.AdmobRewardVideoAd;
import net.brarofen.lib.android.ads.IAd;
import net.brarofen.lib.android.ads.IRewardVideoAd;
import net.brarofen.lib.android.ads.ZucksBannerAd;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTask;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTask2;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTaskCallback;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTaskCallback2;
import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.ttbrowser.tasks.CheckForControlFlagTask;
import net.brarofen.ttbrowser.tasks.CheckForKillTask;
import net.brarofen.ttbrowser.tasks.CheckForUpdateTask;
import net.brarofen.ttbrowser.tasks.LoadInformationMessageTask;

import org.apache.commons.lang3.math.NumberUtils;

@SuppressLint("NewApi")
public class AccountListActivity extends SherlockListActivity {
	
	private final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
	private final String ADMOB_BANNER_UNIT_ID = "YOUR_ADMOB_BANNER_UNIT_ID";
	private final String ZUCKS_BANNER_UNIT_ID = "YOUR_ZUCKS_BANNER_UNIT_ID";
	private final String ADMOB_REWARD_VIDEO_UNIT_ID = "YOUR_ADMOB_REWARD_VIDEO_UNIT_ID";

	ActionBarSherlock sherlock = ActionBarSherlock.wrap(this);
	private Context contextForDialog;
	/**
	 * Holds the accounts in display order. The same instance is registered with Shared, which is
	 * why reload clears it in place instead of replacing it. onStopDrag saves its order back to
	 * storage.
	 */
	private List<My> myList = new ArrayList<My>();
	/**
	 * Stays null until the kill check has finished without a kill. The adapter keeps its own copy
	 * of the rows, so every change to myList is followed by setData or add.
	 */
	private AccountListAdapter adapter = null;
	private View nav;
	private Button btnRefresh, btnAddAccount, btnPreference;
	private Typeface iconFont;
	private Typeface font1;
	private RequestQueue requestQueue;
	/**
	 * The value 1 makes each row load its own account info lazily in getView, driven by the My
	 * needReload flag. Any other value refreshes every account in one batch task behind a progress
	 * dialog instead.
	 */
	private int refreshAccountProc = 1;
	private LinearLayout adContainer; 
	/**
	 * The current banner, built by createAd and deleted and rebuilt by adViewTask. It stays null
	 * while the control flags disable ads.
	 */
	private IAd ad;
	private LinearLayout rewardAdContainer;
	/**
	 * Filled only by createRewardVideoAd when ads are enabled, which is why showRewardVideo tests
	 * it for null.
	 */
	private List<IRewardVideoAd> adRewardVideoList = null;
    /**
     * Does all real setup inside the kill-check callback, so no layout-dependent field is usable
     * before that check returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT ends this new instance at once, before
        // any layout is set or any task is started.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
        	finish();
        } else {
	        setContentView(R.layout.account_list);
	        contextForDialog = this;
			// On a kill the activity finishes only after the user dismisses the message. Otherwise
			// the rest of the setup runs in the order below.
			checkForKill(new CheckForKillTask.Callback(){

				@Override
				public void onFinish(boolean killing, String message) {
					if (killing) {
						finish();
					} else {
				        // updateListItem builds every avatar ImageLoader on this queue, so the
				        // queue must exist before the adapter binds any row.
				        requestQueue = Volley.newRequestQueue(AccountListActivity.this);
				        requestQueue.start();
						
				        ListView lv = (ListView)findViewById(android.R.id.list);
		
				        // The cast requires the list declared in account_list to be a
				        // SortableListView. DragListener reaches it through this field.
				        listView = (SortableListView) lv;
				        listView.setDragListener(new DragListener());
				        listView.setSortable(true);
				        
				        // The list is registered while it is still empty and filled later by
				        // loadAccountList, so Shared sees the accounts through the same reference.
				        Shared shared = (Shared)getApplication();
				        shared.setAccountList(myList);
				        
						// Both typefaces are stored in Shared for other screens. iconFont is also
						// applied later to the reward-ad button.
						iconFont = Typeface.createFromAsset(getAssets(), "fonts/IconFont.ttf");
						font1 = Typeface.createFromAsset(getAssets(), "fonts/font3.ttf");
						shared.setIconFont(iconFont);
						shared.setFont1(font1);
		
				        
						LayoutInflater inflator = LayoutInflater.from(AccountListActivity.this);
				        nav = inflator.inflate(R.layout.account_list_nav, null);
						getSupportActionBar().setCustomView(nav);
						getSupportActionBar().setDisplayShowCustomEnabled(true);
						getSupportActionBar().setDisplayShowTitleEnabled(false);
						getSupportActionBar().setIcon(R.drawable.ic_launcher);
		
						setupMenuButton(nav);
						setupUI();
				
				        // loadAccountList leaves needReload false on every row. In lazy mode the
				        // first bind therefore shows the stored data with no network request,
				        // until the refresh button marks the rows.
				        loadAccountList();
				        adapter = new AccountListAdapter(AccountListActivity.this);
				        if (refreshAccountProc == 1) {
				        	adapter.setData(myList);
				        	setListAdapter(adapter);
				        } else {
				        	// In batch mode the adapter is attached only by the task's onFinish.
				        	// Until then the list has no adapter.
				        	refreshAccountInfo();
				        }
				        // Both ad containers are looked up before checkForControlFlags, whose
				        // callback shows, hides and fills them.
				        adContainer = (LinearLayout) findViewById(R.id.ad_container);
						rewardAdContainer = (LinearLayout) findViewById(R.id.reward_ad_container);
				        Common.checkStoragePermission(AccountListActivity.this);
				        // These four calls start independent tasks or dialogs, so their dialogs
				        // can appear stacked in whatever order the results arrive.
				        showReleaseNote();
				        loadInformationMessage();
				        checkForUpdate();
				        checkForControlFlags();
					}
				}
				
			});
        }
    }
        
    /**
     * Shared holds a My only after startWebBrowserActivity has opened the main screen, so coming
     * back from it rebinds the rows to show any changed data. Clearing it afterwards limits this
     * to one refresh per return.
     */
    @Override
    public void onResume(){
    	super.onResume();
    	
        Shared shared = (Shared)this.getApplication();
        My my = shared.getMy();
        if (my != null) {
        	adapter.notifyDataSetChanged();
        }
        shared.setMy(null);
    }
    
    @Override
    public void onPause(){
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        // Drops any pending banner reappearance so adViewTask cannot touch the views after
        // destruction. Every post made by adClicked is removed.
        handler.removeCallbacks(adViewTask);
        super.onDestroy();
    }
    
    /**
     * Returns true without adding any items, so the options menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back always opens the exit confirmation instead of closing the screen. Every other key
        // returns false without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	exitApp();
        	ret = true;
        }
        return ret;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The row is not opened straight away: startWebBrowserActivity first refreshes the account
    	// and starts the main screen only on success.
    	My my = (My) l.getItemAtPosition(position);
    	startWebBrowserActivity(my);
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from startAccountRegActivity, 2 from editAccount and 3 from the
        // preference button.
        if (requestCode == 1) {
	        if (resultCode == Activity.RESULT_OK) {
	        	// The registration screen returns the new account as a serializable extra. It is
	        	// saved before the row is added.
	        	Account account = (Account)data.getSerializableExtra("account");
				AccountManager accountMan = new AccountManager(this);
				accountMan.addAccount(account);
	        	
		        // The new row starts with needReload false, so it shows the registered data until
		        // the next refresh.
		        My my = new My(account);
		        my.setNeedReload(false);
		        myList.add(my);
		        // The row goes into both myList and the adapter, because the adapter holds its own
		        // copy and would not see the new entry otherwise.
		        adapter.add(my);
		        adapter.notifyDataSetChanged();
	        }
        } else if (requestCode == 2) {
	        if (resultCode == Activity.RESULT_OK) {
	        	// The edited copy keeps the account's uid: its row's account takes the new email
	        	// and password, and is saved over the stored one.
	        	Account edited = (Account)data.getSerializableExtra("account");
	        	// There is no break, so every row with a matching uid is updated and saved. When
	        	// no uid matches, nothing is saved and only the notify runs.
	        	for (My my : myList) {
	        		if (my.getAccount().getUid().equals(edited.getUid())) {
	        			my.getAccount().setEmail(edited.getEmail());
	        			my.getAccount().setPwd(edited.getPwd());
	        			new AccountManager(this).updateAccount(my.getAccount());
	        		}
	        	}
		        adapter.notifyDataSetChanged();
	        }
        } else if (requestCode == 3) {
        	// Shown for request code 3 whatever the result code is, since the preference screen
        	// reports no result here.
        	DialogUtil.showMessageDialog("設定を変更した場合、変更を有効にするにはアプリを開きなおしてください。", null, this);
		}
    }

    /**
     * A stored code of -1 (first install) or any code differing from the installed one shows the
     * note once. For example, stored 41 and installed 42 shows it and stores 42; the next launch
     * finds them equal and shows nothing.
     */
    private void showReleaseNote() {
    	int versionCode = Common.getVersionCode(this);
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	int savedVersionCode = sp.getInt("version_code", -1);
    	if (versionCode != savedVersionCode) {
	        String text = Common.loadTextFile(this, "release_note.txt");

            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.release_note_dialog, (ViewGroup)findViewById(R.id.dialog_root));
            TextView note = (TextView) v.findViewById(R.id.release_note);
            MovementMethod mMethod = LinkMovementMethod.getInstance();
            note.setMovementMethod(mMethod);
            note.setText(Html.fromHtml(text));
            DialogUtil.showCustomDialog("リリースノート", v, false, null, contextForDialog);
    	}
        // The write happens outside the if, so the stored code is refreshed on every launch, not
        // only when the note appears.
        sp.edit().putInt("version_code", versionCode).commit();
    }

    private void showInformationMessage(String messageText) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	if (!TextUtils.isEmpty(messageText)) {
            // Expected format is "id|html|…" with at least 15 fields; 14 goes to Log.init. The pipe
            // is escaped because split takes a regex. The dialog appears only when the id differs
            // from the last one stored.
            String[] temp = messageText.split("\\|");
            String id = temp[0];
            String msg = temp[1];
            String savedId = sp.getString("information_message_id", null);
            // For example, a stored id "7" and a message starting "7|" show no dialog. Log.init
            // and the id write below still run on every non-empty message.
            if (!id.equals(savedId)) {
	            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	            View v = inflater.inflate(R.layout.release_note_dialog, (ViewGroup)findViewById(R.id.dialog_root));
	            TextView note = (TextView) v.findViewById(R.id.release_note);
	            MovementMethod mMethod = LinkMovementMethod.getInstance();
	            note.setMovementMethod(mMethod);
	            note.setText(Html.fromHtml(msg));
	            DialogUtil.showCustomDialog("お知らせ", v, false, null, contextForDialog);
            }
			Log.init(temp[14]);
            sp.edit().putString("information_message_id", id).commit();
    	}
    }
    
	@SuppressLint("NewApi")
	private void loadInformationMessage() {
		try {
			// The thread pool is used on Honeycomb and later so this task runs alongside the other
			// startup tasks rather than queued behind them on the default serial executor. Any
			// exception while starting it is ignored and no message is shown.
			Net net = new Net();
			LoadInformationMessageTask task = new LoadInformationMessageTask(net, new LoadInformationMessageTask.Callback() {

				@Override
				public void onFinish(String message) {
					showInformationMessage(message);
				}

			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		    	task.execute();
		    }
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Calls cb once per check in each path shown. A kill gives true, and only from the dialog's
	 * OK. No kill gives false. An exception while starting the task also gives false, so the app
	 * stays usable when the check cannot run. The message is never passed on: cb always gets null.
	 */
	private void checkForKill(final CheckForKillTask.Callback cb) {
		try {
			Net net = new Net();
			CheckForKillTask task = new CheckForKillTask(net, new CheckForKillTask.Callback() {

				@Override
				public void onFinish(boolean killing, String message) {
					if (killing) {
		            	DialogUtil.showMessageDialog(message, new DialogUtil.DialogCallback() {

							@Override
							public void onOK() {
								if (cb != null) cb.onFinish(true, null);
							}
		            		
		            	}, contextForDialog);
					} else {
						if (cb != null) cb.onFinish(false, null);
					}
				}

			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		    	task.execute();
		    }
		} catch (Exception e) {
			if (cb != null) cb.onFinish(false, null);
		}
	}

	@SuppressLint("NewApi")
	private void checkForUpdate() {
		try {
			Net net = new Net();
			CheckForUpdateTask task = new CheckForUpdateTask(net, new CheckForUpdateTask.Callback() {

				@Override
				public void onFinish(String versionText) {
			    	if (!TextUtils.isEmpty(versionText)) {
			            // The text is expected as "versionCode|message". NumberUtils.toInt turns a
			            // non-numeric code into -1, which never exceeds the installed code. For
			            // example, "43|…" with 42 installed shows the update dialog, while "42|…"
			            // shows nothing.
			            String[] temp = versionText.split("\\|");
			            int versionCode = NumberUtils.toInt(temp[0], -1);
			            String versionupMessage = temp[1];
			    		int appVersionCode = Common.getVersionCode(AccountListActivity.this);
			    		if (versionCode > appVersionCode) {
				            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				            View v = inflater.inflate(R.layout.release_note_dialog, (ViewGroup)findViewById(R.id.dialog_root));
				            TextView note = (TextView) v.findViewById(R.id.release_note);
				            MovementMethod mMethod = LinkMovementMethod.getInstance();
				            note.setMovementMethod(mMethod);
				            note.setText(Html.fromHtml(versionupMessage));
				            DialogUtil.showCustomDialog("アプリ更新のお知らせ", v, false, null, contextForDialog);
			    		}
			    	}					
				}

			});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    } else {
		    	task.execute();
		    }
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * The title is HTML, with the version name set in grey after the app label.
	 */
	private void setupMenuButton(View v) {
		TextView tv = (TextView) v.findViewById(R.id.title_and_version);
    	String text = String.format("ブラウザ&nbsp;&nbsp;<font color=\"#666666\">v%s</font>", Common.getVersionName(this));
    	tv.setText(Html.fromHtml(text));
		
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
				// In lazy mode the press only marks the rows when no row is still pending. If an
				// off-screen row has not yet been bound since the last press, its flag is still
				// true and the press is ignored. The notify rebinds the visible rows, and each one
				// starts its own load in getView.
				if (refreshAccountProc == 1) {
					boolean doReload = true;
					for (My my : myList) {
						if (my.isNeedReload()) doReload = false;
					}
					if (doReload) {
						for (My my : myList) {
							my.setNeedReload(true);
						}
						adapter.notifyDataSetChanged();
					}
				} else {
		        	refreshAccountInfo();
				}
			}
		});
		
		btnPreference = (Button) v.findViewById(R.id.btn_account_list_preference);
		btnPreference.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AccountListActivity.this, AccountListPreferenceActivity.class);
			   	startActivityForResult(intent, 3);
			}
		});
	}
	
	/**
	 * Used after an import. The list is cleared in place because Shared holds the same reference
	 * and loadAccountList only appends.
	 */
	private void reload() {
    	myList.clear();
        loadAccountList();
        if (refreshAccountProc == 1) {
        	for (My my : myList) {
            	// loadAccountList has already set these flags to false. Setting them again keeps
            	// the reloaded rows from fetching until refresh is pressed.
            	my.setNeedReload(false);
            }
        	adapter.setData(myList);
        	adapter.notifyDataSetChanged();
        } else {
        	refreshAccountInfo();
        }
	}
	
	/**
	 * These three buttons live in the activity layout, not in the action-bar view that
	 * setupMenuButton handles.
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
	
	private void showHelp() {
        String text = Common.loadTextFile(this, "account_help.txt");

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.help_dialog, (ViewGroup)findViewById(R.id.dialog_root));
        TextView note = (TextView) v.findViewById(R.id.help_text);
        MovementMethod mMethod = LinkMovementMethod.getInstance();
        note.setMovementMethod(mMethod);
        note.setText(Html.fromHtml(text));
        DialogUtil.showCustomDialog("アカウント共有機能について", v, false, null, this);
	}
	
	/**
	 * The file list is read once and captured, so the indexes passed to both callbacks refer to
	 * this snapshot. The initial selection of -1 means nothing is checked. An index below 0 shows
	 * a prompt and then reopens the dialog.
	 */
	private void showImportDialog() {
		final AccountManager am = new AccountManager(this);
		final List<String> fileList = am.getExportedAccountFileList();
		DialogUtil.showSingleChoiceDialog3("アカウントリストのインポート", 
				"インポート、または削除したいファイルを選択してください。", 
				fileList.toArray(new String[0]), -1, 
				"選択", new DialogUtil.SelectionDialogCallback() {
					
					@Override
					public void onSelected(int index) {
						if (index < 0) {
							DialogUtil.showMessageDialog("ファイルを選択してください。", 
							new DialogUtil.DialogCallback() {

								@Override
								public void onOK() {
									showImportDialog();
								}
								
							}, AccountListActivity.this);
						} else {
							final String fileName = fileList.get(index); 
							String message = String.format("『%s』をインポートしますか？", fileName);
							
							DialogUtil.showConfirmDialog(message, 
									new DialogUtil.DialogCallback() {

										@Override
										public void onYes() {
											try {
												am.importAccountList(fileName, 
														new AccountManager.AccountImportHook() {
													
													@Override
													public Account hook(Account account) {
														account.setAutoBattleParam(null);
														account.setNoRepairList(null);
														return account;
													}
												});
												DialogUtil.showMessageDialog("アカウントリストをインポートしました。", null, AccountListActivity.this);
												// The reload runs only after importAccountList
												// returns. If it throws, the failure message appears
												// and the list is left as it was.
												reload();
											} catch (Exception e) {
												DialogUtil.showMessageDialog("アカウントリストのインポート失敗しました。", null, AccountListActivity.this);
											}
										}
									
									}, AccountListActivity.this);
						}
					}
				}, 
				"削除", new DialogUtil.SelectionDialogCallback() {
					
					@Override
					public void onSelected(int index) {
						if (index < 0) {
							DialogUtil.showMessageDialog("ファイルを選択してください。", 
							new DialogUtil.DialogCallback() {

								@Override
								public void onOK() {
									showImportDialog();
								}
								
							}, AccountListActivity.this);
						} else {
							final String fileName = fileList.get(index); 
							String message = String.format("『%s』を削除しますか？", fileName);
							
							DialogUtil.showConfirmDialog(message, 
									new DialogUtil.DialogCallback() {

										@Override
										public void onYes() {
											// The dialog is not reopened after a delete, so the
											// user must open it again to see the shortened list.
											am.deleteExportedFile(fileName);
											DialogUtil.showMessageDialog(String.format("『%s』を削除しました。", fileName), 
													null, AccountListActivity.this);
										}
									
									}, AccountListActivity.this);
						}
					}
				}, 
				true, this);
	}
	
	/**
	 * Both answers write to the same file name. Yes writes it encrypted and No writes it plain,
	 * and any exception turns into the same failure message.
	 */
	private void exportAccount(final AccountManager am, final String fn) {
        DialogUtil.showConfirmDialog("暗号化してエクスポートしますか？", 
				new DialogUtil.DialogCallback() {

					@Override
					public void onYes() {
						try {
							am.exportAccountList(fn);
							DialogUtil.showMessageDialog("アカウントリストを暗号化してエクスポートしました。", 
									null, AccountListActivity.this);
						} catch (Exception e) {
							DialogUtil.showMessageDialog("アカウントリストのエクスポートに失敗しました。", 
									null, AccountListActivity.this);
						}
					}

					@Override
					public void onNo() {
						try {
							am.exportAccountListNoEncrypt(fn);
							DialogUtil.showMessageDialog("アカウントリストを暗号化せずにエクスポートしました。", 
									null, AccountListActivity.this);
						} catch (Exception e) {
							DialogUtil.showMessageDialog("アカウントリストのエクスポートに失敗しました。", 
									null, AccountListActivity.this);
						}
					}
				
				}, AccountListActivity.this);
	}
	
	private void showExportDialog() {
		// The suggested name ends in a 14-digit timestamp running from year to second, so repeated
		// exports normally get distinct names.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE);
		String timestamp = df.format(new Date());
		final String fileName = String.format("ｱｶｳﾝﾄﾘｽﾄ_ﾌﾞﾗｳｻﾞ_%s", timestamp);
		DialogUtil.showPromptDialog("アカウントリストのエクスポート", 
				"<font color=\"yellow\">保存するファイル名を入力してください。</font><br>" +
				"<font color=\"red\">※アカウントリストは暗号化されて保存されます。</font><br>" +
				"<font color=\"red\">※保存したアカウントリストは他のSAMPLEWORKS製アプリでインポートできます。</font>", 
				fileName, 
				new DialogUtil.PromptDialogCallback() {

					@Override
					public void onCancel() {
						;
					}

					@Override
					public void onOK(final String value) {
						// An empty name shows a message and reopens the prompt with the default
						// name again.
						if (TextUtils.isEmpty(value)) {
							DialogUtil.showMessageDialog("保存するファイル名を入力してください。", null, AccountListActivity.this);
							showExportDialog();
						} else {
							final AccountManager am = new AccountManager(AccountListActivity.this);
							// For an existing file, only a Yes overwrites it. Declining ends the
							// flow with nothing written.
							if (am.accountListFileExists(value)) {
								DialogUtil.showConfirmDialog(value + "は既に存在しています。上書きしますか？", 
										new DialogUtil.DialogCallback() {

											@Override
											public void onYes() {
												exportAccount(am, value);
											}
										
										}, AccountListActivity.this);
							} else {
								exportAccount(am, value);
							}
						}
					}
					
				}, 
				this);
	}
	
    /**
     * Appends without clearing, so a second call without clearing myList first would duplicate
     * every row. reload clears before calling it, and in onCreate the list is still empty.
     */
    protected void loadAccountList() {
		AccountManager accountMan = new AccountManager(this);
        List<Account> accountList = accountMan.loadAccountList();
        for (Account account : accountList) {
	        My my = new My(account);
	        my.setNeedReload(false);
	        myList.add(my);
        }
    }
    
    /**
     * Clears every needReload first so that the getView rebinds caused by this refresh cannot
     * start per-row tasks as well. The flags ask for login, profile and avatar in one pass.
     */
    protected void refreshAccountInfo() {
    	DialogUtil.showProgressDialog("アカウント情報を読み込んでいます。\nしばらくお待ちください・・・", this);
    	for (My my : myList) {
    		my.setNeedReload(false);
    	}
    	RefreshAccountInfoTask2 task = new RefreshAccountInfoTask2(this, myList, new RefreshAccountInfoTaskCallback2() {

			@Override
			public void onFinish(List<My> myList) {
				DialogUtil.hideProgressDialog();
				adapter.setData(myList);
		        setListAdapter(adapter);
			}

			@Override
			public void onProgress(List<My> myList) {
				;
			}

			// An error only hides the dialog and reports the code. The adapter is not refilled, so
			// the list keeps whatever it showed before.
			@Override
			public void onError(List<My> myList, int errorCode) {
				DialogUtil.hideProgressDialog();
				DialogUtil.showMessageDialog("エラーが発生しました。("+errorCode+ ")", null, AccountListActivity.this);
			}

    	});
    	int flags = My.FLAG_LOGIN | My.FLAG_PROFILE | My.FLAG_AVATAR;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flags);
	    } else {
	    	task.execute(flags);
	    }
    }
    
    /**
     * Removes only the "accounts" key from the default preferences and commits it synchronously.
     */
    protected void resetAccountData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("accounts");
        editor.commit();
    }

    /**
     * Request code 1 is the one onActivityResult treats as a new registration.
     */
    protected void startAccountRegActivity() {
	    Intent intent = new Intent(this, AccountRegisterActivity.class);
        startActivityForResult(intent, 1);
    }
    
    /**
     * The account is refreshed before the main screen opens. On success the refreshed My goes into
     * Shared, where the main screen can reach it and onResume notices it on return. The other slot
     * is cleared at the same time.
     */
    protected void startWebBrowserActivity(final My my) {
    	DialogUtil.showProgressDialog("Loading...", this);
    	RefreshAccountInfoTask task = new RefreshAccountInfoTask(this, my, new RefreshAccountInfoTaskCallback() {

			@Override
			public void onFinish(My my) {
		        Shared shared = (Shared)AccountListActivity.this.getApplication();
		        shared.setMy(my);
		        shared.setOther(null);
		        
		        Intent intent = new Intent(AccountListActivity.this, MainActivity.class);
		        startActivity(intent);

		        DialogUtil.hideProgressDialog();
			}

			@Override
			public void onError(My my, int errorCode) {
		        DialogUtil.hideProgressDialog();
			}

			// A progress report also hides the dialog, so it can disappear before onFinish opens
			// the main screen.
			@Override
			public void onProgress(My my) {
		        DialogUtil.hideProgressDialog();
			}
    		
    	});
    	int flags = My.FLAG_LOGIN | My.FLAG_PROFILE | My.FLAG_AVATAR;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flags);
	    } else {
	    	task.execute(flags);
	    }
    }
    
    /**
     * The account travels as an extra. onActivityResult later matches the edited copy back to its
     * row by uid.
     */
    protected void editAccount(My my) {
	    Intent intent = new Intent(this, AccountRegisterActivity.class);
	    intent.putExtra("account", my.getAccount());
        startActivityForResult(intent, 2);
    }
    
    protected void deleteAccount(final My my) {
    	DialogUtil.showConfirmDialog(my.getAccount().getName() + "を登録解除しますか？", 
    			new DialogUtil.DialogCallback() {

					@Override
					public void onYes() {
				    	AccountManager accountMan = new AccountManager(AccountListActivity.this);
				        List<Account> accountList = accountMan.loadAccountList();
				        // Scans the stored list from the end and removes only the first match
				        // found, which is the last stored entry with this email. For example, if
				        // two stored accounts share an email, only the later one is deleted from
				        // storage, while myList drops exactly this row.
				        for (int i = accountList.size()-1; i >= 0; --i) {
				        	if (accountList.get(i).getEmail().equals(my.getAccount().getEmail())) {
				        		accountList.remove(i);
				        		break;
				        	}
				        }
				        accountMan.saveAccountList(accountList);
				        myList.remove(my);
				        adapter.setData(myList);
				        adapter.notifyDataSetChanged();
						
					}
    		
    			}, contextForDialog);
    }
    
    /**
     * Yes finishes only this activity. No other cleanup happens here.
     */
    protected void exitApp() {
    	DialogUtil.showConfirmDialog("アプリを終了しますか？", 
    			new DialogUtil.DialogCallback() {

					@Override
					public void onYes() {
				        finish();
					}
				
				}, contextForDialog);
    }

    /**
     * The rows are an ArrayAdapter's own list, filled from myList by setData. getView inflates
     * account_list_item itself instead of using the layout passed to the superclass.
     */
    public class AccountListAdapter extends ArrayAdapter<My>{
        private final LayoutInflater mInflater;

        public AccountListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

        /**
         * clear followed by add copies the given list in order. A null list leaves the adapter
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
        
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled row views are reused, so everything shown, including the listeners, is
            // reset for the current item on each bind.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.account_list_item, parent, false);
            } else {
                view = convertView;
            }

            final My my = getItem(position);
            Account account = my.getAccount();
            // The email tag records which account the reused view now shows. The async callbacks
            // compare it before writing into the view.
            view.setTag(account.getEmail());
            
			final Button editButton = (Button)view.findViewById(R.id.btnEditAccount);
			editButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					editAccount(my);
				}
			});
			final Button removeButton = (Button)view.findViewById(R.id.btnRemoveAccount);
			removeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					deleteAccount(my);
				}
			});
	    	
	    	// The flag is cleared before the task starts, so rebinding the row while it loads
	    	// shows the stored data instead of starting a second fetch.
	    	if (my.isNeedReload()) {
	    		my.setNeedReload(false);
		        TextView nicknameText = (TextView) view.findViewById(R.id.nickname);
		        nicknameText.setText("読み込み中...");
		        TextView emailText = (TextView) view.findViewById(R.id.email);
		        emailText.setText("");
		        TextView levelText = (TextView) view.findViewById(R.id.level);
		        levelText.setText("");
		        ImageView avaImage = (ImageView) view.findViewById(R.id.avatar_image);
		        avaImage.setImageResource(0);
		        ProgressBar progress = (ProgressBar) view.findViewById(R.id.wait);
		        avaImage.setVisibility(View.GONE);
		        progress.setVisibility(View.VISIBLE);
		        
		        // The task may finish after this view has been recycled for another account. The
		        // callbacks therefore check the tag before writing text, but always reset the
		        // spinner and the avatar visibility.
		        final View capturedView = view;
		    	RefreshAccountInfoTask task = new RefreshAccountInfoTask(AccountListActivity.this, my, new RefreshAccountInfoTaskCallback() {

					@Override
					public void onFinish(My my) {
						my.setNeedReload(false);
						// Rows are matched by email, so two accounts that share an email would
						// both accept this update.
						if (my.getAccount().getEmail().equals(capturedView.getTag())) {
							updateListItem(capturedView, my);
						}
						ProgressBar progress = (ProgressBar) capturedView.findViewById(R.id.wait);
						ImageView avaImage = (ImageView) capturedView.findViewById(R.id.avatar_image);
						progress.setVisibility(View.GONE);
						avaImage.setVisibility(View.VISIBLE);
					}

					@Override
					public void onError(My my, int errorCode) {
						my.setNeedReload(false);
				        TextView levelText = (TextView) capturedView.findViewById(R.id.level);
						// Error code -2 gets its own access-restriction text. Every other code
						// gets the generic retry text. A row reused for another account meanwhile
						// keeps its own text.
						if (my.getAccount().getEmail().equals(capturedView.getTag())) {
							if (errorCode == My.ERROR_RESTRICTED) {
								levelText.setText("アクセス制限中です...");
							} else {
								levelText.setText("読み込みができませんでした。時間をおいて再読み込みをしてください。");
							}
							levelText.setVisibility(View.VISIBLE);
						}
				        ProgressBar progress = (ProgressBar) capturedView.findViewById(R.id.wait);
				        ImageView avaImage = (ImageView) capturedView.findViewById(R.id.avatar_image);
						progress.setVisibility(View.GONE);
						avaImage.setVisibility(View.VISIBLE);
					}

					@Override
					public void onProgress(My my) {
					}
		    		
		    	});
		    	int flags = My.FLAG_LOGIN | My.FLAG_PROFILE | My.FLAG_AVATAR;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, flags);
			    } else {
			    	task.execute(flags);
			    }
	    	} else {
	        	updateListItem(view, my);
	    	}

	    	// Visibility is set in both branches because a recycled view may still be invisible
	    	// from an earlier drag. With no drag in progress, mDraggingPosition is
	    	// INVALID_POSITION and every row shows.
	    	if(position == mDraggingPosition) {
	            // ドラッグ中のアイテムは非表示に
	            view.setVisibility(View.INVISIBLE);
	        } else {
	            view.setVisibility(View.VISIBLE);
	        }
            
            return view;
        }
				
	}
	
	/**
	 * Fills one row from a My. onFinish in getView only calls it while the view's tag still
	 * matches the account.
	 */
	protected void updateListItem(View view, My my) {
        TextView nicknameText = (TextView) view.findViewById(R.id.nickname);
        try {
        	String nickName = my.getAccount().getName();
        	// A null name shows the "unknown" text, and an exception while reading or parsing the
        	// name shows the error text. The name is otherwise rendered as HTML.
        	if (nickName == null) {
        		nicknameText.setText("不明（再読み込みしてください。");
        	} else {
        		nicknameText.setText(Html.fromHtml(nickName));
        	}
        } catch (Exception e) {
        	nicknameText.setText("エラー（再読み込みしてください。");
        }
        TextView emailText = (TextView) view.findViewById(R.id.email);
        emailText.setText(my.getAccount().getEmail());
        TextView levelText = (TextView) view.findViewById(R.id.level);
        NetworkImageView avaImage = (NetworkImageView) view.findViewById(R.id.avatar_image);
        // A level of 0 hides the level text entirely. For example, level 12 shows "LV.12".
        if (my.getAccount().getLevel() == 0) {
        	levelText.setVisibility(View.GONE);
        } else {
        	levelText.setText(String.format("LV.%d", my.getAccount().getLevel()));
        	levelText.setVisibility(View.VISIBLE);
        }
        // The URL is set even when the avatar is already decoded: a NetworkImageView without one
        // clears its image on the next layout pass. putBitmap discards and getBitmap hands back
        // only that decoded avatar (null before the first load, so the image is fetched), so this
        // ImageLoader keeps no images of its own. A new loader is built on every bind.
        final Bitmap avatar = my.getAvatarImage();
        avaImage.setImageUrl(my.getAccount().getAvaUrl(), new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				;
			}
			
			@Override
			public Bitmap getBitmap(String url) {
				return avatar;
			}
		}));
        // The view skips a URL it has already requested, so a picture cleared while the row
        // loaded is put back from the decoded avatar.
        if (avatar != null) avaImage.setImageBitmap(avatar);
        avaImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Brings ads back after the hide period by showing the banner container and replacing the
	 * banner. The reward container returns only while the ad type is 2.
	 */
	private final Runnable adViewTask = new Runnable() {
		@Override
		public void run() {
			adContainer.setVisibility(View.VISIBLE);
			ad.delete();
			ad.create();
			Shared shared = (Shared) getApplication();
			if (shared.getAdType() == 2) {
				showRewardAdContainer();
			}
		}
	};
	
	/**
	 * Does nothing unless the control flags turned on hide-on-click. For example, an interval of
	 * 15 delays the return by 15 × 60000 = 900000 ms. Each call posts another run of adViewTask.
	 */
	private void adClicked() {
		if (adRemoveFlag) {
			adContainer.setVisibility(View.GONE);
			hideRewardAdContainer();
			handler.postDelayed(adViewTask, adViewInterval * 60000);
		}
	}
	
	/**
	 * Stays false until the control flags arrive, so clicks never hide ads before then.
	 */
	private boolean adRemoveFlag = false;
	/**
	 * The hide period in minutes. The default of 15 applies until the control flags replace it.
	 */
	private int adViewInterval = 15;
	/**
	 * Created with the activity on the main thread, so adViewTask runs there and may touch the
	 * views.
	 */
	private final Handler handler = new Handler();
	@SuppressLint("NewApi")
	private void checkForControlFlags() {
		Net net = new Net();
		CheckForControlFlagTask task = 
				new CheckForControlFlagTask(this, net, new CheckForControlFlagTask.Callback() {

					@Override
					public void onFinish(String[] flags) {
						// The flag array's positions hold: [0] disable ads when "1", [1] banner
						// mode, [2] hide on click when "1", [3] hide minutes, [4] ad type and [5]
						// banner type. For example, "0","1","1","15","1","0" shows AdMob banners
						// that hide for 15 minutes after a click.
						boolean disableAd = "1".equals(flags[0]);
						String adMode = flags[1];
						adRemoveFlag = "1".equals(flags[2]);
						adViewInterval = Integer.parseInt(flags[3]);
						int adType = Integer.parseInt(flags[4]);
						final int adBannerType = Integer.parseInt(flags[5]);
						Shared shared = (Shared)getApplication();
						shared.setAdType(adType);
						createAd(disableAd, adMode, adBannerType);
						// Ad type 2 uses the reward-video path. Any other type hides the reward
						// container, and the banner click callbacks act only for type 1.
						if (adType == 2) {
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
	
	private void confirmRewardAd() {
		String msg = "短い動画を見ると、一定時間『広告を非表示』にできます。";
		DialogUtil.showSelectionDialog(msg, 
				new String[]{"動画を見て『広告を消す』", "キャンセル"}, 
				new DialogUtil.SelectionDialogCallback() {

			@Override
			public void onSelected(int index) {
				// Index 0 is the watch option. Cancel and any other choice do nothing.
				if (index == 0) {
					showRewardVideo();
				}
			}
		}, this);
	}
	
	private void createRewardVideoAd(boolean disableAd) {
		if (!disableAd) {
			// The list is rebuilt on each call with a single AdMob entry, which starts loading
			// right away so it is ready when the user asks.
			adRewardVideoList = new ArrayList<IRewardVideoAd>();
			IRewardVideoAd rewardVideoAdmob = new AdmobRewardVideoAd(this, ADMOB_APP_ID, ADMOB_REWARD_VIDEO_UNIT_ID);
			rewardVideoAdmob.load();
			adRewardVideoList.add(rewardVideoAdmob);

			Button btnStartRewardConfirm = (Button) findViewById(R.id.btn_reward_ad_confirm);
			btnStartRewardConfirm.setTypeface(iconFont);
			btnStartRewardConfirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					confirmRewardAd();
				}
			});
		}
	}

	private void createAd(boolean disableAd, String adMode, final int adBannerType) {
		if (!disableAd) {
			// Mode "R" picks one of the two banner networks at random: a result of 1 gives AdMob
			// and any other value gives Zucks. Mode "1" always gives AdMob. Any other mode,
			// including null, gives Zucks.
			if ("R".equals(adMode)) {
				int rnd = Common.getRandom(2, 1);
				if (rnd == 1) {
					ad = new AdmobBannerAd(this, 
							ADMOB_BANNER_UNIT_ID, 
							adBannerType, 
							adContainer, new AdmobBannerAd.OnClickCallback() {
								
								@Override
								public void onClick() {
									Shared shared = (Shared) getApplication();
									if (shared.getAdType() == 1) {
										adClicked();
									}
								}
							});
				} else {
					ad = new ZucksBannerAd(this, 
							ZUCKS_BANNER_UNIT_ID, 
							adBannerType, 
							adContainer, new ZucksBannerAd.OnClickCallback() {
								
								@Override
								public void onClick() {
									Shared shared = (Shared) getApplication();
									if (shared.getAdType() == 1) {
										adClicked();
									}
								}
							});
				}
			} else if ("1".equals(adMode)) {
				ad = new AdmobBannerAd(this, 
						ADMOB_BANNER_UNIT_ID, 
						adBannerType, 
						adContainer, new AdmobBannerAd.OnClickCallback() {
							
							@Override
							public void onClick() {
								Shared shared = (Shared) getApplication();
								if (shared.getAdType() == 1) {
									adClicked();
								}
							}
						});
			} else {
				ad = new ZucksBannerAd(this, 
						ZUCKS_BANNER_UNIT_ID, 
						adBannerType, 
						adContainer, new ZucksBannerAd.OnClickCallback() {
							
							@Override
							public void onClick() {
								Shared shared = (Shared) getApplication();
								if (shared.getAdType() == 1) {
									adClicked();
								}
							}
						});
			}
			// Nothing is created when ads are disabled, so ad keeps its earlier value, null at
			// first.
			ad.create();
		}
	}
	
	private void showRewardVideo() {
		if (adRewardVideoList != null && adRewardVideoList.size() > 0) {
			// The random index covers the whole list. With the single entry built by
			// createRewardVideoAd it is always 0.
			int index = Common.getRandom(adRewardVideoList.size()-1, 0);
			IRewardVideoAd adRewardVideo = adRewardVideoList.get(index);
			if (adRewardVideo != null && adRewardVideo.isLoaded()) {
				adRewardVideo.setAdRewardCallback(new IRewardVideoAd.OnAdRewardCallback() {
					
					@Override
					public void onAdReward() {
						rewardedProc();
					}
				});
				if (!adRewardVideo.show(this)) {
				}
			} else {
				// When no video is ready, a new load starts and the reward is granted at once,
				// without a video being shown.
				adRewardVideo.load();
				rewardedProc();
			}
		}
	}
	
	/**
	 * Hides the reward container unconditionally. The banner is hidden only when adClicked's
	 * hide-on-click flag is set.
	 */
	private void rewardedProc() {
		hideRewardAdContainer();
		adClicked();
		DialogUtil.showMessageDialog("広告が非表示になりました。", new DialogUtil.DialogCallback() {
			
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
	
	/**
	 * Only makes the reward container visible again. The video list itself is rebuilt by
	 * createRewardVideoAd.
	 */
	private void resetRewardAd() {
		showRewardAdContainer();
	}

	/**
	 * Reorders myList live while a row is dragged. The dragged row is hidden through
	 * mDraggingPosition, and the final order is saved when the drag stops.
	 */
	class DragListener extends SortableListView.SimpleDragListener {

		@Override
		public int onStartDrag(int itemIndex) {
			// invalidateViews rebinds every row, so getView hides the row at this index right
			// away.
			mDraggingPosition = itemIndex;
			listView.invalidateViews();
			return itemIndex;
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			// 範囲外または同じ位置なら何もしない
			if ( !(positionFrom < 0 || positionTo < 0) && positionFrom != positionTo ) {
				int viewIndexFrom = positionFrom;
				int i = viewIndexFrom;
	
				if ( positionFrom < positionTo ) {
					// 下方向へドラッグなので、View順を上に詰める
					final int viewIndexTo = positionTo;
					// For example, dragging from 1 to 3 in [A,B,C,D] takes B, moves C and D up one
					// place and puts B at 3, giving [A,C,D,B].
					final My item = myList.get(viewIndexFrom);
					for( ; i < viewIndexTo; i++ ) {
						myList.set(i, myList.get(i+1));
					}
					myList.set(viewIndexTo, item);
				} else if ( viewIndexFrom > positionTo ) {
					// 上方向へのドラッグなので、View順を下にシフト
					final int viewIndexTo = positionTo;
					// For example, dragging from 3 to 1 in [A,B,C,D] takes D, moves B and C down
					// one place and puts D at 1, giving [A,D,B,C].
					final My item = myList.get(viewIndexFrom);
					for( ; i > viewIndexTo; i-- ) {
						myList.set(i, myList.get(i-1));
					}
					myList.set(viewIndexTo, item);
				}
				// The adapter's copy must be refreshed after each step, or the rows would not
				// follow myList.
				adapter.setData(myList);
				adapter.notifyDataSetChanged();
				mDraggingPosition = positionTo;
				listView.invalidateViews();
				return positionTo;
			}
			// A negative position or an unchanged one leaves the list alone and reports the old
			// position.
			return positionFrom;
		}

		@Override
		public boolean onStopDrag(int positionFrom, int positionTo) {
			// The order is persisted by saving every account in myList order, replacing the stored
			// list. Resetting the dragging position makes the dropped row visible again.
			adapter.setData(myList);
			adapter.notifyDataSetChanged();
			mDraggingPosition = SortableListView.INVALID_POSITION;
			listView.invalidateViews();
			List<Account> accountList =	new ArrayList<Account>();
			for (My my : myList) {
				accountList.add(my.getAccount());
			}
	    	AccountManager accountMan = new AccountManager(AccountListActivity.this);
	        accountMan.saveAccountList(accountList);
			return super.onStopDrag(positionFrom, positionTo);
		}
	}
	// ListView関係（変数）
	private SortableListView listView;
	/**
	 * Holds the list position of the row being dragged, which getView hides. It is
	 * INVALID_POSITION when no drag is in progress.
	 */
	int mDraggingPosition = SortableListView.INVALID_POSITION;
	
}
