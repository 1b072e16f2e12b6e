/*
 * Declares a final class that has no members at all.
 */
package jp.syronor.billing;

public final class EmptyHolder {
}
