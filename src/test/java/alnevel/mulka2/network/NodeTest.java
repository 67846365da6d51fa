/*
 * Runs one live node through its text protocol, with each test connecting its own sockets to play
 * whichever programs it needs around the node. The class setup starts the singleton service once,
 * with a password and a fresh backup folder, and all tests share that node. Each test must
 * therefore hand the node back with no parent, no listener and no child, and the @After method
 * waits for that. The helpers build on each other: parent runs StartPasv and the handshake,
 * fullInit or incrementalInit answers the node's init requests, connected joins these, and child
 * brings a downstream peer through a full init.
 */
package alnevel.mulka2.network;

import static alnevel.mulka2.network.Peer.OD;
import static alnevel.mulka2.network.Peer.RD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node's jobs, with one node started as the program starts it and the test playing the
 * command client (2036), the parent (2038) and the children (2035).
 */
public class NodeTest {
   /**
    * The node's own password. The command client, StartPasv and children send it, and a parent
    * sends it as its first command.
    */
   private static final String PASSWORD = "secret";
   /**
    * Backup files end each row with the platform separator, so expected file texts are built with
    * it.
    */
   private static final String NL = System.lineSeparator();
   /**
    * Static because the node is a singleton, started once for the whole class.
    */
   private static NodeService service;
   /**
    * Temporary folder passed to start; backupFile and the backup test read what the node writes
    * under it.
    */
   private static File backup;

   /**
    * Every peer made through open, including command, is recorded here so that closePeers can
    * close it after each test.
    */
   private final List<Peer> peers = new ArrayList<Peer>();
   private Peer command;

   @BeforeClass
   public static void startNode() throws Exception {
      // The folder must exist before start, which takes its path.
      backup = Files.createTempDirectory("backup").toFile();
      service = NodeService.getInstance();
      service.start(PASSWORD, backup.getPath());
   }

   @AfterClass
   public static void stopNode() throws Exception {
      // Waits until the node and main ports can be bound again, so that a later test class can
      // start the node.
      StartTest.stopAndFreePorts();
   }

   @Before
   public void openCommandClient() throws Exception {
      command = open("127.0.0.1", NodeService.MULKA2_NODE_PORT);
   }

   /** Closes every peer and waits until the node has no parent, no parent listener and no child. */
   @After
   public void closePeers() throws Exception {
      for (Peer peer : peers) {
         peer.close();
      }
      // A test that ran StartPasv without finishing a parent can leave the listener open; stopping
      // it lets waitForNoParent succeed.
      if (service.getPasvListener() != null) {
         service.getPasvListener().requestStop();
      }
      waitForNoParent();
      // A closed child frees its socket number as soon as the node's read returns.
      Thread.sleep(500);
   }

   private static void waitForNoParent() throws InterruptedException {
      // Both parts must be gone: a live parent connection and a listener still waiting for one.
      waitFor(() -> (service.getParentCommunicator() == null) && (service.getPasvListener() == null));
   }

