/*
 * Client for a REST service for platforms, accounts and account links, built on HttpClient,
 * turning JSON replies into Bonds value objects. Each call builds a URL from the base URL and a
 * path template, sends one request, and treats only status 200 as success. Non-200 replies either
 * throw RequestFailureException (expire, fetchPlatform, registerAccount, link) or give null or an
 * empty unmodifiable list (fetchAccount and the two list fetches). fetchPlatform checks the static
 * Bonds registry first and registers what it downloads, so later lookups of that name skip the
 * network. The listener is told only about successful links.
 */
package jp.dorravel.lib.bonds;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.dorravel.lib.bonds.exception.RequestFailureException;
import jp.dorravel.lib.bonds.http.BodyBuilder;
import jp.dorravel.lib.bonds.http.HttpClient;
import jp.dorravel.lib.bonds.http.HttpParams;
import jp.dorravel.lib.bonds.http.HttpRequest;
import jp.dorravel.lib.bonds.util.JSON;

public class BondsClient {

    /**
     * Holds the base URL and the token; setToken replaces the token that expire puts into its
     * path.
     */
    private final HttpClient client;

    private BondsListener listener;

    /**
     * Shared immutable empty result, returned for non-200 or unparseable list replies; callers
     * can't add to it.
     */
    private static final List<Bonds.Account> EMPTY_ACCOUNTS = Collections.unmodifiableList(new ArrayList<Bonds.Account>(0));

    public BondsClient(String baseUrl, String token) {
        client = new HttpClient(baseUrl, token);
    }

    public void setToken(String token) {
        client.token = token;
    }

