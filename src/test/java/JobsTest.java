/*
 * Each test starts JavaTerm on end a of the pty pair that TermTest sets up and drives its controls
 * through TermTest's helpers on the AWT event thread. It then checks what the device end receives
 * through line.take, what the window's title and text boxes show, or which files end up on disk.
 * Some tests swap in a SerialPortLocal subclass that records requests or fakes modem lines, and
 * most of them put the original back. Handlers that show a modal dialog are started with menuAsync
 * or later, and the test waits on the returned latch.
 */
import Serialio.SerialPortLocal;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * One test a job of ../shared/JOBS.md, through JavaTerm as main starts it.
 */
public class JobsTest extends TermTest
{
	/**
	 * Builds the title the window is expected to show, with the port always line.a. For example,
	 * settings("9600 8N1 RTS-CTS") gives "Serialio.com - " + line.a + " - 9600 8N1 RTS-CTS".
	 */
	String settings(String rest)
	{
		return "Serialio.com - " + line.a + " - " + rest;
	}

	/**
	 * The window is closed before the library version changes. setLibVer writes a static that
	 * every SerialPortLocal reports through getLibVer, so the new window is built only after the
	 * version is set.
	 */
	void restart(String devName, int libVer)
	{
		edt(() -> w.windowClosing(null));
		SerialPortLocal.setLibVer(libVer);
		w = new JavaTerm(devName, true);
	}

	@Test
	public void job01Start() throws Exception
	{
		open(true).setVisible(true);
		// These are the SerialConfig defaults. Rate index 7 gives BIT_RATES[7] = 9600, data code 3
		// + 5 gives 8, parity 0 gives 'N' from "NOEMS", stop index 0 + 1 gives 1, and hard flow
		// sets handshake 2, which is "RTS-CTS".
		assertEquals(settings("9600 8N1 RTS-CTS"), w.getTitle());
		await("controls", () -> w.checkDTR.isVisible() && w.checkSendHex.isVisible() && w.labelCTS.isVisible());

		// UNLICENSED has minor 9999, above the 5000 limit, so both boxes are expected to carry the
		// refusal text and the port must stay closed.
		restart(line.a, UNLICENSED);
		assertTrue(w.SndBox.getText().contains("only runs with\nthe licensed version"));
		assertTrue(w.RcvBox.getText().contains("only runs with\nthe licensed version"));
		assertFalse(w.p.isOpen());

		// No pty exists at this name, so opening fails, and the title and send box are expected to
		// end with the device name that was asked for.
		restart(line.a + "-gone", LICENSED);
		assertTrue(w.getTitle(), w.getTitle().startsWith("Serialio.com - ") && w.getTitle().endsWith(": " + line.a + "-gone"));
		assertTrue(w.SndBox.getText().endsWith(": " + line.a + "-gone"));
	}

	@Test
	public void job02TypeToSend() throws Exception
	{
		open(true);
		type(w.SndBox, "a");
		assertTrue(w.getTitle().endsWith(line.a + ": Sent a"));
		type(w.SndBox, "\n");
		// take returns every byte received so far, not just n of them, so this equality also
		// proves that nothing beyond CR LF was sent for the Enter key.
		assertEquals("a\r\n", line.take(3));
		assertTrue(w.getTitle().endsWith(": Sent <13,10>"));
		// With Output CR unticked, Enter is expected to send CR alone, so "\nb" arrives as "\rb".
		tick(w.cfgBox.cbOutputCR, false);
		type(w.SndBox, "\nb");
		assertEquals("\rb", line.take(2));
	}

	@Test
	public void job03Receive() throws Exception
	{
		open(true);
		line.send("one\r\ntwo\007\r\n");
		awaitText(w.RcvBox, "two");
		// CR LF becomes a line break, and a control byte such as BEL (7) is shown as its decimal
		// code in angle brackets.
		assertEquals("Received bytes\none\ntwo<7>\n", w.RcvBox.getText());
		// A "~" typed into the receive box clears it.
		type(w.RcvBox, "~");
		assertEquals("", w.RcvBox.getText());
	}

