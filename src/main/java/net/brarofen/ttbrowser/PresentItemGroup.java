/*
 * Holds PresentItem objects under a group name, along with a group-level selected flag.
 * getNumTotal and numSelected sum getNumItems over all items or only selected ones, and
 * setAllSelect and setNumSelected change the items' selection.
 */
package net.brarofen.ttbrowser;

import java.util.ArrayList;
import java.util.List;

import net.brarofen.lib.tantora.engine.core.PresentItem;

/**
 * プレゼントアイテムのグループ
 *
 */
public class PresentItemGroup {

	/** グループ名 */
	private String groupName;

	/** アイテムのリスト */
	private List<PresentItem> items = new ArrayList<PresentItem>();

	/** 選択済み */
	private boolean selected = false;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<PresentItem> getItems() {
		return items;
	}

	public void setItems(List<PresentItem> items) {
		this.items = items;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * 全アイテムの個数の合計
	 * @return 全アイテムの個数の合計
	 */
	public int getNumTotal() {

		int rv = 0;

		for (PresentItem item: items) {
			rv += item.getNumItems();
		}

		return rv;
	}

	/**
	 * 選択されているアイテムの個数の合計
	 * @return 選択されているアイテムの個数の合計
	 */
	public int numSelected() {

		int rv = 0;

		for (PresentItem item: items) {
			// 選択アイテムのみ加算
			if (item.isSelected()) {
				rv += item.getNumItems();
			}
		}

		return rv;
	}

	/**
	 * 全アイテムの選択中のプロパティを設定
	 * @param selectedStatus 設定する値
	 */
	public void setAllSelect(boolean selectedStatus) {

		for (PresentItem item: items) {
			item.setSelected(selectedStatus);
		}
	}

	/**
	 * 指定数の限り選択状態にする
	 * @param num 設定する値
	 */
	public void setNumSelected(int num) {

		// Greedy fill in list order: after clearing all selections, each item whose count fits in
		// the remainder is selected. For counts 3, 5, 2 and num 6, the items with 3 and 2 are
		// selected, 1 is left over, and the group is marked selected.
		setSelected(false);
		setAllSelect(false);
		int tmp = num;

		for (PresentItem item: items) {
			if (! item.isSelected() && tmp >= item.getNumItems()) {
				item.setSelected(true);
				tmp -= item.getNumItems();
			}
		}

		if (tmp < num) {
			setSelected(true);
		}

	}
}
