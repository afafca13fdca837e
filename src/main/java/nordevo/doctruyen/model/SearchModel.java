package nordevo.doctruyen.model;

/**
 * A title and the url it opens. The other list models add their own fields to it.
 */
public class SearchModel {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
