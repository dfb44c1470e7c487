package app.crypto;

import java.security.Provider;

/**
 * The JCA provider that SecurityRegistry adds to java.security.Security when it loads.
 */
public class CryptoProvider extends Provider {
    public CryptoProvider() {
        super("AppCrypto", 1.0, "Security provider of the app's security handlers");
    }
}
