package com.valtarex.vsi.collection;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.common.ConnectionFactory;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.XenServiceManager;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.events.XenEventObservable;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.Types.VmOperations;
import com.xensource.xenapi.VM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Validates a requested Xen operation on the caller's thread, then queues it so that WorkerThreads
 * perform it against the server. Failures on either side are published as VsiEvents through
 * XenEventObservable.
 */
public class XenActionPerformer extends ActionPerformer {

	private static final String TRACE_CONTEXT = "VSI-XenActionPerformer::";
	//Max amount of pending tasks to wait for before spawning another thread
	private static final int THRESHOLD = 5;

	//allows to queue requests of performing actions in separate thread
	static WorkerThread m_workerThread = null;

	//additional worker, started when the queue grows beyond THRESHOLD
	static WorkerThread m_extraWorkerThread = null;

	/**
	 * Sends error events
	 *
	 *@param qw
	 *           the query wrapper
	 *@param operation
	 *           the performed operation
	 *@param error
	 *           the error code
	 *
	 *
	 */
	private void sendErrorEvent(QueryWrapper qw, VsiOperationType operation,
			int error) {
		// eventType stays null when the branch below has no case for the operation, and then no
		// event is sent. For example, a force shutdown that reaches the default branch publishes
		// nothing.
		VsiEventType eventType = null;
		String szOperation = "";

		// Code 21 always yields VM_INVALID_STATE. Operations with no case here, such as the force
		// operations, get an empty operation text.
		if (error == 21) {
			eventType = VsiEventType.VM_INVALID_STATE;

			//Set appropriate operation type
			switch (operation) {
			case OPERATION_TURN_ON_VM:
				szOperation = "Power on";
				break;
			case OPERATION_TURN_OFF_VM:
				szOperation = "Power off";
				break;
			case OPERATION_SUSPEND_VM:
				szOperation = "Suspend";
				break;
			case OPERATION_RESET_VM:
				szOperation = "Reset";
				break;
			case OPERATION_SOFT_REBOOT_HOST:
				szOperation = "Soft Reboot";
				break;
			case OPERATION_HARD_REBOOT_HOST:
				szOperation = "hard Reboot";
				break;
			case OPERATION_RENAME_VM:
				szOperation = "VM Rename";
				break;
			}

		} else if (error == 26) {
			eventType = VsiEventType.VM_OPERATION_IN_PROGRESS;
			QueryObject qo = qw.getQueryObject();

			// The operation text is the first value the HashMap iterates. With several operations
			// in progress, which one is named follows hash order. An empty map leaves the text
			// empty.
			if (qo.getPropertyMap().containsKey(
					"ROOT DEVICE OPERATIONS")) {

				HashMap hMap = (HashMap) qo.getPropertyMap().getProperty(
						"ROOT DEVICE OPERATIONS");
				Iterator it = hMap.values().iterator();
				if (it.hasNext()) {
					szOperation = ((VmOperations) it.next()).toString()
							.toLowerCase();
				}

			}
		} else {
			//default event setting when no error codes were specified.
			switch (operation) {
			case OPERATION_TURN_ON_VM:
				eventType = VsiEventType.VM_POWER_ON_FAILED;
				break;
			case OPERATION_TURN_OFF_VM:
				eventType = VsiEventType.VM_POWER_OFF_FAILED;
				break;
			case OPERATION_SUSPEND_VM:
				eventType = VsiEventType.VM_SUSPEND_FAILED;
				break;
			case OPERATION_RESET_VM:
				eventType = VsiEventType.VM_RESET_FAILED;
				break;
			case OPERATION_SOFT_REBOOT_HOST:
				eventType = VsiEventType.HOST_SOFT_REBOOT_FAILED;
				break;
			case OPERATION_HARD_REBOOT_HOST:
				eventType = VsiEventType.HOST_HARD_REBOOT_FAILED;
				break;
			case OPERATION_RENAME_VM:
				eventType = VsiEventType.VM_RENAME_FAILED;
				break;
			}
		}
		if (eventType != null) {

			VsiEvent event = new VsiEvent();
			event.setEventType(eventType);
			event.setQueryObject(qw.getQueryObject());
			event.setCreatedTime(Calendar.getInstance());
			event.setVmName(null);
			event.setHostName(null);
			event.setUnitOwnerId(qw.getQueryObject().getObjectId());
			// The reason is the numeric code with a prefix: 26 gives "VSI26" and -1 gives "VSI-1".
			event.setReason("VSI" + error);
			event.setOperation(szOperation);
			XenEventObservable.getInstance().setEvent(event);
		}
	}

