/*
 * Holds an app's name, package, icon id and enabled flag.
 */
package com.branorix.bubblefication.Data;

public class AppInfo {
    public String AppName;
    public String DisplayAppPackage;
    public int AppIcon;
    public boolean Checked;
}
