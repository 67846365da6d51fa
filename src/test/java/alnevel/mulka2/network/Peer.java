/*
 * Stands in for another program of the tree, connecting to the node from a chosen local address. A
 * daemon thread splits incoming text into lines and queues them. Test code then takes the matching
 * lines in any order, waiting with a timeout, and sends commands the same way.
 */
package alnevel.mulka2.network;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays another program of the tree over a loopback socket: UTF-16LE lines
 * "command/mk2od/target/mk2od/param", each ended by "/mk2cd/".
 */
class Peer {
   /**
    * OD separates command, target and parameter, RD separates fields inside a parameter, and CD
    * ends a line.
    */
   static final String OD = "/mk2od/";
   static final String RD = "/mk2rd/";
   static final String CD = "/mk2cd/";

   /**
    * Created unconnected so that it can be bound to a local address before connecting.
    */
   private final Socket socket = new Socket();
   private final Writer out;
   /** Lines received and not yet taken. */
   private final List<String> lines = new ArrayList<String>();
   /**
    * Set by the reader thread at end of stream or on an error; read and written only while holding
    * the lock on lines.
    */
   private boolean ended;

   Peer(String aLocalAddress, int aPort) throws IOException {
      socket.bind(new InetSocketAddress(aLocalAddress, 0));
      socket.connect(new InetSocketAddress("127.0.0.1", aPort), 2000);
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_16LE);
      // A daemon thread, so a read that never returns does not keep the JVM alive.
      Thread reader = new Thread(this::read);
      reader.setDaemon(true);
      reader.start();
   }

   private void read() {
      StringBuilder line = new StringBuilder();
      try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_16LE)) {
         for (int c = in.read(); c != -1; c = in.read()) {
            line.append((char) c);
            // A line ends once the buffer ends with CD; "A/mk2od//mk2od/x/mk2cd/" is queued as
            // "A/mk2od//mk2od/x".
            if (line.indexOf(CD, line.length() - CD.length()) != -1) {
               synchronized (lines) {
                  lines.add(line.substring(0, line.length() - CD.length()));
                  lines.notifyAll();
               }
               line.setLength(0);
            }
         }
      } catch (IOException e) {}
      synchronized (lines) {
         ended = true;
         lines.notifyAll();
      }
   }

   void send(String aCommand, String aTarget, String aParam) throws IOException {
      out.write(aCommand + OD + aTarget + OD + aParam + CD);
      out.flush();
   }

   /** Removes and returns the first line received that contains the text, waiting up to 10 s. */
   String take(String aText) throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      synchronized (lines) {
         while (true) {
            // Searches from the oldest line and removes only the match, so other lines stay
            // queued.
            for (Iterator<String> it = lines.iterator(); it.hasNext();) {
               String line = it.next();
               if (line.contains(aText)) {
                  it.remove();
                  return line;
               }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
               throw new AssertionError("no line with " + aText + " in " + lines);
            }
            // Waits only for the time that is left; each wake-up searches again.
            lines.wait(left);
         }
      }
   }

   /**
    * Does not wait, so it sees only lines that have already arrived.
    */
   boolean has(String aText) {
      synchronized (lines) {
         return lines.stream().anyMatch(line -> line.contains(aText));
      }
   }

   /** Waits up to 10 s for the node to close the connection. */
   boolean ended() throws InterruptedException {
      long end = System.currentTimeMillis() + 10000;
      synchronized (lines) {
         while (!ended && System.currentTimeMillis() < end) {
            lines.wait(500);
         }
         return ended;
      }
   }

   /** Sends a command client's RequestData and returns the answer, such as "StartPasv:ACK". */
   String ask(String aRequest, String aParam) throws IOException, InterruptedException {
      // A unique id so that the answer can be told apart from other AnswerData lines.
      String id = Long.toString(System.nanoTime());
      send("RequestData", "-1", id + RD + aRequest + RD + aParam + RD + "-1");
      String answer = take("AnswerData" + OD + "-1" + OD + id + RD);
      // Keeps what follows the last RD, so ".../mk2rd/StartPasv:ACK" gives "StartPasv:ACK".
      return answer.substring(answer.lastIndexOf(RD) + RD.length());
   }

   void close() throws IOException {
      socket.close();
   }
}
