/*
 * Checked error that LocalBackupStore failures are wrapped into, keeping the original cause when
 * there is one.
 */
package app.backup;

/** 本地数据存储相关错误。 */
public class BackupStoreException extends Exception {
    public BackupStoreException(String message) {
        super(message);
    }

    public BackupStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
