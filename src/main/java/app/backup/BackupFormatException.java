/*
 * Checked error for bytes that do not parse as a memo list or as a single-memo row.
 */
package app.backup;

/** 备忘录序列化/反序列化格式错误。 */
public class BackupFormatException extends Exception {
    public BackupFormatException(String message) {
        super(message);
    }

    public BackupFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
