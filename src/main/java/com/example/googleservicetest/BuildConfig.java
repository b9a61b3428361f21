package com.example.googleservicetest;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
