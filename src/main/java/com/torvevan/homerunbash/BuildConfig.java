package com.torvevan.homerunbash;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
