package net.brarofen.lib.tantora.engine.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 名前をつけて覚えた装備の組み合わせ（パーツIDのリスト）
 */
public class PartsSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private String partsSetName;
	private List<String> partsIds = new ArrayList<String>();

	public String getPartsSetName() {
		return partsSetName;
	}

	public void setPartsSetName(String partsSetName) {
		this.partsSetName = partsSetName;
	}

	public List<String> getPartsIds() {
		return partsIds;
	}
}
