/*
 * Each test checks one rule the jobs rely on, grouped under a comment that names the code holding
 * it. Most tests drive JavaTerm and its dialogs through TermTest's helpers. The hex helpers and
 * SerPortMonTsk are called directly, and the battery decoder is reached by reflection.
 */
import java.awt.Frame;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on, grouped by the part that holds them.
 */
public class RulesTest extends TermTest
{
	// JavaTerm and Settings: OK reopens the port only after a change, and the new receive task
	// runs with the filters and echo the dialog shows, reporting as the first one does

	@Test
	public void settingsOkReopensOnlyAfterAChange() throws Exception
	{
		// Echo on and Input CR off take effect only through the reopen that the rate change forces
		// on OK.
		open(true);
		tick(w.cfgBox.cbEchoBytes, true);
		tick(w.cfgBox.cbInputCR, false);
		choose(w.cfgBox.choiceBitRate, "19200");
		press(w.cfgBox.butOK);
		tick(w.checkCapture, true);
		// Ticking capture after the reopen must still append to the default name Capture.dat.
		assertTrue(w.SndBox.getText().contains("Appending file Capture.dat"));
		line.send("e\r");
		assertEquals("e\r", line.take(2));
		// "e\r" echoed back proves that echo is on in the new receive task, and "<13>" proves the
		// Input CR filter is off.
		awaitText(w.RcvBox, "e<13>");

		tick(w.checkShowHex, true);
		// OK without a change must leave Show Hex and Capture as ticked.
		press(w.cfgBox.butOK);
		assertTrue(w.checkShowHex.getState() && w.checkCapture.getState());
	}

	@Test
	public void settingsSplitHandshakeCodesTheTickedBoxes() throws Exception
	{
		open(true);
		Settings s = w.cfgBox;
		choose(s.choiceHandshake, "SPLIT");
		assertTrue(s.rbHsHardIn.isEnabled());
		tick(s.rbHsHardIn, true);
		tick(s.rbHsSoftOut, true);
		press(s.butOK);
		// Hardware in (0x10) plus software out (0x80) gives 0x90. SerialPortLocal.flowControl maps
		// that to RTS and XON-XOFF out, and the port must still open.
		assertEquals(0x90, w.serCfg.getHandshake());
		assertTrue(w.p.isOpen());
		choose(s.choiceHandshake, "None");
		assertFalse(s.rbHsHardIn.getState() || s.rbHsHardIn.isEnabled());
	}

	@Test
	public void settingsPortNameStepsItsTrailingNumber() throws Exception
	{
		open(true);
		Settings s = w.cfgBox;
		// Each row is start text, button, expected text. "COM0" does not go below 0, "9" steps to
		// "10", and empty text stepped down gives "None".
		String[][] steps = { { "COM1", "+", "COM2" }, { "COM0", "-", "COM0" }, { "/dev/ttyS9", "+", "/dev/ttyS10" },
			{ "AB1", "+", "Invalid device" }, { "", "-", "None" } };
		for (String[] step : steps)
		{
			s.tfPortName.setText(step[0]);
			press(step[1].equals("+") ? s.bNameInc : s.bNameDec);
			assertEquals(step[2], s.tfPortName.getText());
		}
	}

	@Test
	public void settingsInvalidCaptureNameKeepsTheOldName() throws Exception
	{
		open(true);
		w.cfgBox.tfCaptureName.setText("/no/such/dir/cap.dat");
		// OK with a folder that does not exist shows the modal CapNameErr, so it is clicked
		// without waiting.
		CountDownLatch ok = later(click(w.cfgBox.butOK));
		CapNameErr err = showing(CapNameErr.class);
		assertEquals("Invalid capture file name: /no/such/dir/cap.dat", err.lbBadName.getText());
		press(err.okButton);
		awaitEnd(ok);
		// The refused name is dropped from the window and from the dialog field alike.
		assertEquals("Capture.dat", w.GetCaptureName());
		assertEquals("Capture.dat", w.cfgBox.tfCaptureName.getText());
	}

