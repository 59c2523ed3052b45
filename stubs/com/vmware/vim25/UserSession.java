// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Has no key field, unlike the binding's UserSession.
 */
public class UserSession {
    private String userName;
    private String fullName;
    private String locale;
    private java.util.Calendar lastActiveTime;
    private java.util.Calendar loginTime;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }

    public String getLocale() { return locale; }
    public void setLocale(String locale) { this.locale = locale; }

    public java.util.Calendar getLastActiveTime() { return lastActiveTime; }
    public void setLastActiveTime(java.util.Calendar lastActiveTime) { this.lastActiveTime = lastActiveTime; }

    public java.util.Calendar getLoginTime() { return loginTime; }
    public void setLoginTime(java.util.Calendar loginTime) { this.loginTime = loginTime; }
}
