package org.example.chease;

import android.content.Context;

/**
 * Simple data holder for a contact.
 * A contact has a name (string resource or raw name) and initials used as avatar.
 */
public class Contact {

    private final String id;          // unique contact id
    private final int nameResId;      // string resource with the contact's name
    private final String rawName;     // pre-resolved display name, if not using a resource
    private final String initials;    // avatar text (first letters of name)

    // optional contact card — user-entered professional info,
    // null unless the user fills it in
    private final String job;
    private final String company;
    private final String address;
    private final String phone;
    // kept as free text, not a number
    private final String age;

    Contact(String id, int nameResId, String initials) {
        this.id = id;
        this.nameResId = nameResId;
        this.initials = initials;
        this.rawName = null;
        this.job = null;
        this.company = null;
        this.address = null;
        this.phone = null;
        this.age = null;
    }

    Contact(String id, String rawName, String initials) {
        this(id, rawName, initials, null, null, null, null, null);
    }

    Contact(String id, String rawName, String initials,
            String job, String company, String address, String phone) {
        this(id, rawName, initials, job, company, address, phone, null);
    }

    Contact(String id, String rawName, String initials,
            String job, String company, String address, String phone, String age) {
        this.id = id;
        this.rawName = rawName;
        this.initials = initials;
        this.nameResId = 0;
        this.job = job;
        this.company = company;
        this.address = address;
        this.phone = phone;
        this.age = age;
    }

    public String getId() {
        return id;
    }

    public String getInitials() {
        return initials;
    }

    public String getRawName() {
        return rawName;
    }

    public String getJob() {
        return job;
    }

    public String getCompany() {
        return company;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getAge() {
        return age;
    }

    /** Resolves the display name using the given context. */
    public String getDisplayName(Context context) {
        if (rawName != null) {
            return rawName;
        }
        return context.getString(nameResId);
    }
}
