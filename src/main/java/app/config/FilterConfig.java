package app.config;

/**
 * Configuration handed to a filter when it is built (BaseFilter(FilterConfig)).
 */
public interface FilterConfig {}
