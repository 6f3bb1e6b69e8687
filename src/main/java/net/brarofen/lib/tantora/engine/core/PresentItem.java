package net.brarofen.lib.tantora.engine.core;

import java.io.Serializable;

/**
 * 未受け取りのプレゼント1件
 */
public class PresentItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String presentId;
	private String presentItemName;
	private int numItems;
	private boolean selected;
	private boolean received;

	public String getPresentId() {
		return presentId;
	}

	public void setPresentId(String presentId) {
		this.presentId = presentId;
	}

	public String getPresentItemName() {
		return presentItemName;
	}

	public void setPresentItemName(String presentItemName) {
		this.presentItemName = presentItemName;
	}

	public int getNumItems() {
		return numItems;
	}

	public void setNumItems(int numItems) {
		this.numItems = numItems;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isReceived() {
		return received;
	}

	public void setReceived(boolean received) {
		this.received = received;
	}
}
