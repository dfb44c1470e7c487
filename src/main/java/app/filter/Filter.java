package app.filter;

/**
 * Type of a filter; BaseFilter implements it.
 */
public interface Filter {}
