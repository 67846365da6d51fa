/*
 * Serves one child client over a socket: each line is split into command, target and parameter,
 * identification commands run at once, and all others wait until the address request passes the
 * password check. Initial sync runs in order: RequestProtocol snapshots every file's sync data and
 * starts holding live updates, the size and data requests answer from that snapshot, and
 * SetConnect replays the held updates the snapshot lacks and marks the connection initialized.
 * Live updates from the listener pass through the synchronized processSyncDataFlagment, while
 * client updates and data requests go up to the parent communicator.
 */
package alnevel.mulka2.network;

import java.io.Serializable;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainConnection extends AbstractConnection {

	/**
	 * Separators between messages (given to the base class), between a message's three fields, and
	 * between items inside one parameter.
	 */
	private static final String COMMAND_DELIMITER = "/mk2cd/";
	private static final String OPERAND_DELIMITER = "/mk2od/";
	private static final String REQUEST_DELIMITER = "/mk2rd/";

	private NodeService service;
	private MainListener listener;
	private ParentCommunicator parentCommunicator;
	private FolderData folder;
	/**
	 * One-based slot index given by MainListener, shown as "(n)" in addresses and logs.
	 */
	private int socketNumber;

	/**
	 * Set once an address request passes the check; every command in the second dispatch block is
	 * ignored until then.
	 */
	private boolean passwordConfirmed;
	private String remoteComputerName;
	private String remoteNodeDescription;

	/**
	 * Snapshot of each file's sync data by data name, present only from RequestProtocol until
	 * SetConnect or sleep; the init answers read it, so they need RequestProtocol first.
	 */
	private Map<String, FileData.SyncData> initialDataMap;
	private boolean initializing;
	private boolean initialized;
	/**
	 * Live updates that arrive while initializing, replayed on SetConnect if the snapshot lacks
	 * them.
	 */
	private List<SyncDataFlagment> holdDataList;
	private boolean sleeping;

	/**
	 * The parent communicator captured here is refreshed on every received line.
	 */
	public MainConnection(NodeService aService, MainListener aListener, Socket aSocket, int aSocketNumber) {
		super(aSocket, COMMAND_DELIMITER, "MainConnection");
		service = aService;
		listener = aListener;
		parentCommunicator = service.getParentCommunicator();
		folder = aService.getFolderData();
		socketNumber = aSocketNumber;
		service.getNetworkTreeData().addMainConnectorLog(socketNumber, "SocketOpened", getRemoteHostAddress());
	}

	@Override
	public void closed() {
		// ClientDisconnected is reported only for a client that finished initial sync; the close
		// is always logged and the slot freed in the listener.
		if (initialized) {
			service.getCommandListener().sendMessage("ClientDisconnected", "("+Integer.toString(socketNumber)+") "+ remoteComputerName+" "+ remoteNodeDescription);
			service.getNetworkTreeData().addMainConnectorLog(socketNumber, "ClientDisconnected", null);
		}
		service.getNetworkTreeData().addMainConnectorLog(socketNumber, "SocketClosed", null);
		listener.connectionClosed(this);
	}

	@Override
	public void timedOut() {
		service.getNetworkTreeData().addMainConnectorLog(socketNumber, "SocketTimeout", null);
	}

	@Override
	public void received(String aLine) {
		// Follows the current parent, which may have been replaced since this child connected.
		if (service.getParentCommunicator() != null) {
			parentCommunicator = service.getParentCommunicator();
		}
		String[] elements = aLine.split(OPERAND_DELIMITER);
		if (elements.length >= 1) {
			String command = elements[0];
			String target = (elements.length >= 2 ? elements[1] : "");
			String param = (elements.length >= 3 ? elements[2] : "");
			debug("command received : " + command);

			// This block needs no password, so a client can identify itself and ask for remote
			// info before authenticating.
			if (command.equals("SetClientInfo")) {
				if (target.equals("ComputerName")) {
					remoteComputerName = param;
				} else if (target.equals("NodeDescription")) {
					remoteNodeDescription = param;
				}
			} else if (command.equals("RequestRemoteInfo")) {
				if (target.equals("ComputerName")) {
					send("AnswerRemoteInfo", "ComputerName", service.getThisComputerName());
				} else if (target.equals("NodeDescription")) {
					send("AnswerRemoteInfo", "NodeDescription", service.getThisNodeDescription());
				} else if (target.equals("ListenerID")) {
					send("AnswerRemoteInfo", "ListenerID", listener.getListenerId());
				} else if (target.equals("ProtocolVersion")) {
					send("AnswerRemoteInfo", "ProtocolVersion", parentCommunicator.getProtocolVersion());
				}

			} else if (command.equals("RequestNodeAddress")) {
				// Loopback clients, and nodes with no password or an empty one, pass without a
				// password; otherwise the connection is stopped.
				if (passwordConfirmed
						|| socket.getInetAddress().getHostAddress().equals("127.0.0.1")
						|| service.getNodePassword() == null
						|| service.getNodePassword().equals("")) {
					passwordConfirmed = true;
					service.getCommandListener().sendMessage("ClientConnecting", "("+Integer.toString(socketNumber)+")");
					service.getNetworkTreeData().addMainConnectorLog(socketNumber, "ClientConnecting", remoteNodeDescription);
					// This node's address, the slot number in parentheses and the client's name,
					// e.g. "A", slot 3 and "PC1" give "A(3)PC1".
					String remoteNodeAddress = parentCommunicator.getThisNodeAddress()
							+ "(" + Integer.toString(socketNumber) + ")" + remoteComputerName;
					send("AnswerNodeAddress", null, remoteNodeAddress);
				} else {
					requestStop();
				}
			} else if (command.equals("RequestNodeAddressWithPassword")) {
				// Target carries the password; a wrong one gets PasswordRequired and the
				// connection stays open for a retry.
				if (passwordConfirmed
						|| socket.getInetAddress().getHostAddress().equals("127.0.0.1")
						|| service.getNodePassword() == null
						|| service.getNodePassword().equals(target)) {
					passwordConfirmed = true;
					service.getCommandListener().sendMessage("ClientConnecting", "("+Integer.toString(socketNumber)+")");
					service.getNetworkTreeData().addMainConnectorLog(socketNumber, "ClientConnecting", remoteNodeDescription);
					String remoteNodeAddress = parentCommunicator.getThisNodeAddress()
							+ "(" + Integer.toString(socketNumber) + ")" + remoteComputerName;
					send("AnswerNodeAddress", null, remoteNodeAddress);
				} else {
					send("PasswordRequired", null, null);
				}
			}

			if (passwordConfirmed) {
				if (command.equals("RequestProtocol")) {
					// Starting initialization here fixes the snapshot that every later init answer
					// uses.
					processSyncDataFlagment(true, false, null);
					send("AnswerProtocol", null, parentCommunicator.getProtocolName());

				} else if (command.equals("RequestConnectFolderName")) {
					send("AnswerConnectFolderName", null, parentCommunicator.getConnectFolderName());

				} else if (command.equals("RequestOptionalData")) {
					// Joins the name and file of each "name=file" options line with
					// REQUEST_DELIMITER, e.g. "a=x" and "b = y" give a, x, b, y; lines with no '='
					// or starting with one are skipped, and no pairs gives an empty answer.
					StringBuilder builder = null;
					FileData.SyncData optionsData = initialDataMap.get(FolderData.DATA_NAME_OPTIONS);
					if (optionsData != null) {
						String[] lines = optionsData.getDataLines();
						for (String line :lines) {
							int pos;
							if ((pos=line.indexOf('=')) > 0) {
								String dataName = line.substring(0,pos).trim();
								String fileName = line.substring(pos+1).trim();
								if (builder == null) {
									builder = new StringBuilder();
								} else {
									builder.append(REQUEST_DELIMITER);
								}
								builder
								.append(dataName)
								.append(REQUEST_DELIMITER)
								.append(fileName)
								;
							}
						}
					}
					send("AnswerOptionalData", null, (builder == null?"":builder.toString()));

				} else if (command.equals("RequestInitDataSize")) {
					// Mirrors RequestInitData: per file it counts command, payload, name and
					// delimiters of both messages, then the closing message, and doubles the sum.
					// With 7-character delimiters, one file "x" with data "abc" at version 5 gives
					// 39 + 44 + 43 = 126, sent as 252.
					int delimiterLength = OPERAND_DELIMITER.length()*2 + COMMAND_DELIMITER.length();
					int initDataLength = 0;
					for (FileData file :folder.getFileMap().values()) {
						FileData.SyncData syncData = initialDataMap.get(file.getDataName());
						initDataLength += "AnswerInitData".length();
						initDataLength += syncData.getData().length() + delimiterLength + file.getDataName().length();
						initDataLength += "AnswerSyncDataVersion".length();
						initDataLength += Integer.toString(syncData.getVersion()).length() + delimiterLength + file.getDataName().length();
					}
					initDataLength += "AnswerInitDataComplete".length() + delimiterLength;
					send("AnswerInitDataSize", null, Integer.toString(initDataLength*2));

				} else if (command.equals("RequestIncrementalInitDataSize")) {
					int delimiterLength = OPERAND_DELIMITER.length()*2 + COMMAND_DELIMITER.length();
					int initDataLength = 0;
					// Parameter holds triplets of data name, version and row count, e.g. "x", "5",
					// "10"; a trailing partial triplet is dropped by the length/3 bound.
					String[] paramElements = param.split(REQUEST_DELIMITER);
					for (FileData file :folder.getFileMap().values()) {
						// A file the client did not list keeps version 0 and row count 0.
						int version = 0;
						int rowSize = 0;
						for (int i=0; i< paramElements.length/3; i++) {
							if (paramElements[i*3].equals(file.getDataName())) {
								try {
									version = Integer.parseInt(paramElements[i*3 + 1]);
									rowSize = Integer.parseInt(paramElements[i*3 + 2]);
								} catch (NumberFormatException e) {
									requestStop();
									return;
								}
								break;
							}
						}
						FileData.SyncData syncData = initialDataMap.get(file.getDataName());
						// A matching version counts only rows past the client's count, otherwise
						// the full data and version, the same choice RequestIncrementalInitData
						// makes, so the estimate matches what is sent.
						if (version == syncData.getVersion()) {
							initDataLength += "AnswerIncrementalInitData".length();
							initDataLength += syncData.getIncrementData(rowSize).length() + delimiterLength + file.getDataName().length();
						} else {
							initDataLength += "AnswerInitData".length();
							initDataLength += syncData.getData().length() + delimiterLength + file.getDataName().length();
							initDataLength += "AnswerSyncDataVersion".length();
							initDataLength += Integer.toString(syncData.getVersion()).length() + delimiterLength + file.getDataName().length();
						}
					}
					initDataLength += "AnswerInitDataComplete".length() + delimiterLength;
					send("AnswerIncrementalInitDataSize", null, Integer.toString(initDataLength*2));

				} else if (command.equals("RequestInitData")) {
					for (FileData file :folder.getFileMap().values()) {
						FileData.SyncData syncData = initialDataMap.get(file.getDataName());
						send("AnswerSyncDataVersion", file.getDataName(), Integer.toString(syncData.getVersion()));
						send("AnswerInitData", file.getDataName(), syncData.getData());
					}
					send("AnswerInitDataComplete", null, null);

				} else if (command.equals("RequestIncrementalInitData")) {
					String[] paramElements = param.split(REQUEST_DELIMITER);
					for (FileData file :folder.getFileMap().values()) {
						int version = 0;
						int rowSize = 0;
						for (int i=0; i< paramElements.length/3; i++) {
							if (paramElements[i*3].equals(file.getDataName())) {
								try {
									version = Integer.parseInt(paramElements[i*3 + 1]);
									rowSize = Integer.parseInt(paramElements[i*3 + 2]);
								} catch (NumberFormatException e) {
									requestStop();
									return;
								}
								break;
							}
						}
						FileData.SyncData syncData = initialDataMap.get(file.getDataName());
						// Parses and decides exactly as the size request above; keep both in step.
						if (version == syncData.getVersion()) {
							send("AnswerIncrementalInitData", file.getDataName(), syncData.getIncrementData(rowSize));
						} else {
							send("AnswerSyncDataVersion", file.getDataName(), Integer.toString(syncData.getVersion()));
							send("AnswerInitData", file.getDataName(), syncData.getData());
						}
					}
					send("AnswerInitDataComplete", null, null);

				} else if (command.equals("SetConnect")) {
					// A repeated SetConnect after initialization is ignored.
					if (!initialized) {
						processSyncDataFlagment(false, true, null);
						service.getCommandListener().sendMessage("ClientConnected", 
								"("+Integer.toString(socketNumber)+") "+ remoteComputerName+" "+ remoteNodeDescription);
						service.getNetworkTreeData().addMainConnectorLog(socketNumber, "ClientConnected", remoteNodeDescription);
						debug("client connected");
						// A client joining while the parent sleeps is put to sleep at once;
						// otherwise every sleeping connection on the listener is woken.
						if (parentCommunicator.isSleeping()) {
							setSleep();
						} else {
							listener.sendWake();
						}
					}

				} else if (command.equals("AddSyncData")) {
					// Client updates and data requests go up to the parent unchanged.
					parentCommunicator.send("AddSyncData", target, param);

				} else if (command.equals("RenewSyncData")) {
					parentCommunicator.send("RenewSyncData", target, param);

				} else if (command.equals("RequestData")) {
					parentCommunicator.requested(target, param);

				} else if (command.equals("AnswerData")) {
					parentCommunicator.answered(target, param);
				}
			}

		}
	}

	/**
	 * The row count including this row lets the replay at SetConnect tell whether the snapshot
	 * already had it.
	 */
	public void sendAddDataToClient(String aDataName, String aValue, int aRowSizeIncludeThis) {
		SyncDataFlagment data = new SyncDataFlagment(true, aDataName, aValue, aRowSizeIncludeThis);
		processSyncDataFlagment(false, false, data);
	}

	/**
	 * The version lets the replay at SetConnect skip changes the snapshot already had.
	 */
	public void sendRenewDataToClient(String aDataName, String aValue, int aDataVersion) {
		SyncDataFlagment data = new SyncDataFlagment(false, aDataName, aValue, aDataVersion);
		processSyncDataFlagment(false, false, data);
	}

	/**
	 * Only an initialized, awake connection sleeps; clearing the snapshot and initialized flag
	 * drops updates while asleep, and the client must run RequestProtocol and SetConnect again
	 * after wake.
	 */
	public void setSleep() {
		if (initialized && !sleeping) {
			debug("client start sleep");
			holdDataList = null;
			initialDataMap = null;
			initialized = false;
			initializing = false;
			sleeping = true;

			remoteComputerName = null;
			remoteNodeDescription = null;
			send("SetSleep", null, null);			
			service.getCommandListener().sendMessage("ClientDisconnected", "("+Integer.toString(socketNumber)+")");
			service.getNetworkTreeData().addMainConnectorLog(socketNumber, "ClientDisconnected", null);
		}
	}

	/**
	 * Only clears the flag and tells the client; initialized stays false until the client repeats
	 * initial sync.
	 */
	public void setWake() {
		if (sleeping) {
			sleeping = false;
			debug("client start wake");
			service.getNetworkTreeData().addMainConnectorLog(socketNumber, "SocketOpened", getRemoteHostAddress());
			send("SetWake", null, null);			
		}
	}

	/**
	 * Synchronized so listener pushes and this connection's commands cannot interleave between
	 * snapshot, hold and replay. Start snapshots and begins holding, finish replays holds;
	 * otherwise an update is held while initializing, sent when initialized, and dropped in any
	 * other state, such as before RequestProtocol or while asleep.
	 */
	public synchronized void processSyncDataFlagment(boolean aStartInitilize, boolean aFinishInitialize, SyncDataFlagment aData) {
		if (aStartInitilize) {
			initializing = true;
			holdDataList = new ArrayList<SyncDataFlagment>();
			initialDataMap = new HashMap<String, FileData.SyncData>();
			for (FileData file :folder.getFileMap().values()) {
				initialDataMap.put(file.getDataName(), file.getCurrentSyncData());
			}

		} else if (aFinishInitialize) {
			// Held adds go out only when their row count exceeds the snapshot's, renews only when
			// their version is newer: with a 10-row snapshot, an add counting 11 is sent, one
			// counting 10 was already in the init data. Holds replay in arrival order.
			for (SyncDataFlagment hold : holdDataList) {
				FileData.SyncData currentSyncData = initialDataMap.get(hold.getDataName());
				if (hold.isAddData()) {
					if (currentSyncData.getRowSize() < hold.param) {
						hold.send();
					}
				} else {
					if (currentSyncData.getVersion() < hold.param) {
						hold.send();
					}
				}
			}
			holdDataList = null;
			initialDataMap = null;
			initialized = true;
			initializing = false;

		} else {
			if (aData != null) {
				if (initializing) {
					holdDataList.add(aData);

				} else if (initialized) {
					aData.send();
				}
			}
		}
	}

	/**
	 * A null target or parameter becomes an empty field, so every message has three fields.
	 */
	public void send(String aCommand, String aTarget, String aParam) {
		debug("send command : " + aCommand);
		send(aCommand + OPERAND_DELIMITER + (aTarget==null?"":aTarget) + OPERAND_DELIMITER + (aParam==null?"":aParam));
	}

	/**
	 * 初期データ作成処理がバッティングしないようにクライアント側にSyncDataを送信するためのクラス
	 *
	 */
	private class SyncDataFlagment implements Serializable {

		private boolean addData;
		private String dataName;
		private String value;
		/**
		 * Row count including this row for an add, data version for a renew.
		 */
		private int param;

		public SyncDataFlagment(boolean aAddData, String aDataName, String aValue, int aParam) {
			addData = aAddData;
			dataName = aDataName;
			value = aValue;
			param = aParam;
		}

		/**
		 * Sends to this connection's client as AddSyncData or RenewSyncData.
		 */
		public void send() {
			if (addData) {
				MainConnection.this.send("AddSyncData", dataName , value);
			} else {
				MainConnection.this.send("RenewSyncData", dataName , value);
			}
		}

		public boolean isAddData() {
			return addData;
		}

		public String getDataName() {
			return dataName;
		}

	}


	public boolean isSleeping() {
		return sleeping;
	}


	public boolean isInitialized() {
		return initialized;
	}

	public int getSocketNumber() {
		return socketNumber;
	}


	public String getRemoteComputerName() {
		return remoteComputerName;
	}


}
