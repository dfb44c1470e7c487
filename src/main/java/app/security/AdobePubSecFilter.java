package app.security;

/**
 * Filter type that SecurityRegistry pairs with the "Adobe.PubSec" (public key) handler.
 */
public class AdobePubSecFilter {}
