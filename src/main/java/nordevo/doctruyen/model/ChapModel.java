package nordevo.doctruyen.model;

import android.graphics.Bitmap;

/**
 * One chapter (title, url) with its comic's cover (icon url and decoded bmp), url and title.
 */
public class ChapModel extends HotModel {
    private Bitmap bmp;
    private String urlComic;
    private String titleComic;

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    public String getUrlComic() {
        return urlComic;
    }

    public void setUrlComic(String urlComic) {
        this.urlComic = urlComic;
    }

    public String getTitleComic() {
        return titleComic;
    }

    public void setTitleComic(String titleComic) {
        this.titleComic = titleComic;
    }
}
