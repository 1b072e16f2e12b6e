/*
 * Holds a single integer constant, resourceId, for other code.
 */
package jp.syronor.billing;

public final class ExtraResourceIds {
  public static final int resourceId = 2131427564;
}
