package alnevel.mulka2.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

/** The two starts of the node and its stop. */
public class StartTest {

   @After
   public void stopNode() throws Exception {
      stopAndFreePorts();
   }

   /**
    * Stops the node and waits until both ports are free: a closed listener releases its port
    * once its accepting thread has woken.
    */
   static void stopAndFreePorts() throws Exception {
      NodeService.getInstance().stop();
      for (int port : new int[] { NodeService.MULKA2_NODE_PORT, NodeService.MULKA2_MAIN_PORT }) {
         for (int tries = 1;; tries++) {
            try {
               new ServerSocket(port).close();
               break;
            } catch (BindException e) {
               if (tries == 20) {
                  throw e;
               }
               Thread.sleep(100);
            }
         }
      }
   }

   private static void assertServed() throws Exception {
      Peer command = new Peer("127.0.0.1", NodeService.MULKA2_NODE_PORT);
      assertEquals("StatusWithPassword:Disconnect", command.ask("StatusWithPassword", "secret"));
      command.close();
      Peer child = new Peer("127.0.0.1", NodeService.MULKA2_MAIN_PORT);
      // Not connected to a parent, so the main listener closes the child at once.
      assertTrue(child.ended());
   }

   @Test
   public void mainOpensTheCommandAndMainListeners() throws Exception {
      NodeService.main(new String[] { "secret", Files.createTempDirectory("backup").toString() });
      assertServed();
   }

   @Test
   public void webAppStartsTheNodeWithItsInitParameter() throws Exception {
      Server server = new Server(0);
      WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
      server.setHandler(webApp);
      server.start();
      try {
         assertTrue(webApp.isAvailable());
         assertTrue(NodeService.getInstance().getBackupFolder().endsWith("WEB-INF/backup"));
         assertServed();
      } finally {
         server.stop();
      }
   }

   @Test
   public void stopFreesThePorts() throws Exception {
      NodeService.main(new String[0]);
      stopAndFreePorts();
   }
}
