package app.document;

/**
 * Listener registered on a Document through Document.addListener.
 */
public interface DocumentListener {}
