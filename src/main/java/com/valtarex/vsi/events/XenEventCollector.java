/*
 * Turns XenAPI change notifications for VMs, hosts, pools and tasks into VsiEvent objects and
 * hands each one to a XenEventObservable. The constructor logs in through the service manager,
 * builds the shared queryObject, opens a connection and session, registers for the four classes
 * and records the master host and a list of VM-to-host pairs. execute then loops until the thread
 * is interrupted; each pass checks server status and reports up/down transitions, then fetches the
 * next batch of events and passes each through createVsiEvent and processEvent. The fields
 * queryObject, migrateVm and slaveWVms are shared between passes, so the start of a pool migration
 * on a VM record is paired with the task that finishes it through migrateVm. After repeated
 * failures the collector logs out and re-initialises itself.
 */
package com.valtarex.vsi.events;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.collection.XenPoolCollector;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.XenServiceManager;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Event;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Task;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xmlrpc.XmlRpcException;

public class XenEventCollector extends EventCollector {
	// trace context
	private static final String TRACE_CONTEXT = "VSI-XenEventCollector::";

	// number of errors after which an error event is sent and the collector is re-initialised
	private static final int MAX_ERRORS = 5;

	private static final int SLEEP_TIME_AFTER_MAX_ERRORS = 30000;

	/**
	 * Besides event class simple names, keyed by the XenAPI class of an event record: processEvent
	 * gives a record that createVsiEvent leaves untyped the type mapped to its class, so a VM
	 * record that changed without a power operation goes out as RECORD.
	 */
	private static final HashMap<String, VSIConstantsInterface.VsiEventType> translationMap = new HashMap<String, VSIConstantsInterface.VsiEventType>();
	static {
		translationMap.put("VmResettingEvent",
				VSIConstantsInterface.VsiEventType.VM_RESETTING);
		translationMap.put("VmFailedToResetEvent",
				VSIConstantsInterface.VsiEventType.VM_RESET_FAILED);
		translationMap.put("VmPoweredOnEvent",
				VSIConstantsInterface.VsiEventType.VM_POWERED_ON);
		translationMap.put("VmFailedToPowerOnEvent",
				VSIConstantsInterface.VsiEventType.VM_POWER_ON_FAILED);
		translationMap.put("VmPoweredOffEvent",
				VSIConstantsInterface.VsiEventType.VM_POWERED_OFF);
		translationMap.put("VmFailedToPowerOffEvent",
				VSIConstantsInterface.VsiEventType.VM_POWER_OFF_FAILED);
		translationMap.put("VmSuspendedEvent",
				VSIConstantsInterface.VsiEventType.VM_SUSPENDED);
		translationMap.put("VmFailedToSuspendEvent",
				VSIConstantsInterface.VsiEventType.VM_SUSPEND_FAILED);
		translationMap.put("VmBeingMigratedEvent",
				VSIConstantsInterface.VsiEventType.VM_MIGRATING);
		translationMap.put("VmMigratedEvent",
				VSIConstantsInterface.VsiEventType.VM_MIGRATED);
		translationMap.put("VmBeingHotMigratedEvent",
				VSIConstantsInterface.VsiEventType.VM_HOT_MIGRATING);
		translationMap.put("VmFailedMigrateEvent",
				VSIConstantsInterface.VsiEventType.VM_MIGRATE_FAILED);
		
		translationMap.put("VmReconfiguredEvent",
				VSIConstantsInterface.VsiEventType.VM_CHANGED);
		translationMap.put("VmCreatedEvent",
				VSIConstantsInterface.VsiEventType.VM_CREATED);
		translationMap.put("VmRemovedEvent",
				VSIConstantsInterface.VsiEventType.VM_REMOVED);
		translationMap.put("VmBeingRelocatedEvent",
				VSIConstantsInterface.VsiEventType.VM_RELOCATING);
		translationMap.put("VmRelocatedEvent",
				VSIConstantsInterface.VsiEventType.VM_RELOCATED);
		translationMap.put("VmRelocateFailedEvent",
				VSIConstantsInterface.VsiEventType.VM_RELOCATE_FAILED);
		translationMap.put("HostRemovedEvent",
				VSIConstantsInterface.VsiEventType.HOST_REMOVED);
		translationMap.put("HostConnectedEvent",
				VSIConstantsInterface.VsiEventType.HOST_CONNECTED);
		translationMap.put("HostAddedEvent",
				VSIConstantsInterface.VsiEventType.HOST_ADDED);
		translationMap.put("VM", 
				VSIConstantsInterface.VsiEventType.RECORD);
	}

