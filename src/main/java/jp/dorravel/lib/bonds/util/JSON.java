package jp.dorravel.lib.bonds.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * JSON text to and from Gson trees.
 */
public class JSON {

  private static final Gson GSON = new Gson();

  private JSON() {
  }

  public static String encode(JsonElement json) {
    return GSON.toJson(json);
  }

  /**
   * Text that is not JSON throws JsonParseException.
   */
  public static JsonElement decode(String json) throws JsonParseException {
    return JsonParser.parseString(json);
  }
}
