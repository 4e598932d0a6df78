/*
 * Checked exception that carries the HTTP response of a failed request, so the caller can inspect
 * it.
 */
package jp.dorravel.lib.bonds.exception;

import com.squareup.okhttp.Response;

public class RequestFailureException extends Exception {

  public final Response response;

  public RequestFailureException(Response response) {
    this.response = response;
  }
}