	// JTermRcvTask: CR and LF shown as codes without the Input CR filter; the BS filter takes
	// back the last character, shown or not yet, and swallows the space and backspace after it,
	// but no other byte

	@Test
	public void receiveFiltersCrLfAndBackspace() throws Exception
	{
		open(true);
		tick(w.cfgBox.cbInputCR, false);
		tick(w.cfgBox.cbBSFilter, true);
		// "a\r\nb" is shown as "a<13><10>b".
		line.send("a\r\nb");
		awaitText(w.RcvBox, "<10>b");
		line.send("\b \b");
		await("backspace", () -> !w.RcvBox.getText().endsWith("b"));
		line.send("c");
		awaitText(w.RcvBox, "<10>c");
		assertEquals("Received bytes\na<13><10>c", w.RcvBox.getText());
		line.send("xy\bde");
		// "xy\bde" takes back the pending y and keeps the d and e, so "xde" follows.
		awaitText(w.RcvBox, "<10>cxde");
		type(w.RcvBox, "~");
		// After "~" clears the box, "\b \b" must still leave nothing, so only "ok" appears.
		line.send("\b \bok");
		awaitText(w.RcvBox, "ok");
		assertEquals("ok", w.RcvBox.getText());
	}

	// CmdBox and WaitForBox: hex text

	@Test
	public void hexStringsSkipSpacesAndRefuseAnOddCount()
	{
		Frame f = new Frame();
		CmdBox cmd = new CmdBox(f, null);
		WaitForBox wait = new WaitForBox(f, null);
		byte[] bytes = { 0x0a, 0x1b, (byte)0xff };
		// Spaces are skipped and digits are read in either case. "0a 1" has an odd digit count and
		// must throw.
		assertArrayEquals(bytes, cmd.decodeHexString("0a 1B fF"));
		assertArrayEquals(bytes, wait.decodeHexString("0a 1B fF"));
		assertThrows(RuntimeException.class, () -> cmd.decodeHexString("0a 1"));
		assertThrows(RuntimeException.class, () -> wait.decodeHexString("0a 1"));
		// By the expected strings, CmdBox writes each byte in upper case followed by a space and
		// breaks after two. WaitForBox here starts at index 1, takes two bytes and adds no spaces.
		assertEquals("0A 1B \nFF ", CmdBox.getHexString(bytes, 0, 3, 1, 2));
		assertEquals("1BFF", WaitForBox.getHexString(bytes, 1, 2, 0, 16));
		f.dispose();
	}

	@Test
	public void commandsReplaceRemoveAndRefuseOddHex() throws Exception
	{
		open(true);
		CountDownLatch t = menuAsync("Commands");
		CmdBox box = showing(CmdBox.class);
		box.tfCmdName.setText("c");
		box.tfCmdData.setText("1");
		press(box.bCmdSave);
		box.tfCmdData.setText("2");
		press(box.bCmdSave);
		// Saving under an existing name replaces its data, so only "c" is added to the one entry
		// already there.
		assertEquals(2, box.chCmd.getItemCount());
		choose(box.chCmd, "c");
		assertEquals("2", box.tfCmdData.getText());
		press(box.bCmdRemove);
		assertEquals(1, box.chCmd.getItemCount());

		tick(box.cbReadAsHex, true);
		box.tfCmdData.setText("123");
		// Odd hex shows a modal MsgDlg, so save is clicked without waiting, and the count stays 1.
		CountDownLatch save = later(click(box.bCmdSave));
		MsgDlg msg = showing(MsgDlg.class);
		assertEquals("Hex data must have an\neven number of digits\n", msg.taMessage.getText());
		press(msg.okButton);
		awaitEnd(save);
		assertEquals(1, box.chCmd.getItemCount());
		press(box.bDone);
		awaitEnd(t);
	}

