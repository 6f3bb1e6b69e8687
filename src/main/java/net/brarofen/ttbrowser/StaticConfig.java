package net.brarofen.ttbrowser;

/**
 * 静的な設定値
 *
 */
public class StaticConfig {
	public static boolean ___DEBUG___ = true;
}