	@Test
	public void job04SendHex() throws Exception
	{
		open(true);
		tick(w.checkSendHex, true);
		type(w.SndBox, "4x");
		// 'x' is not a hex digit and is refused, and its character code 120 is reported. The '4'
		// typed before it stays pending.
		assertTrue(w.getTitle().endsWith("Invalid hex key: 120"));
		type(w.SndBox, "1aF");
		// The pending '4' pairs with '1' to give 0x41, then "aF" gives 0xAF, so only two bytes go
		// out for five keys.
		assertEquals("\u0041\u00af", line.take(2));
		assertTrue(w.getTitle().endsWith("Sent hex byte: aF"));
	}

	@Test
	public void job05ShowHex() throws Exception
	{
		open(true);
		tick(w.checkShowHex, true);
		line.send("ABCDE");
		awaitText(w.RcvBox, "5=45 ");
		// Each received byte is shown as count=hex code, with a line break after every fourth
		// byte: four on one line, then 5=45 starting the next.
		assertEquals("Received bytes\n\n1=41 2=42 3=43 4=44 \n5=45 ", w.RcvBox.getText());
	}

	@Test
	public void job06Quiet() throws Exception
	{
		open(true);
		// With echo on, received bytes are sent back to the device.
		tick(w.cfgBox.cbEchoBytes, true);
		tick(w.checkQuiet, true);
		line.send("xyz");
		// While quiet is ticked, "xyz" is still echoed. The box text asserted after "k" shows that
		// it was never displayed.
		assertEquals("xyz", line.take(3));
		tick(w.checkQuiet, false);
		line.send("k");
		awaitText(w.RcvBox, "bytes\nk");
		assertEquals("Received bytes\nk", w.RcvBox.getText());
	}

	@Test
	public void job07Capture() throws Exception
	{
		Path cap = Files.createTempFile("cap", ".dat");
		// The file starts with "old" so the test can tell appending from overwriting.
		Files.write(cap, "old".getBytes());
		open(true);
		w.cfgBox.tfCaptureName.setText(cap.toString());
		press(w.cfgBox.butOK);
		assertEquals(cap.toString(), w.GetCaptureName());
		tick(w.checkCapture, true);
		line.send("new\r\n");
		// The wait ends at 3 old bytes plus 5 new ones. CR LF goes into the file unchanged.
		await("capture", () -> cap.toFile().length() == 8);
		assertEquals("oldnew\r\n", new String(Files.readAllBytes(cap)));
		assertTrue(w.SndBox.getText().contains("Appending file " + cap));
		Files.delete(cap);
	}

	@Test
	public void job08DtrRts() throws Exception
	{
		open(false);
		SerialPortLocal port = w.p;
		boolean[] lines = new boolean[2];
		// A pty has no modem lines, so this port object records each DTR and RTS request in lines
		// instead.
		w.p = new SerialPortLocal()
		{
			public void setDTR(boolean on) { lines[0] = on; }
			public void setRTS(boolean on) { lines[1] = on; }
		};
		tick(w.checkDTR, true);
		tick(w.checkRTS, true);
		assertTrue(lines[0] && lines[1]);
		tick(w.checkDTR, false);
		assertFalse(lines[0]);
		// The original port is restored before the @After close runs.
		w.p = port;
	}

	/**
	 * A port whose CTS line the test sets.
	 */
	static class Lines extends SerialPortLocal
	{
		/**
		 * Volatile because the test thread writes it while a polling thread reads it.
		 */
		volatile boolean cts;
		public boolean sigCTS() { return cts; }
	}

	/**
	 * The colour at the middle of the dot left of the CTS label, where the label is now.
	 */
	Color ledColor(Robot robot)
	{
		// getLocationOnScreen needs the label on screen, which is why the test awaits isShowing
		// before it reads a colour.
		Point lbl = w.labelCTS.getLocationOnScreen();
		return robot.getPixelColor(lbl.x - 10, lbl.y + w.labelCTS.getHeight() / 2);
	}

