/*
 * Serves one parent connection accepted by the passive listener. The first nonempty line must
 * carry the node password in its command field, and after that every line goes to the
 * ParentCommunicator created when the connection starts. A wrong password unregisters the
 * communicator and stops the connection. On close, a started communicator is finished and
 * unregistered, and the listener is told so that it stops too.
 */
package alnevel.mulka2.network;

import java.net.Socket;

public class PasvConnection extends AbstractConnection {
   private static final String COMMAND_DELIMITER = "/mk2cd/";
   
   private NodeService service;
   private PasvListener listener;
   private boolean passwordConfirmed;
   private ParentCommunicator communicator;

   public PasvConnection(NodeService aService, PasvListener aListener, Socket aServerSideSocket) {
      super(aServerSideSocket, COMMAND_DELIMITER, "PasvConnection");
      this.service = aService;
      this.listener = aListener;
   }
   
   public void started() {
      this.communicator = new ParentCommunicator(this.service, this);
      // Registered before any line arrives, so NodeService can see the parent while the password
      // is still unchecked.
      service.setParentCommunicator(this.communicator);
   }
   
   public void bytesReceived(int aBytes) {
      if (this.communicator != null) {
         this.communicator.bytesReceived(aBytes);
      }
   }
   
   public void received(String aLine) {
      if (!aLine.equals("")) {
         if (this.passwordConfirmed) {
            communicator.received(aLine);
         } else {
            String[] elements = aLine.split(ParentCommunicator.OPERAND_DELIMITER);
      
            String command = ((elements.length >= 1) ? elements[0] : "");
            String target = ((elements.length >= 2) ? elements[1] : "");
            if (command.equals(service.getNodePassword())) {
               this.passwordConfirmed = true;
               debug("password confirmed");
               // The second field of the password line becomes the password that the communicator
               // sends upstream.
               this.communicator.start(target);
            } else {
               // Cleared here and in the service, so that closed() does not call finish on a
               // communicator that never started and a new parent can be taken.
               this.communicator = null;
               this.service.setParentCommunicator(null);
               requestStop();
            }
         }
      }
   }
   
   public void closed() {
      if (this.communicator != null) {
         this.communicator.finish();
         this.communicator = null;
         this.service.setParentCommunicator(null);
      }
      listener.connectionClosed();
   }
}
