/*
 * Holds one app-list entry whose three field names are the JSON keys that the tests read back:
 * name, packages and notify.
 */
package com.lg.flutter_installapk_plugin;

/**
 * One entry of the app list that androidGetAllInstallApps replies as JSON: its label, its package
 * name and whether it is in the notification white list.
 */
public class AppInfo {
    private String name;
    private String packages;
    private boolean notify;

    public AppInfo(String name, String packages, boolean notify) {
        this.name = name;
        this.packages = packages;
        this.notify = notify;
    }

    public String getPackages() {
        return packages;
    }

    /**
     * notify can change after construction, so an entry can be marked as white-listed later.
     */
    public void setNotify(boolean notify) {
        this.notify = notify;
    }
}
