package net.brarofen.lib.tantora.engine.core;

import java.io.Serializable;

/**
 * 得意技。スピナーには名前を表示する。
 */
public class Skill implements Serializable {

	private static final long serialVersionUID = 1L;

	public String skillId;
	public String skillName;
	public boolean selected;

	@Override
	public String toString() {
		return skillName;
	}
}
