package app.security;

/**
 * Abstract, so any instance comes from a subclass.
 */
public abstract class StandardSecurityHandler extends SecurityHandler {}
