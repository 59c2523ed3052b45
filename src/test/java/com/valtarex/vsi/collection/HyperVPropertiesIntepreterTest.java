/*
 * Pins the state strings HyperVPropertiesIntepreter derives from numeric and textual Hyper-V
 * states. It also fixes what each method returns for null input.
 */
package com.valtarex.vsi.collection;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HyperVPropertiesIntepreterTest {

	@Test
	void hostStates() {
		for (String s : new String[] { "2", "Running" }) {
			// The third argument puts the failing input into the assertion message.
			assertEquals("connected", HyperVPropertiesIntepreter.interpretHostStateInfo(s), s);
		}
		// Any state other than those above, null included, must read as disconnected.
		for (String s : new String[] { "3", "32768", null }) {
			assertEquals("disconnected", HyperVPropertiesIntepreter.interpretHostStateInfo(s), s);
		}
	}

	@Test
	void vmStates() {
		for (String s : new String[] { "2", "PowerOn", "Running" }) {
			assertEquals("poweredOn", HyperVPropertiesIntepreter.interpretVmStateInfo(s), s);
		}
		// Both the numeric codes and the words Paused and Saved must map to suspended.
		for (String s : new String[] { "32768", "32769", "Paused", "Saved" }) {
			assertEquals("suspended", HyperVPropertiesIntepreter.interpretVmStateInfo(s), s);
		}
		// Null must fall back to poweredOff, the same as "3" and "Off".
		for (String s : new String[] { "3", "Off", null }) {
			assertEquals("poweredOff", HyperVPropertiesIntepreter.interpretVmStateInfo(s), s);
		}
	}
}