	@Test
	public void waitForReportsMissesHexErrorsAndCancel() throws Exception
	{
		open(true);
		CountDownLatch t = menuAsync("Wait For");
		WaitForBox box = showing(WaitForBox.class);
		box.tfSend.setText("1");
		tick(box.cbReadAsHex, true);
		press(box.bBegin);
		// An odd digit count in the send text is reported in the failure field.
		awaitText(box.tfDataOnFailure, "Hex data must have even number of digits");

		box.tfSend.setText("41");
		box.tfWaitFor.setText("never");
		box.tfWaitTmo.setText("300");
		press(box.bBegin);
		assertEquals("A", line.take(1));
		line.send("no");
		// Nothing matches within 300 ms, so the received "no" is reported in hex: 6E then 6F.
		awaitText(box.tfDataOnFailure, "6E6F");

		box.tfWaitTmo.setText("60000");
		press(box.bBegin);
		assertEquals("A", line.take(1));
		// After Cancel, a received byte must reach the window's receive box again.
		press(box.bCancel);
		line.send("r");
		awaitText(w.RcvBox, "bytes\nr");
		press(box.bDone);
		awaitEnd(t);
	}

	// SerPortMonTsk: the first levels, then only changes, then -1 for each line on stop

	@Test
	public void monitorReportsOnlyChangesAndMinusOneOnStop() throws Exception
	{
		// Synchronized because the monitor thread adds while the test thread reads.
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		SerialPortEvents owner = new SerialPortEvents()
		{
			public void EventCTS(int s) { events.add("CTS" + s); }
			public void EventDSR(int s) { events.add("DSR" + s); }
			public void EventCD(int s) { events.add("CD" + s); }
		};
		JobsTest.Lines port = new JobsTest.Lines();
		SerPortMonTsk m = new SerPortMonTsk(owner, port);
		m.setInterval(20);
		m.start();
		// A Lines port reports all three lines off at first. The order DSR, CTS, CD is the one
		// asserted at the end.
		await("first levels", () -> events.size() == 3);
		// Five polls at 20 ms with no change must add no events.
		Thread.sleep(100);
		port.cts = true;
		await("CTS change", () -> events.size() == 4);
		m.abort();
		m.join(1000);
		assertEquals(Arrays.asList("DSR0", "CTS0", "CD0", "CTS1", "DSR-1", "CTS-1", "CD-1"), events);
	}

	// JavaTerm: the battery state, decoded

	@Test
	public void batteryLevelDecoding() throws Exception
	{
		open(true);
		// getBatteryLevelString is private, so it is reached by reflection.
		Method level = JavaTerm.class.getDeclaredMethod("getBatteryLevelString", int.class);
		level.setAccessible(true);
		// 0x80 in the low byte marks a battery, and the high byte holds the level flags. In 0x0c
		// the charging flag wins over critical, 0x05 is "Unexpected", and 0x0400 without 0x80 is
		// "No Battery Detected".
		Object[][] cases = { { 0x0c80, "Charging" }, { 0x0480, "Critical" }, { 0x0280, "Very Low" },
			{ 0x0180, "Low" }, { 0x0080, "Good" }, { 0xff80, "Unknown" }, { 0x0580, "Unexpected" },
			{ 0x0400, "No Battery Detected" } };
		for (Object[] c : cases)
			assertEquals(c[1], level.invoke(w, c[0]));

		// AC offline and no battery make getStatusAPM return 0.
		JobsTest.powerSupply(new String[][] { { "AC", "type", "Mains", "online", "0" } });
		menu("Battery Status");
		assertTrue(w.RcvBox.getText().endsWith("\nNo battery detected"));
		// An empty folder makes getStatusAPM return -1.
		System.setProperty("serialio.powerSupply", Files.createTempDirectory("none").toString());
		menu("Battery Status");
		System.clearProperty("serialio.powerSupply");
		assertTrue(w.RcvBox.getText().endsWith("\nUnknown battery status"));
	}
}
