package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.brivotra.memo.AppTest;

import org.junit.Test;

import java.security.KeyStore;

public class SecureKeyStoreTest extends AppTest {

    private String storedEnvelope() {
        return context.getSharedPreferences("mine_memo_security", 0).getString("key_envelope", null);
    }

    @Test
    public void hardwareCopyUnwrapsThroughTheKeystoreAndFallsBackWhenItIsGone() throws Exception {
        byte[] key = new SecureKeyStore(context).getKey().getEncoded();
        String envelope = storedEnvelope();
        assertNotNull(KeyEnvelope.deserialize(HexUtils.fromHex(envelope)).hardwareWrapped);

        // Unwrapped by the Keystore: the envelope needs no rewrap.
        assertArrayEquals(key, new SecureKeyStore(context).getKey().getEncoded());
        assertEquals(envelope, storedEnvelope());

        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
        keystore.load(null);
        keystore.deleteEntry("mine_memo_kek");
        assertArrayEquals(key, new SecureKeyStore(context).getKey().getEncoded());
        String rewrapped = storedEnvelope();
        assertNotEquals(envelope, rewrapped);
        assertNotNull(KeyEnvelope.deserialize(HexUtils.fromHex(rewrapped)).hardwareWrapped);
        assertArrayEquals(key, new SecureKeyStore(context).getKey().getEncoded());
        assertEquals(rewrapped, storedEnvelope());
    }
}
