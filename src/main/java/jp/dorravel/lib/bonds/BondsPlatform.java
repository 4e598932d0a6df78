/*
 * Declares a platform contract that exposes only a display name.
 */
package jp.dorravel.lib.bonds;

public interface BondsPlatform {

  String getName();
}
