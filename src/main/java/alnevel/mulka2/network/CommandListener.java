/*
 * Starts a CommandConnection thread for each accepted socket and keeps it in a list until the
 * connection reports itself closed. sendMessage sends a request to every live connection. When the
 * listener stops, it asks every live connection to stop.
 */
package alnevel.mulka2.network;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * コマンド用受付ソケット
 */
public class CommandListener extends AbstractListener
{
	/**
	 * Copy-on-write, so sendMessage iterates a snapshot while connections remove themselves from
	 * their own threads.
	 */
	private List<CommandConnection> commandConnectionList = new CopyOnWriteArrayList<CommandConnection>();
	
	public CommandListener(NodeService aService, int aPort) throws IOException
	{
		super(aService, aPort, "CommandListener");
	}
	
	// 接続受け入れ
	public boolean accepted(Socket aSocket)
	{
		CommandConnection commandConnection = new CommandConnection(service, this, aSocket);
		commandConnectionList.add(commandConnection);
		commandConnection.start();
		// Always true, so this listener never pauses.
		return true;
	}

	// 資源解放
	public void closed()
	{
		List<CommandConnection> list = new ArrayList<CommandConnection>();
		list.addAll(commandConnectionList);
		for (CommandConnection connection: list)
		{
			if (connection.isAlive())
			{
				// requestStop closes the socket; the connection thread then ends and calls
				// connectionClosed, which removes it from the list.
				connection.requestStop();
			}
		}
	}
	
	public void connectionClosed(CommandConnection aConnection)
	{
		commandConnectionList.remove(aConnection);
	}
	
	public void sendMessage(String aMessage, String aParam)
	{
		for (CommandConnection connection: commandConnectionList)
		{
			// Skips connections whose thread has already ended.
			if (connection.isAlive())
			{
				connection.sendRequest(aMessage, aParam);
			}
		}
	}
}
