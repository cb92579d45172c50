/*
 * Drives StUhf end to end against a device process that UhfStandIn.start launches for each test.
 * The arguments pick the module and the tags it answers for. The first argument is the version the
 * module reports, and getInstance yields UhfRmu900PlusCommands or UhfTagCommands to match it. Each
 * later argument is a tag: its EPC, optionally followed by slash fields that hold the user bank's
 * contents, the access password and the kill password. open() must succeed with init() before any
 * command is sent. close() runs after every test, so each test starts with a fresh process and a
 * fresh probe.
 */
package com.ralvivan.support.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.support.openapi.StUhf;
import com.ralvivan.support.openapi.StUhf.AccessPassword;
import com.ralvivan.support.openapi.StUhf.Bank;
import com.ralvivan.support.openapi.StUhf.KillPassword;
import com.ralvivan.support.openapi.StUhf.LockParameter;
import com.ralvivan.support.openapi.StUhf.Result;
import com.ralvivan.support.openapi.StUhf.UII;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StUhf against the reader stand-in (stubs/devices/uhf_reader.py) as either module. */
@RunWith(RobolectricTestRunner.class)
public class StUhfTest {
	/**
	 * These are the versions the device process reports. open() passes one of them first, and the
	 * tests compare getVersion().getSoftwareVersion() against hex() of the same text.
	 */
	static final String RMU = "0102030405", TAG_MODULE = "010203";
	static final String EPC1 = "300833B2DDD9014000000001", EPC2 = "300833B2DDD9014000000002";
	static final AccessPassword NO_PASSWORD = new AccessPassword(new byte[4]);
	/**
	 * PASSWORD and KILL match the third and fourth slash fields that the lock tests give EPC1. The
	 * tests also pass them crosswise to check that each is refused where it does not belong.
	 */
	static final byte[] PASSWORD = { 0x11, 0x22, 0x33, 0x44 }, KILL = { (byte) 0x87, 0x65, 0x43, 0x21 };
	/** password-locks writing the user bank */
	static final LockParameter LOCK_USER = new LockParameter(0x002, 0x002);

	/**
	 * These hold the running test's process and reader, so close() can end both even when an
	 * assertion fails midway.
	 */
	private Process device;
	private StUhf reader;

	/**
	 * The process must start first, because UhfStandIn.start clears the cached instance and
	 * getInstance then probes the new process.
	 */
	private StUhf open(String... args) throws Exception {
		device = UhfStandIn.start(args);
		reader = StUhf.getInstance();
		assertTrue(reader.init());
		return reader;
	}

	/**
	 * The null checks cover a test that failed before open() assigned both fields.
	 */
	@After
	public void close() {
		if (reader != null)
			reader.uninit();
		if (device != null)
			device.destroy();
	}

	/**
	 * Prepends "3000" to the EPC hex and parses the result from offset 0, giving the UII bytes the
	 * reader reports for that tag.
	 */
	static UII uii(String epc) {
		return UII.getNewInstanceByBytes(hex("3000" + epc), 0);
	}

