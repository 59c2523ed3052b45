/*
 * Checks that the portal's operation worker keeps working after a request fails. A rename is sent
 * to a port where nothing listens, and a power-on of the same VM UUID goes to a registered
 * StandInVCenter. The rename must surface as VM_RENAME_FAILED through an observer registered under
 * 202, and the power-on must still take effect.
 */
package com.valtarex.vsi.common;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.vsi.events.VsiEvent;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiEventType;
import com.valtarex.vsi.externals.VSIConstantsInterface.VsiOperationType;
import com.vmware.vim25.VirtualMachinePowerState;

import java.net.ServerSocket;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.vcenter.ManagedObject;
import standin.vcenter.StandInVCenter;

/** The portal's operations worker: a failed request becomes its failure event and the worker goes on. */
class OperationRequestThreadTest {

    @Test
    void aFailedRenameIsReportedAndTheNextOperationIsStillPerformed() throws Exception {
        int deadPort, livePort;
        // Both sockets take free ephemeral ports and close when the try ends. Afterwards nothing
        // listens on deadPort, while vc.register claims livePort.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            deadPort = a.getLocalPort();
            livePort = b.getLocalPort();
        }
        StandInVCenter vc = new StandInVCenter("VirtualCenter", "vCenter 5.5", "5.5.0", "admin", "pw");
        ManagedObject dc = vc.addDatacenter("DC");
        ManagedObject host = vc.addHost(vc.addComputeResource(dc, "esx.lab"), "esx.lab", "host-uuid", "10.0.0.1");
        ManagedObject vm = vc.addVm(host, "app", "vm-uuid", VirtualMachinePowerState.poweredOff);
        vc.register("127.0.0.1", livePort);
        BlockingQueue<VsiEvent> events = new LinkedBlockingQueue<VsiEvent>();
        Observer observer = (o, arg) -> events.add((VsiEvent) arg);
        VsiPortal.registerEventObserver(202, observer);
        // The two query objects differ only in port, so each one is its own system: one
        // unreachable and one served by vc.
        QueryObject rename = new QueryObject(106, deadPort, "127.0.0.1", 2, "admin", "pw", "vm-uuid", 101);
        QueryObject turnOn = new QueryObject(106, livePort, "127.0.0.1", 2, "admin", "pw", "vm-uuid", 101);
        try {
            rename.getPropertyMap().setProperty(KeyNamesEnum.VM_NAME.getKey(), "app2");
            VsiPortal.performOperation(rename, VsiOperationType.OPERATION_RENAME_VM);
            VsiPortal.performOperation(turnOn, VsiOperationType.OPERATION_TURN_ON_VM);

            // Only this observer fills the queue, so the first event must be the rename failure.
            // poll returns null after 30 s, which assertNotNull reports.
            VsiEvent failed = events.poll(30, TimeUnit.SECONDS);
            assertNotNull(failed, "no failure event");
            assertEquals(VsiEventType.VM_RENAME_FAILED, failed.getEventType());
            // The power-on is checked by polling up to 300 times at 100 ms, about 30 s. It can
            // only succeed if the worker went on after the failed rename.
            for (int i = 0; i < 300 && vm.get("runtime.powerState") != VirtualMachinePowerState.poweredOn; i++) {
                Thread.sleep(100);
            }
            assertEquals(VirtualMachinePowerState.poweredOn, vm.get("runtime.powerState"));
            // The name stays "app" because the rename never reached this server.
            assertEquals("app", vm.get("name"));
        } finally {
            // Cleanup runs even after a failed assertion, so no observer or system is left behind
            // for later tests.
            VsiPortal.unregisterEventObserver(202, observer);
            rename.setActionMode(false);
            turnOn.setActionMode(false);
            VsiPortal.removeSystem(rename);
            VsiPortal.removeSystem(turnOn);
            vc.unregister("127.0.0.1", livePort);
        }
    }
}
