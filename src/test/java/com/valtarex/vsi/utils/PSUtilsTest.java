/*
 * Checks that getPSScript finds every script that callers load, in the plain, locale and English
 * folders, and that it also reads scripts when PSUtils itself is loaded from a jar.
 */
package com.valtarex.vsi.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PSUtilsTest {

	/**
	 * Every script the code loads, from the folder its caller reads (root = getPSScript(name),
	 * loc = the host's locale, en = locale null), with a key its caller parses. Each starts with a
	 * comment line, since some callers put an unterminated add-PSSnapin line in front.
	 */
	@ParameterizedTest
	@CsvSource({
		"root, getLocale.ps1, Locale=",
		"root, submitVMOperation.ps1, Result=",
		"root, getHyperVOs.ps1, ReturnValue :",
		"loc, getHost.ps1, Name=",
		"loc, getVMMHost.ps1, IsConnected=",
		"loc, getHardwareProcessors.ps1, Name=",
		"loc, getHardwareMemory.ps1, VMName=SystemInfo",
		"loc, getHardwareStorage.ps1, Name=",
		"loc, getHardwareNetworking.ps1, ElementName=",
		"loc, getHardwareNetworkAdapters.ps1, IPAddress=",
		"loc, getResourcePool.ps1, Name=",
		"loc, getVirtualServiceSettings.ps1, Name=",
		"loc, getHardwareGeneral.ps1, Title=9",
		"loc, checkSystemStatus.ps1, Server=",
		"loc, checkVMMSystemStatus.ps1, Server=",
		"loc, getRoles.ps1, permCount=",
		"en, getVmSummary.ps1, Caption=Hard Disk Image",
		"en, getVMNicsInfo.ps1, Name=",
		"en, getVMDiskInfo.ps1, DiskID=",
		"en, getHyperVRemoteConnectPort.ps1, ListenerPort=",
		"en, getVMMHyperVGeneral.ps1, NetworkName=",
		"en, getVMMHyperVProcessors.ps1, CpuManufacturer=",
		"en, getVMMHyperVMemory.ps1, PhysicalFreeMemory=",
		"en, getVMMHyperVNetworking.ps1, NicCount=",
		"en, getVMMHyperVNetworkAdapters.ps1, MaxBandwidth=",
		"en, getVMMHyperVStorage.ps1, DiskCount=",
		"en, getHyperVStatusOnVMM.ps1, OverAllState=",
		"en, getVmStatusOnVMM.ps1, Status=",
		"en, getDataCenter.ps1, NumberOfHosts=",
		"en, getJobs.ps1, StartTime=",
		"en, getHostedHosts.ps1, OverallState",
		"en, getVMMHostedVMs.ps1, VMCount=",
		"en, getVMMClusters.ps1, ClusterName=",
		"en, getVMMHostVMs.ps1, VM_Total=",
		"en, getVMMVM.ps1, Name=Network",
		"en, getVMMVMResources.ps1, Resource=",
		"en, getVMMVMNics.ps1, VirtualNetwork=",
		"en, getVMMRemoteConnectPort.ps1, RemoteConnectPort=",
		"en, submitSystemCenterVMOperation.ps1, Result=",
	})
	void getPSScriptReturnsEachScriptTheCodeLoads(String folder, String name, String key) {
		PSUtils psUtils = new PSUtils();
		// Locale scripts are checked for three locales; the others once, with a null locale.
		String[] locales = folder.equals("loc") ? new String[] { "en", "ja", "zh" } : new String[] { null };
		for (String locale : locales) {
			// Root scripts use the one-argument overload, the rest the locale overload.
			String script = (folder.equals("root") ? psUtils.getPSScript(name) : psUtils.getPSScript(name, locale)).toString();
			assertTrue(script.startsWith("#") && script.contains(key), name + " for " + locale + ": " + script);
		}
	}

	@Test
	void getPSScriptReadsFromAJarWhosePathHoldsComBeforeThePackage(@TempDir Path dir) throws Exception {
		// The build's class directory, the source of both the class file and the script copied
		// into the jar.
		Path classes = Path.of(PSUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The folder name begins with com, which puts that text in the jar's path ahead of the
		// package directories.
		Path jar = Files.createDirectories(dir.resolve("company")).resolve("vsi.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// The jar holds only PSUtils.class and the one script it is asked for.
			for (String entry : new String[] { "com/valtarex/vsi/utils/PSUtils.class", "psScripts/getLocale.ps1" }) {
				out.putNextEntry(new JarEntry(entry));
				out.write(Files.readAllBytes(classes.resolve(entry)));
			}
		}
		// PSUtils comes from the jar; the classes it uses come from the build.
		URL[] path = { jar.toUri().toURL(), classes.toUri().toURL() };
		// The platform loader as parent keeps the test's own PSUtils from being found first; the
		// jar comes first in the URL list.
		try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
			Class<?> c = loader.loadClass(PSUtils.class.getName());
			// Confirms the class really came from the jar, not from the build directory.
			assertTrue(c.getResource("PSUtils.class").toString().startsWith("jar:file:"));
			// Called by reflection, because a class from this loader is not the test's PSUtils
			// type and a cast would fail.
			Object script = c.getMethod("getPSScript", String.class).invoke(c.getConstructor().newInstance(), "getLocale.ps1");
			assertTrue(script.toString().contains("Locale="), script.toString());
		}
	}
}
