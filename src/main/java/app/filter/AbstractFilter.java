package app.filter;

/**
 * Base class of filters; BaseFilter extends it.
 */
public abstract class AbstractFilter {}
