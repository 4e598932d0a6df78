/*
 * Read-only view of an account: its ids, owning user and JSON metadata.
 */
package jp.dorravel.lib.bonds;

import com.google.gson.JsonObject;

public interface BondsAccount {

    int getAccountId();

    String getUserId();

    int getPlatformId();

    JsonObject getMetaData();
}