	private XenServiceManager srvMngr;
	private XenEventObservable observable;
	private int startLatency = 0;
	/**
	 * Built from the service manager's settings by initQueryObject; every event is given this same
	 * instance, and its unit name is overwritten for each event built.
	 */
	QueryObject queryObject;
	/**
	 * Describes the master host found during initialisation; its unit name is set only if a host's
	 * address matched, and execute reads that name for up/down events.
	 */
	QueryObject masterQo;
	/**
	 * Entries of the form "vmName:hostName", filled during initialisation and rebuilt after each
	 * successful pool migration; the master's VMs are added by both loops, so they appear twice.
	 */
	List slaveWVms = new ArrayList();
	/**
	 * Holds the source host name and then the VM name of the last VM seen with a POOL_MIGRATE
	 * operation; it is cleared when the migrate task succeeds.
	 */
	List migrateVm = new ArrayList();
	List listOfVms = new ArrayList();
    /**
     * Set to 1 after a status check that returns STATUS_OK and to 2 after one that throws; an up
     * or down event is sent only when it differs from prevState.
     */
    int currentState = 1;
    int prevState = 1;
    String vmHostName = "";
    String vmMigratingName = "";
    String hostMigratingName = "";


	/**
	 * Constructor.
	 * 
	 * @param srvMngr
	 *            the service manager that is managing this collector.
	 * @param observable
	 *            the observable that receives the collected events.
	 * @throws VsiException
	 */
	public XenEventCollector(XenServiceManager srvMngr,
			XenEventObservable observable) throws com.valtarex.vsi.common.VsiException {
		this.srvMngr = srvMngr;
		this.observable = observable;
		initCollector();
	}

	private void initCollector() throws VsiException {
		// If srvMngr is not logged in, then we can attempt to login
		// again.
		if (!srvMngr.isLogin()) {
			Trace.logInfo(TRACE_CONTEXT + "execute",
					"Attempting to re-login to system");
			srvMngr.login();
			Trace.logInfo(TRACE_CONTEXT + "execute", "Re-login Succeeded");
		}

		// Nothing is initialised unless the service manager reports a login; in that case
		// queryObject and the connection keep their earlier values.
		if (srvMngr.isLogin()) {
			clean(true);
			Trace.logInfo(TRACE_CONTEXT + " init collector",
					"srvMngr is logged in :" + srvMngr.isLogin());
			// queryObject must exist before the two calls below, which both read it.
			initQueryObject();
			initVMCollector();
			initEventCollector();
		}

	}

	/**
	 * Throws a VsiException with the general collection error code when srvMngr is null.
	 */
	private void initQueryObject() throws VsiException {
		if (srvMngr != null) {
			queryObject = new QueryObject(srvMngr.getType(), srvMngr.getPort(),
					srvMngr.getIp(), srvMngr.getProtocol(), srvMngr.getUser(),
					srvMngr.getPassword());
		} else {
			String error = "Xen Service Manager is null";
			Trace.logError(TRACE_CONTEXT + "initQueryObject", error);
			VsiException vsiException = new VsiException(error, VSIConstantsInterface.VSI_COLLECTION_GENERAL_ERROR);
			throw vsiException;

		}
	}

