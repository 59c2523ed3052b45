/*
 * A short example of VSI in use. It starts the stand-in XenServer and the stand-in vCenter of
 * stubs/ with a host and two VMs each, then, through VsiPortal only, registers an observer,
 * connects (with event collection), discovers and prints the tree, collects HARDWARE_ALL for a
 * host and a VM, powers a VM on, prints the event the observer receives and shuts down.
 * Run it as the README says.
 */
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VirtualCenter;
import com.valtarex.vsi.common.VirtualObject;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.common.XenServer;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType;
import com.vmware.vim25.VirtualMachinePowerState;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.vcenter.ManagedObject;
import standin.vcenter.StandInVCenter;
import standin.xen.XenStandIn;

/**
 * The unchecked suppression covers the raw Vector that getHosts and getVirtualMachines return,
 * which printTree assigns to a Vector of Object.
 */
@SuppressWarnings({ "deprecation", "unchecked" })
public class VsiExample {

    // The observers registered in main add to this queue from the portal's event delivery, and
    // powerOn takes from it. Being unbounded, add never blocks or fails for lack of room.
    static final BlockingQueue<VsiEvent> events = new LinkedBlockingQueue<VsiEvent>();

    public static void main(String[] args) throws Exception {
        XenStandIn xen = new XenStandIn("root", "xen-pw");
        String xenHost = xen.addHost("127.0.0.1", "xen-a", "Intel Xeon E5-2620", 4, 2000, 32768);
        // web01 is running and carries guest details. db01 below is halted, so powerOn has a VM it
        // can turn on.
        xen.setGuest(xen.addVm(xenHost, "web01", "Running", 2048, 2), "Ubuntu 12.04", "ubuntu", "10.0.0.11", 1024);
        String xenVm = xen.addVm(xenHost, "db01", "Halted", 4096, 4);
        // start returns the port that every Xen query object below uses.
        int xenPort = xen.start();

        int vcPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            vcPort = socket.getLocalPort();
        }
        StandInVCenter vc = new StandInVCenter("VirtualCenter", "vCenter Server 5.5", "5.5.0", "admin", "vc-pw");
        ManagedObject dc = vc.addDatacenter("DC1");
        ManagedObject esx = vc.addHost(vc.addComputeResource(dc, "esx1.lab"), "esx1.lab", "host-uuid-1", "10.0.0.21");
        // The memory is given in bytes: 34359738368 is 32 × 1024³, or 32 GiB.
        esx.set("summary.hardware.numCpuCores", 8).set("summary.hardware.memorySize", 34359738368L);
        vc.addVm(esx, "app01", "vm-uuid-1", VirtualMachinePowerState.poweredOn);
        // app02 starts powered off, so powerOn can turn it on later.
        vc.addVm(esx, "app02", "vm-uuid-2", VirtualMachinePowerState.poweredOff);
        vc.register("127.0.0.1", vcPort);

        // The observers are registered before initSystem starts event collection, so every event
        // delivered after that reaches the queue.
        VsiPortal.registerEventObserver(202, (o, event) -> events.add((VsiEvent) event));
        VsiPortal.registerEventObserver(201, (o, event) -> events.add((VsiEvent) event));

        QueryObject xenSystem = new QueryObject(200, xenPort, "127.0.0.1", 2, "root", "xen-pw");
        QueryObject vcSystem = new QueryObject(101, vcPort, "127.0.0.1", 2, "admin", "vc-pw");
        // initSystem connects in the background and starts each system's event collection.
        VsiPortal.initSystem(new QueryObject[] { xenSystem, vcSystem });
        VsiPortal.connectSystem(xenSystem);
        VsiPortal.connectSystem(vcSystem);

        System.out.println("== XenServer");
        printTree(VsiPortal.discoverSystem(xenSystem), "");
        // The longer constructor adds an object id and a reference type. Here the host is
        // addressed by the id that addHost returned.
        collect(new QueryObject(200, xenPort, "127.0.0.1", 2, "root", "xen-pw", xenHost, 0), "HOSTSYSTEM",
                KeyNamesEnum.HOST_NAME, KeyNamesEnum.HOST_HW_NUM_PHY_CPU, KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY);
        // The same query object is used for both collection and power-on, so db01 is the VM that
        // powerOn turns on.
        QueryObject xenVmQuery = new QueryObject(201, xenPort, "127.0.0.1", 2, "root", "xen-pw", xenVm, 200);
        collect(xenVmQuery, "VIRTUALMACHINE", KeyNamesEnum.VM_NAME, KeyNamesEnum.VM_NUM_CPU, KeyNamesEnum.VM_MEM_SIZE_MB);
        powerOn(xenVmQuery, "db01");

