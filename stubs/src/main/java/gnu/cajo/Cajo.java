/*
 * STAND-IN for the Cajo library's gnu.cajo.Cajo, which no package registry we reach serves.
 * It holds only the members this project calls, and does their work over java.rmi: a side made
 * with a port keeps an RMI registry on it and binds there each object it exports; lookup lists
 * the objects bound at clientHost on the well-known port and keeps those of the asked type;
 * proxy gives an object of an interface whose calls run on the exported object, in its JVM.
 */
package gnu.cajo;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

public class Cajo {

	/** Where lookups find the exporting side's registry. */
	private static final int WELL_KNOWN_PORT = 1198;

	/** A remote handle on one exported object, as the registry hands it out. */
	public interface Item extends Remote {
		boolean isA(String typeName) throws RemoteException;

		Object invoke(String method, Class<?>[] types, Object[] args) throws Exception;
	}

	private static class ExportedItem implements Item {
		private final Object object;

		ExportedItem(Object object) {
			this.object = object;
		}

		public boolean isA(String typeName) {
			try {
				return Class.forName(typeName, false, object.getClass().getClassLoader()).isInstance(object);
			} catch (ClassNotFoundException e) {
				return false;
			}
		}

		public Object invoke(String method, Class<?>[] types, Object[] args) throws Exception {
			return object.getClass().getMethod(method, types).invoke(object, args);
		}
	}

	private final int port;
	private final String clientHost;
	private Registry registry;
	private int exported;

	/**
	 * A port of 0 makes a side that only looks up; any other port starts the registry that
	 * export binds into, reached at serverHost.
	 */
	public Cajo(int port, String serverHost, String clientHost) throws IOException {
		this.port = port;
		this.clientHost = clientHost;
		String serverAddress = InetAddress.getByName(serverHost).getHostAddress();
		if (port != 0) {
			System.setProperty("java.rmi.server.hostname", serverAddress);
			registry = LocateRegistry.createRegistry(port);
		}
	}

	public void export(Object object) throws IOException {
		Item item = new ExportedItem(object);
		UnicastRemoteObject.exportObject(item, port);
		registry.rebind("item" + exported++, item);
	}

	/** The objects exported at clientHost that are of the given type. */
	public Object[] lookup(Class<?> type) throws RemoteException, NotBoundException {
		Registry remote = LocateRegistry.getRegistry(clientHost, WELL_KNOWN_PORT);
		List<Object> found = new ArrayList<Object>();
		for (String name : remote.list()) {
			Item item = (Item) remote.lookup(name);
			if (item.isA(type.getName())) {
				found.add(item);
			}
		}
		return found.toArray();
	}

	public Object proxy(Object reference, Class<?> type) {
		final Item item = (Item) reference;
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(self, method, args) -> item.invoke(method.getName(), method.getParameterTypes(), args));
	}
}
