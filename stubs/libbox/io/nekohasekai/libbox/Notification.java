// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

public class Notification {
    private final String title;

    public Notification(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
