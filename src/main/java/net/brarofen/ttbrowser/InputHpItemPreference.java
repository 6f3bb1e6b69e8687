/*
 * Lets the user pick up to thirteen HP items in a dialog of spinners and saves the choice as a
 * comma-separated list of item IDs under the preference key. items and itemIds are parallel
 * arrays: a spinner position indexes both, and findItem maps a stored ID back to that position.
 * The constructor builds the comma-separated display names that getSelectedItemName returns, and
 * onDialogClosed rebuilds them. onBindDialogView must run before onDialogClosed so that hpItems
 * holds the current dialog's spinners.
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
 * HPアイテムの設定用カスタムプリファレンス
 *
 */
public class InputHpItemPreference extends DialogPreference {

	/**
	 * Static, so every instance shares one reference, and each constructor reassigns it to the
	 * default preferences.
	 */
	private static SharedPreferences sp;
	
	private Context context;
	
	private String [] items = {
			"", "", "",
			"", "", "",
			"",
			"", "",
			"", "", "",
			"", "",
			"", "",
			"" };

	/**
	 * Must keep the same length and order as items, because onDialogClosed uses a spinner position
	 * chosen from items as an index here.
	 */
	private String [] itemIds = {
			"", "255", "1722", "68", "800", "1720", "2893", "2894", "2895", "2897", "1375", "1226",
			"50528", "3319", "50584", "3316", "3320" };
	
	/** スピナー */
	private List<Spinner> hpItems = new ArrayList<Spinner>();

	/** 選択中アイテムの名称をカンマ区切りで格納 */
	private String selectedItemName;

	public InputHpItemPreference(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.context = context;
		this.setDialogLayoutResource(R.layout.input_hp_item);

		sp = PreferenceManager.getDefaultSharedPreferences(context);

		// 選択中アイテムの名称をプリファレンスから抽出し、文字列を構成
		selectedItemName = "";
		// With nothing stored, the default ID 255 is used. IDs that findItem cannot match are
		// skipped, so the name list holds only known items.
		String [] arr = sp.getString(getKey(), "255").split(",");
		for (String id : arr) {
			int index = findItem(id);
			if (index != -1) {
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
		hpItems.clear();
		// Adding order fixes slot order, so the first stored ID goes to hp_item_1. hpItems is
		// cleared first so that rebinding the dialog does not keep spinners from an earlier view.
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_1));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_2));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_3));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_4));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_5));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_6));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_7));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_8));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_9));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_10));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_11));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_12));
		hpItems.add((Spinner)view.findViewById(R.id.hp_item_13));
		
		// 全スピナーの初期化
		for (Spinner spinner : hpItems) {
			initSpinner(spinner);
		}

		// 保存してあった設定値からスピナーの初期値を設定
		String [] arr = sp.getString(getKey(), "255").split(",");
		// Only the first 13 stored IDs get a spinner and any further IDs are ignored. An unknown
		// ID leaves its slot at position 0, as set by initSpinner.
		for (int i = 0, len = Math.min(arr.length, 13); i < len; i++) {
			String id = arr[i];
			int index = findItem(id);
			if (index != -1) {
				hpItems.get(i).setSelection(index);
			}
		}
	}

	/**
	 * 指定のIDを持つアイテムのインデックスを返す
	 * @param itemId 検索対象のID
	 * @return 対象のインデックス。アイテムが見つからない場合は -1
	 */
	private int findItem(String itemId) {
		
		// Linear search that returns the first matching position, or -1. Because itemIds[i] is the
		// receiver of equals, a null itemId simply yields -1.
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

			// Slots are read in order, and a slot whose ID is empty is dropped, so gaps close up.
			// Slots holding 255, an empty ID and 68 save "255,68", and on reopening, 68 appears in
			// slot 2.
			for (Spinner spinner : hpItems) {

				int index = spinner.getSelectedItemPosition();
				String id = itemIds[index];
				String name = items[index];
				if (id != null && !"".equals(id)) {
					if (!"".equals(value)) {
						value += ",";
						selectedItemName += ",";
					}
					value += id;
					selectedItemName += name;
				}
			}

			// persistString runs only when the change listener accepts the new value.
			if (callChangeListener(value)) {
				persistString(value);
			}
		}
	}
	
	
	private void initSpinner(Spinner spinner) {
		// Each spinner gets its own adapter over items and starts at position 0 before the saved
		// selection is applied.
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
