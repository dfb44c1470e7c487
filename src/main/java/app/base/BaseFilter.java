/*
 * Abstract filter base; its public constructor takes a configuration and delegates to the private
 * no-argument constructor.
 */
package app.base;

import app.config.FilterConfig;

import app.filter.AbstractFilter;
import app.filter.Filter;

public abstract class BaseFilter extends AbstractFilter implements Filter {
    public BaseFilter(FilterConfig config) {
        this();
    }

    private BaseFilter() {}
}
