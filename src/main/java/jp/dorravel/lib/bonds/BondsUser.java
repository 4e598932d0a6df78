/*
 * Declares a user contract: an id plus free-form JSON metadata.
 */
package jp.dorravel.lib.bonds;

import com.google.gson.JsonObject;

public interface BondsUser {

  String getUserId();

  JsonObject getMetaData();
}
