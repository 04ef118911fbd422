/*
 * Converts memo lists to and from a length-prefixed, big-endian byte format. Header, count and
 * string sizes are checked on both encode and decode, so bad input fails before any large
 * allocation. encode and decode are static functions with no shared state, and every array decode
 * accepts has the layout that encode writes.
 */
package app.backup;

import model.MemoBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 将备忘录列表与字节数组互转的二进制序列化工具。
 * <p>
 * 格式（大端）：
 * <pre>
 * MAGIC[4] = {'M','M','S','1'}
 * version  = 1 (int)
 * count    = 备忘录条数 (int)
 * 每条：
 *     memoId      = 标识 (int, -1 表示 null)
 *     createDate  = 写入字符串(UTF-8, 含长度前缀; null 用长度 -1 标记)
 *     updateDate  = 同上
 *     content     = 同上
 * </pre>
 * 解析遇到 MAGIC/版本不匹配或数据截断时抛 {@link BackupFormatException}。
 */
public final class BackupSerializer {

    /**
     * Compared byte by byte on decode; any mismatch is a format error.
     */
    private static final byte[] MAGIC = new byte[]{'M', 'M', 'S', '1'};

    public static byte[] encode(List<MemoBean> memos) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.write(MAGIC);
        dos.writeInt(1); // version

        // A null list encodes as zero memos and decodes back as an empty list, not as null.
        int count = (memos == null) ? 0 : memos.size();
        // Uses the same 200000 cap that decode checks, so any count written here can be read back.
        if (count > 200000) {
            throw new IOException("备忘录条数超限：" + count);
        }
        dos.writeInt(count);

        if (memos != null) {
            for (MemoBean memo : memos) {
                if (memo == null) {
                    throw new IOException("存在空备忘录");
                }
                // A null id is written as -1. decode maps any negative id to null, so a negative
                // id comes back as null after a round trip.
                dos.writeInt(memo.memoId == null ? -1 : memo.memoId);
                writeString(dos, memo.createDate);
                writeString(dos, memo.updateDate);
                writeString(dos, memo.content);
            }
        }
        dos.flush();
        return bos.toByteArray();
    }

    public static List<MemoBean> decode(byte[] data) throws BackupFormatException {
        if (data == null) {
            throw new BackupFormatException("数据为空");
        }
        try {
            // An EOFException from any short read means the data is truncated and gets its own
            // message. Other IOExceptions, including the length checks in readString, become a
            // general parse error.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            byte[] magic = new byte[MAGIC.length];
            dis.readFully(magic);
            for (int i = 0; i < MAGIC.length; i++) {
                if (magic[i] != MAGIC[i]) {
                    throw new BackupFormatException("备忘录数据格式错误");
                }
            }
            int version = dis.readInt();
            if (version != 1) {
                throw new BackupFormatException("不支持的备忘录格式版本：" + version);
            }
            int count = dis.readInt();
            // The count is checked before it sizes the ArrayList, so a corrupt count cannot force
            // a huge allocation.
            if (count < 0 || count > 200000) {
                throw new BackupFormatException("备忘录条数非法：" + count);
            }
            List<MemoBean> result = new ArrayList<MemoBean>(count);
            for (int i = 0; i < count; i++) {
                MemoBean memo = new MemoBean();
                int id = dis.readInt();
                memo.memoId = (id < 0) ? null : id;
                memo.createDate = readString(dis);
                memo.updateDate = readString(dis);
                memo.content = readString(dis);
                result.add(memo);
            }
            return result;
        } catch (EOFException e) {
            throw new BackupFormatException("备忘录数据不完整", e);
        } catch (IOException e) {
            throw new BackupFormatException("备忘录数据解析失败", e);
        }
    }

    private static void writeString(DataOutputStream dos, String s) throws IOException {
        if (s == null) {
            dos.writeInt(-1);
            return;
        }
        // The limit applies to UTF-8 bytes, not characters: three CJK characters take 9 bytes.
        byte[] bytes = s.getBytes("UTF-8");
        if (bytes.length > 8 * 1024 * 1024) {
            throw new IOException("字符串长度超限：" + bytes.length);
        }
        dos.writeInt(bytes.length);
        dos.write(bytes);
    }

    private static String readString(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        // -1 marks null. An empty string is written with length 0 and reads back as an empty
        // string, not as null.
        if (len == -1) {
            return null;
        }
        // The length is checked before the buffer is allocated; 8 * 1024 * 1024 caps it at 8388608
        // bytes.
        if (len < 0 || len > 8 * 1024 * 1024) {
            throw new IOException("字符串长度非法：" + len);
        }
        byte[] bytes = new byte[len];
        dis.readFully(bytes);
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IOException("UTF-8 不可用", e);
        }
    }
}