	@Test
	public void job09ModemLineLeds() throws Exception
	{
		// Without a window manager, X may report a new frame at 0,0 wherever it stands: put it
		// next to there
		open(true).setLocation(1, 1);
		w.setVisible(true);
		await("CTS label", () -> w.labelCTS.isShowing());
		Robot robot = new Robot();
		// A pty reports CTS off, so the dot is expected to start gray.
		await("gray CTS", () -> ledColor(robot).equals(Color.gray));
		w.m.abort();
		w.m.join(1000);
		Lines port = new Lines();
		// After the old value in w.m has been aborted and joined, a SerialPortMonitor is built
		// over a Lines port with 10 as its last argument. From then on the dot's colour is
		// expected to follow the cts flag the test sets.
		w.m = new SerialPortMonitor(w, port, 10);
		port.cts = true;
		await("red CTS", () -> ledColor(robot).equals(Color.red));
	}

	/**
	 * Waits for the program's file dialog, then sets the directory (with a trailing separator) and
	 * file name and hides the dialog on the event thread. The handler started by menuAsync then
	 * continues with that file.
	 */
	void pick(File f)
	{
		await("file dialog", () -> w.openFileDialog.isVisible());
		edt(() -> {
			w.openFileDialog.setDirectory(f.getParent() + File.separator);
			w.openFileDialog.setFile(f.getName());
			w.openFileDialog.setVisible(false);
		});
	}

	@Test
	public void job10SendContents() throws Exception
	{
		Path file = Files.createTempFile("send", ".txt");
		// Letters cycle a to z across 1300 bytes, so lost, doubled or reordered bytes break the
		// equality check.
		byte[] data = new byte[1300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)('a' + i % 26);
		Files.write(file, data);
		Path empty = Files.createTempFile("empty", ".txt");
		open(true);

		CountDownLatch t = menuAsync("Send Contents");
		pick(file.toFile());
		assertEquals(new String(data), line.take(1300));
		awaitEnd(t);
		assertTrue(w.getTitle(), w.getTitle().startsWith("Serialio.com - 1: Sent: 1300 bytes"));

		// The second send is started only once the thread from the first one has ended.
		await("send task", () -> !w.sndFile.isAlive());
		t = menuAsync("Send Contents");
		pick(empty.toFile());
		awaitEnd(t);
		// An empty file is reported in the send box and nothing goes to the device.
		assertTrue(w.SndBox.getText().endsWith("File IS EMPTY\n"));
		Files.delete(file);
		Files.delete(empty);
	}

	@Test
	public void job11About() throws Exception
	{
		open(true);
		CountDownLatch t = menuAsync("About");
		JavaTerm.AboutBox box = showing(JavaTerm.AboutBox.class);
		press(box.OKButton);
		awaitEnd(t);
		assertFalse(box.isShowing());
	}

	@Test
	public void job12Exit() throws Exception
	{
		open(true);
		Rectangle bounds = new Rectangle(40, 30, 700, 520);
		w.setBounds(bounds);
		choose(w.cfgBox.choiceBitRate, "19200");
		press(w.cfgBox.butOK);
		// Done shows a modal QuitBox, so it is clicked without waiting; pressing Yes lets the
		// handler return.
		CountDownLatch t = later(click(w.bDone));
		press(showing(JavaTerm.QuitBox.class).yesButton);
		awaitEnd(t);
		// Exit is expected to save both the settings and the frame to these files, close the port
		// and end the receive thread.
		assertTrue(new File("LastConfig.ser").exists() && new File("LastFrame.ser").exists());
		assertFalse(w.p.isOpen());
		assertFalse(w.rcvTask.isAlive());

		// The device name is empty, yet the title must name line.a at 19200, so the port and rate
		// have to come from LastConfig.ser. The size has to come from LastFrame.ser.
		w = new JavaTerm("", true);
		assertEquals(settings("19200 8N1 RTS-CTS"), w.getTitle());
		// Without a window manager, X may move a new frame to 0,0 after it is placed
		assertEquals(bounds.getSize(), w.getSize());
	}

