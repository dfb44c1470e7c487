/*
 * Holds one calendar from the provider as a plain value. Id, account name, display name, owner
 * account, type and primary flag are fixed by the constructor. Color, access level and selection
 * are set afterwards, and only these three change as a calendar is queried, overlaid with stored
 * choices, edited on the list screen and saved back.
 */
package app.calendar;

public class AccountDetails {
    private String accountName;
    private String displayName;
    private boolean selected;
    private String ownerAccount;
    private String accountType;
    private int id;
    private int color;
    private int accessLevel;
    /**
     * Set only by the constructor; no method reads it back.
     */
    private int primary;

    public AccountDetails(int id, String accountName, String displayName, String ownerAccount, String accountType, int primary) {
        this.id = id;
        this.accountName = accountName;
        this.displayName = displayName;
        this.ownerAccount = ownerAccount;
        this.accountType = accountType;
        this.primary = primary;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getColor() {
        return color;
    }

    public int getAccessLevel(){
        return accessLevel;
    }
    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setAccessLevel(int level){
        this.accessLevel = level;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Color, access level, owner-independent primary flag are left out, so two instances with
        // equal text can still differ in those fields.
        return "AccountDetails{" +
                "accountName='" + accountName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", ownerAccount='" + ownerAccount + '\'' +
                ", isSelected=" + selected +
                ", accontType='" + accountType + '\'' +
                ", id=" + id +
                '}';
    }
}