	/**
	 * Parses two hex digits per byte: "ABCD" gives {0xAB, 0xCD}. Because length / 2 rounds down,
	 * an odd trailing digit is ignored.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void theRmu900PlusSettingsAndPower() throws Exception {
		StUhf rmu = open(RMU, EPC1);
		assertTrue(rmu instanceof UhfRmu900PlusCommands);
		assertTrue(rmu.isReady());
		assertArrayEquals(hex(RMU), rmu.getVersion().getSoftwareVersion());
		assertTrue(rmu.setPower(30));
		assertEquals(Integer.valueOf(30), rmu.getPower());
		// A round trip: what setFrequency stores must come back from getFrequency byte for byte.
		StUhf.Frequency f = new StUhf.Frequency((byte) 0, (byte) 1, (byte) 0x20, (byte) 8, (byte) 4, (byte) 1);
		assertTrue(rmu.setFrequency(f));
		assertArrayEquals(f.getBytes(), rmu.getFrequency().getBytes());
		// On this module readUid must throw UnsupportedOperationException, whereas the tag module
		// returns its uid argument.
		try {
			rmu.readUid();
			fail("the RMU900+ has no UID");
		} catch (UnsupportedOperationException expected) {
		}
		// the port closed and opened again at once, while the old reader still polls it
		RfidProtocol.RfidConnector port = ((UhfRmu900PlusCommands) rmu).commander;
		port.close();
		assertTrue(port.open());
		// The pause gives the polling thread time to reach the reopened port before isReady is
		// asked.
		Thread.sleep(200);
		assertTrue("reopened", rmu.isReady());
		// After uninit, isReady must report false.
		rmu.uninit();
		assertFalse("closed", rmu.isReady());
	}

	@Test
	public void aReplyWithABadCrcIsDropped() throws Exception {
		StUhf rmu = open(RMU, EPC1);
		// Writing "badcrc" to the process's standard input spoils its next reply. That isReady
		// call must fail and the following one must succeed, so a single dropped reply does not
		// leave the reader stuck.
		OutputStream stdin = device.getOutputStream();
		stdin.write("badcrc\n".getBytes());
		stdin.flush();
		Thread.sleep(200);
		assertFalse(rmu.isReady());
		assertTrue(rmu.isReady());
	}

	@Test
	public void inventoriesReportEachTagOnce() throws Exception {
		StUhf rmu = open(RMU, EPC1, EPC2);
		// The listener runs on the reader's thread, which is why the list is synchronized. Each
		// UII is stored as hex without spaces, so it compares directly with "3000" + EPC.
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		StUhf.OnNewUiiInventoried listener = new StUhf.OnNewUiiInventoried() {
			public void onNewUiiReceived(UII uii) {
				seen.add(com.ralvivan.support.uhf.util.RfidLog.toHex(uii.getBytes()).replace(" ", ""));
			}
		};
		// With two tags present, a single-tag inventory must report only EPC1.
		assertTrue(rmu.startInventorySingleTag(listener));
		waitFor(seen, 1);
		assertTrue(rmu.stopOperation());
		assertEquals("3000" + EPC1, seen.remove(0));
		// With anti-collision at Q 4 both tags come in. A size of exactly 2 shows that neither tag
		// was reported twice across repeated rounds.
		assertTrue(rmu.startInventoryWithAntiCollision(new StUhf.Q(4), listener));
		waitFor(seen, 2);
		assertTrue(rmu.stopOperation());
		assertEquals(2, seen.size());
		assertTrue(seen.contains("3000" + EPC1) && seen.contains("3000" + EPC2));
		// inventorySingleStep returns one UII directly, with no listener involved.
		assertArrayEquals(uii(EPC1).getBytes(), rmu.inventorySingleStep().getBytes());
	}

	/**
	 * Polls every 20 ms for up to 50 rounds, about one second. It then waits 100 ms more, so any
	 * duplicate report has time to arrive before the caller counts.
	 */
	private static void waitFor(List<String> seen, int n) throws InterruptedException {
		for (int i = 0; i < 50 && seen.size() < n; i++)
			Thread.sleep(20);
		Thread.sleep(100);
	}