	private void initVMCollector() throws VsiException {

		Trace.logInfo(TRACE_CONTEXT + "initVMCollector",
				"Initializing VM Collector. ");

		new QueryWrapper(queryObject, srvMngr);
	}

	private void initEventCollector() throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "initEventCollector",
				"Initializing Event Collector. ");
		
		// The connection and session are stored on the service manager, and this one connection is
		// used for every query below.
		Connection xenConnection = ConnectionFactory
				.xenCreateConnection(queryObject);
		srvMngr.setConnection(xenConnection);
		srvMngr.setSession(ConnectionFactory.xenCreateSession(queryObject,
				xenConnection));
		// TreeSet keeps the class names sorted and without duplicates. The same four classes are
		// registered again by execute on its own connection.
		Set classesSet = new TreeSet();
		classesSet.add("VM");
		classesSet.add("Host");
		classesSet.add("Pool");
		classesSet.add("Task");

		// Any failure below is logged and swallowed, so construction still completes; slaveWVms
		// and listOfVms may then be only partly filled, and masterQo stays null if the host query
		// itself failed.
		try {
			Map<Host, Host.Record> hosts = Host.getAllRecords(xenConnection);
			// The master is the host whose address equals the configured address exactly. If none
			// matches this is null, and the master's name, id and VMs are left out.
			Host.Record masterHostRecord = getHostRecord(queryObject.getAddress(), hosts);
			masterQo = new QueryObject(srvMngr.getType(), srvMngr.getPort(),
					srvMngr.getIp(), srvMngr.getProtocol(), srvMngr.getUser(),
					srvMngr.getPassword());
            if (masterHostRecord != null)
                masterQo.setUnitName(masterHostRecord.nameLabel);

			Event.register(xenConnection, classesSet);

            String szMasterId = (masterHostRecord != null) ? masterHostRecord.uuid : null;
            
            masterQo.setObjectId(szMasterId);
			masterQo.setObjectType(VSIConstantsInterface.XEN_SERVER);
			masterQo.setAddress(srvMngr.getIp());
			
			
			masterQo.setPoolCollect(false);
			masterQo.setUserName(srvMngr.getUser());
			masterQo.setPassword(srvMngr.getPassword());

			// For each master VM, vmMigratingName is overwritten, so it ends holding the last name
			// visited, and listOfVms gets every name.
			Iterator itm = (masterHostRecord != null) ? masterHostRecord.residentVMs.iterator() : Collections.emptyIterator();
			while (itm.hasNext()) {
				VM masterVm = (VM) itm.next();
				VM.Record vmR = masterVm.getRecord(xenConnection);
                slaveWVms.add(vmR.nameLabel + ":" + masterHostRecord.nameLabel);
				vmMigratingName = vmR.nameLabel;
				listOfVms.add(vmR.nameLabel);
			}

			// Walks every host, the master included, adding one entry per resident VM.
			Iterator im = hosts.keySet().iterator();
			while (im.hasNext()) {
				Host slaveHost = (Host) im.next();
				Host.Record slaveR = slaveHost.getRecord(xenConnection);
				Iterator iv = slaveR.residentVMs.iterator();
				while (iv.hasNext()) {

					VM slaveVm = (VM) iv.next();
					VM.Record slaveVmR = slaveVm.getRecord(xenConnection);

                    slaveWVms.add(slaveVmR.nameLabel + ":" + slaveR.nameLabel);

				}
			}
		} catch (Types.BadServerResponse ex) {
			Trace.logError(TRACE_CONTEXT
					+ "init Event collector", "Bad server response" + ex);
		} catch (XmlRpcException ex) {
			Trace.logError(TRACE_CONTEXT, "VSI Exception" + ex);
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "initEventCollector",
					"Unable to get event information." + ex.toString());
		}

	}

	/**
	 * Builds a VsiEvent from one event record and sets its type only in the cases matched below.
	 * Any exception is logged, and the method returns the event built so far, or null if the
	 * failure came before it was created.
	 */
	private VsiEvent createVsiEvent(Event.Record eventRecord) {
		VsiEvent vsiEvent = null;
		VM.Record vmRecord = null;
		Host.Record hostRecord = null;
		Task.Record taskRecord = null;

		String unitName = "";
		String unit = "";
		String opStatus = "";
		VSIConstantsInterface.VsiEventType vsiEventType = null;
		String vmUuid = "";
		String hostUuid = "";
        String fromVmHostName = "";
        String toVmHostName = "";

		try {
			// The record class is compared case-insensitively, and the snapshot is cast to the
			// record type of that class.
			if (eventRecord.clazz.equalsIgnoreCase("vm")) {
				vmRecord = (VM.Record) eventRecord.snapshot;
				unitName = vmRecord.nameLabel;
				unit = "Virtual machine";
				Set vmOp = vmRecord.allowedOperations;
				Map currentOp = vmRecord.currentOperations;

				vmUuid = vmRecord.uuid;

				// The operations are tested in this order and the first match wins: a VM whose
				// current operations include both START and CLEAN_SHUTDOWN is reported as powered
				// off. If none matches, the type stays null.
				if (currentOp.values().contains(
						Types.VmOperations.CLEAN_SHUTDOWN)) {
					opStatus = "powered off";
					vsiEventType = VSIConstantsInterface.VsiEventType.VM_POWERED_OFF;
                } else if (currentOp.values().contains(Types.VmOperations.SUSPEND)) {
                    opStatus = "suspended";
                    vsiEventType = VSIConstantsInterface.VsiEventType.VM_SUSPENDED;
				} else if (currentOp.values().contains(Types.VmOperations.START)) {
					opStatus = "powered on";
					vsiEventType = VSIConstantsInterface.VsiEventType.VM_POWERED_ON;
				} else if (currentOp.values().contains(
						Types.VmOperations.CLEAN_REBOOT)) {
					opStatus = "reset";
					vsiEventType = VSIConstantsInterface.VsiEventType.VM_RESETTING;
				} else if (currentOp.values().contains(
						Types.VmOperations.RESUME)) {
					opStatus = "powered on";
					vsiEventType = VSIConstantsInterface.VsiEventType.VM_POWERED_ON;
				} else if (currentOp.values().contains(
						Types.VmOperations.HARD_SHUTDOWN)) {
					opStatus = "powered off";
					vsiEventType = VSIConstantsInterface.VsiEventType.VM_POWERED_OFF;
				} else if (currentOp.values().contains(
						Types.VmOperations.START_ON)) {
					opStatus = "powered on";
					vsiEventType = VSIConstantsInterface.VsiEventType.VM_POWERED_ON;
				} else if (currentOp.values().contains(
						Types.VmOperations.HARD_REBOOT)) {
					opStatus = "reset";
					vsiEventType = VSIConstantsInterface.VsiEventType.VM_RESETTING;
				} else if (currentOp.values().contains(
						Types.VmOperations.POOL_MIGRATE)) {
					// The migration starts on the source host: keep it and the VM name for the
					// migrate task's event.
					migrateVm.clear();
					// Each read of a host name here calls ConnectionFactory.xenCreateConnection
					// again.
					migrateVm.add(vmRecord.residentOn.getNameLabel(ConnectionFactory
							.xenCreateConnection(queryObject)));
					migrateVm.add(vmRecord.nameLabel);
				}
			} else if (eventRecord.clazz.equalsIgnoreCase("host")) {
				hostRecord = (Host.Record) eventRecord.snapshot;
				unitName = hostRecord.nameLabel;
				unit = "Host";
				Set hostOp = hostRecord.allowedOperations;
				Map currentOp = hostRecord.currentOperations;
				
				
				Trace.logInfo(TRACE_CONTEXT,
						"host current op is :" + currentOp);
				Trace.logInfo(TRACE_CONTEXT,
						"host allowed op is :" + hostOp);

				hostUuid = hostRecord.uuid;
				// An enabled host that allows PROVISION is reported as a soft reboot and a
				// disabled host as shut down. An enabled host without PROVISION keeps a null type,
				// and processEvent then drops it because the table has no HOST entry.
				if (hostRecord.enabled
						&& hostOp
								.contains(Types.HostAllowedOperations.PROVISION)) {
					vsiEventType = VSIConstantsInterface.VsiEventType.HOST_SOFT_REBOOT;
					opStatus = "rebooted";

				} else if (hostRecord.enabled == false) {
					vsiEventType = VSIConstantsInterface.VsiEventType.HOST_SHUTDOWN;
					opStatus = "shut down";
				}
			} else if (eventRecord.clazz.equalsIgnoreCase("task")) {
				taskRecord = (Task.Record) eventRecord.snapshot;
				// Only a pool-migrate task that is modified and has succeeded produces an event;
				// other task changes keep a null type. The task's resident host is taken as the
				// destination.
				if (taskRecord.nameLabel.equalsIgnoreCase("Async.VM.pool_migrate")
						&& eventRecord.operation == Types.EventOperation.MOD
						&& taskRecord.status == Types.TaskStatusType.SUCCESS) {
					toVmHostName = taskRecord.residentOn.getNameLabel(ConnectionFactory
							.xenCreateConnection(queryObject));
                    fromVmHostName = toVmHostName;
					opStatus = "migrated";
					vsiEventType = VSIConstantsInterface.VsiEventType.XEN_MIGRATED;
					// If no POOL_MIGRATE was seen on a VM record first, source and destination are
					// both the destination host and the unit name is that host's name.
					if (!migrateVm.isEmpty()) {
						fromVmHostName = (String) migrateVm.get(0);
						unitName = (String) migrateVm.get(1);
					}else{
						unitName = toVmHostName;
					}
					// Clears the pairing and rebuilds slaveWVms from the current host records, in
					// the same way as initEventCollector, with each record read going through a
					// new xenCreateConnection call.
					migrateVm.clear();
					slaveWVms.clear();
					Map<Host, Host.Record> hosts = Host.getAllRecords(ConnectionFactory
							.xenCreateConnection(queryObject));
					Host.Record masterHostRecord = getHostRecord(queryObject.getAddress(), hosts);
					Iterator itm = (masterHostRecord != null) ? masterHostRecord.residentVMs.iterator() : Collections.emptyIterator();
					while (itm.hasNext()) {
						VM masterVm = (VM) itm.next();
						VM.Record vmR = masterVm.getRecord(ConnectionFactory
								.xenCreateConnection(queryObject));
                        slaveWVms.add(vmR.nameLabel + ":" + masterHostRecord.nameLabel);
					}

					Iterator im = hosts.keySet().iterator();
					while (im.hasNext()) {
						Host slaveHost = (Host) im.next();
						Host.Record slaveR = slaveHost
								.getRecord(ConnectionFactory
										.xenCreateConnection(queryObject));
						Iterator iv = slaveR.residentVMs.iterator();
						while (iv.hasNext()) {

							VM slaveVm = (VM) iv.next();
							VM.Record slaveVmR = slaveVm
									.getRecord(ConnectionFactory
											.xenCreateConnection(queryObject));

                            slaveWVms.add(slaveVmR.nameLabel + ":" + slaveR.nameLabel);
						}
					}

				}

			}
			
			// The parts are separated by two spaces; for example, unit "Host", name "h1" and
			// status "shut down" give "Host  h1  shut down". For a pool record all three parts are
			// empty.
			final String unitMessage = unit + "  " + unitName + "  " + opStatus;
			final Calendar gc = new GregorianCalendar();
			gc.setTime(eventRecord.timestamp);

			vsiEvent = new VsiEvent();
			vsiEvent.setCreatedTime(gc);
			vsiEvent.setMessage(unitMessage);

			// Left unset when no case matched, so that processEvent can fill it from the table.
			if (vsiEventType != null) {
				vsiEvent.setEventType(vsiEventType);
			}

			
			vsiEvent.setQueryObject(queryObject);
			vsiEvent.setUserName(queryObject.getUserName());
			
			
			// The shared queryObject's unit name is set to this event's VM or host name. For a
			// task, the created time is replaced with the current time, reusing the same Calendar.
			if (vmRecord != null) {
				vsiEvent.setVmName(unitName);
				queryObject.setUnitName(vsiEvent.getVmName());
				vsiEvent.setUnitOwnerId(vmUuid);
			} else if (hostRecord != null) {
				vsiEvent.setHostName(unitName);
				queryObject.setUnitName(vsiEvent.getHostName());
				vsiEvent.setUnitOwnerId(hostUuid);
			} else if (taskRecord != null) {
				vsiEvent.setVmName(unitName);
				queryObject.setUnitName(vsiEvent.getVmName());
				gc.setTime(Calendar.getInstance().getTime());
				vsiEvent.setCreatedTime(gc);
			}

			vsiEvent.setUserName(queryObject.getUserName());

			if (vsiEventType != null) {
				if (vsiEventType.toString().equalsIgnoreCase(
						VSIConstantsInterface.VsiEventType.VM_MIGRATING
								.toString())) {
                    vsiEvent.setFromHostName(fromVmHostName);
                    vsiEvent.setToHostName(fromVmHostName);
                    vsiEvent.setHostName(fromVmHostName);      
				}
				// For XEN_MIGRATED the from host is the source kept in migrateVm, or the
				// destination when none was kept; both the to host and the host name are the
				// destination.
				if (vsiEventType.toString().equalsIgnoreCase(
						VSIConstantsInterface.VsiEventType.XEN_MIGRATED
								.toString())) {
                    vsiEvent.setFromHostName(fromVmHostName);
                    vsiEvent.setToHostName(toVmHostName);
                    vsiEvent.setHostName(toVmHostName);      
				} 
			}
		} catch (Exception ex) {
			Trace.logError(TRACE_CONTEXT + "CreateVsiEvent", " Exception"
					+ ex);

		}
		return vsiEvent;
	}

	private void processEvent(Event.Record eventRecord) {
		// An event goes out only if createVsiEvent or, failing it, the table for the record's
		// class gives it a type.
		Trace.logInfo(TRACE_CONTEXT + "process event ", " unit type is :"
				+ queryObject.getObjectType());
		// Example: a VM record with no matching operation comes back untyped; its class "vm"
		// upper-cases to "VM", so it is sent as RECORD. A Pool record, or a Task record other than
		// a finished pool migration, finds no entry and is not sent.
		VsiEvent vsiEvent = createVsiEvent(eventRecord);
		if (vsiEvent != null && vsiEvent.getEventType() == null) {
			vsiEvent.setEventType(translationMap.get(eventRecord.clazz.toUpperCase()));
		}
		if (vsiEvent != null && vsiEvent.getEventType() != null) {
			observable.setEvent(vsiEvent);
		}
	}

	/**
	 * Blanks the shared queryObject's unit name and stamps the current time; each of the three
	 * send methods below adds only the type.
	 */
	private VsiEvent getNewVsiEvent() {
		VsiEvent event = new VsiEvent();
		queryObject.setUnitName("");
		event.setQueryObject(queryObject);
		event.setCreatedTime(Calendar.getInstance());

		return event;
	}
	private void sendTimeoutEvent() {
		VsiEvent event = getNewVsiEvent();
		event.setEventType(VSIConstantsInterface.VsiEventType.EVENT_THREAD_TIMEOUT);

		observable.setEvent(event);
	}

	private void sendErrorEvent() {
		VsiEvent event = getNewVsiEvent();
		event.setEventType(VSIConstantsInterface.VsiEventType.EVENT_THREAD_ERROR);

		observable.setEvent(event);
	}

	private void sendRecoveredEvent() {
		VsiEvent event = getNewVsiEvent();
		event.setEventType(VSIConstantsInterface.VsiEventType.EVENT_THREAD_RECOVERED);

		observable.setEvent(event);
	}

	/**
	 * Records on the service manager whether the event collector is running: true during
	 * initialisation, false when execute returns.
	 */
	private void clean(boolean running) {
		if (srvMngr != null) {
			srvMngr.setEventCollectorRunning(running);
		}
	}
	 /**
	  * Returns the first host, in the map's iteration order, whose address equals ipAddress
	  * exactly; returns null if either argument is null or no host matches.
	  */
	 private Host.Record getHostRecord(String ipAddress, Map<Host, Host.Record> hosts) {
		 Host.Record retVal = null;
	        if(hosts != null && ipAddress != null){
	            for(Host.Record hostRecord : hosts.values()){
	                if(ipAddress.equals(hostRecord.address)){
	                    retVal = hostRecord;
	                    break;
	                }
	            }
	        }
	        return retVal;
	    }
	 

	/**
	 * Runs until the thread is interrupted. Each pass re-initialises if errors have built up,
	 * checks server status and reports a change, makes sure a registered connection exists, and
	 * then fetches and processes one batch of events. A pass whose batch goes through resets
	 * errorCount; a pass that throws raises it and drops the connection.
	 */
	@Override
	public void execute() {

		Connection xenConnection = null;
		boolean reached = false;
		int errorCount = 0;
		boolean trace = true;
		QueryObject statusQo = null;
		
		while (!reached) {
			try {
				// Thread.interrupted also clears the interrupt flag; the loop then exits and
				// clean(false) runs.
				if (Thread.interrupted()) {
					Trace.logInfo(TRACE_CONTEXT + "execute",
							"Thread was interrupted, will exit gracefully.");
					reached = true;
					break;
				} else {
					// The error event is sent once, on the pass where errorCount first equals
					// MAX_ERRORS. From then on every pass logs out and re-initialises until one
					// succeeds; for example, after five failed passes the sixth sends the event
					// and re-initialises, and if it fails too the seventh only re-initialises.
					if (errorCount == MAX_ERRORS) {
						sendErrorEvent();
						trace = false;
					}
					if (errorCount >= MAX_ERRORS) {
						try {
							srvMngr.logout();
							initCollector();
						} catch (VsiException vsie) {
							Trace.logInfo(TRACE_CONTEXT + "execute",
									"Re-init failed. Reason:"
											+ vsie.toString());
						}
					}
					try {

						Trace.logInfo(TRACE_CONTEXT + " execute", "current state is : " + currentState + " previous state is :" + prevState);
						// A new wrapper and pool collector are built on every pass from the
						// current queryObject.
						final QueryWrapper qw = new QueryWrapper(queryObject, srvMngr);
						XenPoolCollector xdc = new XenPoolCollector(qw);
						statusQo = xdc.getStatus();

						// A missing ROOT DEVICE property or a non-numeric value throws and is
						// handled below as the server being down. A status other than STATUS_OK
						// that throws nothing leaves the state unchanged and sends nothing.
						int status = Integer.parseInt(statusQo
		        				.getPropertyMap().getProperty("ROOT DEVICE").toString());
						if (status == VSIConstantsInterface.STATUS_OK) {
							Trace.logInfo(TRACE_CONTEXT + "execute", "xen server not down");
							// Host Up
			                currentState = 1;

			                // Both states start at 1, so the first successful check sends nothing;
			                // HOST_STARTED goes out only after an earlier pass found the server
			                // down.
			                if (currentState != prevState) {
			                	prevState = 1;
			                    final VsiEvent vsiEvent = new VsiEvent();
								queryObject.setUnitName(masterQo != null ? masterQo.getUnitName() : "");  // QueryObject has master host info
				                vsiEvent.setQueryObject(queryObject);
			                    vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.HOST_STARTED);
			                    vsiEvent.setCreatedTime(Calendar.getInstance());
			                    vsiEvent.setMessage("Host" + queryObject.getUnitName() + "is back up");
			                    vsiEvent.setUserName(queryObject.getUserName());
			                    
			                    observable.setEvent(vsiEvent);
			                    
			                }

						}
					 } catch (Exception vsie) {
			                Trace.logError("XenEventCollector::  execute",
		                	"Failed to retrieve status information for " + vsie);
			                Trace.logInfo(TRACE_CONTEXT + "execute", "xen server down");
			                
			                // Host down
			                currentState = 2;

			                // Sent once per transition: further failing checks keep both states at
			                // 2 and send no more events.
			                if (currentState != prevState) {
			                	prevState = 2;

			                    final VsiEvent vsiEvent = new VsiEvent();
								queryObject.setUnitName(masterQo != null ? masterQo.getUnitName() : "");  // QueryObject has master host info
				                vsiEvent.setQueryObject(queryObject);
			                    vsiEvent.setEventType(VSIConstantsInterface.VsiEventType.HOST_SHUTDOWN);
			                    vsiEvent.setCreatedTime(Calendar.getInstance());  
			                    vsiEvent.setMessage("Host" + queryObject.getUnitName() + "is shut down");
			                    vsiEvent.setUserName(queryObject.getUserName());

			                    
			                    observable.setEvent(vsiEvent);
			                }
			                
			            }
 
						// A connection and session are made and registered on the first pass and
						// again after a failure or re-initialisation, even if the status query
						// failed. A failure here falls to the outer catch.
						if (xenConnection == null) {
							xenConnection = ConnectionFactory
									.xenCreateConnection(queryObject);
							srvMngr.setConnection(xenConnection);
							srvMngr.setSession(ConnectionFactory
									.xenCreateSession(queryObject, xenConnection));
							Set classesSet = new TreeSet();
							classesSet.add("VM");
							classesSet.add("Host");
							classesSet.add("Pool");
							classesSet.add("Task");
							Event.register(xenConnection, classesSet);
						}
						// Fetches the next batch of events for the classes registered on this
						// connection; each record is logged and then converted.
						Iterator it = Event.next(xenConnection).iterator();

						while (it.hasNext()) {

							Event.Record eventRecord = (Event.Record) it.next();
							Trace.logInfo(TRACE_CONTEXT + "execute",
									"Event timestamp: " + eventRecord.timestamp);
							Trace.logInfo(TRACE_CONTEXT + "execute",
									"Event operation: "
											+ eventRecord.operation);
							Trace.logInfo(TRACE_CONTEXT + "execute",
									"Event snapshot: " + eventRecord.snapshot);
							Trace.logInfo(TRACE_CONTEXT + "execute",
									"Event class: "
											+ eventRecord.getClass()
													.getSimpleName());

							processEvent(eventRecord);

						}
						// Reached only when fetching and processing the batch threw nothing, so
						// one good pass clears the error count and stops the re-initialisation
						// above.
						errorCount = 0;
				}
			} catch (Types.BadServerResponse ex) {
				Trace.logError(XenEventCollector.TRACE_CONTEXT
						+ "execute", "Bad server response" + ex);
				errorCount++;
				// Dropping the connection makes the next pass create a new connection and session
				// and register again.
				xenConnection = null;

			} catch (XmlRpcException ex) {
				Trace.logError(XenEventCollector.TRACE_CONTEXT, "VSI Exception" + ex);
				errorCount++;
				xenConnection = null;
			} catch (Exception ex) {
				Trace.logError(TRACE_CONTEXT + "execute",
						"Unable to get event information."
								+ ex.toString());
				errorCount++;
				xenConnection = null;
			}
		}
		clean(false);

	}

}
