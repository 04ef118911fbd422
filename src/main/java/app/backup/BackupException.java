/*
 * Checked exception carrying a user-facing message and optional cause.
 */
package app.backup;

public class BackupException extends Exception{
    public BackupException(String m){super(m);}
    public BackupException(String m,Throwable c){super(m,c);}

}
