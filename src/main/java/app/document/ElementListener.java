package app.document;

/**
 * Listener registered on an Element through Element.addListener.
 */
public interface ElementListener {}
