/*
 * Declares one no-argument callback, onRefresh, returning nothing.
 */
package app.notes.ui;

interface RefreshListener {
    void onRefresh();
}
