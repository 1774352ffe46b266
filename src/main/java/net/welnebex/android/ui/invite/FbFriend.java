/*
 * Holds one invite target: either a Facebook friend built from id, name and picture URL, or an
 * email-only contact. The selected flag records whether the target's row is checked in a friend
 * list, and is read back when invites are collected.
 */
package net.welnebex.android.ui.invite;

public class FbFriend {
    private long id;
    private String name = "";
    private String picture;
    private boolean selected = false;
    private String email = "";

    public boolean isFacebookFriend() {
        return facebookFriend;
    }

    public void setFacebookFriend(boolean facebookFriend) {
        this.facebookFriend = facebookFriend;
    }

    /**
     * Although this field is declared after the methods, its initializer runs before any
     * constructor body, so the value each constructor sets is the one that remains.
     */
    private boolean facebookFriend = false;

    public FbFriend(long id, String name, String picture) {
        setId(id);
        setName(name);
        setPicture(picture);
        setFacebookFriend(true);
    }

    /**
     * Email-only targets keep id 0, the default name and a null picture, and only the email is
     * filled in.
     */
    public FbFriend(String email) {
        setEmail(email);
        setFacebookFriend(false);
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPicture() {
        return picture;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
