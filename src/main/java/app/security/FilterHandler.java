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
     * Returns the handler registered for the filter name; throws, naming the filter, when there is none.
     */
    public SecurityHandler createHandler() throws IOException {
        if (securityHandler != null) {
            return securityHandler;
        }
        throw new IOException("No security handler for filter " + getFilterName());
    }
}
