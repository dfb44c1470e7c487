package app.security;

import app.objects.DictionaryObject;
import app.objects.NameObject;

import java.io.IOException;

/**
 * Wraps a filter dictionary whose filter name is read from its FILTER entry.
 */
public class FilterHandler {
    private final DictionaryObject filter;

    public FilterHandler(DictionaryObject filter) {
        this.filter = filter;
        SecurityHandler securityHandler = SecurityRegistry.INSTANCE.getHandler(getFilterName());
    }

    public final String getFilterName() {
        return this.filter.getNameAsString(NameObject.FILTER);
    }

    /**
     * Always throws, naming the filter, and never returns a handler.
     */
    public SecurityHandler createHandler() throws IOException {
        throw new IOException("No security handler for filter " + getFilterName());
    }
}