	/**
	 * Checks unit is placed in valid power state and no operational conflicts exist.
	 * Issues event or throws VSI exception depending on validation results.
	 *
	 *@param qw
	 *           the query wrapper
	 *@param operation
	 *           the reuested operation
	 *
	 *@exception VsiException
	 *               Exception thrown whenever the validation fails
	 */
	private void validateOperation(QueryWrapper qw, VsiOperationType operation)
			throws VsiException {
		Trace.logInfo(TRACE_CONTEXT + "validateOperation",
				"Validating operation: " + operation);
		XenDataCollector xdc = new XenDataCollector();
		// Every power-state failure below reports 21, except the host soft reboot case. A code
		// other than 21 or 26 takes the default branch of sendErrorEvent.
		int errorCode = VSIConstantsInterface.VSI_OPERATION_INVALID_POWER_STATE;

		QueryObject qo = xdc.getInProgressOperations(qw);
		//validate in progress operations, if map is present
		if (qo.getPropertyMap().containsKey(
				"ROOT DEVICE OPERATIONS")) {
			HashMap ops = (HashMap) qo.getPropertyMap().getProperty(
					"ROOT DEVICE OPERATIONS");

			// Only these lifecycle operations block a new request. Any other operation in progress
			// lets validation continue to the power-state check.
			if (ops.containsValue(VmOperations.CLEAN_REBOOT)
					|| ops.containsValue(VmOperations.CLEAN_SHUTDOWN)
					|| ops.containsValue(VmOperations.DESTROY)
					|| ops.containsValue(VmOperations.HARD_REBOOT)
					|| ops.containsValue(VmOperations.HARD_SHUTDOWN)
					|| ops.containsValue(VmOperations.PAUSE)
					|| ops.containsValue(VmOperations.POOL_MIGRATE)
					|| ops.containsValue(VmOperations.POWER_STATE_RESET)
					|| ops.containsValue(VmOperations.RESUME)
					|| ops.containsValue(VmOperations.RESUME_ON)
					|| ops.containsValue(VmOperations.START)
					|| ops.containsValue(VmOperations.START_ON)
					|| ops.containsValue(VmOperations.SUSPEND)
					|| ops.containsValue(VmOperations.UNPAUSE)) {
				String szErrMsg;

				errorCode = VSIConstantsInterface.VSI_OPERATION_ALREADY_IN_PROGRESS;
				sendErrorEvent(qw, operation, errorCode);

				szErrMsg = "Unit:" + qw.getQueryObject().getUnitName()
						+ "is invalid due to operations(s) " + ops.values().toString()
						+ "already in progress. Requested Operation: "
						+ operation + "Error: " + errorCode;
				throw new VsiException(szErrMsg, errorCode);
			}
		}

		boolean error = false;
		qo = xdc.getDeviceStatus(qw);
		// The status must be numeric text. Anything else throws NumberFormatException, which
		// doOperation reports with code -1.
		int status = Integer.parseInt(qo.getPropertyMap().getProperty(
				"ROOT DEVICE").toString());
		Trace.logInfo(TRACE_CONTEXT + " validateOperation", "unit status is : "
				+ status);

		// Operations without a case here pass this check unconditionally. The two force operations
		// are checked against the VM's allowed operations in doOperation instead.
		switch (operation) {
		case OPERATION_TURN_ON_VM:
			if (status == VSIConstantsInterface.STATUS_VM_POWER_ON) {
				error = true;
				Trace
						.logInfo(TRACE_CONTEXT + "validateOperation",
								"Will not power on VM because VM is already ON");
			}
			break;
		case OPERATION_TURN_OFF_VM:
			if (status != VSIConstantsInterface.STATUS_VM_POWER_ON) {
				error = true;
				Trace
						.logInfo(TRACE_CONTEXT + "validateOperation",
								"Will not power off VM because VM is not ON");
			}
			break;
		case OPERATION_SUSPEND_VM:
			if (status != VSIConstantsInterface.STATUS_VM_POWER_ON) {
				error = true;
				Trace
						.logInfo(TRACE_CONTEXT + "validateOperation",
								"Will not suspend VM because VM is not ON");
			}
			break;
		case OPERATION_RESET_VM:
			if (status != VSIConstantsInterface.STATUS_VM_POWER_ON) {
				error = true;
				Trace.logInfo(TRACE_CONTEXT + "validateOperation",
						"Will not reset VM because VM is not ON");
			}
			break;
		case OPERATION_SOFT_REBOOT_HOST:
			if (status == VSIConstantsInterface.STATUS_NOT_RESPONDING) {
				error = true;
				// Code 22 is not 21 or 26, so sendErrorEvent maps it through its default branch to
				// HOST_SOFT_REBOOT_FAILED.
				errorCode = VSIConstantsInterface.VSI_OPERATION_HOST_NOT_RESPONDING;
				Trace.logInfo(TRACE_CONTEXT + "validateOperation",
						"Will not reboot Host because Host is not responding");
			}
			break;
		}

		if (error) {
			sendErrorEvent(qw, operation, errorCode);
			throw new VsiException("Unit:" + qw.getQueryObject().getUnitName()
					+ " is in invalid power state for operation: " + operation,
					errorCode);
		}

	}

