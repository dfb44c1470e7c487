package app.document;

/**
 * A child of a Group (Group.addChild).
 */
public interface Node {}
