/*
 * Accepts TCP connections on one port in its own thread and hands each socket to accepted(). If
 * accepted returns false, the loop pauses until resumeListen or requestStop is called. Accept
 * times out every 5 seconds, so the stop flag is checked again even when no client connects. On
 * stop, the server socket is closed and closed() is called.
 */
package alnevel.mulka2.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;

import alnevel.util.Debug;

/**
 * リスナー抽象クラス
 */
public abstract class AbstractListener extends Thread
{
	/** サーバーソケット */
	private ServerSocket serverSocket;

	/**
	 * Shared with subclasses, which pass it on to the connections they create.
	 */
	protected NodeService service;
	
	/** 停止要求 */
	private volatile boolean stopRequested = false;
	/** 再開要求 */
	private volatile boolean resumeRequested = false;
	
	private String listenerName;
	
	private int port;
	
	public AbstractListener(NodeService aService, int aPort, String aListenerName) throws IOException
	{
		super(aListenerName);
		listenerName = aListenerName;
		service = aService;
		port = aPort;
		try
		{
			// ポート開く
			serverSocket = ServerSocketFactory.getDefault().createServerSocket(port);
			// A 5000 ms accept timeout keeps the loop from blocking forever.
			serverSocket.setSoTimeout(5000);			
			debug("start listen " + aPort);
		}
		catch (IOException ioe)
		{
			port = 0;
			ioe.printStackTrace();
			throw ioe;
		}
	}
	
	abstract public boolean accepted(Socket aSocket);
	
	abstract public void closed();
	
	public void resumeListen()
	{
		resumeRequested = true;
	}
	
	/**
	 * 接続処理
	 */
	public final void run()
	{
		try
		{
			do
			{
				boolean continueListen = true;
				// Cleared at the start of every pass, so only a resumeListen made during a pause
				// ends that pause.
				resumeRequested = false;
				try
				{
					// Throws an IOException once requestStop closes the server socket; the loop
					// then ends because stopRequested is already true.
					Socket socket= serverSocket.accept();
					debug("accepted from " + socket.getInetAddress().getHostAddress());
					
					// 接続受け入れ
					continueListen = accepted(socket);
				}
				catch (SocketTimeoutException ste)
				{
				}
				catch (IOException e)
				{
				}
				// 受け入れ中止なら再開か停止の要求まで待つ
				if (!continueListen)
				{
					// continueListen stays true after a timeout or accept error, so only
					// accepted() returning false leads here.
					debug("pause listen");
					while (!resumeRequested && !stopRequested) Thread.sleep(1000);
					if (!stopRequested) debug("resume listen");
				}
			}
			while (!stopRequested);
			try
			{
				serverSocket.close();
			}
			catch (IOException e) {}
			debug("stop listen");
			// Called on the listener thread after the server socket is closed.
			closed();
		}
		catch (Exception e)
		{
			// An interrupt during the pause sleep ends up here, and then closed() is not called.
			e.printStackTrace();
		}
	}
	
	protected void debug(String aMessage)
	{
		Debug.println("[Mulka2Node] " + listenerName + " " + aMessage);
	}
	
	/**
	 * 中止要求
	 */
	public void requestStop()
	{
		// The flag is set before closing so the failing accept finds it already true.
		stopRequested = true;
		try
		{
			serverSocket.close();
		}
		catch (IOException e) {}
	}
	
	public int getPort()
	{
		return port;
	}
}
