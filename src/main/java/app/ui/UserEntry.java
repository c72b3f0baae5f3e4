/*
 * Holds one message string in name, which UserListAdapter displays.
 */
package app.ui;

public class UserEntry {

    public String name;

    public UserEntry( long id, String name ) {
        super();
        this.name = name;
    }

}
