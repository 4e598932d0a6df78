/*
 * Multi-valued query parameters: each key maps to a list of values, added, replaced or removed,
 * then rendered as a URL-encoded query string. A key stays in the map only while it has a list,
 * and remove(key, value) drops the key once its last value goes. Getters return read-only views of
 * the live lists, not copies, so later changes show through them.
 */
package jp.dorravel.lib.bonds.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpParams {

  private static final String DEFAULT_ENCODING = "utf-8";
  private final Map<String, List<String>> mParams;

  /**
   * Shared read-only list returned for absent keys, so get never returns null.
   */
  private static final List<String> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<String>(0));

  public HttpParams() {
    mParams = new HashMap<>();
  }

  public boolean isEmpty() {
    return mParams.isEmpty();
  }

  public Set<String> keys() {
    Set<String> keys = mParams.keySet();
    return Collections.unmodifiableSet(keys);
  }

  public boolean exists(String key) {
    return mParams.containsKey(key);
  }

  public List<String> get(String key) {
    if (mParams.containsKey(key)) {
      List<String> values = mParams.get(key);
      return Collections.unmodifiableList(values);
    } else {
      return EMPTY_LIST;
    }
  }

  /**
   * Creates and stores an empty list on first use, so the add methods always append to the stored
   * list.
   */
  private List<String> getOrSet(String key) {
    List<String> list;
    if (mParams.containsKey(key)) {
      list = mParams.get(key);
    } else {
      list = new ArrayList<>();
      set(key, list);
    }
    return list;
  }

  public void add(String key, String value) {
    List<String> param = getOrSet(key);
    param.add(value);
  }

  public void add(String key, List<String> values) {
    List<String> param = getOrSet(key);
    param.addAll(values);
  }

  public void set(String key, String value) {
    List<String> list = new ArrayList<>();
    list.add(value);
    set(key, list);
  }

  /**
   * Stores the caller's list itself, so later changes the caller makes to it show up in this
   * object.
   */
  public void set(String key, List<String> values) {
    mParams.put(key, values);
  }

  public void remove(String key) {
    if (mParams.containsKey(key)) {
      mParams.remove(key);
    }
  }

  /**
   * Removes only the first equal value; when that empties the list, the key goes too, keeping
   * isEmpty and exists accurate.
   */
  public void remove(String key, String value) {
    if (mParams.containsKey(key)) {
      List<String> params = mParams.get(key);
      params.remove(value);
      if (params.size() == 0) {
        remove(key);
      }
    }
  }

  @Override
  public String toString() {
    // UTF-8 is a standard Java charset, so this exception is not expected and is wrapped
    // unchecked.
    try {
      return toString(DEFAULT_ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Emits one key=value pair per value, with keys in HashMap order (unspecified) and values in
   * insertion order. For example, a→[x, "y z"] gives "a=x&a=y+z", because URLEncoder turns a space
   * into +.
   */
  public String toString(String encoding) throws UnsupportedEncodingException {
    if (isEmpty()) {
      return "";
    }

    StringBuilder query = new StringBuilder();
    for (String rawKey : mParams.keySet()) {
      String key = URLEncoder.encode(rawKey, encoding);
      for (String rawValue : mParams.get(rawKey)) {
        String value = URLEncoder.encode(rawValue, encoding);
        query.append(key);
        query.append('=');
        query.append(value);
        query.append('&');
      }
    }
    // Strips the trailing '&'; the length check covers a map whose keys all hold empty lists.
    if (query.length() > 0) {
      query.deleteCharAt(query.length() - 1);
    }
    return query.toString();
  }

  public void clear() {
    mParams.clear();
  }
}
