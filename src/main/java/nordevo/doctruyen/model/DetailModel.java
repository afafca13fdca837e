/*
 * Holds two strings for a detail view, an icon and a Decription, each read and set through a plain
 * getter and setter.
 */
package nordevo.doctruyen.model;

public class DetailModel {
    private String icon;

    public String getIcon() {
        return icon;
    }

    public String getDecription() {
        return Decription;
    }

    private String Decription;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setDecription(String decription) {
        Decription = decription;
    }
}
