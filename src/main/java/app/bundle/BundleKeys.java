package app.bundle;

/**
 * The material that a Document or an Element is drawn with; the document model only stores it.
 */
public class BundleKeys {}
