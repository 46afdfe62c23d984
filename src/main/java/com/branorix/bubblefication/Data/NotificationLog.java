package com.branorix.bubblefication.Data;

/**
 * One logged notification; AppDb assigns Id and deletes rows by DateTime age.
 */
public class NotificationLog {
    public String AppName;
    public String Title;
    public String Header;
    public String Content;
    public String PackageName;
    public int Id;
    public int IconId;
    public long DateTime;
    public String BackgroundColour;
}
