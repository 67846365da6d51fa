/*
 * Accepts a parent on the passive port and hands it to a PasvConnection. When that connection
 * closes the listener stops itself, and closed tells the service so that a later startPasvListener
 * can bind again.
 */
package alnevel.mulka2.network;

import java.io.IOException;
import java.net.Socket;

public class PasvListener extends AbstractListener {
   private PasvConnection pasvConnection;

   public PasvListener(NodeService aService, int aPort) throws IOException {
      super(aService, aPort, "PasvListener");
   }
   
   public boolean accepted(Socket aServerSideSocket) {
      this.pasvConnection = new PasvConnection(this.service, this, aServerSideSocket);
      this.pasvConnection.start();
      return false;
   }
   
   public void closed() {
      if (this.pasvConnection != null) {
         this.pasvConnection.requestStop();
         this.pasvConnection = null;
      }
      service.pasvListenerStopped();
   }

   public void connectionClosed() {
      if (this.pasvConnection != null) {
         this.pasvConnection = null;
      }
      requestStop();
   }
   
   public PasvConnection getPasvConnection() {
      return this.pasvConnection;
   }
}
