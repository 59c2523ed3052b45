/*
 * Checks that buildCPUTotals folds per-processor property maps into host totals. The loads are
 * summed, the processors counted, and the distinct speeds and models joined with commas. The
 * collector is built in PowerShell mode, so the test needs no Windows host.
 */
package com.valtarex.vsi.collection;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.vsi.common.HyperVServiceManager;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.QueryWrapper;
import com.valtarex.vsi.externals.VSIConstantsInterface.KeyNamesEnum;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class HyperVHostCollectorTest {

	private static PropertyMap cpu(String mhz, String load, String model) {
		// Keys as getHardwareProcessors stores one Win32_Processor.
		PropertyMap p = new PropertyMap();
		p.setProperty(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(), mhz);
		p.setProperty(KeyNamesEnum.HOST_HW_CPU_USAGE.getKey(), load);
		p.setProperty(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey(), model);
		return p;
	}

	@Test
	void cpuTotalsSumTheProcessorLoads() throws Exception {
		// This is a Hyper-V host service manager (type 301) at 127.0.0.1. The setPSAvailable(true)
		// call below must come before the collector is built.
		HyperVServiceManager sm = new HyperVServiceManager(301, "127.0.0.1", "domain");
		// PowerShell mode: the collector opens no DCOM session of its own.
		sm.setPSAvailable(true);
		HyperVHostCollector collector = new HyperVHostCollector(new QueryWrapper(new QueryObject(301), sm));
		ArrayList<PropertyMap> cpus = new ArrayList<PropertyMap>();
		cpus.add(cpu("2400", "12", "Xeon A"));
		cpus.add(cpu("2400", "30", "Xeon A"));
		cpus.add(cpu("3000", "7", "Xeon B"));
		PropertyMap totals = collector.buildCPUTotals(cpus);
		// The loads are 12, 30 and 7, which sum to 49 and are rendered as "49.0".
		assertEquals("49.0", totals.get(KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()));
		// Three maps are passed in, one for each processor.
		assertEquals("3", totals.get(KeyNamesEnum.HOST_HW_NUM_PHY_CPU.getKey()));
		// The speed 2400 appears twice but is listed once, before 3000.
		assertEquals("2400,3000", totals.get(KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()));
		assertEquals("Xeon A,Xeon B", totals.get(KeyNamesEnum.HOST_HW_CPU_MODEL.getKey()));
	}
}
