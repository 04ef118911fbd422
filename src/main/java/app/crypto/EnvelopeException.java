/*
 * Checked exception for envelope wrap, unwrap, parse and storage failures; every constructor
 * funnels into the three-argument one, which passes only message and cause to Exception.
 */
package app.crypto;

/**
 * 密钥信封解封 / 包裹失败时抛出。
 *
 * <p>fatal 参数表示调用方认为失败不可恢复；该标记不被保存。</p>
 */
public class EnvelopeException extends Exception {
    public EnvelopeException(String message) {
        this(message, false, null);
    }

    public EnvelopeException(String message, boolean fatal) {
        this(message, fatal, null);
    }

    public EnvelopeException(String message, boolean fatal, Throwable cause) {
        super(message, cause);
    }
}
