/*
 * Builds server-side event and task history collectors over a vSphere web-service connection,
 * reads each collector's latest page through the property collector, and converts every event or
 * task into a PropertyMap keyed by KeyNamesEnum keys. The constructor caches the manager
 * references first. A caller then creates a collector, builds a spec for it with createFilterSpec,
 * and passes that spec to getEventHistory or getTaskHistory. The instance holds at most one event
 * collector and one task collector, because each create call destroys the previous one. Label
 * tables fetched from the task and event managers turn raw keys into readable task names and event
 * categories.
 */
package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.utils.Validation;
import com.vmware.vim25.ArrayOfEvent;
import com.vmware.vim25.ArrayOfEventDescriptionEventDetail;
import com.vmware.vim25.ArrayOfTaskInfo;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskDescription;
import com.vmware.vim25.TaskEvent;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByEntity;
import com.vmware.vim25.TaskFilterSpecByTime;
import com.vmware.vim25.TaskFilterSpecRecursionOption;
import com.vmware.vim25.TaskFilterSpecTimeOption;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TaskReason;
import com.vmware.vim25.TaskReasonAlarm;
import com.vmware.vim25.TaskReasonSchedule;
import com.vmware.vim25.TaskReasonUser;
import com.vmware.vim25.VimPortType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Collector references are plain mutable fields, so every create and destroy call on one instance
 * replaces state that the history readers and later create calls depend on.
 */
public class VMwareHistoryCollector {
    private static final String TRACE_CONTEXT = "VSI-VMwareHistoryCollector::";

    /**
     * Connection port used for every remote call; the class never replaces it after construction.
     */
    protected VimPortType _service;
    /**
     * Service content from which the property collector, event manager and task manager references
     * are read in initialize.
     */
    protected ServiceContent _sic;

    /**
     * Property collector used to read the latest page in getEventHistory and getTaskHistory; the
     * descriptor lookups fetch it again from _sic instead.
     */
    protected ManagedObjectReference _propCol;
    protected ManagedObjectReference _eventManager;
    /**
     * Current event history collector on the server; null before the first create call and after
     * any destroy call.
     */
    protected ManagedObjectReference _eventHistoryCollector;

    protected ManagedObjectReference _taskManager;
    /**
     * Current task history collector on the server; null before the first create call and after
     * any destroy call.
     */
    protected ManagedObjectReference _taskHistoryCollector;

    /**
     * Runs initialize immediately, because the create and descriptor methods use the manager
     * fields and would pass null references without it.
     */
    public VMwareHistoryCollector(VimPortType service, ServiceContent sic) {
        this._sic = sic;
        this._service = service;
        initialize();
    }

    /**
     * Can be called again to re-read the manager references from _sic; it does not touch any
     * collector already created.
     */
    public void initialize() {
        _propCol = _sic.getPropertyCollector();
        _eventManager = _sic.getEventManager();
        _taskManager = _sic.getTaskManager();
    }

