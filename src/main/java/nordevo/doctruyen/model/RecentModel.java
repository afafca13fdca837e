package nordevo.doctruyen.model;

/**
 * A recently read comic and the title of its last chapter read.
 */
public class RecentModel extends HotModel {
    private String titleChap;

    public String getTitleChap() {
        return titleChap;
    }

    public void setTitleChap(String titleChap) {
        this.titleChap = titleChap;
    }
}
