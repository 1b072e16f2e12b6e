/*
 * Lists two request kinds, PURCHASE and UPDATE, with no behaviour attached.
 */
package jp.syronor.billing;

public enum PurchaseRequestType {
    PURCHASE,
    UPDATE
}
