/*
 * Builds OkHttp requests that carry the API token header and map a method enum onto the builder.
 */
package jp.dorravel.lib.bonds.http;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class HttpRequest {

  private final static String HTTP_TOKEN_HEADER = "X-API-Token";
  public static enum Method {
    GET, HEAD, POST, PUT, DELETE
  }

  /**
   * Built once and shared; POST and PUT fall back to it so they always send a body, an empty JSON
   * object.
   */
  private final static RequestBody EMPTY_BODY = new BodyBuilder().toRequestBody();

  private HttpRequest() {
    /* do nothing */
  }

  public static Request build(String token, Method method, String url) {
    return build(token, method, url, null);
  }

  public static Request build(String token, Method method, String url, RequestBody body) {
    Request.Builder builder = new Request.Builder()
        .header(HTTP_TOKEN_HEADER, token)
        .url(url);
    // GET, HEAD and DELETE ignore any body passed in.
    switch (method) {
      case GET:
        builder.get();
        break;
      case HEAD:
        builder.head();
        break;
      case POST:
        builder.post(body == null ? EMPTY_BODY : body);
        break;
      case PUT:
        builder.put(body == null ? EMPTY_BODY : body);
        break;
      case DELETE:
        builder.delete();
        break;
    }

    return builder.build();
  }
}
