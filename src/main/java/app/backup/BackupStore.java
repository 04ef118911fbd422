/*
 * Exports and restores encrypted memo backups in a MineMemo folder on external storage and leaves
 * the byte format to BackupFormat. Export names the file after the current day, so a second export
 * on the same day replaces the first one. The new bytes are first written to a .tmp file and only
 * then swapped in. Load picks the newest file whose name matches, and deleteBackupFiles removes
 * those files together with their .tmp and .bak leftovers.
 */
package app.backup;

import android.content.Context;
import android.os.Environment;

import model.MemoBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BackupStore {
    /**
     * Returning false aborts an export at any of its three checkpoints.
     */
    public interface ChangeGuard { boolean isUnchanged(); }

    /**
     * Accepts two schemes: MineMemo_ with eight digits, as backupFileName produces, or
     * mine_memo_backup_ with eight digits, optionally six more and a numeric suffix, each ending
     * in .dat.
     */
    private static final Pattern backupFilePattern=Pattern.compile("^MineMemo_\\d{8}\\.dat$|^mine_memo_backup_\\d{8}(?:_\\d{6}(?:_\\d+)?)?\\.dat$");
    private final File directory;
    public static class BackupResult{public final List<MemoBean> records;BackupResult(File f,List<MemoBean> r){records=r;}}

    public BackupStore(Context context){
        File dir=new File(Environment.getExternalStorageDirectory(),"MineMemo");
        // The mkdirs result is not checked here; exportBackup tries again and fails with a message
        // if the directory is still missing.
        if(!dir.exists()) dir.mkdirs();

        directory=dir;
    }

    static boolean isBackupFileName(String name){return name!=null&&backupFilePattern.matcher(name).matches();}

    public boolean deleteBackupFiles(){
        File[] files;
        try{files=directory.listFiles();}catch(SecurityException e){return false;}
        if(files==null) return false;
        boolean ok=true;
        // A failed delete clears ok, but the loop still tries the remaining files.
        for(File file:files) if(file!=null&&file.isFile()&&isBackupArtifact(file.getName())) {
            boolean deleted=false;
            try{deleted=file.delete();}catch(SecurityException e){deleted=false;}
            if(!deleted) ok=false;
        }
        return ok;
    }

    public File getDirectory(){return directory;}

    static boolean isBackupArtifact(String name){
        if(isBackupFileName(name)) return true;
        if(name==null) return false;
        // Both suffixes are four characters, so stripping them and matching again recognizes
        // export leftovers such as MineMemo_ plus eight digits plus .dat.tmp.
        if(name.endsWith(".tmp")) return isBackupFileName(name.substring(0,name.length()-4));
        if(name.endsWith(".bak")) return isBackupFileName(name.substring(0,name.length()-4));
        return false;
    }

    static String backupFileName(Date now){return "MineMemo_"+new SimpleDateFormat("yyyyMMdd",Locale.CHINA).format(now==null?new Date():now)+".dat";}

    public File exportBackup(List<MemoBean> records,String password,ChangeGuard guard) throws BackupException {
        if(guard!=null&&!guard.isUnchanged()) throw new BackupException("本地数据已变更，导出已取消");
        if(!directory.exists()&&!directory.mkdirs()) throw new BackupException("无法创建备份目录："+directory.getAbsolutePath());
        byte[] encoded=BackupFormat.encodeBackup(records,password);
        // Checked again after encoding, because key derivation runs 120000 iterations and data can
        // change in the meantime.
        if(guard!=null&&!guard.isUnchanged()) throw new BackupException("本地数据已变更，导出已取消");
        File file=new File(directory,backupFileName(new Date()));
        File temp=new File(file.getAbsolutePath()+".tmp");
        File backup=new File(file.getAbsolutePath()+".bak");
        try {
            FileOutputStream out=null;
            // The temp file is synced to disk before the rename, so the file that is swapped in
            // holds the full bytes.
            try{out=new FileOutputStream(temp);out.write(encoded);out.flush();out.getFD().sync();out.close();out=null;}catch(Exception e){throw new BackupException("备份文件写入失败",e);}finally{if(out!=null)try{out.close();}catch(Exception ignored){}}
            // Swap the temp file in; the previous backup is kept as .bak until the swap succeeds
            try{
                if(guard!=null&&!guard.isUnchanged()) throw new BackupException("本地数据已变更，导出已取消");
                if(file.exists()){if(backup.exists()&&!backup.delete()) throw new BackupException("旧备份文件无法替换");if(!file.renameTo(backup)) throw new BackupException("旧备份文件无法替换");}
                // If the temp file cannot take the final name, the parked .bak is renamed back so
                // the previous backup stays where it was.
                if(!temp.renameTo(file)){if(backup.exists())backup.renameTo(file);throw new BackupException("备份文件写入失败");}
                if(backup.exists())backup.delete();
            }catch(BackupException e){throw e;}catch(Exception e){throw new BackupException("备份文件写入失败",e);}
            return file;
        } finally {
            // Removes the .tmp whenever it was not renamed, after success or after any failure.
            if(temp.exists()) temp.delete();
        }
    }

    public BackupResult loadBackup(String password) throws BackupException {
        File[] files;
        try{files=directory.listFiles();}catch(SecurityException e){throw new BackupException("无法读取备份目录",e);}
        if(files==null||files.length==0) throw new BackupException("未找到备份文件，请确认目录："+directory.getAbsolutePath());
        List<File> backups=new ArrayList<File>();
        for(File file:files) if(file.isFile()&&isBackupFileName(file.getName())) backups.add(file);
        if(backups.isEmpty()) throw new BackupException("未找到本应用生成的 .dat 备份文件");
        File[] candidates=backups.toArray(new File[0]);
        // Newest lastModified first; on a tie, the name that compares larger comes first.
        Arrays.sort(candidates,new Comparator<File>(){public int compare(File a,File b){long am=a.lastModified();long bm=b.lastModified();return am==bm?b.getName().compareTo(a.getName()):(am>bm?-1:1);}});
        File file=candidates[0];
        FileInputStream input=null;
        try{
            long length=file.length();
            if(length<=0) throw new BackupException("备份文件为空");
            // The 1024 bytes of slack above the payload cap leave room for the header and salt,
            // which take 36 bytes in files this code writes.
            if(length>BackupFormat.MAX_PAYLOAD_BYTES+1024L) throw new BackupException("备份文件异常过大，已拒绝读取");
            input=new FileInputStream(file);
            byte[] bytes=new byte[(int)length];
            int offset=0;
            while(offset<bytes.length){int read=input.read(bytes,offset,bytes.length-offset);if(read<0)break;offset+=read;}
            return new BackupResult(file,BackupFormat.decodeBackup(bytes,password));
        }catch(BackupException e){throw e;}catch(Exception e){throw new BackupException("读取备份文件失败",e);}
        finally{if(input!=null)try{input.close();}catch(Exception ignored){}}
    }
}