	@Test
	public void readWriteAndEraseByUiiAndOnTheSingleTag() throws Exception {
		// Sixteen zero bytes give EPC1 a user bank of 8 words, numbered 0 to 7.
		StUhf rmu = open(RMU, EPC1 + "/00000000000000000000000000000000");
		// Reads six words from word 2 of the UII bank, which must be exactly the twelve EPC bytes.
		Result.ReadResult epc = rmu.readDataByUii(NO_PASSWORD, Bank.UII, 2, (byte) 6, uii(EPC1));
		assertTrue(epc.isSuccess());
		assertArrayEquals(hex(EPC1), epc.getData());
		// Addresses count in words: writing ABCD at word 1 leaves word 0 at zero, so a two-word
		// read from word 0 gives 0000ABCD.
		assertTrue(rmu.writeWordDataByUii(NO_PASSWORD, Bank.USER, 1, hex("ABCD"), uii(EPC1)).isSuccess());
		Result.ReadResult user = rmu.readDataFromSingleTag(NO_PASSWORD, Bank.USER, 0, (byte) 2);
		assertArrayEquals(hex("0000ABCD"), user.getData());
		assertArrayEquals(uii(EPC1).getBytes(), user.getUii().getBytes());
		// The single-tag forms also report, through getUii, which tag they acted on.
		Result.WriteResult written = rmu.writeWordDataToSingleTag(NO_PASSWORD, Bank.USER, 0, hex("1234"));
		assertArrayEquals(uii(EPC1).getBytes(), written.getUii().getBytes());
		assertArrayEquals(hex("1234ABCD"), rmu.readDataByUii(NO_PASSWORD, Bank.USER, 0, (byte) 2, uii(EPC1)).getData());
		// Erasing one word from word 0 sets 1234 back to zero, while word 1 keeps ABCD.
		assertTrue(rmu.eraseDataByUii(NO_PASSWORD, Bank.USER, 0, (byte) 1, uii(EPC1)).isSuccess());
		assertArrayEquals(hex("0000ABCD"), rmu.readDataByUii(NO_PASSWORD, Bank.USER, 0, (byte) 2, uii(EPC1)).getData());
		// Reading 2 words from word 7 needs word 8, past the bank's 8 words, so the read fails
		// with code 0x03.
		Result.ReadResult overrun = rmu.readDataByUii(NO_PASSWORD, Bank.USER, 7, (byte) 2, uii(EPC1));
		assertFalse(overrun.isSuccess());
		assertEquals(Integer.valueOf(0x03), overrun.getErrorCode());
	}

	@Test
	public void lockNeedsTheAccessPasswordAndKillTheKillPassword() throws Exception {
		StUhf rmu = open(RMU, EPC1 + "//11223344/87654321", EPC2);
		AccessPassword password = new AccessPassword(PASSWORD);
		// The kill password given as the access password is refused with code 0x09.
		Result.LockResult wrong = rmu.lockMemByUii(new AccessPassword(KILL), LOCK_USER, uii(EPC1));
		assertEquals(Integer.valueOf(0x09), wrong.getErrorCode());
		assertTrue(rmu.lockMemByUii(password, LOCK_USER, uii(EPC1)).isSuccess());
		// Once the user bank is locked, a write without the password fails with code 0x04, and the
		// same write with PASSWORD succeeds.
		Result.WriteResult open = rmu.writeWordDataByUii(NO_PASSWORD, Bank.USER, 0, hex("BEEF"), uii(EPC1));
		assertFalse(open.isSuccess());
		assertEquals(Integer.valueOf(0x04), open.getErrorCode());
		assertTrue(rmu.writeWordDataByUii(password, Bank.USER, 0, hex("BEEF"), uii(EPC1)).isSuccess());
		// killTagByUii checks the kill password: the access password fails and KILL succeeds.
		assertFalse(rmu.killTagByUii(new KillPassword(PASSWORD), uii(EPC1)).isSuccess());
		assertTrue(rmu.killTagByUii(new KillPassword(KILL), uii(EPC1)).isSuccess());
		assertArrayEquals("the killed tag is gone", uii(EPC2).getBytes(), rmu.inventorySingleStep().getBytes());
	}

