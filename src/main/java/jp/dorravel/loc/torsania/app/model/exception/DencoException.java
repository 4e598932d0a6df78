/*
 * Abstract checked exception base; subclasses may pass a cause through.
 */
package jp.dorravel.loc.torsania.app.model.exception;

public abstract class DencoException extends Exception {
  public DencoException() {}
  public DencoException(Throwable cause) {
    super(cause);
  }
}