        System.out.println("== vCenter");
        printTree(VsiPortal.discoverSystem(vcSystem), "");
        // The vCenter host is addressed by the uuid given to addHost; its core count and memory
        // were set on esx above.
        collect(new QueryObject(100, vcPort, "127.0.0.1", 2, "admin", "vc-pw", "host-uuid-1", 101), "HOSTSYSTEM",
                KeyNamesEnum.HOST_NAME, KeyNamesEnum.HOST_HW_NUM_CPU_CORES, KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY);
        // app02 is addressed by its uuid, and HOST_NAME is read from the VM's row.
        QueryObject vcVmQuery = new QueryObject(106, vcPort, "127.0.0.1", 2, "admin", "vc-pw", "vm-uuid-2", 101);
        collect(vcVmQuery, "VIRTUALMACHINE", KeyNamesEnum.VM_NAME, KeyNamesEnum.VM_POWER_STATE, KeyNamesEnum.HOST_NAME);
        powerOn(vcVmQuery, "app02");

        VsiPortal.shutdownAllSystems();
        for (int i = 0; i < 100 && !VsiPortal.areAllSystemsShutdown(); i++) {
            Thread.sleep(100);
        }
        System.out.println("all systems shut down: " + VsiPortal.areAllSystemsShutdown());
        vc.unregister("127.0.0.1", vcPort);
        xen.stop();
    }

    // Prints one line per object, indented two spaces per level. A XenServer's master is listed
    // first, then its hosts; a VirtualCenter lists its hosts; a HostSystem lists its VMs. Any
    // other object has no children.
    static void printTree(VirtualObject vo, String indent) {
        System.out.println(indent + vo.getClass().getSimpleName() + " " + vo.getName() + " [" + vo.getState() + "]");
        Vector<Object> children = new Vector<Object>();
        if (vo instanceof XenServer) {
            children = ((XenServer) vo).getHosts();
            children.add(0, ((XenServer) vo).getMaster());
        } else if (vo instanceof VirtualCenter) {
            children = ((VirtualCenter) vo).getHosts();
        } else if (vo instanceof HostSystem) {
            children = ((HostSystem) vo).getVirtualMachines();
        }
        for (Object child : children) {
            printTree((VirtualObject) child, indent + "  ");
        }
    }

    static void collect(QueryObject qo, String section, KeyNamesEnum... keys) throws Exception {
        ArrayList<CollectionTopicsEnum> topics = new ArrayList<CollectionTopicsEnum>();
        topics.add(CollectionTopicsEnum.TOPIC_HARDWARE_ALL);
        // collectData's result maps the section name to a list of rows, and the first row is
        // taken. An absent or empty section throws here.
        PropertyMap row = (PropertyMap) ((List<?>) VsiPortal.collectData(qo, topics).getPropertyMap().getProperty(section)).get(0);
        StringBuilder line = new StringBuilder(section + ":");
        for (KeyNamesEnum key : keys) {
            // Each key prints as name=value, using the same string key that the row is read by.
            line.append(' ').append(key.getKey()).append('=').append(row.getProperty(key.getKey()));
        }
        System.out.println(line);
    }

    static void powerOn(QueryObject vm, String name) throws Exception {
        VsiPortal.performOperation(vm, VsiOperationType.OPERATION_TURN_ON_VM);
        // Each poll waits up to 30 seconds, and the loop ends when a poll times out. Events that
        // do not match are dropped, so later calls never see them.
        for (VsiEvent e; (e = events.poll(30, TimeUnit.SECONDS)) != null;) {
            // Both the event type and the VM name must match; a power-on event for another VM
            // keeps the wait going.
            if (e.getEventType() == VsiEventType.VM_POWERED_ON && name.equals(e.getVmName())) {
                System.out.println("event: " + e.getEventType() + " " + e.getVmName() + " \"" + e.getMessage() + "\"");
                return;
            }
        }
        System.out.println("no event for " + name);
    }
}
