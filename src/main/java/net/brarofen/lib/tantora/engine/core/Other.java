package net.brarofen.lib.tantora.engine.core;

import java.io.Serializable;

/**
 * 他ユーザーについての情報
 */
public class Other implements Serializable {

	private static final long serialVersionUID = 1L;
}
