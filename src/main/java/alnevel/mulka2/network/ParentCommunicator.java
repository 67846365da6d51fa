/*
 * Speaks the line protocol with a parent node over one connection and mirrors the parent's data
 * into the shared FolderData. start sends client info and a request that carries the password, and
 * then each answer handled in received triggers the next request: node address, protocol and
 * connect folder name. If the parent's listener ID matches the stored one, an incremental size and
 * data exchange follows; otherwise optional data, the full size and the full data follow.
 * AnswerInitDataComplete ends the exchange and marks the node connected. After that, sync updates
 * go to the files and on to the main listener's clients, and data requests are routed by
 * getNodeDirection to this node, a child or the parent.
 */
package alnevel.mulka2.network;

import java.util.Timer;
import java.util.TimerTask;

import alnevel.util.Debug;

public class ParentCommunicator {
   public static final String OPERAND_DELIMITER = "/mk2od/";
   public static final String REQUEST_DELIMITER = "/mk2rd/";
   
   private NodeService service;
   private FolderData folder;
   private AbstractConnection connection;
   private Timer timer;
   private String remoteComputerName;
   private String remoteNodeDescription;
   private String remoteNodeListenerId;
   /**
    * True only when the parent's listener ID equals the ID that FolderData saved at the last
    * completed initialization.
    */
   private boolean incrementalMode;
   private String protocolVersion;
   private String protocolName;
   private String connectFolderName;
   private String remoteNodePassword;
   private String thisNodeAddress;
   private boolean initialized;
   /**
    * Set by SetSleep; NodeService.startPasvListener reads it to decide whether a new parent may
    * displace this one.
    */
   private boolean sleeping;
   /**
    * Byte counters for the progress messages, live only while initializing is true.
    */
   private int initDataSize;
   private boolean initializing;
   private int initDataReceived;

   public ParentCommunicator(NodeService aService, AbstractConnection aConnection) {
      this.service = aService;
      this.folder = aService.getFolderData();
      this.connection = aConnection;
   }
   
   public void start(String aRemoteNodePassword) {
      this.remoteNodePassword = aRemoteNodePassword;
      this.initialized = false;
      this.sleeping = false;

      this.timer = new Timer(getClass().getSimpleName() + "-Timer");
      TimerTask timerTask = new TimerTask() {
         public void run() {
            send("KeepConnect", "CallBack", null);
         }
      };
      // The first keep-alive goes after 60 s and then one every 60 s; finish cancels the timer,
      // and SetWake does not create a new one.
      timer.schedule(timerTask, 1000L * 60L, 1000L * 60L);

      // Reporting connecting first makes NodeService send Connecting before the handshake starts.
      this.service.setNetworkStatus(NodeService.ENetworkStatus.connecting);
      send("SetClientInfo", "ComputerName", this.service.getThisComputerName());
      send("SetClientInfo", "NodeDescription", this.service.getThisNodeDescription());
      send("RequestRemoteInfo", "ComputerName", null);
      send("RequestRemoteInfo", "NodeDescription", null);
      send("RequestRemoteInfo", "ListenerID", null);
      send("RequestRemoteInfo", "ProtocolVersion", null);

      // The password travels in the target field; the parent's AnswerNodeAddress starts the rest
      // of the request chain in received.
      send("RequestNodeAddressWithPassword", this.remoteNodePassword, null);
   }
   
