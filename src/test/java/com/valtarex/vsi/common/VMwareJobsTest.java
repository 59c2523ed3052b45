/*
 * Runs the VMware jobs of VsiPortal end to end against two StandInVCenter servers, one built as a
 * vCenter and one as a host agent. Both inventories are built once in buildInventories, and the
 * ordered tests assert on them. The tests share state: they read and change the ManagedObject
 * handles directly, and all events reach one static queue through the observer registered under
 * 201. Later tests depend on earlier ones, for instance test 11 reads the power-on of db done in
 * test 10, so the Order values must be kept. Refusals are checked through the VsiException error
 * code returned by code().
 */
package com.valtarex.vsi.common;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.vsi.authorization.AuthorizationRoles;
import com.valtarex.vsi.authorization.Role;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface.CollectionTopicsEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType;
import com.vmware.vim25.HostFirewallRuleDirection;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.VirtualMachinePowerState;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.vcenter.ManagedObject;
import standin.vcenter.StandInVCenter;

/** The VMware jobs through VsiPortal, against a stand-in vCenter (101) and a stand-in ESX host (100). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VMwareJobsTest {
    private static final String IP = "127.0.0.1";
    /**
     * USER and PASSWORD are the credentials both servers are built with, so every qo() logs in
     * unless its password is changed, as in the login test.
     */
    private static final String USER = "administrator";
    private static final String PASSWORD = "secret";

    /**
     * These are free ephemeral ports found in buildInventories. Each server is registered on one
     * of them and unregistered from it in unregister.
     */
    private static int vcPort;
    private static int esxPort;
    private static StandInVCenter vc;
    private static StandInVCenter esx;
    /**
     * Tests change these handles in place to provoke a result or an event, for example a host's
     * connection state or a guest IP.
     */
    private static ManagedObject esx1, esx2, vm1, vm2, vm3, vm4, esxHost, web, db;
    /**
     * The queue is static so the single observer feeds every test. event() removes what it reads,
     * so an event consumed by one test is gone for the next.
     */
    private static final BlockingQueue<VsiEvent> events = new LinkedBlockingQueue<VsiEvent>();
    private static final Observer observer = (o, arg) -> events.add((VsiEvent) arg);

    @BeforeAll
    static void buildInventories() throws Exception {
        // The sockets close when the try ends, leaving their port numbers free for the servers to
        // register on.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            vcPort = a.getLocalPort();
            esxPort = b.getLocalPort();
        }
        vc = new StandInVCenter("VirtualCenter", "VMware vCenter Server 5.5.0 build-1312298", "5.5.0", USER, PASSWORD);
        ManagedObject dc1 = vc.addDatacenter("DC1");
        ManagedObject cluster = vc.addCluster(dc1, "Cluster1");
        // esx1 and esx2 sit in Cluster1 with 8 and 4 cores, which the vCenter collection test
        // expects summed to 12 cluster processors.
        esx1 = hardware(vc.addHost(cluster, "esx1.lab", "host-uuid-1", "10.0.0.11"), 2400, 8);
        esx2 = hardware(vc.addHost(cluster, "esx2.lab", "host-uuid-2", "10.0.0.12"), 2000, 4);
        ManagedObject dc2 = vc.addDatacenter("DC2");
        // esx3 is in DC2 under a plain compute resource, so DC2 counts only vm4 and Cluster1
        // counts only the VMs of esx1 and esx2.
        ManagedObject esx3 = vc.addHost(vc.addComputeResource(dc2, "esx3.lab"), "esx3.lab", "host-uuid-3", "10.0.0.13");
        vc.addResourcePool(cluster, "Pool1");
        vm1 = vc.addVm(esx1, "vm1", "vm-uuid-1", VirtualMachinePowerState.poweredOn);
        vm2 = vc.addVm(esx1, "vm2", "vm-uuid-2", VirtualMachinePowerState.poweredOff);
        vm3 = vc.addVm(esx2, "vm3", "vm-uuid-3", VirtualMachinePowerState.suspended);
        // template1 is flagged as a template, so DC1 reports 3 VMs, not 4, and VIRTUALMACHINE
        // lists 4 rows for the whole vCenter.
        vc.addVm(esx2, "template1", "vm-uuid-t", VirtualMachinePowerState.poweredOff).set("summary.config.template", Boolean.TRUE);
        vm4 = vc.addVm(esx3, "vm4", "vm-uuid-4", VirtualMachinePowerState.poweredOn);
        vc.addDatastore(dc1, "ds1", StandInVCenter.vmfs("ds:///vmfs/volumes/4f1a-01/", "5.58", 5, "naa.6001", 1), 500000L, 200000L,
                esx1, esx2, vm1);
        vc.addNetwork(dc1, "VM Network", esx1, vm1);
        vc.addPrivilege("VirtualMachine.Interact.PowerOn", "PowerOn", "VirtualMachine.Interact", "Power On", "Power on a VM");
        vc.addPrivilege("System.View", "View", "System", "View", "View an entity");
        vc.addRole(-1, "Admin", "Administrator", "Full access", true, "System.View", "VirtualMachine.Interact.PowerOn");
        vc.addRole(12, "Operator", "VM operator", "Powers VMs", false, "VirtualMachine.Interact.PowerOn");
        vc.register(IP, vcPort);

        esx = new StandInVCenter("HostAgent", "VMware ESXi 5.5.0 build-1331820", "5.5.0", USER, PASSWORD);
        ManagedObject ha = esx.addDatacenter("ha-datacenter");
        // This is the host agent's only host. Its 12 cores come back as HOST_HW_NUM_CPU_CORES
        // "12".
        esxHost = hardware(esx.addHost(esx.addComputeResource(ha, "esx-a.lab"), "esx-a.lab", "esx-uuid-a", "10.0.1.10"), 2600, 12);
        web = esx.addVm(esxHost, "web", "vm-uuid-web", VirtualMachinePowerState.poweredOn);
        db = esx.addVm(esxHost, "db", "vm-uuid-db", VirtualMachinePowerState.poweredOff);
        // The host collection test expects 500000 used for datastore1, which is 800000 minus
        // 300000, the two sizes given here.
        esx.addDatastore(ha, "datastore1", StandInVCenter.vmfs("ds:///vmfs/volumes/51d2-02/", "5.60", 5, "mpx.vmhba1:C0:T0:L0", 3),
                800000L, 300000L, esxHost, web);
        esx.addDatastore(ha, "nfs1", StandInVCenter.nas("ds:///vmfs/volumes/nfs1/", "filer.lab", "/export/vms"), 1000L, 400L, esxHost);
        esx.addNetwork(ha, "Production", esxHost, web);
        esx.addPhysicalNic(esxHost, "vmnic0", 1000, true, "10.0.1.0-10.0.1.255");
        esx.addPhysicalNic(esxHost, "vmnic1", 100, false, "192.168.5.0-192.168.5.255");
        // vSwitch0 takes both physical NICs, so its adapter count is reported as "2".
        esx.addVirtualSwitch(esxHost, "vSwitch0", 128, "vmnic0", "vmnic1");
        esx.addPortGroup(esxHost, "vSwitch0", "Production", 10);
        esx.addHostBusAdapter(esxHost, "vmhba33", "iSCSI Software Adapter", "iqn.1998-01.com.vmware:esx-a");
        esx.addHostBusAdapter(esxHost, "vmhba1", "LSI Logic SAS", null);
        esx.addFirewallRule(esxHost, "SSH Server", true, "tcp", 22, HostFirewallRuleDirection.inbound);
        esx.addLicense(esxHost, "vmotion", "VMotion", 4, 2, 1);
        esx.addLicense(esxHost, "nas", "NAS", 8, 8, 0);
        // Added with a null host, this licence is expected under LICENSE ADD ONS rather than among
        // the host's features.
        esx.addLicense(null, "backup", "VMware Consolidated Backup", 2, 1, 1);
        // Only the part after "@", "lic.lab", is expected back as the licence server.
        esx.setLicenseServer("27000@lic.lab");
        // The two virtual disks add up to 4194304 + 1048576 = 5242880, the VM_STORAGE_CAP_KB
        // expected for web.
        esx.addVirtualDisk(web, 4194304L);
        esx.addVirtualDisk(web, 1048576L);
        esx.addGuestDisk(web, "C:\\", 42000L, 12000L);
        esx.addGuestNic(web, "Production", "00:50:56:aa:bb:01", true, "10.0.1.21");
        ManagedObject alarm = esx.addAlarm(esxHost, "Host CPU usage", "CPU above 90%");
        // Only the red state is expected among triggered alarms. The green one still counts as a
        // definition, so there are 2 definitions and 1 triggered alarm.
        esx.setAlarmState(alarm, esxHost, ManagedEntityStatus.red);
        esx.setAlarmState(esx.addAlarm(esxHost, "Datastore usage", "Disk above 80%"), esxHost, ManagedEntityStatus.green);
        esx.register(IP, esxPort);
        // The observer is registered only after both servers are up; unregister removes it again.
        VsiPortal.registerEventObserver(201, observer);
    }

    /**
     * Vendor and memory are the same on every host; only cpuMhz and cores vary. Two hosts of
     * 34359738368 bytes give the cluster memory of 68719476736. The host is returned so the call
     * can wrap addHost.
     */
    private static ManagedObject hardware(ManagedObject host, int cpuMhz, int cores) {
        return host.set("summary.hardware.vendor", "Dell Inc.").set("summary.hardware.cpuMhz", cpuMhz)
                .set("summary.hardware.numCpuCores", cores).set("summary.hardware.memorySize", 34359738368L);
    }

    @AfterAll
    static void unregister() {
        // The portal's systems for both servers are removed before the servers themselves are
        // unregistered.
        VsiPortal.unregisterEventObserver(201, observer);
        VsiPortal.removeSystem(qo(101, vcPort, "", 0));
        VsiPortal.removeSystem(qo(100, esxPort, "", 0));
        vc.unregister(IP, vcPort);
        esx.unregister(IP, esxPort);
    }

    /** A query object as a caller builds it, connecting on demand. */
    private static QueryObject qo(int objectType, int port, String objectId, int referenceType) {
        // In these tests referenceType is 101 for objects reached through the vCenter, 100 through
        // the host agent, and 0 for the server's own object.
        QueryObject qo = new QueryObject(objectType, port, IP, 1, USER, PASSWORD, objectId, referenceType);
        qo.setForceConnection(true);
        return qo;
    }

    private static ArrayList<CollectionTopicsEnum> topics(CollectionTopicsEnum... topics) {
        // collectData takes an ArrayList, so the varargs are copied into one. An empty call gives
        // the empty topic list used for the unknown-host case.
        return new ArrayList<CollectionTopicsEnum>(Arrays.asList(topics));
    }

    @SuppressWarnings("unchecked")
    private static List<PropertyMap> list(QueryObject result, String name) {
        // Each section of a collection result is a list of PropertyMap rows stored under a section
        // name such as "DATACENTER". The cast is unchecked, so a section of another type fails
        // only when its rows are read.
        return (List<PropertyMap>) result.getPropertyMap().getProperty(name);
    }

    /**
     * Returns the first row whose key equals value, copied into a sorted map so a failed assertion
     * prints readably. fail throws, so the trailing null is never returned.
     */
    private static Map<String, Object> row(List<PropertyMap> rows, KeyNamesEnum key, String value) {
        for (PropertyMap row : rows) {
            if (value.equals(row.getProperty(key.getKey()))) {
                Map<String, Object> m = new TreeMap<String, Object>();
                row.getKeys().forEach(k -> m.put(k, row.getProperty(k)));
                return m;
            }
        }
        fail(value + " not in " + rows);
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 300 rounds, about 30 s. It then checks the condition once
        // more, so a timeout fails with a message.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "condition not met within 30 s");
    }

    /** The first event an observer receives that matches, waiting at most 30 s. */
    private static VsiEvent event(Predicate<VsiEvent> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        VsiEvent e;
        // Each poll waits only for what is left of the 30 s, and Math.max keeps the timeout at 1
        // ms or more. A null from poll ends the loop. Events that don't match are dropped for
        // good.
        while ((e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (match.test(e)) {
                return e;
            }
        }
        fail("no matching event within 30 s");
        return null;
    }

    private static int code(org.junit.jupiter.api.function.Executable job) {
        // assertThrows fails the test when no VsiException is thrown; otherwise the exception's
        // error code is returned for comparison.
        return assertThrows(VsiException.class, job).getErrorCode();
    }

    @Test
    @Order(1)
    void testLoginLogsInAndOutAndRefusesABadPassword() throws Exception {
        VsiPortal.testLogin(qo(101, vcPort, "", 0));
        VsiPortal.testLogin(qo(100, esxPort, "", 0));
        // testLogin logs in and out again, so neither server keeps a session.
        assertEquals(0, vc.getSessionCount() + esx.getSessionCount());
        QueryObject bad = qo(101, vcPort, "", 0);
        bad.setPassword("wrong");
        // A wrong password fails with code 1 and leaves no available system behind.
        assertEquals(1, code(() -> VsiPortal.testLogin(bad)));
        assertFalse(VsiPortal.isSystemAvailable(bad));
    }

    @Test
    @Order(2)
    void connectSystemRefusesATypeThatIsNotTheServersApiType() {
        // Each server refuses the other's object type with code 5: 100 sent to the vCenter port
        // and 101 sent to the host agent port.
        assertEquals(5, code(() -> VsiPortal.connectSystem(qo(100, vcPort, "", 0))));
        assertEquals(5, code(() -> VsiPortal.connectSystem(qo(101, esxPort, "", 0))));
        assertFalse(VsiPortal.isSystemAvailable(qo(101, vcPort, "", 0)));
    }

    @Test
    @Order(3)
    void connectConfirmLoginReloginTimestampAndRemove() throws Exception {
        QueryObject qo = qo(101, vcPort, "", 0);
        VsiPortal.connectSystem(qo);
        assertTrue(VsiPortal.isSystemAvailable(qo));
        assertEquals(1, vc.getSessionCount());
        VsiPortal.confirmSystem(qo, false);
        // Confirming type 100 on the vCenter port gives code 2.
        assertEquals(2, code(() -> VsiPortal.confirmSystem(qo(100, vcPort, "", 0), false)));
        VsiPortal.loginSystem(qo);
        VsiPortal.reloginSystem(qo);
        // Login and relogin reuse the existing connection, so the session count stays at 1.
        assertEquals(1, vc.getSessionCount());

        long stamp = VsiPortal.getConnectedSystemTimeStamp(qo);
        // The 5 ms pause makes the refreshed timestamp strictly later than stamp.
        Thread.sleep(5);
        VsiPortal.updateConnectedSystemTimeStamp(qo);
        assertTrue(VsiPortal.getConnectedSystemTimeStamp(qo) > stamp);

        // Removing the system logs it out, so the session count drops to 0 and a later timestamp
        // lookup fails with code 8.
        VsiPortal.removeSystem(qo);
        assertFalse(VsiPortal.isSystemAvailable(qo));
        assertEquals(0, vc.getSessionCount());
        assertEquals(8, code(() -> VsiPortal.getConnectedSystemTimeStamp(qo)));
    }

    @Test
    @Order(4)
    void discoverSystemPutsEachVmUnderItsHost() throws Exception {
        VirtualCenter center = (VirtualCenter) VsiPortal.discoverSystem(qo(101, vcPort, "", 0));
        assertEquals("VirtualCenter 127.0.0.1", center.getName());
        assertEquals("VMware vCenter Server 5.5.0 build-1312298", center.getDescription());
        // The map is keyed by name@IP and holds sorted VM names, so the comparison does not depend
        // on discovery order. template1 does not appear under esx2.
        Map<String, List<String>> vmsByHost = new TreeMap<String, List<String>>();
        for (Object h : center.getHosts()) {
            HostSystem host = (HostSystem) h;
            vmsByHost.put(host.getName() + "@" + host.getIP(), ((List<?>) host.getVirtualMachines()).stream()
                    .map(vm -> ((VirtualObject) vm).getName()).sorted().collect(Collectors.toList()));
        }
        assertEquals(Map.of("esx1.lab@10.0.0.11", List.of("vm1", "vm2"), "esx2.lab@10.0.0.12", List.of("vm3"),
                "esx3.lab@10.0.0.13", List.of("vm4")), vmsByHost);

        HostSystem host = (HostSystem) VsiPortal.discoverSystem(qo(100, esxPort, "", 0));
        assertEquals("esx-a.lab", host.getName());
        assertEquals("esx-uuid-a", host.getID());
        assertTrue(host.isEmbedded());
        assertEquals(2, host.virtualMachines());

        // A VM is found by UUID through the vCenter, and its state is the power-state name. An
        // unknown UUID gives code 20.
        VirtualObject vm = VsiPortal.getVirtualObject(qo(106, vcPort, "vm-uuid-3", 101));
        assertEquals("vm3", vm.getName());
        assertEquals("suspended", vm.getState());
        assertEquals("esx2.lab", VsiPortal.getVirtualObject(qo(100, vcPort, "host-uuid-2", 101)).getName());
        assertEquals(20, code(() -> VsiPortal.getVirtualObject(qo(106, vcPort, "no-such-uuid", 101))));
    }

    @Test
    @Order(5)
    void collectDataForVCenterReportsTheInventoryByTopic() throws Exception {
        QueryObject result = VsiPortal.collectData(qo(101, vcPort, "", 0), topics(CollectionTopicsEnum.TOPIC_HARDWARE_ALL));
        Map<String, Object> dc1 = row(list(result, "DATACENTER"), KeyNamesEnum.DATACENTER_NAME, "DC1");
        // Counts come back as strings. DC1 holds esx1, esx2 and vm1 to vm3.
        assertEquals("2", dc1.get(KeyNamesEnum.DATACENTER_NUM_HOST.getKey()));
        assertEquals("3", dc1.get(KeyNamesEnum.DATACENTER_NUM_VM.getKey()), "the template is not counted");
        assertEquals("1", row(list(result, "DATACENTER"), KeyNamesEnum.DATACENTER_NAME, "DC2").get(KeyNamesEnum.DATACENTER_NUM_VM.getKey()));
        Map<String, Object> cluster = row(list(result, "CLUSTERCOMPUTERESOURCE"), KeyNamesEnum.CLUSTER_NAME, "Cluster1");
        assertEquals("3", cluster.get(KeyNamesEnum.CLUSTER_NUM_VM.getKey()));
        assertEquals("2", cluster.get(KeyNamesEnum.CLUSTER_NUM_HOST.getKey()));
        // 8 cores from esx1 plus 4 from esx2.
        assertEquals("12", cluster.get(KeyNamesEnum.CLUSTER_PROCESSORS.getKey()));
        assertEquals("68719476736", cluster.get(KeyNamesEnum.CLUSTER_MEMORY_BY.getKey()));
        assertEquals("DC1", cluster.get(KeyNamesEnum.DATACENTER_NAME.getKey()));
        Map<String, Object> host = row(list(result, "HOSTSYSTEM"), KeyNamesEnum.HOST_NAME, "esx2.lab");
        assertEquals("2000", host.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()));
        assertEquals("connected", host.get(KeyNamesEnum.HOST_HW_CONN_STATE.getKey()));
        assertEquals(3, list(result, "HOSTSYSTEM").size());
        // Pool1 reports "Resources" as its parent, not Cluster1.
        assertEquals("Resources", row(list(result, "RESOURCEPOOL"), KeyNamesEnum.RESOURCE_POOL_NAME, "Pool1")
                .get(KeyNamesEnum.RESOURCE_POOL_PARENT.getKey()));
        assertEquals(4, list(result, "VIRTUALMACHINE").size());
        assertEquals("esx3.lab", row(list(result, "VIRTUALMACHINE"), KeyNamesEnum.VM_NAME, "vm4").get(KeyNamesEnum.HOST_NAME.getKey()));
    }

    @Test
    @Order(6)
    void collectDataForHostReportsHardwareStorageNetworkingAndLicences() throws Exception {
        // A host is collected by its UUID with reference type 0.
        QueryObject result = VsiPortal.collectData(qo(100, esxPort, "esx-uuid-a", 0), topics(CollectionTopicsEnum.TOPIC_HARDWARE_ALL));
        Map<String, Object> host = row(list(result, "HOSTSYSTEM"), KeyNamesEnum.HOST_NAME, "esx-a.lab");
        assertEquals("12", host.get(KeyNamesEnum.HOST_HW_NUM_CPU_CORES.getKey()));
        assertEquals("2", host.get(KeyNamesEnum.HOST_HW_NUM_DATASTORES.getKey()));
        assertEquals("lic.lab", host.get(KeyNamesEnum.HOST_SW_LIC_FEATURE_SERVER_AVAILABLE.getKey()));
        Map<String, Object> vmfs = row(list(result, "DATASTORE"), KeyNamesEnum.HOST_HW_DATASTORE_NAME, "datastore1");
        // The device is the disk name, ":" and partition 3, followed by a trailing space. The
        // filesystem joins "VMFS" with version "5.60".
        assertEquals("mpx.vmhba1:C0:T0:L0:3 ", vmfs.get(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey()));
        assertEquals("VMFS5.60", vmfs.get(KeyNamesEnum.HOST_HW_DATASTORE_FILESYSTEM.getKey()));
        assertEquals("500000", vmfs.get(KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey()));
        // For a NAS datastore the device is the remote host and path joined by ":".
        assertEquals("filer.lab:/export/vms",
                row(list(result, "DATASTORE"), KeyNamesEnum.HOST_HW_DATASTORE_NAME, "nfs1").get(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey()));
        assertEquals("2", row(list(result, "NETWORKING"), KeyNamesEnum.HOST_HW_NET_VSWITCH_NAME, "vSwitch0")
                .get(KeyNamesEnum.HOST_HW_NET_PHY_ADAPTERS.getKey()));
        assertEquals("10", row(list(result, "PORT GROUPS"), KeyNamesEnum.HOST_HW_PORTGROUP_NAME, "Production")
                .get(KeyNamesEnum.HOST_HW_PORTGROUP_VLAND.getKey()));
        Map<String, Object> nic = row(list(result, "NETWORK ADAPTERS"), KeyNamesEnum.HOST_HW_NET_ADAPTERS_DEVICE, "vmnic1");
        assertEquals("100", nic.get(KeyNamesEnum.HOST_HW_NET_ADAPTERS_SPEED.getKey()));
        assertEquals("192.168.5.0-192.168.5.255 ", nic.get(KeyNamesEnum.HOST_HW_NET_ADAPTERS_NETWORKS.getKey()));
        assertEquals("iqn.1998-01.com.vmware:esx-a", row(list(result, "STORAGE ADAPTERS"), KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_DEVICE,
                "vmhba33").get(KeyNamesEnum.HOST_HW_STORAGE_ADAPTER_SAN_ID.getKey()));
        assertEquals("22", row(list(result, "SECURITY PROFILE"), KeyNamesEnum.HOST_SW_SECURITY_LABEL, "SSH Server")
                .get(KeyNamesEnum.HOST_SW_SECURITY_IN_PORTS.getKey()));
        assertEquals("10", row(list(result, "RESOURCE ALLOC DRILL"), KeyNamesEnum.HOST_SW_RES_ALLOC_NAME, "system")
                .get(KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey()));
        assertEquals("120", row(list(result, "VMS START STOP"), KeyNamesEnum.VM_NAME, "db").get(KeyNamesEnum.HOST_SW_VM_START_DELAY_SEC.getKey()));
        Map<String, Object> vmotion = row(list(result, "LICENSE FEATURES"), KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME, "VMotion");
        // VMotion was added with 4, 2, 1 and comes back as required "1", available "2", total "4".
        assertEquals(List.of("1", "2", "4"), List.of(vmotion.get(KeyNamesEnum.HOST_SW_LIC_FEATURE_REQUIRED.getKey()),
                vmotion.get(KeyNamesEnum.HOST_SW_LIC_FEATURE_AVAILABLE.getKey()), vmotion.get(KeyNamesEnum.HOST_SW_LIC_FEATURE_TOTAL.getKey())));
        row(list(result, "LICENSE ADD ONS"), KeyNamesEnum.HOST_SW_LIC_FEATURE_NAME, "VMware Consolidated Backup");
        assertEquals("esx-a.lab", row(list(result, "VIRTUALMACHINE"), KeyNamesEnum.VM_NAME, "db").get(KeyNamesEnum.HOST_NAME.getKey()));

        result = VsiPortal.collectData(qo(100, esxPort, "esx-uuid-a", 0),
                topics(CollectionTopicsEnum.TOPIC_ALARMS_DEFINITION, CollectionTopicsEnum.TOPIC_ALARMS_TRIGGERED));
        assertEquals(2, list(result, "ALARMS DEFINITION").size());
        Map<String, Object> alarm = row(list(result, "ALARMS TRIGGERED"), KeyNamesEnum.ALARM_NAME, "Host CPU usage");
        assertEquals(List.of("red", "esx-a.lab", "esx-a.lab"), List.of(alarm.get(KeyNamesEnum.ALARM_STATUS.getKey()),
                alarm.get(KeyNamesEnum.ALARM_TRIGGERED_OBJECT.getKey()), alarm.get(KeyNamesEnum.ALARM_DEFINED_IN.getKey())));
        assertEquals(1, list(result, "ALARMS TRIGGERED").size());
        // The host agent refuses the cluster topic with code 11. An unknown host UUID gives code
        // 13 even with no topics.
        assertEquals(11, code(() -> VsiPortal.collectData(qo(100, esxPort, "esx-uuid-a", 0), topics(CollectionTopicsEnum.TOPIC_CLUSTERS))));
        assertEquals(13, code(() -> VsiPortal.collectData(qo(100, esxPort, "no-such-host", 0), topics())));
    }

    @Test
    @Order(7)
    void collectDataForVmReportsDatastoresDisksNicsAndConsole() throws Exception {
        // A VM is collected through the host agent with reference type 100.
        QueryObject result = VsiPortal.collectData(qo(106, esxPort, "vm-uuid-web", 100), topics(CollectionTopicsEnum.TOPIC_HARDWARE_ALL));
        assertEquals("mpx.vmhba1:C0:T0:L0:3 ", row(list(result, "DATASTORE"), KeyNamesEnum.HOST_HW_DATASTORE_NAME, "datastore1")
                .get(KeyNamesEnum.HOST_HW_DATASTORE_DEVICE.getKey()));
        Map<String, Object> vm = row(list(result, "VIRTUALMACHINE"), KeyNamesEnum.VM_NAME, "web");
        assertEquals("5242880", vm.get(KeyNamesEnum.VM_STORAGE_CAP_KB.getKey()));
        assertEquals("esx-a.lab", vm.get(KeyNamesEnum.HOST_NAME.getKey()));
        assertEquals("12000", row(list(result, "VM DISKS"), KeyNamesEnum.VM_DISK_PATH, "C:\\").get(KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey()));

        result = VsiPortal.collectData(qo(106, esxPort, "vm-uuid-web", 100),
                topics(CollectionTopicsEnum.TOPIC_VM_NICS, CollectionTopicsEnum.TOPIC_VM_CONSOLE));
        assertEquals("00:50:56:aa:bb:01", row(list(result, "VM NICS"), KeyNamesEnum.VM_NIC_NETWORK, "Production")
                .get(KeyNamesEnum.VM_NIC_MACADDRESS.getKey()));
        // Console fields sit directly on the result's PropertyMap, not in a row list. The path
        // joins datastore1 with the VM name.
        PropertyMap console = result.getPropertyMap();
        assertEquals("ha-datacenter", console.getProperty(KeyNamesEnum.VM_CONSOLE_DATACENTER.getKey()));
        assertEquals("[datastore1] web/web.vmx", console.getProperty(KeyNamesEnum.VM_CONSOLE_PATH.getKey()));
        assertTrue(((String) console.getProperty(KeyNamesEnum.VM_CONSOLE_TICKET.getKey())).startsWith("cst-"));
        // db is still powered off here, since test 10 is what turns it on, and its console request
        // fails with code 19.
        assertEquals(19, code(() -> VsiPortal.collectData(qo(106, esxPort, "vm-uuid-db", 100), topics(CollectionTopicsEnum.TOPIC_VM_CONSOLE))));
    }

    @Test
    @Order(8)
    void getDeviceStatusReportsPowerAndConnectionStates() throws Exception {
        Map<String, Object> states = new TreeMap<String, Object>();
        for (String uuid : new String[] { "vm-uuid-1", "vm-uuid-2", "vm-uuid-3" }) {
            // Before test 9 changes them, "ROOT DEVICE" is expected as 2 for poweredOn vm1, 3 for
            // poweredOff vm2 and 4 for suspended vm3.
            states.put(uuid, VsiPortal.getDeviceStatus(qo(106, vcPort, uuid, 101)).getProperty("ROOT DEVICE"));
        }
        assertEquals(Map.of("vm-uuid-1", 2, "vm-uuid-2", 3, "vm-uuid-3", 4), states);
        PropertyMap host = VsiPortal.getDeviceStatus(qo(100, vcPort, "host-uuid-1", 101)).getPropertyMap();
        // A connected host reports 0 for itself plus one entry per VM, keyed by VM name and using
        // the same power codes.
        assertEquals(List.of(0, 2, 3), List.of(host.getProperty("ROOT DEVICE"), host.getProperty("vm1"), host.getProperty("vm2")));
        // A notResponding host reports 1. The finally block restores connected so later tests see
        // a connected host.
        esx2.set("summary.runtime.connectionState", HostSystemConnectionState.notResponding);
        try {
            assertEquals(1, VsiPortal.getDeviceStatus(qo(100, vcPort, "host-uuid-2", 101)).getProperty("ROOT DEVICE"));
        } finally {
            esx2.set("summary.runtime.connectionState", HostSystemConnectionState.connected);
        }
        assertEquals(0, VsiPortal.getDeviceStatus(qo(101, vcPort, "", 0)).getProperty("ROOT DEVICE"));
    }

    @Test
    @Order(9)
    void performOperationRunsEachVmwareOperationAndReportsARefusedOne() throws Exception {
        // Boot times are captured before the reboots so the later after() checks prove that each
        // host was rebooted.
        Calendar esx1Boot = (Calendar) esx1.get("runtime.bootTime");
        Calendar esx2Boot = (Calendar) esx2.get("runtime.bootTime");
        // esx2 stays in maintenance mode for the rest of the class.
        esx2.set("summary.runtime.inMaintenanceMode", Boolean.TRUE);
        // The pause makes the new boot times strictly later than the captured ones.
        Thread.sleep(5);
        VsiPortal.performOperation(qo(106, vcPort, "vm-uuid-2", 101), VsiOperationType.OPERATION_TURN_ON_VM);
        VsiPortal.performOperation(qo(106, vcPort, "vm-uuid-2", 101), VsiOperationType.OPERATION_SUSPEND_VM);
        VsiPortal.performOperation(qo(106, vcPort, "vm-uuid-1", 101), VsiOperationType.OPERATION_RESET_VM);
        VsiPortal.performOperation(qo(106, vcPort, "vm-uuid-1", 101), VsiOperationType.OPERATION_TURN_OFF_VM);
        QueryObject rename = qo(106, vcPort, "vm-uuid-3", 101);
        rename.getPropertyMap().setProperty(KeyNamesEnum.VM_NAME.getKey(), "vm3-renamed");
        VsiPortal.performOperation(rename, VsiOperationType.OPERATION_RENAME_VM);
        VsiPortal.performOperation(qo(100, vcPort, "host-uuid-2", 101), VsiOperationType.OPERATION_SOFT_REBOOT_HOST);
        VsiPortal.performOperation(qo(100, vcPort, "host-uuid-1", 101), VsiOperationType.OPERATION_HARD_REBOOT_HOST);
        // vm4 is already poweredOn, so this last power-on is refused. The checks below start once
        // its failure event arrives and rely on the earlier operations being finished by then.
        VsiPortal.performOperation(qo(106, vcPort, "vm-uuid-4", 101), VsiOperationType.OPERATION_TURN_ON_VM);

        VsiEvent refused = event(e -> e.getEventType() == VsiEventType.VM_POWER_ON_FAILED && "vm-uuid-4".equals(e.getUnitOwnerId()));
        assertEquals("VSI21", refused.getReason());
        assertEquals(VirtualMachinePowerState.suspended, vm2.get("runtime.powerState"));
        assertEquals(VirtualMachinePowerState.poweredOff, vm1.get("runtime.powerState"));
        // After a reset followed by a power-off, vm1 is off but still has a boot time.
        assertNotNull(vm1.get("summary.runtime.bootTime"), "reset boots the VM again");
        assertEquals("vm3-renamed", vm3.get("name"));
        assertTrue(((Calendar) esx2.get("runtime.bootTime")).after(esx2Boot));
        assertTrue(((Calendar) esx1.get("runtime.bootTime")).after(esx1Boot));
        assertEquals(VirtualMachinePowerState.poweredOn, vm4.get("runtime.powerState"));
        // An empty object id is refused with code 12.
        assertEquals(12, code(() -> VsiPortal.performOperation(qo(106, vcPort, "", 101), VsiOperationType.OPERATION_TURN_ON_VM)));
    }

    @Test
    @Order(10)
    void activateSystemReportsTheServersEventsToAVmwareObserver() throws Exception {
        QueryObject qo = qo(100, esxPort, "", 0);
        VsiPortal.connectSystem(qo);
        VsiPortal.activateSystem(qo);
        // The power-on is sent only once the host agent reports it is waited on, so the event
        // cannot be missed.
        await(esx::isWaitedOn);
        VsiPortal.performOperation(qo(106, esxPort, "vm-uuid-db", 100), VsiOperationType.OPERATION_TURN_ON_VM);
        VsiEvent on = event(e -> e.getEventType() == VsiEventType.VM_POWERED_ON && "db".equals(e.getVmName()));
        assertEquals(List.of("vm-uuid-db", "esx-a.lab"), List.of(on.getUnitOwnerId(), on.getHostName()));
        // Changing web's guest IP directly on the server is enough to produce VM_IP_CHANGED.
        web.set("summary.guest.ipAddress", "10.0.1.99");
        assertEquals("web", event(e -> e.getEventType() == VsiEventType.VM_IP_CHANGED && "10.0.1.99".equals(e.getIpAddress())).getVmName());

        VsiPortal.removeSystem(qo);
        // Removing the system ends the wait on the server's events.
        await(() -> !esx.isWaitedOn());
    }

    @Test
    @Order(11)
    void historyTopicsReadTheServersEventsAndTasks() throws Exception {
        QueryObject result = VsiPortal.collectData(qo(100, esxPort, "esx-uuid-a", 0), topics(CollectionTopicsEnum.TOPIC_EVENTS));
        // This relies on test 10, whose power-on of db is what appears in the history.
        Map<String, Object> powerOn = row(list(result, "EVENTS"), KeyNamesEnum.TASK_TARGET, "db");
        assertEquals(List.of("Power On virtual machine", "info"),
                List.of(powerOn.get(KeyNamesEnum.TASK_NAME.getKey()), powerOn.get(KeyNamesEnum.EVENT_TYPE.getKey())));
        result = VsiPortal.collectData(qo(106, esxPort, "vm-uuid-db", 100), topics(CollectionTopicsEnum.TOPIC_TASKS));
        Map<String, Object> task = row(list(result, "TASKS"), KeyNamesEnum.TASK_NAME, "Power On virtual machine");
        assertEquals(List.of("success", "db", USER), List.of(task.get(KeyNamesEnum.TASK_STATUS.getKey()),
                task.get(KeyNamesEnum.TASK_TARGET.getKey()), task.get(KeyNamesEnum.TASK_INITIATOR.getKey())));
        // db has exactly one task, the power-on from test 10.
        assertEquals(1, list(result, "TASKS").size());
    }

    @Test
    @Order(12)
    void getAuthorizationRolesReadsRolesAndDescribedPrivileges() throws Exception {
        AuthorizationRoles roles = VsiPortal.getAuthorizationRoles(qo(101, vcPort, "", 0));
        // These are the two roles added in buildInventories; the Admin id comes back as the string
        // "-1".
        assertEquals(2, roles.roles());
        Role admin = roles.getRoleByName("Admin");
        assertEquals(List.of("-1", "Administrator", "Full access"), List.of(admin.getId(), admin.getLabel(), admin.getSummary()));
        assertTrue(admin.isSystem());
        assertEquals(List.of("VirtualMachine.Interact.PowerOn"), roles.getPrivilegesByName("Operator"));
        assertEquals("Power On", roles.getPrivilegeMap().get("VirtualMachine.Interact.PowerOn").getLabel());
    }

    @Test
    @Order(13)
    void shutdownAllSystemsLogsEverySystemOut() throws Exception {
        VsiPortal.connectSystem(qo(101, vcPort, "", 0));
        VsiPortal.connectSystem(qo(100, esxPort, "", 0));
        // This test is ordered last because it logs every system out, including both servers'
        // sessions.
        VsiPortal.shutdownAllSystems();
        // The connection states are cleared last, so the shutdown thread is done once they are gone.
        await(() -> VsiPortal.areAllSystemsShutdown() && vc.getSessionCount() + esx.getSessionCount() == 0
                && !ConnectionFactory.getInstance().isConnectionStateAvailable(qo(100, esxPort, "", 0)));
    }
}
