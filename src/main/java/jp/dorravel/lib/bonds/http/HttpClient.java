/*
 * Couples one base URL, one OkHttp client and an API token: callers build URLs and bodies through
 * the factory methods, then send them through a request overload. Each overload stamps the current
 * token onto the request via HttpRequest.build and runs the call synchronously on the calling
 * thread.
 */
package jp.dorravel.lib.bonds.http;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpClient {

  private final BaseUrl baseUrl;
  private final OkHttpClient client;

  /**
   * Public and mutable; each request reads the value current at call time.
   */
  public String token;

  public HttpClient(String baseUrl, String token) {
    this.baseUrl = new BaseUrl(baseUrl);
    client = new OkHttpClient();
    this.token = token;
  }

  public UrlBuilder createUrlBuilder() {
    return new UrlBuilder(baseUrl);
  }

  public BodyBuilder createBodyBuilder() {
    return new BodyBuilder();
  }

  public Response request(HttpRequest.Method method, String url) throws IOException {
    Request request = HttpRequest.build(token, method, url);
    return request(request);
  }

  public Response request(HttpRequest.Method method, String url, RequestBody body) throws IOException {
    Request request = HttpRequest.build(token, method, url, body);
    return request(request);
  }

  /**
   * Runs the call synchronously and returns the response whatever its HTTP status; only transport
   * failures throw.
   */
  public Response request(Request request) throws IOException {
    return client.newCall(request).execute();
  }
}
