/*
 * Packs memo records into a password-encrypted byte blob and unpacks them again. encodeBackup
 * serializes the records with BackupSerializer and derives a key from the password and a fresh
 * 16-byte salt. It encrypts with GCM and puts a header before the ciphertext: magic, version,
 * iteration count and the two lengths. decodeBackup reads that header back, checks each field, and
 * runs the same derivation and decryption in reverse. Every failure reaches the caller as
 * BackupException.
 */
package app.backup;

import app.crypto.CryptoUtils;
import model.MemoBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.List;

public final class BackupFormat {
    private static final byte[] MAGIC={'M','M','B','K'};
    /**
     * Upper bound on ciphertext size, used on both the write and read paths and by BackupStore's
     * file-size check.
     */
    static final int MAX_PAYLOAD_BYTES=64*1024*1024;

    public static byte[] encodeBackup(List<MemoBean> records,String password) throws BackupException {
        if(password==null||password.length()<4) throw new BackupException("备份密码至少 4 位");
        try {
            byte[] plain=BackupSerializer.encode(records);
            byte[] salt=CryptoUtils.randomBytes(16);
            byte[] cipher=CryptoUtils.encryptGcm(CryptoUtils.deriveKey(password.toCharArray(),salt,120_000),plain);
            if(cipher.length>MAX_PAYLOAD_BYTES) throw new BackupException("备忘录数据过大，无法导出为备份");
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            DataOutputStream data=new DataOutputStream(out);
            data.write(MAGIC);
            // Always writes version 2 with 120000 iterations, so a written header is 20 bytes and,
            // with the 16-byte salt, the file is 36 bytes longer than the ciphertext.
            data.writeInt(2);
            data.writeInt(120_000);
            data.writeInt(salt.length);
            data.writeInt(cipher.length);
            data.write(salt);
            data.write(cipher);
            data.flush();
            return out.toByteArray();
        } catch(BackupException e) {
            throw e;
        } catch(Exception e) {
            throw new BackupException("备份文件加密失败",e);
        }
    }

    public static List<MemoBean> decodeBackup(byte[] fileBytes,String password) throws BackupException {
        if(fileBytes==null) throw new BackupException("备份文件为空");
        if(password==null||password.isEmpty()) throw new BackupException("请输入备份密码");
        try {
            DataInputStream in=new DataInputStream(new ByteArrayInputStream(fileBytes));
            byte[] magic=new byte[MAGIC.length];
            in.readFully(magic);
            for(int i=0;i<MAGIC.length;i++) if(magic[i]!=MAGIC[i]) throw new BackupException("不是有效的备忘录备份文件");
            int version=in.readInt();
            // Version 1 headers carry no iteration field and go straight to the salt length, so
            // they imply 12000; version 2 reads the count and accepts only 12000 or 120000.
            int iterations=12_000;
            if(1==version) {
                iterations=12_000;
            } else if(2==version) {
                iterations=in.readInt();
                if(120_000!=iterations&&12_000!=iterations) throw new BackupException("备份 KDF 参数非法");
            } else {
                throw new BackupException("不支持的备份版本："+version);
            }
            int saltLen=in.readInt();
            int cipherLen=in.readInt();
            // Both lengths are bounded before the arrays are allocated, so a damaged header cannot
            // request a huge allocation.
            if(saltLen<=0||saltLen>1024) throw new BackupException("备份盐值非法");
            if(cipherLen<=0||cipherLen>MAX_PAYLOAD_BYTES) throw new BackupException("备份密文长度非法");
            byte[] salt=new byte[saltLen];
            in.readFully(salt);
            byte[] cipher=new byte[cipherLen];
            in.readFully(cipher);
            return BackupSerializer.decode(CryptoUtils.decryptGcm(CryptoUtils.deriveKey(password.toCharArray(),salt,iterations),cipher));
        } catch(BackupException e) {
            throw e;
        } catch(EOFException e) {
            throw new BackupException("备份文件不完整",e);
        } catch(Exception e) {
            throw new BackupException("备份密码错误或文件已损坏",e);
        }
    }
}
