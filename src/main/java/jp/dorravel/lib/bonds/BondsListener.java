/*
 * Declares a listener event for when a bonds link succeeds.
 */
package jp.dorravel.lib.bonds;

import java.util.EventListener;

public interface BondsListener extends EventListener {
  void bondsLinkSuccess();
}
