package trophy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import trophy.service.ServiceTestSupport;

/** Test helper: the tray program started as its main joins it, and its widgets read on the tray's thread. */
public class TrayTestSupport {

	public static Trophy_Systray startTray() throws Exception {
		Thread main = new Thread(() -> gui_DHCPTFTP.main(new String[0]), "tray main");
		main.setDaemon(true);
		main.start();
		Field field = gui_DHCPTFTP.class.getDeclaredField("systray");
		field.setAccessible(true);
		AtomicReference<Trophy_Systray> tray = new AtomicReference<Trophy_Systray>();
		ServiceTestSupport.waitFor("the tray icon", () -> {
			try {
				tray.set((Trophy_Systray) field.get(null));
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			return tray.get() != null && tray.get().item != null && onTray(tray.get(), () -> tray.get().item.getImage()) != null;
		}, 30000);
		return tray.get();
	}

	/** Runs on the tray's thread; a failure there is thrown here, and leaves the tray running. */
	public static <T> T onTray(Trophy_Systray tray, Supplier<T> read) {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<RuntimeException> failure = new AtomicReference<RuntimeException>();
		tray.display.syncExec(() -> {
			try {
				result.set(read.get());
			} catch (RuntimeException e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Right-clicks the icon and returns the lines of the menu that opens (a submenu's lines follow its own, indented). */
	public static List<String> menu(Trophy_Systray tray) {
		List<Menu> shown = new ArrayList<Menu>();
		Listener filter = event -> shown.add((Menu) event.widget);
		onTray(tray, () -> {
			tray.display.addFilter(SWT.Show, filter);
			tray.item.notifyListeners(SWT.MenuDetect, new Event());
			return null;
		});
		try {
			ServiceTestSupport.waitFor("the menu", () -> onTray(tray, () -> !shown.isEmpty()), 5000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return onTray(tray, () -> {
			tray.display.removeFilter(SWT.Show, filter);
			List<String> lines = new ArrayList<String>();
			addLines(shown.get(0), "", lines);
			shown.get(0).getShell().dispose();
			return lines;
		});
	}

	private static void addLines(Menu menu, String indent, List<String> lines) {
		for (MenuItem item : menu.getItems()) {
			lines.add(indent + ((item.getStyle() & SWT.SEPARATOR) != 0 ? "-" : item.getText()));
			if (item.getMenu() != null) {
				addLines(item.getMenu(), indent + "  ", lines);
			}
		}
	}
}