	/**
	 * Calls the connection manager to login into Xen session, collect
	 * the necessary data and perform the operation specified.
	 *
	 *@param qw
	 *           the query wrapper
	 *@param operation
	 *           the reuested operation
	 *
	 *
	 */
	@Override
	public void doOperation(QueryWrapper qw, VsiOperationType operation) {

		XenServiceManager xsm = null;
		Connection connection = null;
		XenVMCollector xvmCollector = null;
		XenHostCollector xHostCollector = null;
		int errorCode = VSIConstantsInterface.VSI_OK;
		VM vm = null;
		Host host = null;

		try {
			QueryObject qo = qw.getQueryObject();
			// The service manager must be a XenServiceManager, otherwise a ClassCastException is
			// reported with code -1.
			xsm = (XenServiceManager) qw.getServiceManager();
			xsm.validateLogin(qo.getUserName(), qo.getPassword());

			connection = ConnectionFactory.xenCreateConnection(qo);
			xsm.setConnection(connection);
			xsm.setSession(ConnectionFactory.xenCreateSession(qo, connection));
			String uuid = qw.getQueryObject().getObjectId();

			// Validation runs after the session is set, because XenDataCollector queries the
			// server through it.
			validateOperation(qw, operation);

			if (qo.getObjectType() == VSIConstantsInterface.XEN_VIRTUAL_MACHINE) {
				//a VM related object is requested
				xvmCollector = new XenVMCollector(qw);
				vm = xvmCollector.getVM(uuid);

				Trace.logInfo(TRACE_CONTEXT + "doOperation", "VM Object : "
						+ vm.getNameLabel(connection));

				Set allowedOps = vm.getAllowedOperations(connection);

				//validate here if the requested operation can actually be performed on the VM specified
				if (operation == VsiOperationType.OPERATION_FORCE_SHUTDOWN_VM) {
					if (!allowedOps.contains(VmOperations.HARD_SHUTDOWN)) {
						errorCode = VSIConstantsInterface.VSI_OPERATION_INVALID_POWER_STATE;
						sendErrorEvent(qw, operation, errorCode);
						throw new VsiException("Unit:"
								+ qw.getQueryObject().getUnitName()
								+ " is in invalid power state for operation: "
								+ operation, errorCode);
					}
				}
				if (operation == VsiOperationType.OPERATION_FORCE_RESET_VM) {
					if (!allowedOps.contains(VmOperations.HARD_REBOOT)) {
						errorCode = VSIConstantsInterface.VSI_OPERATION_INVALID_POWER_STATE;
						sendErrorEvent(qw, operation, errorCode);
						throw new VsiException("Unit:"
								+ qw.getQueryObject().getUnitName()
								+ " is in invalid power state for operation: "
								+ operation, errorCode);

					}
				}

				//for debugging purposes only
				for (Iterator it = allowedOps.iterator(); it.hasNext();) {
					Trace.logInfo(TRACE_CONTEXT + "doOperation", "Allowed ops  : " + it.next());
				}
			} else if (qo.getObjectType() == VSIConstantsInterface.XEN_SERVER) {
				//a host related object is requested
				xHostCollector = new XenHostCollector(qw);
				host = xHostCollector.getHost(uuid);

				Trace.logInfo(TRACE_CONTEXT + "doOperation", "host name is: "
						+ host.getNameLabel(connection));
				Trace.logInfo(TRACE_CONTEXT + "doOperation", "host current op is: "
						+ host.getCurrentOperations(connection));
				Trace.logInfo(TRACE_CONTEXT + "doOperation", "host allowed op is: "
						+ host.getAllowedOperations(connection));

			}

			Trace.logInfo(TRACE_CONTEXT + "doOperation",
					"About to perform operation: " + operation);

			// WorkerThread.run reads this list by index, so the order must stay: operation,
			// wrapper, query object, VM, host. For a host request vm is null, and for a VM request
			// host is null.
			List addList = new ArrayList();
			addList.add(operation);
			addList.add(qw);
			addList.add(qo);
			addList.add(vm);
			addList.add(host);

			//now that we have the operation, we need to queue it and
			//let the woker take care of processing it.
			OperationQueue.addRequest(addList);

			Trace.logInfo(TRACE_CONTEXT + "do operation",
					"Operation queue size is :" + OperationQueue.getSize());

			//start the work request thread if it's not already running.
			if (m_workerThread == null) {
				m_workerThread = new WorkerThread();
			}
			// This is called for every request. WorkerThread.start does nothing while its thread
			// is alive.
			m_workerThread.start();

			//start the additional worker thread if there are too many operations to be processed per thread
			if (OperationQueue.getSize() > THRESHOLD) {
				if (m_extraWorkerThread == null) {
					m_extraWorkerThread = new WorkerThread();
				}
				m_extraWorkerThread.start();
			}
		} catch (VsiException e) {
			sendErrorEvent(qw, operation, e.getErrorCode());
			Trace.logError(TRACE_CONTEXT + "doOperation", "Exception error: ", e);
			return;
		} catch (Exception e) {
			sendErrorEvent(qw, operation, VSIConstantsInterface.VSI_GENERAL_ERROR);
			Trace.logError(TRACE_CONTEXT + "doOperation", "Exception error: ", e);
			return;
		} finally {
			xsm.logout();
		}

	}

