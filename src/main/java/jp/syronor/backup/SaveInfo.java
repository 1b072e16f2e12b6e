/*
 * Holds the fields of a comma-separated confirm reply; every field starts as an empty string and
 * parsed as false.
 */
package jp.syronor.backup;

public final class SaveInfo {
    String deviceName;
    String downloadUrl;
    String md5Hash;
    String saveId;
    String saveVersion;
    boolean parsed;

    protected SaveInfo() {
        parsed = false;
        saveId = "";
        deviceName = "";
        md5Hash = "";
        saveVersion = "";
        downloadUrl = "";
    }

    /**
     * Needs at least five fields in the order id, device name, MD5, save version, download URL,
     * and ignores extras. "0" or "9999" give one field, and null throws inside the try, so both
     * return the defaults.
     */
    protected static SaveInfo parse(String s) {
        SaveInfo result = new SaveInfo();
        try {
            String[] stringList = s.split(",");
            if (stringList.length >= 5) {
                result.saveId = stringList[0];
                result.deviceName = stringList[1];
                result.md5Hash = stringList[2];
                result.saveVersion = stringList[3];
                result.downloadUrl = stringList[4];
                result.parsed = true;
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }
}