    public void setListener(BondsListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    //------- main methods -------//

    public void expire() throws IOException, RequestFailureException {
        // Deletes the current token on the server; any status other than 200 throws, and on
        // success the body is closed because nothing is read from it.
        String url = client.createUrlBuilder()
                .path("/token/%s")
                .format(client.token)
                .toString();
        Response res = client.request(HttpRequest.Method.DELETE, url);
        if (res.code() != 200) {
            throw new RequestFailureException(res);
        }
        res.body().close();
    }

    public Bonds.Platform fetchPlatform(String name) throws IOException, RequestFailureException {
        // A registry hit returns without any request; a miss fetches, parses and registers the
        // platform, and a parse failure becomes RequestFailureException.
        Bonds.Platform platform = Bonds.getPlatform(name);
        if (platform == null) {
            String url = client.createUrlBuilder()
                    .path("/platform/%s")
                    .format(name)
                    .toString();
            Response res = client.request(HttpRequest.Method.GET, url);
            if (res.code() != 200) {
                throw new RequestFailureException(res);
            }
            try {
                platform = convertResponseToPlatform(res);
                Bonds.registerPlatform(platform);
            } catch (JsonParseException e) {
                throw new RequestFailureException(res);
            }
        }
        return platform;
    }

    public Bonds.Account registerAccount(BondsPlatform platform, BondsUser user) throws IOException, RequestFailureException {
        // PUT to the account path for the platform name and user id; the user's metadata, when
        // present, becomes the request body, otherwise the body is built without it.
        String url = client.createUrlBuilder()
                .path("/platform/account/%s/%s")
                .format(platform.getName(), user.getUserId())
                .toString();
        BodyBuilder content = new BodyBuilder();
        JsonObject metaData = user.getMetaData();
        if (metaData != null) {
            content.body(metaData);
        }
        Response res = client.request(HttpRequest.Method.PUT, url, content.toRequestBody());
        if (res.code() != 200) {
            throw new RequestFailureException(res);
        }
        try {
            return convertResponseToAccount(res);
        } catch (JsonParseException e) {
            throw new RequestFailureException(res);
        }
    }

    public Bonds.Account fetchAccount(BondsPlatform platform, BondsUser user) throws IOException, RequestFailureException {
        String url = client.createUrlBuilder()
                .path("/platform/account/%s/%s")
                .format(platform.getName(), user.getUserId())
                .toString();
        // Unlike registerAccount, a non-200 reply such as 404 is not an error here: the body is
        // closed and null returned; only a malformed 200 body throws.
        Response res = client.request(HttpRequest.Method.GET, url);
        if (res.code() == 200) {
            try {
                return convertResponseToAccount(res);
            } catch (JsonParseException e) {
                throw new RequestFailureException(res);
            }
        }
        res.body().close();
        return null;
    }

    public List<Bonds.Account> fetchAccounts(int... accountIds) throws IOException {
        HttpParams params = new HttpParams();
        // Each id is added as another account_id query parameter, e.g. ids 3 and 7 give two
        // account_id entries; with no ids nothing is added.
        for (int accountId : accountIds) {
            params.add("account_id", String.valueOf(accountId));
        }
        String url = client.createUrlBuilder()
                .path("/platform/account/")
                .with(params)
                .toString();
        Response res = client.request(HttpRequest.Method.GET, url);
        if (res.code() != 200) {
            res.body().close();
            return EMPTY_ACCOUNTS;
        }
        try {
            return convertResponseToAccounts(res);
        } catch (JsonParseException e) {
            return EMPTY_ACCOUNTS;
        }
    }

    public void link(BondsAccount account, BondsAccount targetAccount) throws IOException, RequestFailureException {
        String url = client.createUrlBuilder()
                .path("/account/link/%d/%d")
                .format(account.getAccountId(), targetAccount.getAccountId())
                .toString();
        // Links account to targetAccount by their numeric ids; the listener is notified only after
        // a 200 reply, on the calling thread.
        Response res = client.request(HttpRequest.Method.PUT, url);
        if (res.code() != 200) {
            throw new RequestFailureException(res);
        }
        res.body().close();
        if (listener != null) {
            listener.bondsLinkSuccess();
        }
    }

    public List<Bonds.Account> fetchLinkedAccounts(BondsAccount account) throws IOException  {
        String url = client.createUrlBuilder()
                .path("/account/link/%d/")
                .format(account.getAccountId())
                .toString();
        // Same failure rule as fetchAccounts: a non-200 reply or a JSON parse error gives the
        // shared empty list.
        Response res = client.request(HttpRequest.Method.GET, url);
        if (res.code() != 200) {
            res.body().close();
            return EMPTY_ACCOUNTS;
        }
        try {
            return convertResponseToAccounts(res);
        } catch (JsonParseException e) {
            return EMPTY_ACCOUNTS;
        }
    }

    //------- helper methods -------//

    private List<Bonds.Account> convertResponseToAccounts(Response res) throws IOException, JsonParseException {
        // string() reads the whole body and closes it, so this path needs no separate close.
        String body = res.body().string();
        JsonArray contents = JSON.decode(body).getAsJsonArray();
        List<Bonds.Account> accounts = new ArrayList<>(contents.size());
        for (JsonElement content : contents) {
            Bonds.Account account = convertResponseToAccount(content.getAsJsonObject());
            accounts.add(account);
        }
        // Wrapped unmodifiable, like EMPTY_ACCOUNTS, so every list result is read-only.
        return Collections.unmodifiableList(accounts);
    }

    private Bonds.Account convertResponseToAccount(Response res) throws IOException, JsonParseException {
        String body = res.body().string();
        JsonObject content = JSON.decode(body).getAsJsonObject();
        return convertResponseToAccount(content);
    }

    private Bonds.Account convertResponseToAccount(JsonObject content) {
        // Expects the fields id, user_id, platform_id, and an object under meta.
        int accountId = content.get("id").getAsInt();
        String userId = content.get("user_id").getAsString();
        int platformId = content.get("platform_id").getAsInt();
        JsonObject metaData = content.get("meta").getAsJsonObject();
        return new Bonds.Account(accountId, userId, platformId, metaData);
    }

    private Bonds.Platform convertResponseToPlatform(Response res) throws IOException, JsonParseException {
        String body = res.body().string();
        JsonObject content = JSON.decode(body).getAsJsonObject();
        return convertResponseToPlatform(content);
    }

    private Bonds.Platform convertResponseToPlatform(JsonObject content) {
        // Expects the fields id and name.
        int platformId = content.get("id").getAsInt();
        String name = content.get("name").getAsString();
        return new Bonds.Platform(platformId, name);
    }
}