	/**
	 * This class is used to create a worker thread to handle operations.
	 *
	 *
	 *
	 */

	public static final class WorkerThread implements Runnable {

		private Thread m_localThread;
		//whether this thread is actually working
		boolean m_working = false;
		XenServiceManager xsm = null;

		WorkerThread() {
		}

		/**
		 * Synchronized so that concurrent callers cannot both see a dead thread and start two
		 * threads for one WorkerThread.
		 */
		synchronized void start() {

			if (m_localThread != null) {
				Trace.logInfo("VsiPortal$OperationRequestThread:Start",
						"The thread is not null, but is alive? : "
								+ m_localThread.isAlive());
			}
			//start the thread if it's not already running.
			if (m_localThread == null || (!m_localThread.isAlive())) {
				Trace.logInfo("XenActionPerformer$WorkerThread:Start",
						"Starting VM operations request thread.");
				m_localThread = new Thread(this, "WorkerThread");

				//run the thread at the lowest priority
				m_localThread.setPriority(Thread.MIN_PRIORITY);

				//daemon thread so JVM doesn't wait for it to finish
				m_localThread.setDaemon(true);

				m_localThread.start();
			}
		}

		/**
		 * Stops the worker loop and interrupts the thread.
		 */
		public void shutdown() {
			Trace.logInfo("XenActionPerformer$WorkerThread:Shutdown",
					"Ending worker thread.");

			// A thread blocked in getRequest leaves through InterruptedException. A thread busy in
			// a server call finishes that call first, then the loop condition ends it.
			m_working = false;
			m_localThread.interrupt();
		}

