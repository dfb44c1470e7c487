package app.security;

/**
 * Filter type that SecurityRegistry pairs with the "Standard" (password) handler.
 */
public class StandardFilter {}
