package net.brarofen.ttbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

import net.brarofen.lib.android.DialogUtil;
import net.brarofen.lib.tantora.engine.core.Account;

/**
 * アカウントの登録。メールアドレスとパスワードを入れると、Account を "account" に入れて RESULT_OK で戻る。
 * "account" を渡されたときはそのアカウントの編集: 入力欄に読み込み、同じアカウント（同じ uid）を返す。
 */
public class AccountRegisterActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register);
		final Account edited = (Account) getIntent().getSerializableExtra("account");
		if (edited != null) {
			((EditText) findViewById(R.id.email)).setText(edited.getEmail());
			((EditText) findViewById(R.id.password)).setText(edited.getPwd());
		}

		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
				String pwd = ((EditText) findViewById(R.id.password)).getText().toString();
				if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
					DialogUtil.showMessageDialog("メールアドレスとパスワードを入力してください。", null, AccountRegisterActivity.this);
				} else {
					Account account = edited != null ? edited : new Account();
					account.setEmail(email);
					account.setPwd(pwd);
					setResult(RESULT_OK, new Intent().putExtra("account", account));
					finish();
				}
			}
		});
	}
}
