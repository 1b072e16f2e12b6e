/*
 * Plain mutable holder for one backup transfer, with public fields and both change flags starting
 * false.
 */
package jp.syronor.backup;

import java.util.HashMap;

public final class BackupPayload {
	public String result = "";
	public String accountId;
	public int slotId;
	public byte[] saveData;
	public HashMap extras;
	
	public boolean hasChanges = false;
	public boolean isDeviceChange = false;
}