		@Override
		public void run() {
			m_working = true;
			VM vm = null;
			Host host = null;
			VsiOperationType operation = null;
			QueryObject qo = null;
			VsiEvent vsiEvent = null;
			Set allowedOps = null;
			String vmNameLabel = "";

			while (m_working) {
				try {
					vmNameLabel = "";
					Trace
							.logInfo("XenActionPerformer$WorkerThread:run",
									"Inside run of worker thread.");

					// Blocks until a request is available. Each request is taken by exactly one
					// worker.
					List getList = (List) OperationQueue.getRequest();
					operation = (VsiOperationType) getList.get(0);
					Trace.logInfo("XenActionPerformer$WorkerThread:run", "Operation is :"
							+ operation);

					QueryWrapper qw = (QueryWrapper) getList.get(1);
					qo = (QueryObject) getList.get(2);

					Connection connection = ConnectionFactory
							.xenCreateConnection(qo);
					vm = (VM) getList.get(3);
					host = (Host) getList.get(4);
					vsiEvent = new VsiEvent();
					vsiEvent.setQueryObject(qo);

					if (vm != null) {
						allowedOps = vm.getAllowedOperations(connection);
						vmNameLabel = vm.getNameLabel(connection);
						Trace
								.logInfo(
										"XenActionPerformer$WorkerThread:Run",
										"current vm state is :"
												+ vm.getPowerState(connection));
						// A power on of a suspended VM resumes it. Other operations, such as a
						// rename or a force shutdown, run as queued.
						if (operation == VsiOperationType.OPERATION_TURN_ON_VM
								&& vm.getPowerState(connection).toString()
								.equalsIgnoreCase(
										"SUSPENDED")) {
							//we should resume the VM
							operation = VsiOperationType.OPERATION_RESUME_VM;
						}
					}

					switch (operation) {
					case OPERATION_TURN_ON_VM:
						Trace.logInfo(
								"XenActionPerformer$WorkerThread:Run",
								"Inside power on");
						vm.start(connection, false, true);
						break;
					case OPERATION_TURN_OFF_VM:
						vm.cleanShutdown(connection);
						break;
					case OPERATION_SUSPEND_VM:
						vm.suspend(connection);
						break;
					case OPERATION_RESET_VM:
						vm.cleanReboot(connection);
						break;
					case OPERATION_SOFT_REBOOT_HOST:
					case OPERATION_HARD_REBOOT_HOST:
						// The host is disabled first, so the server starts no new VMs on it while
						// it reboots.
						host.disable(connection);
						host.reboot(connection);
						break;
					case OPERATION_RENAME_VM:
						//get params from QueryObject and rename it
						String vmName = (String) qo.getPropertyMap()
								.getProperty(
										KeyNamesEnum.VM_NAME.getKey());
						// Only an empty name is skipped here. The request is dropped with a log
						// entry and no event.
						if ("".equals(vmName)) {
							Trace
									.logError(
											TRACE_CONTEXT + "doOperation",
											"Invalid parameter passed to renameVM.");
						} else {
							Trace.logInfo(TRACE_CONTEXT + "doOperation",
									"About to rename VM to: " + vmName);

							//and here we do the rename operation
							vm.setNameLabel(connection, vmName);

						}
						break;
					//this case will only be for suspended vms.
					case OPERATION_RESUME_VM:
						vm.resume(connection, false, true);
						break;
					case OPERATION_FORCE_RESET_VM:
						vm.hardReboot(connection);
						break;
					case OPERATION_FORCE_SHUTDOWN_VM:
						vm.hardShutdown(connection);
						break;
					default:
						Trace.logError(TRACE_CONTEXT + "doOperation",
								"Invalid operation. Value: " + operation);

						break;
					}
			} catch (Types.BadServerResponse e) {
				Trace.logError(TRACE_CONTEXT + "doOperation",
						"Bad Server Response: ", e);
				vsiEvent = new VsiEvent();
				vsiEvent.setCreatedTime(Calendar.getInstance());
				vsiEvent.setVmName(vmNameLabel);
				vsiEvent.setQueryObject(qo);
				vsiEvent.setUserName(qo.getUserName());
				vsiEvent.setReason(e.toString());
				switch (operation) {
				case OPERATION_TURN_ON_VM:
					vsiEvent.setEventType(VsiEventType.VM_POWER_ON_FAILED);
					break;
				case OPERATION_TURN_OFF_VM:
					vsiEvent.setEventType(VsiEventType.VM_POWER_OFF_FAILED);
					break;
				case OPERATION_SUSPEND_VM:
					vsiEvent.setEventType(VsiEventType.VM_SUSPEND_FAILED);
					break;
				case OPERATION_RESET_VM:
					vsiEvent.setEventType(VsiEventType.VM_RESET_FAILED);
					break;
				case OPERATION_SOFT_REBOOT_HOST:
					vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
					break;
				case OPERATION_RESUME_VM:
					vsiEvent.setEventType(VsiEventType.VM_POWER_ON_FAILED);
					break;
				case OPERATION_FORCE_RESET_VM:
					vsiEvent.setEventType(VsiEventType.VM_RESET_FAILED);
					break;
				case OPERATION_FORCE_SHUTDOWN_VM:
					vsiEvent.setEventType(VsiEventType.VM_POWER_OFF_FAILED);
					break;
				}
				XenEventObservable.getInstance().setEvent(vsiEvent);
			} catch (InterruptedException e) {
				Trace.logError("XenActionperformer$WorkerThread:run",
						"Interrupted Exception. Stopping Worker thread.");
				m_working = false;
			} catch (Exception e) {
				Trace.logError(TRACE_CONTEXT
						+ "XenActionperformer$WorkerThread:run",
						"Exception error: ", e);
				vsiEvent = new VsiEvent();
				vsiEvent.setCreatedTime(Calendar.getInstance());
				vsiEvent.setVmName(vmNameLabel);
				vsiEvent.setUserName(qo.getUserName());
				vsiEvent.setReason(e.toString());
				vsiEvent.setQueryObject(qo);

					switch (operation) {
					case OPERATION_TURN_ON_VM:
						vsiEvent.setEventType(VsiEventType.VM_POWER_ON_FAILED);
						break;
					case OPERATION_TURN_OFF_VM:
						vsiEvent.setEventType(VsiEventType.VM_POWER_OFF_FAILED);
						break;
					case OPERATION_SUSPEND_VM:
						vsiEvent.setEventType(VsiEventType.VM_SUSPEND_FAILED);
						break;
					case OPERATION_RESET_VM:
						vsiEvent.setEventType(VsiEventType.VM_RESET_FAILED);
						break;
					case OPERATION_SOFT_REBOOT_HOST:
						vsiEvent.setEventType(VsiEventType.HOST_SOFT_REBOOT_FAILED);
						break;
					case OPERATION_RESUME_VM:
						vsiEvent.setEventType(VsiEventType.VM_POWER_ON_FAILED);
						break;
					case OPERATION_FORCE_RESET_VM:
						vsiEvent.setEventType(VsiEventType.VM_RESET_FAILED);
						break;
					case OPERATION_FORCE_SHUTDOWN_VM:
						vsiEvent.setEventType(VsiEventType.VM_POWER_OFF_FAILED);
						break;
					case OPERATION_HARD_REBOOT_HOST:
						vsiEvent.setEventType(VsiEventType.HOST_HARD_REBOOT_FAILED);
						break;
					}
				XenEventObservable.getInstance().setEvent(vsiEvent);
				
			}
			}
		}
	}

