package jp.dorravel.lib.bonds.http;

/**
 * The API's base URL. toString gives it without a trailing "/", since every path starts with "/".
 */
public class BaseUrl {

  private final String url;

  public BaseUrl(String url) {
    this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  @Override
  public String toString() {
    return url;
  }
}
