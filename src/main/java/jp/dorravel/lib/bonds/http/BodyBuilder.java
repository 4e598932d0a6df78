/*
 * Holds a JSON request body as an already-encoded string and turns it into an OkHttp body with a
 * JSON UTF-8 content type.
 */
package jp.dorravel.lib.bonds.http;

import com.google.gson.JsonElement;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import jp.dorravel.lib.bonds.util.JSON;

public class BodyBuilder {

  private String body;

  private static final MediaType CONTENT_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

  public BodyBuilder() {
    // The default "{}" means a builder that is never given a body still sends an empty JSON
    // object.
    body = "{}";
  }

  /**
   * Replaces the whole body rather than merging into it.
   */
  public BodyBuilder body(JsonElement json) {
    body = JSON.encode(json);
    return this;
  }

  public RequestBody toRequestBody() {
    return RequestBody.create(CONTENT_TYPE_JSON, this.toString());
  }

  @Override
  public String toString() {
    return body;
  }
}