   private static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
      // Polls every 100 ms and fails once the condition has been false on 100 checks, about 10
      // seconds.
      for (int i = 0; !aCondition.getAsBoolean(); i++) {
         assertTrue("timed out", i < 100);
         Thread.sleep(100);
      }
   }

   private Peer open(String aLocalAddress, int aPort) throws IOException {
      Peer peer = new Peer(aLocalAddress, aPort);
      peers.add(peer);
      return peer;
   }

   /** Opens 2038 with StartPasv and connects a parent that answers up to the connect folder name. */
   private Peer parent(String aListenerId, String aAddress, String aFolder) throws Exception {
      assertEquals("StartPasv:ACK", command.ask("StartPasv", PASSWORD));
      Peer parent = open("127.0.0.1", NodeService.MULKA2_PASV_PORT);
      // Sends the node password as the command and "parent-password" as the target; the node
      // echoes the target back in RequestNodeAddressWithPassword.
      parent.send(PASSWORD, "parent-password", "");
      handshake(parent, aListenerId, aAddress, aFolder);
      return parent;
   }

   private static void handshake(Peer aParent, String aListenerId, String aAddress, String aFolder) throws Exception {
      // Each answer follows the node's request, except AnswerRemoteInfo. Lines the node sends that
      // are not taken here, such as SetClientInfo and RequestRemoteInfo, stay queued in the Peer
      // for tests to take later.
      aParent.take("RequestNodeAddressWithPassword" + OD + "parent-password");
      aParent.send("AnswerRemoteInfo", "ListenerID", aListenerId);
      // The node's own address in tree form, such as "TOP(2)node"; a child then gets it with
      // "(1)child" added.
      aParent.send("AnswerNodeAddress", "", aAddress);
      aParent.take("RequestProtocol");
      aParent.send("AnswerProtocol", "", "P1");
      aParent.take("RequestConnectFolderName");
      // The node names its backup folder from this; "[TOP/X] meet" becomes a folder ending in "
      // [TOP_X] meet".
      aParent.send("AnswerConnectFolderName", "", aFolder);
   }

   /** Answers a full init with the optional data and pairs of data name and rows. */
   private static void fullInit(Peer aParent, String aOptionalData, String... aData) throws Exception {
      aParent.take("RequestOptionalData");
      aParent.send("AnswerOptionalData", "", aOptionalData);
      aParent.take("RequestInitDataSize");
      aParent.send("AnswerInitDataSize", "", "1000");
      aParent.take("RequestInitData" + OD);
      // aData holds name and rows in pairs, such as "EVENT", "e1/mk2ld/e2", which is two rows.
      // Each name is sent as version 0 first, then its rows.
      for (int i = 0; i < aData.length; i += 2) {
         aParent.send("AnswerSyncDataVersion", aData[i], "0");
         aParent.send("AnswerInitData", aData[i], aData[i + 1]);
      }
      aParent.send("AnswerInitDataComplete", "", "");
      // The node ends every init, full or incremental, with SetConnect.
      aParent.take("SetConnect");
   }

   /** Answers an incremental init with new rows for one file; returns the node's size request. */
   private static String incrementalInit(Peer aParent, String aDataName, String aRows) throws Exception {
      // Returned so a test can check what the node reports it holds, such as EVENT at version 0
      // with 2 rows after an earlier full init of e1 and e2.
      String request = aParent.take("RequestIncrementalInitDataSize");
      // A size of 0, as a parent with nothing to update may send, before more bytes arrive.
      aParent.send("AnswerIncrementalInitDataSize", "", "0");
      aParent.take("RequestIncrementalInitData" + OD);
      aParent.send("AnswerIncrementalInitData", aDataName, aRows);
      aParent.send("AnswerInitDataComplete", "", "");
      aParent.take("SetConnect");
      return request;
   }

   /** A parent at TOP(2)node with two EVENT rows, connected. */
   private Peer connected(String aListenerId, String aFolder) throws Exception {
      Peer parent = parent(aListenerId, "TOP(2)node", aFolder);
      fullInit(parent, "", "EVENT", "e1/mk2ld/e2");
      // Waits for the status line, so the node is fully connected before the caller sends live
      // data or adds children.
      command.take(RD + "Connected" + RD);
      return parent;
   }

   /** A child "child" from 127.0.0.1 that gets the address and runs a full init. */
   private Peer child(String aAddress) throws Exception {
      Peer child = open("127.0.0.1", NodeService.MULKA2_MAIN_PORT);
      // ComputerName becomes the last part of the child's address, and NodeDescription shows up in
      // ClientDisconnected as "(1) child ChildNode".
      child.send("SetClientInfo", "ComputerName", "child");
      child.send("SetClientInfo", "NodeDescription", "ChildNode");
      child.send("RequestNodeAddressWithPassword", PASSWORD, "");
      // The reply has an empty target. aAddress is the parent-given address plus the child's
      // number and name; the first child is (1), the next (2).
      child.take("AnswerNodeAddress" + OD + OD + aAddress);
      // Sends all five requests without waiting. Their answers, such as AnswerInitData, queue up
      // for the caller to take later.
      for (String request : new String[] { "RequestProtocol", "RequestConnectFolderName", "RequestOptionalData",
            "RequestInitDataSize", "RequestInitData" }) {
         child.send(request, "", "");
      }
      // Once this arrives, every init line before it is in the queue, so a later has() check sees
      // the whole init.
      child.take("AnswerInitDataComplete");
      child.send("SetConnect", "", "");
      command.take(RD + "ClientConnected" + RD);
      return child;
   }

   /** The text of a file under the backup folder whose name ends as given, or "" while there is none. */
   private static String backupFile(String aFolderEnd, String aPath) {
      // Folder names have a timestamp before the folder text, so they are matched by their ending.
      File[] folders = backup.listFiles((dir, name) -> name.endsWith(aFolderEnd));
      try {
         return new String(Files.readAllBytes(folders[0].toPath().resolve(aPath)), StandardCharsets.UTF_16LE);
      } catch (IOException | RuntimeException e) {
         // A missing folder or file reads as "", so a waitFor on the file just keeps polling until
         // the node writes it.
         return "";
      }
   }

   @Test
   public void statusAnswersWithThePasswordAndAsksForPasv() throws Exception {
      // A wrong password gets only PasswordRequired and sets off no UsePasv status line.
      assertEquals("StatusWithPassword:PasswordRequired", command.ask("StatusWithPassword", "wrong"));
      assertFalse(command.has(RD + "UsePasv" + RD));
      // With the right password and no parent, the node answers Disconnect and also pushes a
      // UsePasv status line.
      assertEquals("StatusWithPassword:Disconnect", command.ask("StatusWithPassword", PASSWORD));
      command.take(RD + "UsePasv" + RD);
      Peer parent = parent("L-status", "TOP(2)node", "[TOP] status");
      // Connecting is reported after the handshake, and Connect only after the init ends, here
      // with no data names at all.
      assertEquals("StatusWithPassword:Connecting", command.ask("StatusWithPassword", PASSWORD));
      fullInit(parent, "");
      assertEquals("StatusWithPassword:Connect", command.ask("StatusWithPassword", PASSWORD));
   }

   @Test
   public void startPasvOpensTheParentPortOnlyWithThePassword() throws Exception {
      // A wrong password leaves the port closed, so the socket attempt must fail with
      // ConnectException.
      assertEquals("StartPasv:NCK", command.ask("StartPasv", "wrong"));
      try {
         new Socket("127.0.0.1", NodeService.MULKA2_PASV_PORT).close();
         fail("2038 is open");
      } catch (ConnectException e) {
      }
      assertEquals("StartPasv:ACK", command.ask("StartPasv", PASSWORD));
      open("127.0.0.1", NodeService.MULKA2_PASV_PORT);
   }

   @Test
   public void remoteHostTellsWhetherTheClientIsTheParent() throws Exception {
      assertEquals("RemoteHost:", command.ask("RemoteHost", ""));
      parent("L-remote", "TOP(2)node", "[TOP] remote");
      assertEquals("RemoteHost:You", command.ask("RemoteHost", ""));
      Peer other = open("127.0.0.2", NodeService.MULKA2_NODE_PORT);
      assertEquals("RemoteHost:Other", other.ask("RemoteHost", ""));
   }

   @Test
   public void disconnectDropsTheParent() throws Exception {
      // Fails while there is no parent; once connected, the node closes the parent socket and
      // reports Disconnected.
      assertEquals("Disconnect:Failure", command.ask("Disconnect", ""));
      Peer parent = connected("L-disconnect", "[TOP] disconnect");
      assertEquals("Disconnect:Success", command.ask("Disconnect", ""));
      assertTrue(parent.ended());
      command.take(RD + "Disconnected" + RD);
   }

   @Test
   public void statusIsReportedToCommandClients() throws Exception {
      Peer parent = parent("L-report", "TOP(2)node", "[TOP] report");
      command.take(RD + "Connecting" + RD);
      fullInit(parent, "", "EVENT", "e1");
      // The Initializing line carries a percentage and then -1.
      assertTrue(command.take(RD + "Initializing" + RD).matches(".*/mk2rd/\\d+%/mk2rd/-1"));
      command.take(RD + "Connected" + RD + "127.0.0.1" + RD);
      Peer child = child("TOP(2)node(1)child");
      // child() already took ClientConnected, and this earlier line waited in the queue, because
      // take matches anywhere in the queue.
      command.take(RD + "ClientConnecting" + RD + "(1)" + RD);
      child.close();
      command.take(RD + "ClientDisconnected" + RD + "(1) child ChildNode" + RD);
      parent.close();
      command.take(RD + "Disconnected" + RD);
      // The parent listener must be gone before parent() runs StartPasv again.
      waitFor(() -> service.getPasvListener() == null);
      // Closing straight after the handshake, before any init, is reported as ConnectFailed.
      parent("L-report", "TOP(2)node", "[TOP] report").close();
      command.take(RD + "ConnectFailed" + RD);
   }

   @Test
   public void parentWithAWrongPasswordIsClosedAndAnotherCanConnect() throws Exception {
      assertEquals("StartPasv:ACK", command.ask("StartPasv", PASSWORD));
      Peer wrong = open("127.0.0.1", NodeService.MULKA2_PASV_PORT);
      // A wrong first line gets the connection closed.
      wrong.send("wrong", "parent-password", "");
      assertTrue(wrong.ended());
      waitFor(() -> service.getPasvListener() == null);
      assertEquals("RemoteHost:", command.ask("RemoteHost", ""));
      Peer parent = parent("L-full", "TOP(2)node", "[TOP] full");
      // These lines came during the handshake and stayed queued.
      parent.take("SetClientInfo" + OD + "ComputerName");
      parent.take("RequestRemoteInfo" + OD + "ListenerID");
      fullInit(parent, "", "EVENT", "e1");
      command.take(RD + "Connected" + RD + "127.0.0.1" + RD);
   }

   @Test
   public void fullInitDropsTheLastParentsOptionFiles() throws Exception {
      Peer first = parent("L-option1", "TOP(2)node", "[TOP] option");
      // The optional data announces an extra data name, EXTRA, with its file Extra.dat, and the
      // init then sends EXTRA rows.
      fullInit(first, "EXTRA" + RD + "Extra.dat", "EVENT", "e1", "EXTRA", "x1");
      command.take(RD + "Connected" + RD);
      first.close();
      waitForNoParent();
      connected("L-option2", "[TOP] option2");
      Peer child = child("TOP(2)node(1)child");
      // The second parent sends no optional data, so the child's full init must not include EXTRA.
      assertFalse(child.has("AnswerInitData" + OD + "EXTRA"));
   }

   @Test
   public void sameListenerIdAsksForIncrementalInit() throws Exception {
      // The first connection with this listener ID does a full init and is then closed.
      connected("L-incremental", "[TOP] incremental").close();
      waitForNoParent();
      Peer parent = parent("L-incremental", "TOP(2)node", "[TOP] incremental");
      // Reconnecting with the same ListenerID leads the node to ask for an incremental init,
      // naming EVENT with version 0 and its 2 rows.
      assertTrue(incrementalInit(parent, "EVENT", "e3").contains("EVENT" + RD + "0" + RD + "2"));
      command.take(RD + "Connected" + RD);
      Peer child = child("TOP(2)node(1)child");
      // The incremental row is added after the two kept rows.
      child.take("AnswerInitData" + OD + "EVENT" + OD + "e1/mk2ld/e2/mk2ld/e3");
   }

   @Test
   public void liveDataIsAppliedAndPassedToChildren() throws Exception {
      Peer parent = connected("L-live", "[TOP] live");
      Peer child = child("TOP(2)node(1)child");
      // Live data from the parent is applied and passed on to the child.
      parent.send("AddSyncData", "EVENT", "e3");
      child.take("AddSyncData" + OD + "EVENT" + OD + "e3");
      parent.send("RenewSyncData", "EVENT", "n1");
      child.take("RenewSyncData" + OD + "EVENT" + OD + "n1");
      Peer second = child("TOP(2)node(2)child");
      // A child that joins after the renew gets EVENT at version 1 with only the renewed row.
      second.take("AnswerSyncDataVersion" + OD + "EVENT" + OD + "1");
      second.take("AnswerInitData" + OD + "EVENT" + OD + "n1");
   }

   @Test
   public void backupFollowsInitAppendsAndRenews() throws Exception {
      // The folder "[TOP/X] meet" from connected, with the slash turned into an underscore and a
      // space before it.
      String meet = " [TOP_X] meet";
      Peer parent = connected("L-backup", "[TOP/X] meet");
      waitFor(() -> backupFile(meet, "Event.dat").equals("\uFEFFe1" + NL + "e2" + NL));
      // The folder name is 14 digits, a space and the converted folder text.
      assertTrue(Arrays.stream(backup.list()).anyMatch(name -> name.matches("\\d{14} \\[TOP_X\\] meet")));
      // CLASS gets a file even with no rows: only the byte order mark.
      assertEquals("\uFEFF", backupFile(meet, "Class.dat"));
      parent.send("AddSyncData", "EVENT", "e3");
      waitFor(() -> backupFile(meet, "Event.dat").equals("\uFEFFe1" + NL + "e2" + NL + "e3" + NL));
      parent.send("RenewSyncData", "EVENT", "n1");
      // A renew rewrites the file with the new rows alone.
      waitFor(() -> backupFile(meet, "Event.dat").equals("\uFEFFn1" + NL));
      // The replaced file is kept under old with a 14-digit prefix, holding the three rows it had
      // before the renew.
      String[] old = new File(backup.listFiles((dir, name) -> name.endsWith(meet))[0], "old").list();
      assertEquals(1, old.length);
      assertTrue(old[0].matches("\\d{14}_Event.dat"));
      assertEquals("\uFEFFe1" + NL + "e2" + NL + "e3" + NL, backupFile(meet, "old/" + old[0]));
   }

   @Test
   public void childrenAreServedOnlyWhileConnected() throws Exception {
      // Before any parent connects, the main port closes a child at once.
      assertTrue(open("127.0.0.1", NodeService.MULKA2_MAIN_PORT).ended());
      Peer parent = connected("L-child", "[TOP] child");
      Peer child = child("TOP(2)node(1)child");
      child.take("AnswerInitData" + OD + "EVENT" + OD + "e1/mk2ld/e2");
      // Data a child sends goes up to the parent.
      child.send("AddSyncData", "EVENT", "c1");
      parent.take("AddSyncData" + OD + "EVENT" + OD + "c1");
      child.send("RenewSyncData", "EVENT", "c2");
      parent.take("RenewSyncData" + OD + "EVENT" + OD + "c2");
      Peer stranger = open("127.0.0.2", NodeService.MULKA2_MAIN_PORT);
      stranger.send("RequestNodeAddressWithPassword", "wrong", "");
      // A wrong password from a child gets PasswordRequired.
      stranger.take("PasswordRequired");
   }

   @Test
   public void childIncrementalInitSendsNewRowsOfUnchangedFiles() throws Exception {
      Peer parent = connected("L-child-incremental", "[TOP] child-incremental");
      // COURSE starts empty, so its first append leaves a blank first segment that is no row.
      parent.send("AddSyncData", "COURSE", "k1");
      parent.send("AddSyncData", "COURSE", "k2");
      // Waits until the node holds both COURSE rows before asking for them.
      waitFor(() -> service.getFolderData().getFileMap().get("COURSE").getSyncDataRowSize() == 2);
      // This child asks for an incremental init directly, with no client info and no full init.
      Peer child = open("127.0.0.1", NodeService.MULKA2_MAIN_PORT);
      child.send("RequestNodeAddressWithPassword", PASSWORD, "");
      child.send("RequestProtocol", "", "");
      child.take("AnswerProtocol" + OD + OD + "P1");
      // Each entry is a name, a version and a row count. EVENT at version 0 with 1 row gets e2,
      // COURSE with -1 and 1 row gets k2, and CLASS with version 5 gets only version -1.
      child.send("RequestIncrementalInitData", "", "EVENT" + RD + "0" + RD + "1" + RD + "CLASS" + RD + "5" + RD + "3" + RD
            + "COURSE" + RD + "-1" + RD + "1");
      child.take("AnswerIncrementalInitData" + OD + "EVENT" + OD + "e2");
      child.take("AnswerIncrementalInitData" + OD + "COURSE" + OD + "k2");
      child.take("AnswerSyncDataVersion" + OD + "CLASS" + OD + "-1");
      child.take("AnswerInitDataComplete");
   }

   @Test
   public void requestsAreRoutedToThisNodeChildrenOrParent() throws Exception {
      Peer parent = connected("L-route", "[TOP] route");
      Peer child = child("TOP(2)node(1)child");
      // The parameter is an id, a request, a parameter and the sender's address. A request for the
      // child's address goes down to it, and the child's answer for "TOP" goes back up.
      parent.send("RequestData", "TOP(2)node(1)child", "7" + RD + "Q" + RD + "p" + RD + "TOP");
      child.take("RequestData" + OD + "TOP(2)node(1)child" + OD + "7" + RD + "Q");
      child.send("AnswerData", "TOP", "7" + RD + "A");
      parent.take("AnswerData" + OD + "TOP" + OD + "7" + RD + "A");
      // A request for the node itself is answered by the node, addressed to the sender field. With
      // an empty sender field, as in the next request, the answer's target is empty.
      parent.send("RequestData", "TOP(2)node", "8" + RD + "Q" + RD + "p" + RD + "TOP");
      parent.take("AnswerData" + OD + "TOP" + OD + "8" + RD);
      parent.send("RequestData", "TOP(2)node", "10" + RD + "Q" + RD + "p" + RD);
      parent.take("AnswerData" + OD + OD + "10" + RD);
      // A request for an address outside the node's subtree goes up to the parent, and the answer
      // for the child's address comes back down.
      child.send("RequestData", "TOP(1)other", "9" + RD + "Q" + RD + "p" + RD + "TOP(2)node(1)child");
      parent.take("RequestData" + OD + "TOP(1)other" + OD + "9" + RD + "Q");
      parent.send("AnswerData", "TOP(2)node(1)child", "9" + RD + "B");
      child.take("AnswerData" + OD + "TOP(2)node(1)child" + OD + "9" + RD + "B");
   }

   @Test
   public void sleepAndWakePassToChildren() throws Exception {
      Peer parent = connected("L-sleep", "[TOP] sleep");
      Peer child = child("TOP(2)node(1)child");
      // Sleep goes down to the child, and the node reports Disconnected while keeping the parent
      // socket.
      parent.send("SetSleep", "", "");
      child.take("SetSleep");
      command.take(RD + "Disconnected" + RD);
      parent.send("SetWake", "", "");
      command.take(RD + "Connecting" + RD);
      // On wake the parent runs the handshake again on the same socket. Because the ListenerID is
      // the same, an incremental init follows before the child gets SetWake.
      handshake(parent, "L-sleep", "TOP(2)node", "[TOP] sleep");
      incrementalInit(parent, "EVENT", "e3");
      child.take("SetWake");
   }

   @Test
   public void wokenChildFollowsTheNewParent() throws Exception {
      Peer first = connected("L-new1", "[TOP] new1");
      Peer child = child("TOP(2)node(1)child");
      // Losing the parent puts the child to sleep.
      first.close();
      child.take("SetSleep");
      waitForNoParent();
      // The new parent gives the node the address TOP(3)node.
      Peer second = parent("L-new2", "TOP(3)node", "[TOP] new2");
      fullInit(second, "", "EVENT", "e1");
      child.take("SetWake");
      child.send("SetClientInfo", "ComputerName", "child");
      child.send("RequestNodeAddressWithPassword", PASSWORD, "");
      // The woken child asks again for its address and gets it under the new parent; its data then
      // reaches the new parent.
      child.take("AnswerNodeAddress" + OD + OD + "TOP(3)node(1)child");
      child.send("AddSyncData", "EVENT", "w1");
      second.take("AddSyncData" + OD + "EVENT" + OD + "w1");
   }

   @Test
   public void networkLogGoesUpToTheParent() throws Exception {
      Peer parent = connected("L-log", "[TOP] log");
      // Log rows are comma-separated, with the address and the event name, and go up to the parent
      // as NETWORK-LOG AddSyncData.
      assertTrue(parent.take(",TOP(2)node,ReplyFunction,").startsWith("AddSyncData" + OD + "NETWORK-LOG" + OD));
      parent.take(",TOP(2)node,Version,Ver.2.11");
      parent.take(",TOP(2)node,ListenStarted,2035");
      parent.take(",TOP(2)node,BackupStarted," + backup.getPath());
      Peer child = child("TOP(2)node(1)child");
      // The socket is logged under the child's number only, before its name is known;
      // ClientConnected then uses the full address.
      parent.take(",TOP(2)node(1),SocketOpened,127.0.0.1");
      parent.take(",TOP(2)node(1)child,ClientConnected,ChildNode");
      child.close();
      parent.take(",TOP(2)node(1)child,SocketClosed,");
   }

   @Test
   public void startPasvReplacesASleepingParent() throws Exception {
      Peer first = connected("L-replace", "[TOP] replace");
      first.send("SetSleep", "", "");
      command.take(RD + "Disconnected" + RD);
      // StartPasv and a new handshake while the first parent sleeps make the node close that first
      // parent.
      Peer second = parent("L-replace2", "TOP(3)node", "[TOP] replace2");
      assertTrue(first.ended());
      fullInit(second, "", "EVENT", "e1");
      command.take(RD + "Connected" + RD);
   }
}
