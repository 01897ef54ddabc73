package com.example.qfzs;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
