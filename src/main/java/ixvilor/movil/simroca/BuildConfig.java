package ixvilor.movil.simroca;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
