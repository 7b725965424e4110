// Stand-in for the Zello push-to-talk SDK (com.zello.sdk), which is not served: a contact, filled by Sdk.
package com.zello.sdk;

public class Contact {
    String name;
    String displayName;
    ContactType type = ContactType.USER;
    ContactStatus status = ContactStatus.OFFLINE;
    int usersCount;
    int usersTotal;

    public Contact() {
    }

    public Contact(String name, ContactType type, ContactStatus status) {
        this.name = name;
        this.displayName = name;
        this.type = type;
        this.status = status;
    }

    void copyFrom(Contact c) {
        name = c == null ? null : c.name;
        displayName = c == null ? null : c.displayName;
        type = c == null ? ContactType.USER : c.type;
        status = c == null ? ContactStatus.OFFLINE : c.status;
        usersCount = c == null ? 0 : c.usersCount;
        usersTotal = c == null ? 0 : c.usersTotal;
    }

    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public ContactType getType() { return type; }
    public ContactStatus getStatus() { return status; }
    public int getUsersCount() { return usersCount; }
    public int getUsersTotal() { return usersTotal; }
}