   public void received(String aLine) {
      // String.split drops trailing empty fields, so "Cmd/mk2od//mk2od/" yields only "Cmd", and
      // target and param then default to "".
      String[] elements = aLine.split(OPERAND_DELIMITER);
      
      if (elements.length >= 1) {
         String command = elements[0];
         String target = ((elements.length >= 2) ? elements[1] : "");
         String param = ((elements.length >= 3) ? elements[2] : "");
         
         debug("command received : " + command);
         
         if (command.equals("AnswerRemoteInfo")) {
            if (target.equals("ComputerName")) {
               this.remoteComputerName = param;
            } else if (target.equals("NodeDescription")) {
               this.remoteNodeDescription = param;
            } else if (target.equals("ListenerID")) {
               this.remoteNodeListenerId = param;
               this.incrementalMode = this.remoteNodeListenerId.equals(this.folder.getRemoteNodeListenerId());
               // A different ID means a full reload follows, and the main listener is told to
               // renew its listener ID first.
               if (!this.incrementalMode) {
                  this.service.getMainListener().renewListenerId();
               }
            } else if (target.equals("ProtocolVersion")) {
               this.protocolVersion = param;
            }
         } else if (command.equals("AnswerNodeAddress")) {
            // getNodeDirection needs this address; until it arrives, any named target gets -9.
            this.thisNodeAddress = param;
            
            send("RequestProtocol", null, null);
         } else if (command.equals("AnswerProtocol")) {
            this.protocolName = param;
            
            send("RequestConnectFolderName", null, null);
         } else if (command.equals("AnswerConnectFolderName")) {
            this.connectFolderName = param;
            
            // Lists every known file as its name, sync version and row size, all joined by
            // REQUEST_DELIMITER; two files give "A/mk2rd/3/mk2rd/10/mk2rd/B/mk2rd/1/mk2rd/0", and
            // an empty map sends "".
            if (this.incrementalMode) {
               StringBuilder builder = null;
               for (FileData file : this.folder.getFileMap().values()) {
                  if (builder == null) {
                     builder = new StringBuilder();
                  } else {
                     builder.append(REQUEST_DELIMITER);
                  }
                  builder.append(file.getDataName() + REQUEST_DELIMITER + Integer.toString(file.getSyncDataVersion()) + REQUEST_DELIMITER + Integer.toString(file.getSyncDataRowSize()));
               }
               send("RequestIncrementalInitDataSize", null, ((builder == null) ? "" : builder.toString()));
            } else {
               // Full mode resets the files before the parent lists its optional data.
               this.folder.initFiles();
               send("RequestOptionalData", null, null);
            }
         } else if (command.equals("AnswerOptionalData")) {
            String[] words = param.split(REQUEST_DELIMITER);
            // Words are read as data name and file name pairs; an odd trailing word is ignored,
            // and an empty parameter gives no pairs.
            for (int i = 0; i < (words.length / 2); i++) {
               String dataName = words[i * 2];
               String fileName = words[(i * 2) + 1];

               FileData file = new FileData(dataName, fileName, false, true);
               this.folder.getFileMap().put(file.getDataName(), file);
            }
            send("RequestInitDataSize", null, null);
         } else if (command.equals("AnswerInitDataSize")) {
            // A size that is not numeric makes parseInt throw out of received.
            this.initDataSize = Integer.parseInt(param);
            this.initializing = true;
            this.initDataReceived = 0;
            send("RequestInitData", null, null);
         } else if (command.equals("AnswerIncrementalInitDataSize")) {
            this.initDataSize = Integer.parseInt(param);
            this.initializing = true;
            this.initDataReceived = 0;
            // The same file list is sent again, this time to ask for the data rather than its
            // size.
            StringBuilder builder = null;
            for (FileData file : this.folder.getFileMap().values()) {
               if (builder == null) {
                  builder = new StringBuilder();
               } else {
                  builder.append(REQUEST_DELIMITER);
               }
               builder.append(file.getDataName() + REQUEST_DELIMITER + Integer.toString(file.getSyncDataVersion()) + REQUEST_DELIMITER + Integer.toString(file.getSyncDataRowSize()));
            }
            send("RequestIncrementalInitData", null, ((builder == null) ? "" : builder.toString()));
            return;
         } else if (command.equals("AnswerInitData")) {
            // A data name the folder does not know yet gets a new FileData, as in each of the
            // branches below.
            FileData file = this.folder.getFileMap().get(target);
            if (file == null) {
               file = new FileData(target, null, false, true);
               this.folder.getFileMap().put(file.getDataName(), file);
            }
            // The full answer passes false here, and AnswerIncrementalInitData passes true.
            file.setInitData(param, false);
         } else if (command.equals("AnswerSyncDataVersion")) {
            FileData file = this.folder.getFileMap().get(target);
            if (file == null) {
               file = new FileData(target, null, false, true);
               this.folder.getFileMap().put(file.getDataName(), file);
            }
            file.setInitDataVersion(Integer.parseInt(param));
         } else if (command.equals("AnswerIncrementalInitData")) {
            FileData file = this.folder.getFileMap().get(target);
            if (file == null) {
               file = new FileData(target, null, false, true);
               this.folder.getFileMap().put(file.getDataName(), file);
            }
            file.setInitData(param, true);
         } else if (command.equals("AnswerInitDataComplete")) {
            // The listener ID is stored only after a completed initialization, so an interrupted
            // full load does not make the next connection to this parent incremental.
            this.folder.setRemoteNodeListenerId(this.remoteNodeListenerId);
            send("SetConnect", null, null);
            this.initializing = false;
            this.initialized = true;
            this.sleeping = false;
            this.service.setNetworkStatus(NodeService.ENetworkStatus.connected);
         } else if (command.equals("SetSleep")) {
            // The connection stays open while sleeping; the disconnected status makes NodeService
            // tell the main listener's clients to sleep.
            this.initialized = false;
            this.sleeping = true;
            this.service.setNetworkStatus(NodeService.ENetworkStatus.disconnected);
         } else if (command.equals("SetWake")) {
            // Wake repeats the whole handshake from start on the same connection, with the same
            // password.
            this.sleeping = false;
            this.service.setNetworkStatus(NodeService.ENetworkStatus.connecting);
            send("SetClientInfo", "ComputerName", this.service.getThisComputerName());
            send("SetClientInfo", "NodeDescription", this.service.getThisNodeDescription());
            send("RequestRemoteInfo", "ComputerName", null);
            send("RequestRemoteInfo", "NodeDescription", null);
            send("RequestRemoteInfo", "ListenerID", null);
            send("RequestRemoteInfo", "ProtocolVersion", null);

            send("RequestNodeAddressWithPassword", this.remoteNodePassword, null);
         } else if (command.equals("AddSyncData")) {
            FileData file = this.folder.getFileMap().get(target);
            if (file == null) {
               file = new FileData(target, null, false, true);
               this.folder.getFileMap().put(file.getDataName(), file);
            }
            file.appendData(param);
            // After the append, the data and the new row size are forwarded to the clients.
            this.service.getMainListener().sendAddDataToClient(file.getDataName(), param, file.getSyncDataRowSize());
         } else if (command.equals("RenewSyncData")) {
            FileData file = this.folder.getFileMap().get(target);
            if (file == null) {
               file = new FileData(target, null, false, true);
               this.folder.getFileMap().put(file.getDataName(), file);
            }
            file.renewData(param);
            this.service.getMainListener().sendRenewDataToClient(file.getDataName(), param, file.getSyncDataVersion());
         } else if (command.equals("RequestData")) {
            requested(target, param);
         } else if (command.equals("AnswerData")) {
            answered(target, param);
         }
      }
   }
   
