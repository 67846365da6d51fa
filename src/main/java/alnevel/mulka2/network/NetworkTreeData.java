/*
 * Builds network log lines "time,address,status,param" and sends each up as AddSyncData of the
 * network log data. Socket number 0 stands for this node, a positive one for a client slot
 * addressed as node address, "(n)" and client name.
 */
package alnevel.mulka2.network;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NetworkTreeData {

	private NodeService service;
	private String thisNodeAddress;
	
	public NetworkTreeData(NodeService aNodeService) {
		service = aNodeService;
	}


	/**
	 * Must run before logging so the node address is set; it records the reply function, version
	 * and listening port.
	 */
	public void connectedToParent() {
		thisNodeAddress = service.getParentCommunicator().getThisNodeAddress();
		addData(0, "ReplyFunction", null);
		addData(0, "Version", NodeService.VERSION_NAME);
		if (service.getMainListener().getPort() > 0) {
			addData(0, "ListenStarted", Integer.toString(service.getMainListener().getPort()));
		}
	}


	public void addThisNodeLog(String aStatus, String aParam) {
		addData(0, aStatus, aParam);
	}


	public void addMainConnectorLog(int aSocketNumber, String aStatus, String aParam) {
		addData(aSocketNumber, aStatus, aParam);
	}
	
	
	private void addData(int aSocketNumber, String aStatus, String aParam) {
		String address;
		if (aSocketNumber > 0) {
			String clientComputerName = service.getMainListener().getClientComputerName(aSocketNumber);
			address = thisNodeAddress
				+ "(" + aSocketNumber + ")" 
				+ (clientComputerName == null?"":clientComputerName);
		} else {
			address = thisNodeAddress;
		}
		
		ParentCommunicator parentCommunicator = service.getParentCommunicator();
		// Entries are dropped while there is no parent communicator.
		if (parentCommunicator != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String param = dateFormat.format(new Date())
					+ "," + address
					+ "," + aStatus
					+ "," + (aParam==null?"":aParam);
			
			parentCommunicator.send("AddSyncData", FolderData.DATA_NAME_NETWORK_LOG, param);
		}
	}

}
