/*
 * Registers the device with the auth server and decides when that registration is needed.
 * isRequiredAuthorize checks the stored AuthInfo and, in debug builds only, asks the server
 * whether the stored user rid is still valid. doAuthorize posts a register request and turns the
 * uuid_hash and user_rid in the reply into a Result, which it stores through both DeviceIdProvider
 * and AuthInfo. Both network calls wait on VolleyFutureJson.get() for the reply, and every failure
 * reaches callers as an AuthorizeException subtype of DencoException.
 */
package jp.dorravel.loc.torsania.app.model.auth;

import android.content.Context;

import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.info.AppInfoManager;
import jp.dorravel.loc.torsania.app.info.AuthInfo;
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider;
import jp.dorravel.loc.torsania.app.info.KeyInfo;
import jp.dorravel.loc.torsania.app.model.auth.http.VolleyClient;
import jp.dorravel.loc.torsania.app.model.auth.http.toolkit.VolleyFutureJson;
import jp.dorravel.loc.torsania.app.model.exception.DencoException;
import jp.dorravel.loc.torsania.app.model.social.SocialManager;
import jp.dorravel.loc.torsania.app.util.TryRunnable;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

public class Authorizer {

  private static final String AUTH_REGISTER_PATH = "/auth/native/register";
  private static final String AUTH_TEST_PATH_BASE = "/auth/native/test/%s/%s";

  /**
   * Base for every request URL, read from the INDEX_URL config when the object is built.
   */
  private final String mAuthUrlBase;
  private final VolleyClient mVolleyClient;
  private final AuthInfo mAuthInfo;
  private final DeviceIdProvider mDeviceIdProvider;
  private final Context mContext;

  public Authorizer(Context appContext) {
    mContext = appContext;
    mAuthUrlBase = AppConfig.getString("INDEX_URL");
    mVolleyClient = new VolleyClient();
    mAuthInfo = AuthInfo.load(appContext);
    mDeviceIdProvider = new DeviceIdProvider(appContext);
  }

  /**
   * Asks the server whether the rid is still usable by sending GET to base plus
   * /auth/native/test/rid/ plus the encoded rid. For example, rid "a b" gives the path
   * "/auth/native/test/rid/a+b". A null rid returns false and sends no request.
   */
  private boolean isAvailableRid(String oldRid)
          throws InterruptedException, ExecutionException {

    boolean result = false;
    if (oldRid != null) {
      String encodedRid = URLEncoder.encode(oldRid);
      String path = String.format(AUTH_TEST_PATH_BASE, "rid", encodedRid);

      AppLog.logd(AppLogChannel.DEBUG, "Authorizer.isAvailableRid: start request. url: %s", getAbsoluteUrl(path));

      VolleyFutureJson waiter = new VolleyFutureJson();
      mVolleyClient.get(getAbsoluteUrl(path), waiter);
      Map<String, Object> result_map  = waiter.get();
      // The reply value must be a String, and parseBoolean gives true only for "true" in any
      // letter case. A missing key or any other text therefore counts as unavailable.
      result = Boolean.parseBoolean((String)result_map.get("is_available"));
    }
    return result;
  }

  /**
   * In debug builds, reauthorization is needed when the stored rid is null or empty, which sends
   * no request, or when the server reports the rid unavailable. In other builds this returns false
   * without touching the network.
   */
  private boolean isRequiredReauthorize() throws InterruptedException, ExecutionException {
    String oldRid = mDeviceIdProvider.getUserRid();
    boolean isEmptyRid = oldRid == null || oldRid.equals("");
    if(AppConfig.isDebug()) {
      return isEmptyRid || !isAvailableRid(oldRid);
    } else {
      return false;
    }
  }

  /**
   * Local state is checked first, so the server is asked only when AuthInfo reports that
   * authorization is already done. An interruption maps to ProcessAbortException and a request
   * failure maps to RequestAbortException.
   */
  public boolean isRequiredAuthorize() throws DencoException {
    try {
      return mAuthInfo.isYetAuthorize() || isRequiredReauthorize();
    } catch (InterruptedException e) {
      throw new ProcessAbortException(e);
    } catch (ExecutionException e) {
      throw new RequestAbortException(e);
    }
  }

