package app.security;

/**
 * Handler registered under the "Adobe.PubSec" (public key) filter name.
 */
public class AdobePubSecHandler extends SecurityHandler {}
