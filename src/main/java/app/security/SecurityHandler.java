package app.security;

/**
 * Base type of the handlers that SecurityRegistry maps to a security filter name.
 */
public abstract class SecurityHandler {}