  public boolean doAuthorize() throws DencoException {
    AppLog.logd(AppLogChannel.DEBUG, "Authorizer.doAuthorize: start request.");

    try {
      // A null result means the reply lacked uuid_hash or user_rid, and it is reported as a
      // request failure.
      final Result result = registerCertificate();
      if (result == null) {
        throw new RequestAbortException(new IllegalStateException("no uuid_hash or user_rid in the reply"));
      }
      boolean success = new TryRunnable() {
        @Override
        public boolean run() {
          // Because of the &&, AuthInfo is saved only after DeviceIdProvider succeeds; the pair
          // runs under TryRunnable.retry(3).
          return mDeviceIdProvider.saveAuthorizeResult(result) && mAuthInfo.saveAuthorizeResult(result);
        }
      }.retry(3);
      if (!success) {
        throw new SaveAbortException();
      }
      // Reached only after both saves succeed.
      AuthInfo.clearInstance();
      KeyInfo.clearInstance();
    } catch (InterruptedException e) {
      AppLog.logd(AppLogChannel.DEBUG, "Authorizer.doAuthorize: InterruptedException");
      throw new ProcessAbortException(e);
    } catch (ExecutionException e) {
      AppLog.logd(AppLogChannel.DEBUG, "Authorizer.doAuthorize: ExecutionException");
      throw new RequestAbortException(e);
    } catch (InvalidKeyException e) {
      AppLog.logd(AppLogChannel.DEBUG, "Authorizer.doAuthorize: InvalidKeyException");
      throw new ProcessAbortException(e);
    }
    return true;
  }

  private Result registerCertificate()
          throws InterruptedException, ExecutionException, InvalidKeyException {
    AppLog.logd(AppLogChannel.DEBUG, "Authorizer.registerCertificate: start request. url: %s", getAbsoluteUrl(AUTH_REGISTER_PATH));

    Result result;
    Map<String, String> headers = new HashMap<>();
    VolleyFutureJson waiter = new VolleyFutureJson();
    // SocialManager is initialised before it builds the body from mAuthInfo, and device_id is then
    // added to that body.
    SocialManager.init();
    HashMap<String, String> body = SocialManager.buildRequestBody(mAuthInfo);
    body.put("device_id", AppInfoManager.getInstance().getDeviceId(mContext));
    mVolleyClient.post(getAbsoluteUrl(AUTH_REGISTER_PATH), body, headers, waiter);
    Map<String, Object> res = waiter.get();

    String uuid = (String)res.get("uuid_hash");
    String userRid = (String)res.get("user_rid");
    // If either key is missing the result is null, which doAuthorize turns into
    // RequestAbortException.
    if (uuid == null || userRid == null) {
      AppLog.logd(AppLogChannel.DEBUG, "Authorizer.registerCertificate: uuid is invalid!! userRid: %s", userRid);
      result = null;
    } else {
      AppLog.logd(AppLogChannel.DEBUG, "Authorizer.registerCertificate: uuid is valid!! userRid: %s", userRid);
      result = new Result(uuid, userRid);
    }
    return result;
  }

  /**
   * Plain concatenation with no slash added or removed: base B and path "/auth/native/register"
   * give "B/auth/native/register".
   */
  private String getAbsoluteUrl(String path) {
    return mAuthUrlBase + path;
  }

  /**
   * Holds the uuid_hash and user_rid from a register reply; registerCertificate creates it only
   * when both are non-null.
   */
  public class Result {
    private String uuid;
    private String userRid;

    public Result(String uuid, String userRid) {
      this.uuid = uuid;
      this.userRid = userRid;
    }

    public String getUuid() {
      return uuid;
    }
    public String getUserRid() {
      return userRid;
    }
  }

  /**
   * Common parent of the failures thrown here. RequestAbortException covers a failed or incomplete
   * reply, SaveAbortException a failed store with no cause, and ProcessAbortException an
   * interruption or key error.
   */
  public class AuthorizeException extends DencoException {
    public AuthorizeException() {
      super();
    }
    public AuthorizeException(Throwable cause) {
      super(cause);
    }
  }

  public class RequestAbortException extends AuthorizeException {
    public RequestAbortException(Throwable e) {
      super(e);
    }
  }
  public class SaveAbortException extends AuthorizeException {
    public SaveAbortException() {
      super();
    }
  }
  public class ProcessAbortException extends AuthorizeException {
    public ProcessAbortException(Throwable e) {
      super(e);
    }
  }
}
