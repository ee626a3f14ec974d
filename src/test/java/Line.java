import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A socat pty pair: the program opens end a, the test plays the device on end b.
 */
class Line
{
	final String a, b;
	private final Process socat;
	private final ByteArrayOutputStream got = new ByteArrayOutputStream();
	private final FileOutputStream out;

	Line() throws Exception
	{
		String dir = Files.createTempDirectory("line").toString();
		a = dir + "/A";
		b = dir + "/B";
		// raw and echo=0, so bytes pass unchanged and are not sent back to the writer.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// socat makes the links only once the ptys exist; opening before that would fail.
		TermTest.await("pty pair", () -> new File(a).exists() && new File(b).exists());
		FileInputStream in = new FileInputStream(b);
		out = new FileOutputStream(b);
		Thread reader = new Thread(() -> {
			try
			{
				int c;
				while ((c = in.read()) >= 0)
					synchronized (got) { got.write(c); }
			}
			catch (IOException e) {}
		});
		// A daemon thread, so it never keeps the JVM alive. The read fails and ends the loop once
		// socat is gone.
		reader.setDaemon(true);
		reader.start();
	}

	void send(String s) throws IOException
	{
		// ISO-8859-1 makes each char up to 0xff exactly one byte.
		out.write(s.getBytes("ISO-8859-1"));
		out.flush();
	}

	/**
	 * Waits for n bytes at end b and takes them, with what came after them.
	 */
	String take(int n)
	{
		TermTest.await(n + " bytes at the device", () -> { synchronized (got) { return got.size() >= n; } });
		synchronized (got)
		{
			String s = new String(got.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
			// The buffer is emptied, so extra bytes are never seen by the next take.
			got.reset();
			return s;
		}
	}

	void close()
	{
		socat.destroy();
		// Waits for socat to exit, so both ptys are gone before the next test makes its own.
		try { socat.waitFor(); } catch (InterruptedException e) {}
	}
}
