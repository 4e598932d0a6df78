package jp.dorravel.lib.payment.v3;

/**
 * Play item types. toString gives the constant name, which is the type string the billing service
 * uses ("inapp", "subs"), and valueOf reads it back.
 */
public enum PurchaseType {
    inapp,
    subs
}
