/*
 * Static settings for the app: a debug flag and the notice server URL.
 */
package net.brarofen.ttbrowser;

/**
 * 静的な設定値
 *
 */
public class StaticConfig {
	public static boolean ___DEBUG___ = true;

	/** 開発元のお知らせ類を置いているサーバー */
	public static final String INFO_URL = "https://info.brarofen.example/ttbrowser/";
}