	@Test
	public void job13Settings() throws Exception
	{
		open(false);
		SerialPortLocal port = w.p;
		// This port's getPortList always throws, and building and disposing a Settings dialog with
		// it must not fail.
		w.p = new SerialPortLocal()
		{
			public String[] getPortList() throws java.io.IOException { throw new java.io.IOException("no list"); }
		};
		edt(() -> new Settings(w).dispose());
		w.p = port;
		choose(w.cfgBox.choiceBitRate, "19200");
		choose(w.cfgBox.choiceParity, "Even");
		press(w.cfgBox.butOK);
		// Rate index 8 gives 19200, "Even" is parity index 2 and so 'E', and open(false) leaves
		// handshake 0, which is "None".
		assertEquals(settings("19200 8E1 None"), w.getTitle());
		// After reopening with new settings, bytes must still pass both ways.
		type(w.SndBox, "z");
		assertEquals("z", line.take(1));
		line.send("y");
		awaitText(w.RcvBox, "y");
	}

	@Test
	public void job14WaitFor() throws Exception
	{
		open(true);
		CountDownLatch t = menuAsync("Wait For");
		WaitForBox box = showing(WaitForBox.class);
		box.tfSend.setText("ping");
		tick(box.cbAppendCR, true);
		box.tfWaitFor.setText("pong");
		press(box.bBegin);
		// "ping" plus the appended CR makes 5 bytes.
		assertEquals("ping\r", line.take(5));
		line.send("..pong");
		awaitText(box.tfDataOnFailure, "Got request after");
		// cnt counts every byte received while waiting: the 6 bytes of "..pong".
		assertTrue(box.tfDataOnFailure.getText().endsWith(" ms: cnt=6"));
		press(box.bDone);
		awaitEnd(t);
		assertTrue(new File("LastSearch.ser").exists());
	}

	@Test
	public void job15Commands() throws Exception
	{
		open(true);
		CountDownLatch t = menuAsync("Commands");
		CmdBox box = showing(CmdBox.class);
		box.tfCmdName.setText("hello");
		box.tfCmdData.setText("hi");
		tick(box.cbAppendCR, true);
		press(box.bCmdSave);
		press(box.bDone);
		awaitEnd(t);

		t = menuAsync("Commands");
		box = showing(CmdBox.class);
		// The saved command must be listed at index 1 when the box is opened again.
		assertEquals("hello", box.chCmd.getItem(1));
		tick(box.cbSendOnSelect, true);
		choose(box.chCmd, "hello");
		// With send-on-select ticked, choosing the command sends its data plus CR right away.
		assertEquals("hi\r", line.take(3));
		press(box.bDone);
		awaitEnd(t);
	}

	@Test
	public void job16SendBreak() throws Exception
	{
		open(true);
		long start = System.currentTimeMillis();
		menu("Send Break");
		// The measured time includes the sleep between setBreak and clearBreak in
		// SerialPortLocal.sendBreak.
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertTrue(w.SndBox.getText().endsWith("\nSent break"));
	}

	/**
	 * Builds a folder laid out like /sys/class/power_supply and points serialio.powerSupply at it.
	 * Each row's first string names a subfolder, and the strings that follow are name/value pairs,
	 * each written as a file ending in a newline. For example, { "AC", "type", "Mains" } writes
	 * AC/type containing "Mains\n".
	 */
	static Path powerSupply(String[][] supplies) throws Exception
	{
		Path dir = Files.createTempDirectory("power");
		for (String[] s : supplies)
		{
			Path d = Files.createDirectory(dir.resolve(s[0]));
			for (int i = 1; i < s.length; i += 2)
				Files.write(d.resolve(s[i]), (s[i + 1] + "\n").getBytes());
		}
		System.setProperty("serialio.powerSupply", dir.toString());
		return dir;
	}

