/*
 * Runs one node of a node tree through a single shared instance. start opens a command listener
 * and a main listener; startPasvListener later opens a passive listener, on which a parent
 * connects. PasvConnection then registers its ParentCommunicator here, and that communicator
 * reports handshake progress through setNetworkStatus. Each status change is forwarded to the
 * command listener as a message and passed on to the network tree data and the main listener, and
 * a change to connected can start a timestamped backup folder. start must run first, because those
 * calls use the listeners and folder data it creates, and stop drops the listeners and the data
 * objects.
 */
package alnevel.mulka2.network;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import alnevel.util.Debug;
import alnevel.util.StringUtility;

public class NodeService {
   public static final String VERSION_NAME = "Ver.2.11";

   /**
    * Fixed ports: MAIN for MainListener, NODE for CommandListener and PASV for PasvListener, as
    * start and startPasvListener use them.
    */
   public static final int MULKA2_MAIN_PORT = 2035;
   public static final int MULKA2_NODE_PORT = 2036;
   public static final int MULKA2_PASV_PORT = 2038;
   /**
    * A connection goes from connecting to either connected or disconnected; setNetworkStatus
    * reports a drop from connecting as a failed connect.
    */
   public enum ENetworkStatus {disconnected, connecting, connected};

   private static NodeService singleton;
   
   private String nodePassword;
   private String backupFolder;
   private CommandListener commandListener;
   private PasvListener pasvListener;
   private ParentCommunicator parentCommunicator;
   private MainListener mainListener;
   private FolderData folderData;
   private NetworkTreeData networkTreeData;
   private ENetworkStatus networkStatus;

   private NodeService() {}
   
   /**
    * Lazily creates the one instance; main and StartUpServlet both go through here, so a process
    * holds a single node.
    */
   public static NodeService getInstance() {
      if (singleton == null) {
         singleton = new NodeService();
      }
      return singleton;
   }
   
