/*
 * Lets the user choose up to three kiai items in a dialog of three spinners and saves them as a
 * comma-separated ID list under the preference key. items and itemIds are parallel arrays indexed
 * by spinner position, and findItem turns a stored ID back into that position. The display-name
 * string returned by getSelectedItemName is built in the constructor from the stored value and
 * rebuilt whenever the dialog closes with a positive result.
 */
package net.brarofen.ttbrowser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * 気合玉の設定用カスタムプリファレンス
 *
 */
public class InputKiaiItemPreference extends DialogPreference {

	/**
	 * Static and shared by all instances; each constructor overwrites it with the default
	 * preferences.
	 */
	private static SharedPreferences sp;
	private Context context;
	
	private String [] items = {
			"", "", "", "" };

	/**
	 * Parallel to items: entry i here is the ID for spinner position i, so both arrays must stay
	 * the same length.
	 */
	private String [] itemIds = {
			"", "378", "1721", "50527" };
	
	/** スピナー */
	private List<Spinner> kiaiItems = new ArrayList<Spinner>();

	/** 選択中アイテムの名称をカンマ区切りで格納 */
	private String selectedItemName;

	public InputKiaiItemPreference(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.context = context;
		this.setDialogLayoutResource(R.layout.input_kiai_item);

		sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		// 選択中アイテムの名称をプリファレンスから抽出し、文字列を構成
		selectedItemName = "";
		// Falls back to ID 378 when nothing is stored; unmatched IDs add no name.
		String [] arr= sp.getString(getKey(), "378").split(",");
		for (String id : arr) {
			int index = findItem(id);
			if (index != -1) {
				// 2つ目があれば，カンマを付加
				if (!"".equals(selectedItemName)) {
					selectedItemName += ",";
				}
				selectedItemName += items[index];
			}
		}
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// スピナーの登録
		kiaiItems.clear();
		// The list order defines slots: stored ID i is shown in the i-th spinner added here.
		kiaiItems.add((Spinner)view.findViewById(R.id.kiai_item_1));
		kiaiItems.add((Spinner)view.findViewById(R.id.kiai_item_2));
		kiaiItems.add((Spinner)view.findViewById(R.id.kiai_item_3));
		
		// 全スピナーの初期化
		for (Spinner spinner : kiaiItems) {
			initSpinner(spinner);
		}

		// 保存してあった設定値からスピナーの初期値を設定
		String [] arr = sp.getString(getKey(), "378").split(",");
		// At most three stored IDs are applied. Extra IDs are ignored, and an unmatched ID keeps
		// position 0.
		for (int i = 0, len = Math.min(arr.length, 3); i < len; i++) {
			String id = arr[i];
			int index = findItem(id);
			if (index != -1) {
				kiaiItems.get(i).setSelection(index);
			}
		}
	}

	/**
	 * 指定のIDを持つアイテムのインデックスを返す
	 * @param itemId 検索対象のID
	 * @return 対象のインデックス。アイテムが見つからない場合は -1
	 */
	private int findItem(String itemId) {
		
		// Returns the first index whose ID equals itemId, or -1 when none does, including for a
		// null argument.
		int rv = -1;
		
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i].equals(itemId)) {
				rv = i;
				break;
			}
		}

		return rv;
	}
		
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			
			// IDリストをカンマ区切り文字列に変換
			String value = "";

			// 選択中アイテムの名称をカンマ区切りで格納
			selectedItemName = "";
			
			// Empty-ID slots are skipped, so slots 378, empty, 1721 save "378,1721", and the
			// dialog then shows 1721 in slot 2.
			for (Spinner spinner : kiaiItems) {

				int index = spinner.getSelectedItemPosition();
				String id = itemIds[index];
				String name = items[index];
				
				// IDが空や空文字列でなければ，セレクト済みとみなし値を追記
				if (id != null && !"".equals(id)) {
					// 2つ目があれば，カンマを付加
					if (!"".equals(value)) {
						value += ",";
						selectedItemName += ",";
					}
					value += id;
					selectedItemName += name;
				}
			}
			
			// The value is stored only if the change listener returns true.
			if (callChangeListener(value)) {
				// 選択されたアイテムIDのカンマ区切り文字列を永続化
				persistString(value);
			}
		}
	}
	
	
	private void initSpinner(Spinner spinner) {
		// A fresh adapter per spinner, reset to position 0, so onBindDialogView can then apply the
		// saved positions.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
	}

	/**
	 * 選択中アイテムの名称をカンマ区切りで格納した文字列を返す
	 * @return 選択中アイテムの名称をカンマ区切りで格納した文字列
	 */
	public String getSelectedItemName() {
		return selectedItemName;
	}
}
