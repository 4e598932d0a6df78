/*
 * Assembles a URL from a base, a path and optional query parameters.
 */
package jp.dorravel.lib.bonds.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {

  private static final String DEFAULT_ENCODING = "utf-8";

  private BaseUrl baseUrl;
  private String path;
  private HttpParams params;

  public UrlBuilder(BaseUrl url) {
    this.baseUrl = url;
    // The default path "/" is used when path() is never called.
    path = "/";
  }

  public UrlBuilder path(String path) {
    this.path = path;
    return this;
  }

  /**
   * Treats the current path as a String.format pattern. Numbers pass through unencoded so %d still
   * works, while everything else is URL-encoded first: "/u/%s/%d" with ("a b", 5) gives
   * "/u/a+b/5".
   */
  public UrlBuilder format(Object... rawArgs) {
    Object[] args = new Object[rawArgs.length];

    try {
      for (int i = 0; i < rawArgs.length; i += 1) {
        if (rawArgs[i] instanceof Number) {
          args[i] = rawArgs[i];
        } else {
          args[i] = URLEncoder.encode(rawArgs[i].toString(), DEFAULT_ENCODING);
        }
      }
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    this.path = String.format(this.path, (Object[]) args);
    return this;
  }

  public UrlBuilder with(HttpParams params) {
    this.params = params;
    return this;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(baseUrl.toString());
    builder.append(path);
    if (params != null && !params.isEmpty()) {
      // Only the path is checked for an existing '?': "/q?x=1" plus y=2 gives "/q?x=1&y=2".
      builder.append(path.contains("?") ? '&' : '?');
      builder.append(params.toString());
    }
    return builder.toString();
  }
}
