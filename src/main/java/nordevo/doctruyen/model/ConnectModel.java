package nordevo.doctruyen.model;

import java.io.Serializable;

/**
 * The config fetched at start: whether the app may show its pages, the ad ids, and the app that
 * the exit dialog promotes. It travels to MainActivity as the Intent extra "model".
 */
public class ConnectModel implements Serializable {
    private boolean show;
    private String appId;
    private String devId;
    private String icon;
    private String title;
    private String link;
    private String packagename;
    private String description;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
