package nordevo.doctruyen.model;

/**
 * A comic with its cover url.
 */
public class HotModel extends SearchModel {
    private String icon;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
