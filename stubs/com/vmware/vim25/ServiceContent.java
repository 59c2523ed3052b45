// Replaces the VMware VI SDK binding (vim25), which no registry serves: data object.
package com.vmware.vim25;

/**
 * Only these members exist; the binding's ServiceContent also holds references such as
 * perfManager, fileManager and userDirectory, which have no accessors here.
 */
public class ServiceContent {
    private AboutInfo about;
    private ManagedObjectReference rootFolder;
    private ManagedObjectReference propertyCollector;
    private ManagedObjectReference sessionManager;
    private ManagedObjectReference eventManager;
    private ManagedObjectReference taskManager;
    private ManagedObjectReference searchIndex;
    private ManagedObjectReference licenseManager;
    private ManagedObjectReference authorizationManager;

    public AboutInfo getAbout() { return about; }
    public void setAbout(AboutInfo about) { this.about = about; }

    public ManagedObjectReference getRootFolder() { return rootFolder; }
    public void setRootFolder(ManagedObjectReference rootFolder) { this.rootFolder = rootFolder; }

    public ManagedObjectReference getPropertyCollector() { return propertyCollector; }
    public void setPropertyCollector(ManagedObjectReference propertyCollector) { this.propertyCollector = propertyCollector; }

    public ManagedObjectReference getSessionManager() { return sessionManager; }
    public void setSessionManager(ManagedObjectReference sessionManager) { this.sessionManager = sessionManager; }

    public ManagedObjectReference getEventManager() { return eventManager; }
    public void setEventManager(ManagedObjectReference eventManager) { this.eventManager = eventManager; }

    public ManagedObjectReference getTaskManager() { return taskManager; }
    public void setTaskManager(ManagedObjectReference taskManager) { this.taskManager = taskManager; }

    public ManagedObjectReference getSearchIndex() { return searchIndex; }
    public void setSearchIndex(ManagedObjectReference searchIndex) { this.searchIndex = searchIndex; }

    public ManagedObjectReference getLicenseManager() { return licenseManager; }
    public void setLicenseManager(ManagedObjectReference licenseManager) { this.licenseManager = licenseManager; }

    public ManagedObjectReference getAuthorizationManager() { return authorizationManager; }
    public void setAuthorizationManager(ManagedObjectReference authorizationManager) { this.authorizationManager = authorizationManager; }
}
