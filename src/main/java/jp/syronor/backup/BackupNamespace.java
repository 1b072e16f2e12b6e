/*
 * Empty final class with no members, holding no state or behaviour.
 */
package jp.syronor.backup;

public final class BackupNamespace {
}