	@Test
	public void job17BatteryStatus() throws Exception
	{
		// getStatusAPM gives 0x10000 for AC online, plus 0x80 | 57 for BAT0: battery present,
		// capacity 57, level flags 0 for "Normal", not charging.
		powerSupply(new String[][] {
			{ "AC", "type", "Mains", "online", "1" },
			{ "BAT0", "type", "Battery", "present", "1", "capacity", "57", "status", "Discharging", "capacity_level", "Normal" } });
		open(true);
		menu("Battery Status");
		// The property is cleared before the assertion, so a failure cannot leave it set for later
		// tests.
		System.clearProperty("serialio.powerSupply");
		assertTrue(w.RcvBox.getText().endsWith("\nExternal Power Present\nBattery: Good\nBattery: 57%"));
	}

	@Test
	public void job18CfCard() throws Exception
	{
		open(true);
		// Slots start resumed. Asking for the state the slot is already in reports "Currently"
		// instead of changing it.
		menu("CF Suspend");
		assertTrue(w.SndBox.getText().endsWith("\nSuspended"));
		menu("CF Suspend");
		assertTrue(w.SndBox.getText().endsWith("\nCurrently suspended"));
		menu("CF Resume");
		assertTrue(w.SndBox.getText().endsWith("\nResumed"));
		menu("CF Resume");
		assertTrue(w.SndBox.getText().endsWith("\nCurrently resumed"));
	}

	@Test
	public void job19View() throws Exception
	{
		open(true);
		java.awt.TextArea oldRcv = w.RcvBox;
		w.m.abort();
		w.m.join(1000);
		// The port passed to this SerialPortMonitor reports sigCD as unsupported. The view switch
		// then runs with that in place.
		w.m = new SerialPortMonitor(w, new SerialPortLocal()
		{
			public boolean isSupported(String name) { return !name.equals("sigCD"); }
		}, 200);
		menu("HScroll Off");
		assertEquals("HScroll On", menuItem("HScroll On").getLabel());
		// Turning horizontal scrolling off must build a new receive box. Sending, receiving and
		// "~" clearing must all still work on it.
		assertNotSame(oldRcv, w.RcvBox);
		type(w.SndBox, "v");
		assertEquals("v", line.take(1));
		line.send("w");
		awaitText(w.RcvBox, "bytes\nw");
		assertEquals("Received bytes\nw", w.RcvBox.getText());
		type(w.RcvBox, "~");
		assertEquals("", w.RcvBox.getText());
	}

	@Test
	public void job20FullScreen() throws Exception
	{
		open(true).setVisible(true);
		Dimension before = w.getSize();
		press(w.bScreen);
		// Full screen must match the screen size. Pressing again must return to the size from
		// before and restore the label.
		await("full screen", () -> w.getSize().equals(Toolkit.getDefaultToolkit().getScreenSize()));
		assertEquals("Last Screen", w.bScreen.getLabel());
		press(w.bScreen);
		await("last screen", () -> w.getSize().equals(before));
		assertEquals("Full Screen", w.bScreen.getLabel());
	}

	@Test
	public void job21PortLost() throws Exception
	{
		open(true);
		// Ending socat makes bytesAvailable fail, and SerialPortLocal.rxReadyCount then closes the
		// port and reports mid 10 to its handler.
		line.close();
		String msg = "rxReadyCount fails, port closed unexpectedly";
		awaitText(w.RcvBox, msg);
		Thread.sleep(300);
		// After a further 300 ms, the first and last index being equal proves that the message was
		// shown only once.
		assertEquals(w.RcvBox.getText().indexOf(msg), w.RcvBox.getText().lastIndexOf(msg));
		assertFalse(w.p.isOpen());
	}
}
