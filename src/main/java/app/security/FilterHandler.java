package app.security;

import app.objects.DictionaryObject;
import app.objects.NameObject;

import java.io.IOException;

/**
 * Wraps a filter dictionary whose filter name is read from its FILTER entry.
 */
public class FilterHandler {
    private final DictionaryObject filter;
    private final SecurityHandler securityHandler;

    public FilterHandler(DictionaryObject filter) {
        this.filter = filter;
        this.securityHandler = SecurityRegistry.INSTANCE.getHandler(getFilterName());
    }

    public final String getFilterName() {
        return this.filter.getNameAsString(NameObject.FILTER);
    }

    /**
     * The handler that the registry holds for the filter; throws, naming the filter, when it has none.
     */
    public SecurityHandler createHandler() throws IOException {
        if (securityHandler == null) {
            throw new IOException("No security handler for filter " + getFilterName());
        }
        return securityHandler;
    }
}
