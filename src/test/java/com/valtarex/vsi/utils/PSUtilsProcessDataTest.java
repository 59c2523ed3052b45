/*
 * Feeds processData PowerShell-style key=value text. With a section key, each line holding that
 * key opens a new record; keys and values are trimmed. Lines without a key, like the WARNING line,
 * the blank line and "=orphan", are dropped. With a null key, all the pairs form one record.
 */
package com.valtarex.vsi.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PSUtilsProcessDataTest {

	private final PSUtils psUtils = new PSUtils();

	@Test
	void sectionKeyStartsEachRecordWithValuesTrimmedAndOtherLinesIgnored() {
		String out = "WARNING: snap-in loaded\r\n"
				+ "  Name = 8A1F-01 \r\n"
				+ "ElementName=  web one\r\n"
				+ "EnabledState=2\r\n"
				+ "\r\n"
				+ "=orphan\r\n"
				+ "Name=8A1F-02\r\n"
				+ "ElementName=db\r\n"
				+ "EnabledState=3\r\n";
		ArrayList<HashMap<String, Object>> records = psUtils.processData(out, "Name");
		assertEquals(List.of(
				Map.of("Name", "8A1F-01", "ElementName", "web one", "EnabledState", "2"),
				Map.of("Name", "8A1F-02", "ElementName", "db", "EnabledState", "3")), records);
	}

	@Test
	void withoutSectionKeyEverythingIsOneRecord() {
		ArrayList<HashMap<String, Object>> records = psUtils.processData("vm1=2\nvm2 = 3\nServer=HV01\n", null);
		assertEquals(List.of(Map.of("vm1", "2", "vm2", "3", "Server", "HV01")), records);
	}
}