   public void bytesReceived(int aBytes) {
      // Only bytes that arrive between the size answer and AnswerInitDataComplete are counted.
      if (this.initializing) {
         this.initDataReceived += aBytes;
         debug("received " + this.initDataReceived + "/" + this.initDataSize);
         // The percent is computed from the bytes counted so far. For example, 2500 of 10000 bytes
         // gives "25%". A size of 0 counts as "100%", and the long product does not overflow.
         long percent = (this.initDataSize > 0) ? ((this.initDataReceived * 100L) / this.initDataSize) : 100L;
         this.service.getCommandListener().sendMessage("Initializing", Long.toString(percent) + "%");
      }
   }
   
   /**
    * Called from PasvConnection.closed; stops the keep-alives and reports the drop to NodeService.
    */
   public void finish() {
      if (this.timer != null) {
         this.timer.cancel();
      }
      this.service.setNetworkStatus(NodeService.ENetworkStatus.disconnected);
   }
   
   public void requested(String aTarget, String aParam) {
      int direction = getNodeDirection(aTarget);
      if (direction == -1) {
         // -1 keeps a trailing empty field, such as the top node's empty address.
         String[] requestParam = aParam.split(REQUEST_DELIMITER, -1);
         String answer = this.service.requested(requestParam[1], requestParam[2], requestParam[3]);
         send("AnswerData", requestParam[3], requestParam[0] + REQUEST_DELIMITER + ((answer == null) ? "" : answer));
      } else if (direction > 0) {
         this.service.getMainListener().sendCommandToClient(direction, "RequestData", aTarget, aParam);
      } else {
         send("RequestData", aTarget, aParam);
      }
   }
   
