package app.security;

/**
 * Handler registered under the "Standard" (password) filter name.
 */
public class StandardSecurityHandler extends SecurityHandler {}