    /**
     * Builds an event filter from three optional criteria and replaces any existing event
     * collector with a new one. A null moref means events for all entities. The children flag
     * selects between the entity with its descendants and the entity alone. A null calendar means
     * no time limit. The new reference is stored in _eventHistoryCollector and also returned, so
     * it can be passed straight to createFilterSpec.
     */
    public ManagedObjectReference createEventHistoryCollector(ManagedObjectReference moref, int pageSize, Calendar calendar, boolean children) throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "createEventHistoryCollector", "About to create EventHistoryCollector.");
        EventFilterSpec eventFilter = new EventFilterSpec();

        // Keeps full messages in the results, which getEventHistory reads through
        // getFullFormattedMessage for EVENT_DESCRIPTION.
        eventFilter.setDisableFullMessage(false);

        if (moref != null) {
            EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
            entitySpec.setEntity(moref);
            if (children) {
                Trace.logInfo(TRACE_CONTEXT + "createEventHistoryCollector", "Will collect events about the entity and  its children");
                entitySpec.setRecursion(EventFilterSpecRecursionOption.all);
            } else {
                Trace.logInfo(TRACE_CONTEXT + "createEventHistoryCollector", "Will collect events about the entity ONLY and not its children");
                entitySpec.setRecursion(EventFilterSpecRecursionOption.self);
            }
            eventFilter.setEntity(entitySpec);
        } else {
            Trace.logInfo(TRACE_CONTEXT + "createEventHistoryCollector", "ManagedObjectReference is null, will not filter by Entity");
        }

        // Only an end time is set, so the collector covers every matching event created up to that
        // moment, with no lower bound.
        if (calendar != null) {
            EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
            timeSpec.setEndTime(calendar);
            eventFilter.setTime(timeSpec);
        } else {
            Trace.logInfo(TRACE_CONTEXT + "createEventHistoryCollector", "Calendar is null, will not filter by Date");
        }

        try {
            // The old collector is released first, so the server does not keep an unused collector
            // and the field always points at the newest one. If creation then fails, the field
            // stays null.
            destroyEventHistoryCollector();
            _eventHistoryCollector = _service.createCollectorForEvents(_eventManager, eventFilter);
            // A null result is treated as a failure just like a remote exception, so callers never
            // receive a null collector.
            if (_eventHistoryCollector == null) {
                String error = "Unable to createCollectorForEvents. ";
                Trace.logError(TRACE_CONTEXT + "createEventHistoryCollector", error);
                VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
                throw vsiException;
            } else {
                // The page-size call is best effort. Any exception, remote or runtime, is only
                // logged, and the collector is still returned with the server's default page size.
                try {
                    _service.setCollectorPageSize(_eventHistoryCollector, pageSize);
                    Trace.logInfo(TRACE_CONTEXT + "createEventHistoryCollector", "Set page size: " + pageSize);
                } catch (Exception e) {
                    Trace.logError(TRACE_CONTEXT + "createEventHistoryCollector",
                            " Call to setCollectorPageSize failed. Will use defult page size. ", e);
                }
            }
        } catch (RemoteException ex) {
            String error = "Exception attempting to createCollectorForEvents. " + ex.getMessage();
            Trace.logError(TRACE_CONTEXT + "createEventHistoryCollector", error, ex);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR,  ex);
            throw vsiException;
        }
        
        Trace.logInfo(TRACE_CONTEXT + "createEventHistoryCollector", "Returning _eventHistoryCollector");
        return _eventHistoryCollector;
    }

    /**
     * Can be called at any time, including twice in a row: a remote failure is only logged, and
     * the finally block always clears the field, so a second call only logs that there is nothing
     * to destroy.
     */
    public void destroyEventHistoryCollector() {
        try {
            if (_eventHistoryCollector != null) {
                Trace.logInfo(TRACE_CONTEXT + "destroyEventHistoryCollector", "About to destroyEventHistoryCollector");
                _service.destroyCollector(_eventHistoryCollector);
            } else {
                Trace.logInfo(TRACE_CONTEXT + "destroyEventHistoryCollector",
                        "eventHistoryCollector is NULL, will not attemp to destroy.");
            }
        } catch (RemoteException ex) {
            Trace.logError(TRACE_CONTEXT + "destroyEventHistoryCollector",
                    "Exception trying to destroyEventHistoryCollector. " + ex.getMessage(), ex);
        } finally {
            _eventHistoryCollector = null;
        }
    }

    /**
     * Mirrors destroyEventHistoryCollector for the task collector. Remote failures are logged and
     * swallowed, and the field is always cleared in finally.
     */
    public void destroyTaskHistoryCollector() {
        try {
            if (_taskHistoryCollector != null) {
                Trace.logInfo(TRACE_CONTEXT + "destroyTaskHistoryCollector", "About to destroyTaskHistoryCollector");
                _service.destroyCollector(_taskHistoryCollector);
            } else {
                Trace.logInfo(TRACE_CONTEXT + "destroyTaskHistoryCollector",
                        "taskHistoryCollector is NULL, will not attemp to destroy.");
            }
        } catch (RemoteException ex) {
            Trace.logError(TRACE_CONTEXT + "destroyEventHistoryCollector",
                    "Exception trying to destroyTaskHistoryCollector. " + ex.getMessage(), ex);
        } finally {
            _taskHistoryCollector = null;
        }
    }

    /**
     * Builds a task filter and replaces any existing task collector. Unlike the event variant, an
     * entity filter always uses self recursion, so tasks on child entities of moref are not
     * included. A null moref or null calendar drops that criterion.
     */
    public ManagedObjectReference createTaskHistoryCollector(ManagedObjectReference moref, int pageSize, Calendar calendar)
            throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "createTaskHistoryCollector", "About to create TaskHistoryCollector.");

        TaskFilterSpec taskFilter = new TaskFilterSpec();

        if (moref != null) {
            TaskFilterSpecByEntity entitySpec = new TaskFilterSpecByEntity();
            entitySpec.setEntity(moref);
            entitySpec.setRecursion(TaskFilterSpecRecursionOption.self);
            taskFilter.setEntity(entitySpec);
        } else {
            Trace.logInfo(TRACE_CONTEXT + "createTaskHistoryCollector", "ManagedObjectReference is null, will not filter by Entity");
        }

        if (calendar != null) {
            TaskFilterSpecByTime timeSpec = new TaskFilterSpecByTime();
            // The time limit applies to the queued time, so a task queued before the calendar
            // value is included even if it started or completed later.
            timeSpec.setTimeType(TaskFilterSpecTimeOption.queuedTime);
            timeSpec.setEndTime(calendar);
            taskFilter.setTime(timeSpec);
        } else {
            Trace.logInfo(TRACE_CONTEXT + "createTaskHistoryCollector", "Calendar is null, will not filter by Queue Date");
        }

        try {
            // The previous task collector is released before the new one is requested. If creation
            // then fails, _taskHistoryCollector remains null.
            destroyTaskHistoryCollector();
            _taskHistoryCollector = _service.createCollectorForTasks(_taskManager, taskFilter);
            if (_taskHistoryCollector == null) {
                String error = "Unable to createTaskHistoryCollector. ";
                Trace.logError(TRACE_CONTEXT + "createTaskHistoryCollector", error);
                VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
                throw vsiException;
            } else {
                // As with events, a failed page-size call is logged and ignored, and the collector
                // keeps the server default.
                try {
                    _service.setCollectorPageSize(_taskHistoryCollector, pageSize);
                    Trace.logInfo(TRACE_CONTEXT + "createTaskHistoryCollector", "Set page size: " + pageSize);
                } catch (Exception e) {
                    Trace.logError(TRACE_CONTEXT + "createTaskHistoryCollector",
                            " Call to setCollectorPageSize failed. Will use defult page size. ", e);
                }
            }
        } catch (RemoteException ex) {
            String error = "Exception attempting to createTaskHistoryCollector. " + ex.getMessage();
            Trace.logError(TRACE_CONTEXT + "createTaskHistoryCollector", error, ex);
            VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        return _taskHistoryCollector;
    }

    /**
     * Requests only the collector's latestPage property, with an empty selection set so the
     * property collector does not traverse to other objects. The property type comes from the
     * reference itself, so the same method serves both event and task collectors. The argument
     * must not be null, because its type is read immediately.
     */
    public PropertyFilterSpec createFilterSpec(ManagedObjectReference historyCollector) {
        Trace.logInfo(TRACE_CONTEXT + "createFilterSpec", "About to createFilterSpec for: " + historyCollector.getType());

        PropertySpec propSpec = new PropertySpec();
        propSpec.setAll(new Boolean(false));
        propSpec.setPathSet(new String[] { "latestPage" });
        propSpec.setType(historyCollector.getType());
        PropertySpec[] propSpecAry = { propSpec };

        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(historyCollector);
        objSpec.setSkip(new Boolean(false));
        objSpec.setSelectSet(new SelectionSpec[] {});
        ObjectSpec[] objSpecAry = { objSpec };

        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setPropSet(propSpecAry);
        spec.setObjectSet(objSpecAry);

        return spec;
    }

    /**
     * Reads selected properties of a single managed object in one retrieveProperties call. A null
     * mobj returns an empty array without any remote call. A null server result is also turned
     * into an empty array, so callers can test the length instead of checking for null.
     */
    public ObjectContent[] getObjectProperties(ManagedObjectReference collector, ManagedObjectReference mobj, String[] properties)
            throws VsiException {
        ObjectContent[] ocs = null;

        if (mobj == null) {
            Trace.logInfo(TRACE_CONTEXT + "getObjectProperties", "ManagedObjectReference is null. Will return empty ObjectContent[] ");
            return new ObjectContent[0];
        }

        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setPropSet(new PropertySpec[]{ new PropertySpec() });
        // When no property names are given, the all flag is true and every property is returned.
        // For example, new String[] { "description" } sets the flag to false and returns only that
        // path.
        spec.getPropSet(0).setAll(new Boolean(properties == null || properties.length == 0));
        spec.getPropSet(0).setType(mobj.getType());
        spec.getPropSet(0).setPathSet(properties);

        spec.setObjectSet(new ObjectSpec[]{ new ObjectSpec() });
        spec.getObjectSet(0).setObj(mobj);
        spec.getObjectSet(0).setSkip(Boolean.FALSE);

        try {
            // A remote failure is wrapped in a VsiException with the general collection error
            // code, which propagates to callers such as getTasksDescriptor.
            ocs = _service.retrieveProperties(collector, new PropertyFilterSpec[] { spec });
        } catch (RemoteException ex) {
            String error = "Exception attempting to retrive properties from VMware System. " + ex.getMessage();
            Trace.logError(TRACE_CONTEXT + "getObjectProperties", error, ex);
            VsiException vsiException = new VsiException(error, 
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        if (ocs == null) {
            Trace.logInfo(TRACE_CONTEXT + "getObjectProperties", "Nothing was retrived. Will return empty ObjectContent[] ");
            ocs = new ObjectContent[0];
        }

        return ocs;
    }

    /**
     * Maps each task method key from the task manager's description.methodInfo to its
     * ElementDescription, so descriptionId values on TaskInfo can be turned into labels. A remote
     * failure in getObjectProperties propagates. An empty result or a wrong value type only yields
     * an empty map.
     */
    private HashMap getTasksDescriptor() throws VsiException {
        ObjectContent[] ocs = getObjectProperties(_sic.getPropertyCollector(), _taskManager, new String[] { "description" });
        TaskDescription tasksDescription = null;
        HashMap taskDescriptor = new HashMap();

        if (Validation.isListValid(ocs)) {
            try {
                // Only the first object's first property is used, since exactly one object and one
                // path were requested. A cast failure is logged and leaves tasksDescription null.
                tasksDescription = (TaskDescription)ocs[0].getPropSet(0).getVal();
            } catch (Exception e) {
                Trace.logError(TRACE_CONTEXT + "getTasksDescriptor",
                                "Unable to getTasksDescriptor. Will return empty map ", e);
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getTasksDescriptor",
                    "Unable to getTasksDescriptor. Will return empty map ");
        }

        if (tasksDescription != null) {
            ElementDescription[] elementDescArray = tasksDescription.getMethodInfo();
            // Keys are unique in a HashMap, so if a key repeated, the later entry would replace
            // the earlier one.
            for (ElementDescription ed : elementDescArray) {
                taskDescriptor.put(ed.getKey(), ed);
            }
        } else {
            Trace.logError(TRACE_CONTEXT + "getTasksDescriptor", "Nothing was retrived. Will return empty map ");
        }

        return taskDescriptor;
    }

    /**
     * Maps each event type key from the event manager's description.eventInfo to its detail.
     * Unlike getTasksDescriptor, every failure is caught here, remote ones included, so event
     * history is still collected without categories.
     */
    private Hashtable getEventDescriptor() throws VsiException {
        Hashtable eventDetail = new Hashtable();
        try {
            ObjectContent[] oc = getObjectProperties(_sic.getPropertyCollector(), _sic.getEventManager(), new String[] {"description.eventInfo"});
            ArrayOfEventDescriptionEventDetail aed = (ArrayOfEventDescriptionEventDetail) oc[0].getPropSet(0).getVal();
            EventDescriptionEventDetail[] eventDetails = aed.getEventDescriptionEventDetail();

            for (int i = 0; i < eventDetails.length; i++) {
                eventDetail.put(eventDetails[i].getKey(), eventDetails[i]);
            }
        } catch (Exception e) {
            Trace.logError(TRACE_CONTEXT + "getEventHistory", "Unable to get Event descriptor. Will create empty map ", e);
        }
        
        return eventDetail;
    }

    /**
     * Reads the latest page of the collector named in spec and returns one PropertyMap per event
     * in page order. A first pass records each TaskEvent's TaskInfo by chain id. A second pass
     * fills description, time, category and user for every event, and adds task name and target
     * when the event's chain id matches a recorded task. A missing or unreadable page gives an
     * empty list.
     */
    public ArrayList<PropertyMap> getEventHistory(PropertyFilterSpec spec) throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "getEventHistory", "About to get EventHistory.");
        
        ArrayList<PropertyMap> eventsList = new ArrayList<PropertyMap>();
        HashMap tasksDescriptor = new HashMap();
        HashMap<Integer, TaskInfo> tasks = new HashMap<Integer, TaskInfo>();
        // Event categories are fetched before the page is read; a failure there only leaves
        // EVENT_TYPE unset.
        Hashtable eventDetail = getEventDescriptor();
        Event[] events = null;
        
        ObjectContent[] objectContents;
        try {
            objectContents = _service.retrieveProperties(_propCol, new PropertyFilterSpec[] { spec });
        } catch (RemoteException ex) {
            String error = "Exception attempting to getEventHistory. Unable to retrive latest page. ";
            Trace.logError(TRACE_CONTEXT + "getEventHistory", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(), VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        if (Validation.isListValid(objectContents)) {
            try {
                ArrayOfEvent aoe = (ArrayOfEvent)objectContents[0].getPropSet(0).getVal();
                events = aoe.getEvent();
            } catch (Exception e) {
                Trace.logError(TRACE_CONTEXT + "getEventHistory", "Unable to get Events. ", e);
            }

            if (Validation.isListValid(events)) {
                for (Event event : events) {
                    // If two TaskEvents share a chain id, the later one in the page replaces the
                    // earlier TaskInfo in the map.
                    if (event instanceof TaskEvent) {
                        TaskEvent tEvent = (TaskEvent) event;
                        tasks.put(tEvent.getChainId(), tEvent.getInfo());
                    }
                }

                // Task labels are fetched only when the page holds at least one TaskEvent, which
                // avoids a remote call for pages with none.
                if (!tasks.isEmpty()) {
                    tasksDescriptor = getTasksDescriptor();
                }

                for (Event event : events) {
                    PropertyMap propertyMap = new PropertyMap();
                    int chainId = event.getChainId();

                    propertyMap.setProperty(KeyNamesEnum.EVENT_DESCRIPTION.getKey(), event.getFullFormattedMessage());
                    propertyMap.setProperty(KeyNamesEnum.EVENT_TIME.getKey(), event.getCreatedTime());
                    // The lookup key is the Java simple class name of the event object. For an
                    // event whose class is named X, the key is "X", and EVENT_TYPE is set only if
                    // the event description table has that key.
                    EventDescriptionEventDetail detail = (EventDescriptionEventDetail) eventDetail.get(event.getClass().getSimpleName());
                    if (detail != null) {
                        propertyMap.setProperty(KeyNamesEnum.EVENT_TYPE.getKey(), detail.getCategory());
                    }
                    propertyMap.setProperty(KeyNamesEnum.EVENT_USER.getKey(), event.getUserName());

                    // Any event in the same chain as a task event gets the task fields. For
                    // example, if a TaskEvent with chain id 42 is followed by another event with
                    // chain id 42, both maps carry that task's target entity name.
                    if (tasks.containsKey(chainId)) {
                        TaskInfo tInfo = tasks.get(chainId);
                        // When the descriptionId has no label, TASK_NAME is simply left out while
                        // TASK_TARGET is still set.
                        ElementDescription taskDesc = (ElementDescription) tasksDescriptor.get(tInfo.getDescriptionId());
                        if (taskDesc != null) {
                            propertyMap.setProperty(KeyNamesEnum.TASK_NAME.getKey(), taskDesc.getLabel());
                        }
                        propertyMap.setProperty(KeyNamesEnum.TASK_TARGET.getKey(), tInfo.getEntityName());
                    }

                    eventsList.add(propertyMap);
                }
                
                Trace.logInfo(TRACE_CONTEXT + "getEventHistory", "A total of " + eventsList.size() + " Events were collected.");
            } else {
                Trace.logInfo(TRACE_CONTEXT + "getEventHistory", "No events found. " + 
                        "Will return an empty list");
            }
        } else {
            Trace.logInfo(TRACE_CONTEXT + "getEventHistory", "No events found. Will return an empty list");
        }

        return eventsList;
    }

    /**
     * Reads the latest page of the task collector named in spec and returns one PropertyMap per
     * TaskInfo, holding status, label, target, the three timestamps, an error message for failed
     * tasks and the initiator. Task labels are fetched before the page read, so a remote failure
     * there ends the call before any task is retrieved.
     */
    public ArrayList<PropertyMap> getTaskHistory(PropertyFilterSpec spec) throws VsiException {
        Trace.logInfo(TRACE_CONTEXT + "getTaskHistory", "About to get TaskHistory.");
        
        ArrayList<PropertyMap> tasksList = new ArrayList<PropertyMap>();

        HashMap tasksDescriptor = getTasksDescriptor();
        TaskInfo[] tasks = null;

        ObjectContent[] objectContents;
        try {
            objectContents = _service.retrieveProperties(_propCol, new PropertyFilterSpec[] { spec });
        } catch (RemoteException ex) {
            String error = "Exception attempting to getTaskHistory. Unable to retrive latest page. ";
            Trace.logError(TRACE_CONTEXT + "getTaskHistory", error, ex);
            VsiException vsiException = new VsiException(error + ex.getMessage(),
                    VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR, ex);
            throw vsiException;
        }

        if (Validation.isListValid(objectContents)) {
            try {
                // A cast or null-value failure is logged and leaves tasks null, which then
                // produces an empty list.
                ArrayOfTaskInfo aoti = (ArrayOfTaskInfo)objectContents[0].getPropSet(0).getVal();
                tasks = aoti.getTaskInfo();
            } catch (Exception e) {
                Trace.logError(TRACE_CONTEXT + "getTaskHistory", "Unable to get Tasks. ", e);
            }

            if (Validation.isListValid(tasks)) {
                for (TaskInfo taskInfo : tasks) {
                    PropertyMap propertyMap = new PropertyMap();
                    TaskInfoState state = taskInfo.getState();

                    propertyMap.setProperty(KeyNamesEnum.TASK_STATUS.getKey(), state.toString());
                    // Labels come from the descriptor map keyed by descriptionId; an unknown id
                    // leaves TASK_NAME unset.
                    ElementDescription taskDesc = (ElementDescription) tasksDescriptor.get(taskInfo.getDescriptionId());
                    if (taskDesc != null) {
                        propertyMap.setProperty(KeyNamesEnum.TASK_NAME.getKey(), taskDesc.getLabel());
                    }
                    propertyMap.setProperty(KeyNamesEnum.TASK_TARGET.getKey(), taskInfo.getEntityName());
                    propertyMap.setProperty(KeyNamesEnum.TASK_QUEUE_TIME.getKey(), taskInfo.getQueueTime());
                    propertyMap.setProperty(KeyNamesEnum.TASK_START_TIME.getKey(), taskInfo.getStartTime());
                    propertyMap.setProperty(KeyNamesEnum.TASK_END_TIME.getKey(), taskInfo.getCompleteTime());

                    Trace.logInfo(TRACE_CONTEXT + "getTaskHistory", "TaskInfoState");
                    // The error message is read only for tasks in the error state. If reading it
                    // throws, the failure is logged and TASK_ERROR_MSG is left out of that map.
                    if (TaskInfoState.error != null && TaskInfoState.error.equals(state)) {
                        try {
                            propertyMap.setProperty(KeyNamesEnum.TASK_ERROR_MSG.getKey(), taskInfo.getError().getLocalizedMessage());
                        } catch (Exception e) {
                            Trace.logError(TRACE_CONTEXT + "getTaskHistory", "Exception setting TASK_ERROR_MSG.  Exception:" + e.toString());
                        }
                    }
                    
                    // The initiator defaults to an empty string, so every map has TASK_INITIATOR
                    // even when the reason is null or of another type. A user reason gives the
                    // user name, an alarm reason gives the alarm name, and a schedule reason gives
                    // the scheduled task's name.
                    String initiator = "";
                    TaskReason taskReason = taskInfo.getReason();
                    if (taskReason instanceof TaskReasonUser) {
                        TaskReasonUser reason = (TaskReasonUser) taskReason;
                        initiator = reason.getUserName();
                    } else if (taskReason instanceof TaskReasonAlarm) {
                        TaskReasonAlarm reason = (TaskReasonAlarm) taskReason;
                        initiator = reason.getAlarmName();
                    } else if (taskReason instanceof TaskReasonSchedule) {
                        TaskReasonSchedule reason = (TaskReasonSchedule) taskReason;
                        initiator = reason.getName();
                    }
                    propertyMap.setProperty(KeyNamesEnum.TASK_INITIATOR.getKey(), initiator);

                    tasksList.add(propertyMap);
                }
                
                Trace.logInfo(TRACE_CONTEXT + "getTaskHistory", "A total of " + tasksList.size() 
                        + " Tasks were collected.");
            } else {
                Trace.logInfo(TRACE_CONTEXT + "getTaskHistory",
                        "No tasks found. Will return an empty list");
            }
        } else {
            Trace.logInfo(TRACE_CONTEXT + "getTaskHistory", "No tasks found. Will return an empty list");
        }

        return tasksList;
    }
}