   public void answered(String aTarget, String aParam) {
      int direction = getNodeDirection(aTarget);
      // Answers addressed to this node itself are dropped, since no request is sent from here.
      if (direction != -1) {
         if (direction > 0) {
            this.service.getMainListener().sendCommandToClient(direction, "AnswerData", aTarget, aParam);
         } else {
            send("AnswerData", aTarget, aParam);
         }
      }
   }

   /**
    * Returns -1 for this node, 1 to 100 for the child whose "(i)" follows this address, 0 for an
    * empty target or one outside this subtree, and -9 otherwise; with the address "N(2)", the
    * target "N(2)(3)(1)" gives 3.
    */
   private int getNodeDirection(String aTargetNode) {
      int ret = -9;
      try {
         if ((aTargetNode == null) || (aTargetNode.equals(""))) {
            ret = 0;
         } else if (this.thisNodeAddress == null) {
            ret = -9;
         } else {
            if (aTargetNode.equals(this.thisNodeAddress)) {
               ret = -1;
            } else {
               if (aTargetNode.startsWith(this.thisNodeAddress)) {
                  for (int i = 1; i <= 100; i++) {
                     // The closing parenthesis keeps "(1)" from matching "(10)".
                     if (aTargetNode.startsWith(this.thisNodeAddress + "(" + i + ")")) {
                        ret = i;
                        break;
                     }
                  }
               } else {
                  ret = 0;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return ret;
   }
   
   public void send(String aCommand, String aTarget, String aParam) {
      debug("send command : " + aCommand);
      // Null parts become empty, so send("RequestProtocol", null, null) sends
      // "RequestProtocol/mk2od//mk2od/".
      this.connection.send(aCommand + OPERAND_DELIMITER + ((aTarget == null) ? "" : aTarget) + OPERAND_DELIMITER + ((aParam == null) ? "" : aParam));
   }
   
   public String getProtocolVersion() {
      return this.protocolVersion;
   }
   
   public String getProtocolName() {
      return this.protocolName;
   }
   
   public String getRemoteHostAddress() {
      return this.connection.getRemoteHostAddress();
   }

   public String getThisNodeAddress() {
      return this.thisNodeAddress;
   }
   
   public String getConnectFolderName() {
      return this.connectFolderName;
   }

   public String getTopNodeName() {
      if (this.connectFolderName == null) {
         return "";
      } else {
         String ret;
         try {
            // Takes the text between the first "[" and the first "]", so "[Top] x" gives "Top";
            // with no "]", substring throws and "" is returned.
            ret = this.connectFolderName.substring(this.connectFolderName.indexOf("[") + 1, this.connectFolderName.indexOf("]"));
         } catch (Exception e) {
            ret = "";
         }
         return ret;
      }
   }
   
   public boolean isSleeping() {
      return this.sleeping;
   }

   public AbstractConnection getConnection() {
      return connection;
   }
   
   public boolean isInitialized() {
      return this.initialized;
   }

   private void debug(String aMessage) {
      Debug.println("[Mulka2Node] ParentCommunicator " + aMessage);
   }
}
