/*
 * Lets the user choose up to four stamina items in a dialog of four spinners and persists them as
 * a comma-separated list of item IDs under the preference key. A spinner position indexes both
 * items and itemIds, and findItem converts a stored ID back to that position. The constructor
 * derives the comma-separated display names from the stored value, and onDialogClosed rebuilds
 * them together with the new value. getSelectedItemName then returns those names.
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
 * スタミナアイテムの設定用カスタムプリファレンス
 *
 */
public class InputStaminaItemPreference extends DialogPreference {

	/**
	 * One static reference for all instances, reassigned by every constructor.
	 */
	private static SharedPreferences sp;
	
	private Context context;
	
	private String [] items = {
			"", "", "", "", "" };

	/**
	 * Must match items in length, because the spinner adapter is built from items while
	 * onDialogClosed reads IDs from this array at the same index.
	 */
	private String [] itemIds = {
			"", "184", "1719", "2896", "50529" };
	
	/** スピナー */
	private List<Spinner> staminaItems = new ArrayList<Spinner>();

	/** 選択中アイテムの名称をカンマ区切りで格納 */
	private String selectedItemName;

	public InputStaminaItemPreference(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.context = context;
		this.setDialogLayoutResource(R.layout.input_stamina_item);

		sp = PreferenceManager.getDefaultSharedPreferences(context);

		// 選択中アイテムの名称をプリファレンスから抽出し、文字列を構成
		selectedItemName = "";
		// Uses 184 as the stored value when the key has none. An ID not found by findItem
		// contributes no name and no comma.
		String [] arr = sp.getString(getKey(), "184").split(",");
		for (String id : arr) {

			int index = findItem(id);
			// アイテムが見つかったら選択中アイテムの名称に追記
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
		staminaItems.clear();
		// Spinners are registered in slot order after clearing, so a re-shown dialog starts from
		// an empty list.
		staminaItems.add((Spinner)view.findViewById(R.id.stamina_item_1));
		staminaItems.add((Spinner)view.findViewById(R.id.stamina_item_2));
		staminaItems.add((Spinner)view.findViewById(R.id.stamina_item_3));
		staminaItems.add((Spinner)view.findViewById(R.id.stamina_item_4));
		
		// 全スピナーの初期化
		for (Spinner spinner : staminaItems) {
			initSpinner(spinner);
		}

		// 保存してあった設定値からスピナーの初期値を設定
		String [] arr = sp.getString(getKey(), "184").split(",");
		
		// Applies at most the first four stored IDs to the four slots. A stored ID that findItem
		// cannot match leaves its slot at position 0.
		for (int i = 0, len = Math.min(arr.length, 4); i < len; i++) {
			String id = arr[i];
			int index = findItem(id);
			if (index != -1) {
				staminaItems.get(i).setSelection(index);
			}
		}
	}

	/**
	 * 指定のIDを持つアイテムのインデックスを返す
	 * @param itemId 検索対象のID
	 * @return 対象のインデックス。アイテムが見つからない場合は -1
	 */
	private int findItem(String itemId) {
		
		// Scans itemIds from the start and stops at the first equal entry; -1 means no match.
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
			
			// Builds the ID string in slot order, leaving out empty-ID slots. For example, slots
			// 184, empty, empty, 2896 save "184,2896", and reopening moves 2896 into slot 2.
			for (Spinner spinner : staminaItems) {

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
			
			// If the change listener rejects the value, nothing is persisted.
			if (callChangeListener(value)) {
				// 選択されたアイテムIDのカンマ区切り文字列を永続化
				persistString(value);
			}
		}
	}
	
	
	private void initSpinner(Spinner spinner) {
		// Every spinner shares the items labels through its own adapter and is reset to position
		// 0.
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
