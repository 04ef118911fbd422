/*
 * Holds the master key's protection parameter and its two wrapped copies, and converts them to and
 * from one byte array for storage. The layout is a four-byte marker, a 4-byte big-endian version
 * fixed at 1, then payload, hardware copy and software copy. Each of those three is a 4-byte
 * length followed by that many bytes, with length -1 standing for null. serialize and deserialize
 * must use the same field order; deserialize rejects a missing payload or software copy, while the
 * hardware copy may be null.
 */
package app.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 密钥信封。主密钥不以明文保存，而是被包裹两份：
 * <ul>
 *   <li>{@code softwareWrapped}：降级保护通路包裹的版本，必有。</li>
 *   <li>{@code hardwareWrapped}：硬件保护通路包裹的版本，可为 null。</li>
 * </ul>
 * 详见 {@link KeyProtector}。
 */
public class KeyEnvelope {
    /**
     * Compared byte by byte in deserialize; a mismatch is reported as a format error before the
     * version is read.
     */
    private static final byte[] MAGIC = {'M', 'K', 'E', '1'};

    public final byte[] payload;         // 包裹与解封时一并传给保护通路的参数
    public final byte[] hardwareWrapped; // 可空
    public final byte[] softwareWrapped; // 必有

    /**
     * Each array is copied, so later changes to the caller's arrays do not alter the envelope;
     * null stays null.
     */
    public KeyEnvelope(byte[] payload, byte[] hardwareWrapped, byte[] softwareWrapped) {
        this.payload = copyBytes(payload);
        this.hardwareWrapped = copyBytes(hardwareWrapped);
        this.softwareWrapped = copyBytes(softwareWrapped);
    }

    public static KeyEnvelope deserialize(byte[] bytes) throws EnvelopeException {
        if (bytes == null) {
            throw new EnvelopeException("密钥信封为空");
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
            byte[] magic = new byte[MAGIC.length];
            input.readFully(magic);
            for (int i = 0; i < MAGIC.length; i++) {
                if (magic[i] != MAGIC[i]) {
                    throw new EnvelopeException("密钥信封格式错误");
                }
            }
            int version = input.readInt();
            if (version != 1) {
                throw new EnvelopeException("不支持的密钥信封版本：" + version);
            }
            // Every field is capped at 65536 bytes, so a corrupt length cannot force a huge
            // allocation. A 16-byte payload, a null hardware copy and a 60-byte software copy
            // serialize to 4+4+20+4+64 = 96 bytes.
            byte[] payload = readField(input, 64 * 1024);
            byte[] hardwareWrapped = readField(input, 64 * 1024);
            byte[] softwareWrapped = readField(input, 64 * 1024);
            // Empty arrays are rejected here just like null, so a stored length of 0 for either of
            // these two fields fails.
            if (payload == null || payload.length == 0
                    || softwareWrapped == null || softwareWrapped.length == 0) {
                throw new EnvelopeException("密钥信封缺少必要字段");
            }
            return new KeyEnvelope(payload, hardwareWrapped, softwareWrapped);
        } catch (IOException error) {
            // Truncated input surfaces as an EOFException from readFully or readInt and lands
            // here, as does a field over the cap.
            throw new EnvelopeException("密钥信封解析失败", false, error);
        }
    }

    public byte[] serialize() throws EnvelopeException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.write(MAGIC);
            output.writeInt(1);
            writeField(output, payload);
            writeField(output, hardwareWrapped);
            writeField(output, softwareWrapped);
            output.flush();
            return bytes.toByteArray();
        } catch (IOException error) {
            throw new EnvelopeException("密钥信封序列化失败", false, error);
        }
    }

    private static void writeField(DataOutputStream output, byte[] value) throws IOException {
        if (value == null) {
            // -1 is the null marker; readField maps any negative length back to null.
            output.writeInt(-1);
            return;
        }
        output.writeInt(value.length);
        output.write(value);
    }

    private static byte[] readField(DataInputStream input, int maxLength) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            return null;
        }
        if (length > maxLength) {
            throw new IOException("字段长度超限：" + length);
        }
        byte[] value = new byte[length];
        input.readFully(value);
        return value;
    }

    private static byte[] copyBytes(byte[] value) {
        if (value == null) {
            return null;
        }
        byte[] copy = new byte[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }
}
