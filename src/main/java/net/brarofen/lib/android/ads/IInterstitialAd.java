package net.brarofen.lib.android.ads;

/**
 * インタースティシャル広告
 */
public interface IInterstitialAd {
}