   public static void main(String[] aArgs) {
      // Missing arguments become empty strings, and an empty backup folder turns backups off in
      // setNetworkStatus.
      String nodePassword = ((aArgs == null) || (aArgs.length < 1)) ? "" : aArgs[0];
      String backupFolder = ((aArgs == null) || (aArgs.length < 2)) ? "" : aArgs[1];

      NodeService service = NodeService.getInstance();
      try {
         service.start(nodePassword, backupFolder);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   public void start(String aNodePassword, String aBackupFolder) throws IOException {
      // Set before any listener opens a socket, since this property is read when Java networking
      // first initializes.
      System.setProperty("java.net.preferIPv4Stack" , "true");

      this.nodePassword = aNodePassword;
      this.backupFolder = aBackupFolder;
      // Starting at disconnected makes the communicator's first report of connecting count as a
      // change.
      this.networkStatus = ENetworkStatus.disconnected;
      this.folderData = new FolderData();
      
      this.commandListener = new CommandListener(this, MULKA2_NODE_PORT);
      this.commandListener.start();
      this.mainListener = new MainListener(this, MULKA2_MAIN_PORT);
      this.mainListener.start();
      
      this.networkTreeData = new NetworkTreeData(this);
   }
   
   /**
    * Each listener is asked to stop only while its thread is still alive, and its reference is
    * dropped either way; the parent communicator reference is not cleared here.
    */
   public void stop() {
      if (commandListener != null) {
         if (commandListener.isAlive()) {
            commandListener.requestStop();
         }
         commandListener = null;
      }

      if (pasvListener != null) {
         if (pasvListener.isAlive()) {
            pasvListener.requestStop();
         }
         pasvListener = null;
      }
      
      if (mainListener != null) {
         if (mainListener.isAlive()) {
            mainListener.requestStop();
         }
         mainListener = null;
      }
      
      folderData = null;
      networkTreeData = null;
   }
   
   /**
    * With no parent, opens the passive listener at once. A sleeping parent is displaced: its
    * connection is stopped and this polls every 200 ms, up to 100 times (about 20 s), for closed()
    * to clear parentCommunicator and for its listener to stop. Returns false for an awake parent,
    * a timeout or a failed bind.
    */
   public boolean startPasvListener() {
      if (parentCommunicator != null) {
         if (parentCommunicator.isSleeping()) {
            // Stopping the sleeping parent's connection leads, through PasvConnection.closed and
            // pasvListenerStopped, to both fields below becoming null, and the loop waits for that
            // before it binds again.
            this.parentCommunicator.getConnection().requestStop();

            int waitCount = 0;
            do {
               if ((this.parentCommunicator == null) && (this.pasvListener == null)) {
                  try {
                     pasvListener = new PasvListener(this, MULKA2_PASV_PORT);
                     pasvListener.start();
                     return true;
                  } catch (IOException e) {
                     pasvListener = null;
                     return false;
                  }
               }
               try {
                  Thread.sleep(200);
               } catch (InterruptedException e) {}
            } while (++waitCount < 100);
            return false;
         } else {
            return false;
         }
      } else {
         try {
            // An existing passive listener is reused, so a second call with no parent returns true
            // without binding a second socket.
            if (pasvListener == null) {
               pasvListener = new PasvListener(this, MULKA2_PASV_PORT);
               pasvListener.start();
            }
            return true;
         } catch (IOException e) {
            pasvListener = null;
            return false;
         }
      }
   }
   
   /**
    * Called from PasvListener.closed, so that a later startPasvListener opens a fresh listener
    * instead of reusing a stopped one.
    */
   public void pasvListenerStopped() {
      if (pasvListener != null) {
         pasvListener = null;
      }
   }
   
   public void finalize() {
      stop();
   }
   
   public String getNodePassword() {
      return this.nodePassword;
   }
   
   public ENetworkStatus getNetworkStatus() {
      return this.networkStatus;
   }
   
   public void setNetworkStatus(ENetworkStatus aNetworkStatus) {
      // Setting the same status again does nothing: no message, no backup and no sleep or wake is
      // sent twice.
      if (this.networkStatus != aNetworkStatus) {
         ENetworkStatus oldStatus = this.networkStatus;
         this.networkStatus = aNetworkStatus;
         Debug.println("[Mulka2Node] Network status is changed to " + aNetworkStatus.toString());

         switch (this.networkStatus) {
         case disconnected:
            // For example, connecting to disconnected sends ConnectFailed, and connected to
            // disconnected sends Disconnected.
            if (oldStatus == ENetworkStatus.connecting) {
               this.commandListener.sendMessage("ConnectFailed", null);
            } else {
               this.commandListener.sendMessage("Disconnected", null);
            }
            break;
         case connecting:
            this.commandListener.sendMessage("Connecting", null);
            break;
         case connected:
            // Relies on the parent communicator being registered, as it is when ParentCommunicator
            // itself reports connected.
            this.commandListener.sendMessage("Connected", this.parentCommunicator.getRemoteHostAddress());
            break;
         }
         
         if (this.networkStatus == ENetworkStatus.connected) {
            this.networkTreeData.connectedToParent();
         }
         
         // Each transition to connected, including one after a wake, starts a new backup folder,
         // as long as a folder was given.
         if ((this.networkStatus == ENetworkStatus.connected) && (this.backupFolder != null) && (!this.backupFolder.equals(""))) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String topNodeName = this.parentCommunicator.getTopNodeName().replace('/', '_').replace('\\', '_');
            // The name is the base folder, the timestamp to the second, the top node name in
            // brackets and then the last segment of the connect folder name.
            String thisBackupFolder = StringUtility.addDirSep(this.backupFolder) + dateFormat.format(new Date()) + " [" + topNodeName + "] ";
            String connectFolderName = this.parentCommunicator.getConnectFolderName();
            // The last segment is looked for after the top node name, whose slashes are no
            // separators: "[A/B] x" gives "... [A_B] x".
            connectFolderName = connectFolderName.substring(connectFolderName.indexOf("]") + 1).trim();

            // Whichever separator comes last wins, so mixed separators work; for example "[Top]
            // events\day1" gives the segment "day1", and the name ends in "[Top] day1".
            int separatorIndex = Math.max(connectFolderName.lastIndexOf("\\"), connectFolderName.lastIndexOf("/"));
            if (separatorIndex == -1) {
               thisBackupFolder += connectFolderName;
            } else {
               thisBackupFolder += connectFolderName.substring(separatorIndex + 1);
            }
            // Caps the whole path, base folder included, through getLengthLimitedString with 200.
            thisBackupFolder = StringUtility.getLengthLimitedString(thisBackupFolder, 200);

            this.folderData.startBackup(thisBackupFolder);
            this.networkTreeData.addThisNodeLog("BackupStarted", thisBackupFolder);
         }
         
         // The main listener's clients are told to sleep or wake so that they follow this node;
         // connecting sends nothing to them.
         switch (this.networkStatus) {
         case disconnected:
            this.mainListener.sendSleep();
            break;
         case connected:
            this.mainListener.sendWake();
            break;
         }
      }
   }
   
   public PasvListener getPasvListener() {
      return this.pasvListener;
   }
   
   public FolderData getFolderData() {
      return this.folderData;
   }
   
   public MainListener getMainListener() {
      return this.mainListener;
   }
   
   public ParentCommunicator getParentCommunicator() {
      return this.parentCommunicator;
   }
   
   public void setParentCommunicator(ParentCommunicator aParentCommunicator) {
      this.parentCommunicator = aParentCommunicator;
   }
   
   public String getThisComputerName() {
      try {
         // Any failure to resolve the local host gives "Unknown" instead of an exception.
         return InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
         return "Unknown";
      }
   }
   
   public String getThisNodeDescription() {
      return "PasvNodeService";
   }
   
   public CommandListener getCommandListener() {
      return this.commandListener;
   }
   
   /**
    * Always answers null, which ParentCommunicator.requested turns into an empty answer.
    */
   public String requested(String aRequested, String aParam, String aFromAddress) {
      return null;
   }

   public String getBackupFolder() {
      return this.backupFolder;
   }
   
   public NetworkTreeData getNetworkTreeData() {
      return this.networkTreeData;
   }
}