	/**
	 * This queue is used to store the operations that are requested to XEN
	 * (power on vm, power off vm, suspend, resume, etc.) and later be processed by
	 * a separate worker thread.
	 * 
	 */

	public static final class OperationQueue {

		/**
		 * Each element is the five-item list built in doOperation. All access goes through a lock
		 * on this list, which is also the monitor for wait and notify.
		 */
		private static LinkedList queue = new LinkedList();

		/**
		 * Remove all items from the queue.
		 */
		public static void clean() {
			synchronized (queue) {
				queue.clear();
			}
		}

		/**
		 * Add an request to the end of the queue.
		 */
		public static void addRequest(Object o) {

			synchronized (queue) {
				queue.addLast(o);
				// One request wakes one waiting worker.
				queue.notify();
			}
		}

		/**
		 * Get the request at the beginning of the queue.
		 */
		public static Object getRequest() throws InterruptedException {
			synchronized (queue) {
				// A loop rather than an if: another worker may take the request first, or the wait
				// may wake spuriously.
				while (queue.isEmpty())
					queue.wait();
				return queue.removeFirst();
			}
		}

		/**
		 * Get the current size of the queue.
		 */
		public static int getSize() throws InterruptedException {
			synchronized (queue) {
				return queue.size();
			}
		}

	}

	/**
	 * Clears pending operations and stops the worker threads.
	 */
	@Override
	public void shutdown() {

		// Only pending requests are dropped. A request a worker has already taken still runs.
		OperationQueue.queue.clear();
		if (m_workerThread != null) {
			Trace.logInfo(TRACE_CONTEXT + "shutdown",
					"About to interrupt worker thread.");
			m_workerThread.shutdown();
			m_workerThread = null;
		}
		if (m_extraWorkerThread != null) {
			m_extraWorkerThread.shutdown();
			m_extraWorkerThread = null;
		}

	}

}
