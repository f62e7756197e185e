package app.phonebook;

/**
 * Notified when a row of the contact list has been clicked.
 */
public interface ContactClickedListener {
    /**
     * paneId names the pane to show; the contact list passes 1.
     */
    void onContactClicked(int paneId);
}
