package nordevo.doctruyen.model;

import android.graphics.Bitmap;

/**
 * A downloaded chapter: its title, the folder its images are saved in and the comic's cover.
 */
public class DLChapModel {
    private String title;
    private String path;
    private Bitmap bmp;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }
}
