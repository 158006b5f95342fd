// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

/**
 * The setters only store here, while the gomobile binding of libbox also has getters for these
 * fields.
 */
public class ConnectionOwner {
    private int userId;
    private String userName;
    private String processPath;
    private String androidPackageName;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setProcessPath(String processPath) {
        this.processPath = processPath;
    }

    public void setAndroidPackageName(String androidPackageName) {
        this.androidPackageName = androidPackageName;
    }
}
