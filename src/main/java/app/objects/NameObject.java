package app.objects;

/**
 * A name used as a dictionary key or value; two names are equal when their text is.
 */
public final class NameObject {
    public static final NameObject FILTER = new NameObject("Filter");

    private final String name;

    public NameObject(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameObject && name.equals(((NameObject) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
