/*
 * Accepts client sockets into a fixed table of 20 slots, one MainConnection each, and fans sync
 * updates, sleep and wake out to the live connections. A connection's socket number is its slot
 * index plus one, and connectionClosed frees that slot.
 */
package alnevel.mulka2.network;

import java.io.IOException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainListener extends AbstractListener {

	private MainConnection[] mainConnectionList = new MainConnection[MAX_CONNECTION];
	private static final int MAX_CONNECTION = 20;

	private String listenerId;

	public MainListener(NodeService aService, int aPort)  throws IOException {
		super(aService, aPort, "MainListener");
		renewListenerId();
	}

	@Override
	public boolean accepted(Socket aSocket) {
		// Clients are taken only while this node is connected; otherwise, or when every slot is
		// full, the socket is closed. True is returned in every case.
		if (service.getNetworkStatus() == NodeService.ENetworkStatus.connected) {
			boolean assigned = false;
			for (int i=0; i< mainConnectionList.length; i++) {
				if (mainConnectionList[i] == null) {
					// Slot index i becomes socket number i+1, used for addressing and for freeing
					// the slot.
					MainConnection mainConnection = new MainConnection(service, this, aSocket, i+1);
					mainConnectionList[i] = mainConnection;
					mainConnection.start();
					assigned = true;
					break;
				}
			}
			if (!assigned) {
				debug("deny");
				try {
					aSocket.close();
					return true;
				} catch (IOException e) {
					// 何もしない
				}
			}
		} else {
			debug("deny");
			try {
				aSocket.close();
			} catch (IOException e) {
				// 何もしない
			}
			return true;
		}

		return true;
	}

	@Override
	public void closed() {
		for (MainConnection connection :mainConnectionList) {
			if (connection != null && connection.isAlive()) {
				connection.requestStop();
			}
		}
	}

	public void connectionClosed(MainConnection aConnection) {
		// Socket numbers are one-based, so the slot is number minus one.
		mainConnectionList[aConnection.getSocketNumber()-1] = null;
	}

	public void sendAddDataToClient(String aDataName, String aValue, int aRowSizeIncludeThis) {
		for (MainConnection connection :mainConnectionList) {
			if (connection != null && connection.isAlive()) {
				connection.sendAddDataToClient(aDataName, aValue, aRowSizeIncludeThis);
			}
		}
	}

	public void sendRenewDataToClient(String aDataName, String aValue, int aDataVersion) {
		for (MainConnection connection :mainConnectionList) {
			if (connection != null && connection.isAlive()) {
				connection.sendRenewDataToClient(aDataName, aValue, aDataVersion);
			}
		}
	}

	/**
	 * Direction is a socket number; an empty, dead or above-range slot gets nothing.
	 */
	public void sendCommandToClient(int aDirection, String aCommand, String aTarget, String aParam) {
		if (mainConnectionList.length > aDirection-1) {
			MainConnection connection = mainConnectionList[aDirection-1];
			if (connection != null && connection.isAlive()) {
				connection.send(aCommand, aTarget, aParam);
			}
		}
	}

	/**
	 * Computer name, time as HHmmss and a random number padded to at least six digits, e.g. random
	 * 0.0001 gives "001000".
	 */
	public void renewListenerId() {
		SimpleDateFormat dateFomat = new SimpleDateFormat("HHmmss");
		DecimalFormat decimalFormat = new DecimalFormat("000000");
		listenerId = service.getThisComputerName()
				+ dateFomat.format(new Date())
				+ decimalFormat.format(Math.random()*10000000);
	}

	public void sendSleep() {
		for (MainConnection connection :mainConnectionList) {
			if (connection != null && connection.isAlive() && connection.isInitialized() && !connection.isSleeping()) {
				connection.setSleep();
			}
		}
	}

	public void sendWake() {
		for (MainConnection connection :mainConnectionList) {
			if (connection != null && connection.isAlive() && connection.isSleeping()) {
				connection.setWake();
			}
		}
	}

	public String getListenerId() {
		return listenerId;
	}

	/**
	 * Null when the slot is empty or past the table's end.
	 */
	public String getClientComputerName(int aSocketNumber) {
		String ret = null;
		if (mainConnectionList.length > aSocketNumber-1) {
			MainConnection connection = mainConnectionList[aSocketNumber-1];
			if (connection != null) {
				ret = connection.getRemoteComputerName(); 
			}
		}
		return ret;
	}
}
