package app.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * A dictionary of values keyed by name.
 */
public class DictionaryObject {
    private final Map<NameObject, Object> items = new HashMap<>();

    public void setName(NameObject key, String value) {
        items.put(key, new NameObject(value));
    }

    /**
     * Returns the text of the name stored under key, or null when the key holds no name.
     */
    public String getNameAsString(NameObject key) {
        Object value = items.get(key);
        return value instanceof NameObject ? ((NameObject) value).getName() : null;
    }
}
