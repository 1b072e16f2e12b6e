/*
 * Holds a single integer constant, resourceId, for other code.
 */
package jp.syronor.billing;

public final class ResourceIds {
  public static final int resourceId = 2131099654;
}
