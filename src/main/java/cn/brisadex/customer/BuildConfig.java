package cn.brisadex.customer;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
