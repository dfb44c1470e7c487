package app.dialogs;

/**
 * Abstract, so it is never instantiated and only holds a constant.
 */
public abstract class MigrationConstants {
    /**
     * Flag name matched by its exact text. Editing the string changes the key.
     */
    public static String migrationDone = "DBTOFILEMIGRATIONDONE";
}