	@Test
	public void theTagModuleWritesReadsAndErasesBlocks() throws Exception {
		// 128 "00" pairs give a user bank of 128 bytes, which is 64 words.
		StUhf tags = open(TAG_MODULE, EPC1 + "/" + new String(new char[128]).replace("\0", "00"));
		assertTrue(tags instanceof UhfTagCommands);
		assertArrayEquals(hex(TAG_MODULE), tags.getVersion().getSoftwareVersion());
		byte[] block = new byte[128];
		for (int i = 0; i < block.length; i++)
			block[i] = (byte) i;
		// Writes bytes 0 to 127 as one block. getWords counts words, so 128 bytes report as 64.
		Result.WriteResult written = tags.writeBlockDataToSingleTag(NO_PASSWORD, Bank.USER, 0, block);
		assertTrue(written.isSuccess());
		assertEquals(64, written.getWords());
		// With no length given, the reply runs to the end of the bank, here all 128 bytes.
		Result.ReadResult all = tags.readDataFromSingleTagAfterIndex(NO_PASSWORD, Bank.USER, 0);
		assertArrayEquals("a reply over 127 bytes", block, all.getData());
		assertArrayEquals(uii(EPC1).getBytes(), all.getUii().getBytes());
		// From word 62 of 64 only two of the four words fit. The write stops with code 0x03, and
		// getWords reports the part that went in.
		Result.WriteResult overrun = tags.writeBlockDataByUii(NO_PASSWORD, Bank.USER, 62, hex("0102030405060708"), uii(EPC1));
		assertEquals(Integer.valueOf(0x03), overrun.getErrorCode());
		assertEquals("two words went in", 2, overrun.getWords());
		// Erasing words 62 and 63 zeroes bytes 124 to 127. A read from word 60 (byte 120) then
		// gives 120 to 123 followed by four zeros.
		assertTrue(tags.eraseDataFromSingleTag(NO_PASSWORD, Bank.USER, 62, (byte) 2).isSuccess());
		byte[] tail = tags.readDataByUiiAfterIndex(NO_PASSWORD, Bank.USER, 60, uii(EPC1)).getData();
		assertArrayEquals(new byte[] { 120, 121, 122, 123, 0, 0, 0, 0 }, tail);
		// Only one of the two words fits from word 3 of the reserved bank before 0x03, so that
		// bank ends after word 3.
		Result.WriteResult partly = tags.writeBlockDataToSingleTag(NO_PASSWORD, Bank.RESERVED, 3, hex("00000000"));
		assertEquals(Integer.valueOf(0x03), partly.getErrorCode());
		assertEquals(1, partly.getWords());
	}

	@Test
	public void theTagModuleLocksKillsFiltersSleepsAndGivesItsUid() throws Exception {
		// The "uid=" argument sets what readUid returns. EPC1 carries both passwords and EPC2
		// carries none.
		StUhf tags = open(TAG_MODULE, "uid=A1B2C3D4", EPC1 + "//11223344/87654321", EPC2);
		assertTrue(tags.lockMemFromSingleTag(new AccessPassword(PASSWORD), LOCK_USER).isSuccess());
		assertEquals(Integer.valueOf(0x04), tags.writeWordDataToSingleTag(NO_PASSWORD, Bank.USER, 0, hex("0001")).getErrorCode());
		// Bit 32 is word 2, where the EPC starts in the UII bank. 88 more bits land on the EPC's
		// twelfth and last byte, which is 01 in EPC1 and 02 in EPC2, so this filter matches only
		// EPC2.
		StUhf.SelectionRecord.SelectionCommand second = new StUhf.SelectionRecord.SelectionCommand(Bank.UII, 32 + 88, hex("02"));
		assertTrue(tags.addFilter(3, second));
		// Only slot 3 is filled, so the query from 0 returns a single record that carries index 3
		// and the same command bytes.
		StUhf.SelectionRecord[] records = tags.getFilterByIndex(0, 8);
		assertEquals(1, records.length);
		assertEquals(3, records[0].getIndex());
		assertArrayEquals(second.getBytes(), records[0].getCommand().getBytes());
		assertTrue(tags.selectFilterByIndex(3, 1));
		// With the filter selected, the single step skips EPC1.
		assertArrayEquals(uii(EPC2).getBytes(), tags.inventorySingleStep().getBytes());
		assertTrue(tags.deleteFilterByIndex(3));
		// Deleting a slot that is already empty returns false.
		assertFalse(tags.deleteFilterByIndex(3));
		// With the filter gone, killSingleTag reaches EPC1 again, and the next step finds only
		// EPC2.
		Result.KillResult killed = tags.killSingleTag(new KillPassword(KILL));
		assertArrayEquals(uii(EPC1).getBytes(), killed.getUii().getBytes());
		assertArrayEquals(uii(EPC2).getBytes(), tags.inventorySingleStep().getBytes());
		assertTrue(tags.enterSleepMode());
		assertArrayEquals(hex("A1B2C3D4"), tags.readUid().getBytes());
	}
}
