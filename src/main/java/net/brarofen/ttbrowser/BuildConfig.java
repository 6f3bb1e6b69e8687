package net.brarofen.ttbrowser;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
