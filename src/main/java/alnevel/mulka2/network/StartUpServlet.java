/*
 * Starts the shared node when the container initializes this servlet, with the password from the
 * node-password init parameter and backups under WEB-INF/backup; a null real path turns backups
 * off.
 */
package alnevel.mulka2.network;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class StartUpServlet extends HttpServlet {
   public void init(ServletConfig aConfig) throws ServletException {
      try {
         NodeService service = NodeService.getInstance();
         String nodePassword = aConfig.getInitParameter("node-password");
         String backupFolder = aConfig.getServletContext().getRealPath("/WEB-INF/backup");
         service.start(nodePassword, backupFolder);
      } catch (IOException e) {
         // The web app fails to start rather than run without its node.
         throw new ServletException(e);
      }
   }
}
