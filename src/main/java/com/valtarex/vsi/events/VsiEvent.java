package com.valtarex.vsi.events;

import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.Calendar;

/**
 * VsiEvent is a class that is utilized to be able to return unsolicited events to Mirage. Unsolicited events are events
 * that are not asked for by the user.
 * <p>
 */
public class VsiEvent {
    /**
     * Null until setCreatedTime is called. The Calendar is stored as given, not copied.
     */
    private Calendar createdTime;

    private String userName;

    private String vmName;

    private String hostName;

    private String fromHostName;

    private String toHostName;

    private String ipAddress;

    private VSIConstantsInterface.VsiEventType eventType;

    private String reason;

    private String message;

    /**
     * unitOwnerId and ownerName start as empty strings; every other String field starts as null.
     */
    private String unitOwnerId = "";

    private String ownerName = "";

    /**
     * Stored by reference. Collectors pass a shared QueryObject, so later changes to it show
     * through this event.
     */
    private QueryObject queryObject;

    /**
     * Read and written through getOwnerAddress and setOwnerAddress, whose names differ from the
     * field's.
     */
    private String ownerIPAddress;

    private String operation;

    /**
     * A constant String that will be used as a prefix for debug traces
     */
    private static final String TRACE_CONTEXT = "VsiEvent::";

    /**
     * Default constructor.
     */
    public VsiEvent() {
        super();
        // dafult constructor.
    }

    /**
     * Constructs the VsiEvent object with a message
     * 
     * @param message
     *            The message associated with this event object.
     */
    public VsiEvent(String message) {
        super();
        // Only the message is set; every other field keeps its default.
        this.message = message;
    }

    /**
     * Returns the time the event was created.
     * 
     * @return The time this event was created.
     */
    public Calendar getCreatedTime() {
        return createdTime;
    }

    /**
     * Sets the time this event was created
     * 
     * @param createdTime
     *            The time this event was created.
     */
    public void setCreatedTime(Calendar createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Returns the user name that corrisponds to this event.
     * 
     * @return The user name that corrisponds to this event.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the user name that corrisponds to this event.
     * 
     * @param userName
     *            The user name that corrisponds to this event.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the VsiEventType of this event.
     * 
     * @return The VsiEventType of this event.
     */
    public VSIConstantsInterface.VsiEventType getEventType() {
        return eventType;
    }

    /**
     * Sets the VsiEventType of this event.
     * 
     * @param eventType
     *            The VsiEventType of this event.
     */
    public void setEventType(VSIConstantsInterface.VsiEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Returns the message associated with this event.
     * 
     * @return The message associated with this event.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the message associated with this event.
     * 
     * @param message
     *            The message associated with this event.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns the vmName of this event.
     * 
     * @return The vmName of this event.
     */
    public String getVmName() {
        return vmName;
    }

    /**
     * Sets the vmName of this event.
     * 
     * @param vmName
     *            The vmName of this event.
     */
    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    /**
     * Returns the fromhost name, which is used for when a vm is moved.
     * 
     * @return The fromhost name, which is used for when a vm is moved.
     */
    public String getFromHostName() {
        return fromHostName;
    }

    /**
     * Sets the fromhost name, which is used for when a vm is moved.
     * 
     * @param fromHostName
     *            The fromhost name, which is used for when a vm is moved.
     */
    public void setFromHostName(String fromHostName) {
        this.fromHostName = fromHostName;
    }

    /**
     * Returns the toHostName, which is used for when a vm is moved.
     * 
     * @return The toHostName, which is used for when a vm is moved.
     */
    public String getToHostName() {
        return toHostName;
    }

    /**
     * Sets the toHostName, which is used for when a vm is moved.
     * 
     * @param toHostName
     *            The toHostName, which is used for when a vm is moved.
     */
    public void setToHostName(String toHostName) {
        this.toHostName = toHostName;
    }

    /**
     * Returns the IP address of the event.
     * 
     * @return The IP address of the event.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets the IP address of the event.
     * 
     * @param ipAddress
     *            The IP address of the event.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Returns the reason a vm is in a state with a reason.
     * 
     * @return The reason a vm is in a state with a reason.
     */
    public String getReason() {
        return reason;
    }

    /**
     * Sets the reason a vm is in a state with a reason.
     * 
     * @param reason
     *            The reason a vm is in a state with a reason.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }
 
    @Override
    public String toString() {
        // eventType must be set before this is called, because it is dereferenced. The other
        // fields print as "null" when unset. Observables call this when they log each event.
        return eventType.toString()
                + ", UnitIP: " + ipAddress
                + ", UserName: " + userName
                + ", VMName: " + vmName
                + ", HostName: " + hostName
                + ", Reason: " + reason
                + ", MSG: " + message
                + ", QueryObject: " + queryObject;             
    }

    /**
     * Returns the host name of the event.
     * 
     * @return The host name of the event.
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * Sets the host name of the event.
     * 
     * @param hostName
     *            The host name of the event.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Returns the unitOwnerId of the unit that corrisponds to the owner of the task.
     * 
     * @return The unitOwnerId of the unit that corrisponds to the owner of the task.
     */
    public String getUnitOwnerId() {
        return unitOwnerId;
    }

    /**
     * Sets the unitOwnerId of the unit that corrisponds to the owner of the task.
     * 
     * @param unitOwnerId
     *            The unitOwnerId of the unit that corrisponds to the owner of the task.
     */
    public void setUnitOwnerId(String unitOwnerId) {
        this.unitOwnerId = unitOwnerId;
    }

    /**
     * Returns the ownerName of the task.
     * 
     * @return The ownerName of the task.
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Sets the ownerName of the task.
     * 
     * @param ownerName
     *            The ownerName of the task.
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Sets the ownerIPAddress
     * 
     * @param ip
     *            the ownerIPAddress
     */
    public void setOwnerAddress(String ip) {
        ownerIPAddress = ip;
    }

    /**
     * Gets the ownerIPAddress
     * 
     * @return String : the ownerIPAddress
     */
    public String getOwnerAddress() {
        return ownerIPAddress;
    }

    /**
     * Gets the queryObject
     * 
     * @return QueryObject : the queryObject of this event.
     */
    public QueryObject getQueryObject() {
        return queryObject;
    }

    /**
     * Sets the QueryObject.
     * 
     * @param queryObject
     *            the queryObject
     */
    public void setQueryObject(QueryObject queryObject) {
        this.queryObject = queryObject;
    }

    /**
     * Sets the operation
     * @param operation
     *            the operation
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Gets the operation
     * @return String
     *           the operation
     */
    public String getOperation(){
        return operation;
    }

   }
