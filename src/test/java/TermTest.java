/*
 * JobsTest and RulesTest build on this class. Before each test it deletes the saved files, selects
 * the licensed library version and starts a new pty pair; after each test it closes the window on
 * the event thread, ends the pair, deletes the files again and restores the unlicensed version.
 * The helpers run the program's handlers on the AWT event thread: edt waits for the handler, while
 * later does not and returns a latch for handlers that block in a modal dialog. All waiting rests
 * on await, which polls with a 5-second limit.
 */
import Serialio.SerialPortLocal;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts JavaTerm on one end of a pty pair as main does, behind the licence check, and drives it
 * through its own controls.
 */
abstract class TermTest
{
	/**
	 * Files written in the working directory. Deleting them makes each test start from defaults.
	 */
	static final String[] SAVED = { "LastConfig.ser", "LastFrame.ser", "LastCmds.ser", "LastSearch.ser", "Capture.dat" };
	/**
	 * The major version sits above bit 16 and the minor below it, so LICENSED is major 1 minor 0.
	 * UNLICENSED has minor 9999, above the 5000 limit.
	 */
	static final int LICENSED = 1 << 16;
	static final int UNLICENSED = 1 << 16 | 9999;

	Line line;
	JavaTerm w;

	@Before
	public void licensed() throws Exception
	{
		deleteSaved();
		SerialPortLocal.setLibVer(LICENSED);
		line = new Line();
	}

	@After
	public void close()
	{
		if (w != null)
			edt(() -> w.windowClosing(null));
		line.close();
		deleteSaved();
		SerialPortLocal.setLibVer(UNLICENSED);
	}

	static void deleteSaved()
	{
		for (String f : SAVED)
			new File(f).delete();
	}

	JavaTerm open(boolean hardFlow)
	{
		w = new JavaTerm(line.a, hardFlow);
		return w;
	}

	/**
	 * Polls every 20 ms and fails once more than 5000 ms have passed with done still false.
	 */
	static void await(String what, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	void awaitText(java.awt.TextComponent box, String part)
	{
		await("\"" + part + "\" in " + box.getName(), () -> box.getText().contains(part));
	}

	MenuItem menuItem(String label)
	{
		// Searches only the direct items of each top-level menu, returning the first label match.
		// An AssertionError is thrown when nothing matches.
		MenuBar mb = w.getMenuBar();
		for (int i = 0; i < mb.getMenuCount(); i++)
		{
			Menu m = mb.getMenu(i);
			for (int j = 0; j < m.getItemCount(); j++)
				if (m.getItem(j).getLabel().equals(label))
					return m.getItem(j);
		}
		throw new AssertionError("no menu item " + label);
	}

	/**
	 * Runs r on the event thread, as AWT runs the program's handlers, and waits for it.
	 */
	static void edt(Runnable r)
	{
		try
		{
			EventQueue.invokeAndWait(r);
		}
		catch (Exception e)
		{
			// An exception thrown by the handler arrives wrapped by invokeAndWait and is rethrown
			// here, so it fails the test.
			throw new AssertionError(e);
		}
	}

	/**
	 * For a handler that shows a modal dialog: runs it on the event thread without waiting; the
	 * latch opens when it returns.
	 */
	static CountDownLatch later(Runnable r)
	{
		CountDownLatch done = new CountDownLatch(1);
		// The latch opens only if r returns normally. If r throws, awaitEnd fails after 5 seconds.
		EventQueue.invokeLater(() -> { r.run(); done.countDown(); });
		return done;
	}

	static void awaitEnd(CountDownLatch done) throws InterruptedException
	{
		assertTrue("dialog still open", done.await(5, TimeUnit.SECONDS));
	}

	static Runnable click(MenuItem mi)
	{
		// dispatchEvent delivers the event to the item's action listeners, with the label as the
		// command string.
		return () -> mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getLabel()));
	}

	static Runnable click(Button b)
	{
		return () -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	void menu(String label)
	{
		edt(click(menuItem(label)));
	}

	CountDownLatch menuAsync(String label)
	{
		return later(click(menuItem(label)));
	}

	static void press(Button b)
	{
		edt(click(b));
	}

	static void tick(Checkbox cb, boolean state)
	{
		edt(() -> {
			// setState fires no item event by itself, so one is dispatched to reach the program's
			// listeners.
			cb.setState(state);
			cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb.getLabel(),
				state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		});
	}

	static void choose(Choice ch, String item)
	{
		edt(() -> {
			// As in tick, select alone does not notify item listeners.
			ch.select(item);
			ch.dispatchEvent(new ItemEvent(ch, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
		});
	}

	/**
	 * Hands each key to the box's own key listeners, as the box does with a typed key.
	 */
	static void type(Component box, String keys)
	{
		edt(() -> {
			for (char c : keys.toCharArray())
				for (KeyListener l : box.getKeyListeners())
					l.keyTyped(new KeyEvent(box, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
		});
	}

	@SuppressWarnings("unchecked")
	static <T extends Window> T showing(Class<T> type)
	{
		Window[] found = new Window[1];
		await(type.getSimpleName() + " to show", () -> {
			// A window is taken only if it is both of the requested type and showing; the last
			// match found wins.
			for (Window win : Window.getWindows())
				if (type.isInstance(win) && win.isShowing())
					found[0] = win;
			return found[0] != null;
		});
		return (T)found[0];
	}
}
