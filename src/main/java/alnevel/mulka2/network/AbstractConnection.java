/*
 * Runs one connected socket as a thread that exchanges text commands encoded as UTF-16LE, each
 * ending with the command delimiter. run reads bytes into a pending buffer until the decoded text
 * ends with the delimiter, splits it into commands and passes each to received(). Outgoing strings
 * wait in a queue that a nested sender thread drains, appending the delimiter to each. A timer
 * checks once a minute whether five minutes have passed without a complete message, and then calls
 * timedOut and requestStop. requestStop closes the streams and the socket, so the blocked read
 * fails and run stops the sender, closes everything and calls closed().
 */
package alnevel.mulka2.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import alnevel.util.Debug;

/**
 * 接続済みソケット
 */
public abstract class AbstractConnection extends Thread
{
	/** ソケット */
	protected Socket socket;
	/** 出力ストリーム */
	private OutputStream outputStream = null;
	/** 入力ストリーム */
	private InputStream inputStream = null;
	/**
	 * Bytes received that do not yet decode to text ending in the delimiter; null when nothing is
	 * pending.
	 */
	private byte[] readBuffer = null;
	/** バッファ */
	private byte[] buffer = new byte[1024 * 100];
	
	/** 最後に受信した時刻 */
	private long lastReceivedDate;
	/** タイムアウトまでの時間 */
	private static final long NO_COMM_LIMIT = 1000 * 60 * 5;
	/** コマンド区切り文字列 */
	private String commandDelimiter;
	/** 接続名 */
	private String connectionName;
	/** 送信スレッド */
	private SenderThread sender;
	/** リモートホストのアドレス */
	private String remoteHostAddress;

	/**
	 * コンストラクタ
	 * @param aSocket 接続済みソケット
	 */
	public AbstractConnection(Socket aSocket, String aCommandDelimiter, String aConnectionName)
	{
		// The thread is named by the connection name followed directly by the remote IP, with no
		// separator.
		super(aConnectionName + aSocket.getInetAddress().getHostAddress());
		socket = aSocket;
		commandDelimiter = aCommandDelimiter;
		connectionName = aConnectionName;
		remoteHostAddress = socket.getInetAddress().getHostAddress();
	}
	
	/**
	 * 起動通知
	 * 用意された口
	 */
	public void started() {}
	
	/**
	 * タイムアウト通知
	 * 用意された口
	 */
	public void timedOut() {}
	
	/**
	 * 切断通知
	 */
	abstract public void closed();

	/**
	 * Hook called with the byte count of each successful read, before any decoding; it does
	 * nothing by default.
	 */
	public void bytesReceived(int aBytes) {}
	
	/**
	 * メッセージ受信通知
	 * @param aMessage
	 */
	abstract public void received(String aMessage);
	
	/**
	 * 受信と状態監視
	 */
	public final void run()
	{
		// Runs on the connection thread before the timer, the streams or the sender exist.
		started();
		// Starts the idle clock here so the first check measures from connection start.
		lastReceivedDate = new Date().getTime();
		
		// タイマーセット
		Timer timer = new Timer(getName() + "-Timer");
		TimerTask checkTask = new TimerTask()
		{
			// Runs on the timer thread, not the connection thread.
			public void run()
			{
				// 長時間来ていなければタイムアウトとする
				if (new Date().getTime() - lastReceivedDate >= NO_COMM_LIMIT)
				{
					debug("timeout");
					timedOut();
					// Closing the socket makes the blocked read in readCommand throw, which ends
					// the receive loop below.
					requestStop();
				}
			}
		};
		// The first check comes after one minute and then one runs every minute, so a timeout is
		// seen 5 to 6 minutes after the last complete message.
		final int CHECK_DELAY = 1000 * 60 * 1;
		timer.schedule(checkTask, CHECK_DELAY, CHECK_DELAY);
		
		boolean closeConnetion = false;
		try
		{
			outputStream = new BufferedOutputStream(socket.getOutputStream());
			inputStream = new BufferedInputStream(socket.getInputStream());
			// The sender is created after the streams because it writes to outputStream; until
			// this line send() drops messages.
			sender = new SenderThread(this);
			sender.start();
			while (!socket.isClosed() && !closeConnetion)
			{
				// Blocks in read; returns null while the pending bytes do not yet end with the
				// delimiter.
				String commands = readCommand();
				if (commands != null)
				{
					// Only a complete message resets the idle clock; partial data does not.
					lastReceivedDate = new Date().getTime();
					// コマンドに分割
					String[] command = commands.split(commandDelimiter);
					for (String c: command)
					{
						received(c);
					}
				}
				try
				{
					// Pauses 200 ms between reads.
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (IOException ioe)
		{
			// 切断
			debug("connection is closed");
		}
		catch (RuntimeException re)
		{
			// A fault in received() ends the connection like a disconnect, so it is closed below.
			re.printStackTrace();
		}
		
		if (socket.isClosed())
		{
			debug("connection is closed");
		}
		else if (closeConnetion)
		{
			debug("close connection");
		}

		// Stops the idle checks so the timer cannot call timedOut or requestStop after shutdown.
		timer.cancel();
		
		// 送信スレッド終了
		if (sender != null)
		{
			// The sender exits at its next loop pass; items still queued are discarded, and the
			// null field makes later send() calls do nothing.
			sender.requestStop();
			sender = null;
		}
		
		// 終了処理
		try
		{
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
		catch (IOException e) { e.printStackTrace(); }
		try
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}
		catch (IOException e) { e.printStackTrace(); }
		try
		{
			socket.close();
		}
		catch (IOException e) { e.printStackTrace(); }
		// Called last, after the socket is closed, on the connection thread.
		closed();
	}

	/**
	 * 受信
	 * @return 受信メッセージ
	 * @throws IOException 受信に失敗
	 */
	private String readCommand() throws IOException
	{
		String ret = null;
		int bufferLength;
		// A result of -1 (end of stream) or 0 is reported as an IOException, which run handles as
		// a disconnect.
		if ((bufferLength = inputStream.read(buffer)) > 0)
		{
			bytesReceived(bufferLength);
			if (readBuffer == null)
			{
				byte[] tempBuffer = new byte[bufferLength];
				System.arraycopy(buffer, 0, tempBuffer, 0, bufferLength);
				readBuffer = tempBuffer;
			}
			else
			{
				// Appends the new bytes after the pending ones.
				byte[] tempBuffer = new byte[readBuffer.length + bufferLength];
				System.arraycopy(readBuffer, 0, tempBuffer, 0, readBuffer.length);
				System.arraycopy(buffer, 0, tempBuffer, readBuffer.length, bufferLength);
				readBuffer = tempBuffer;
			}
			try
			{
				// Decodes all pending bytes each time; if the byte count is odd, the last byte
				// decodes to a replacement character, so endsWith fails and the bytes wait for
				// more data.
				String readString = new String(readBuffer, "UTF-16LE");
				// For example, pending text "Ping/mk2cd/" returns "Ping" and clears the buffer,
				// while "Ping/mk2" returns null and keeps it.
				if (readString.length() >= 1 && readString.endsWith(commandDelimiter))
				{
					ret = readString.substring(0, readString.length() - commandDelimiter.length());
					readBuffer = null;
				}
			}
			catch (UnsupportedEncodingException uee)
			{
				uee.printStackTrace();
			}
		}
		else
		{
			throw new IOException();
		}
		return ret;
	}
	
	/**
	 * 送信
	 * @param aCommand 送信メッセージ
	 */
	protected synchronized void send(String aCommand)
	{
		// Before run creates the sender, or after shutdown, the message is dropped without notice.
		if (sender != null)
		{
			sender.add(aCommand);
		}
	}

	protected void debug(String aMessage)
	{
		Debug.println("[Mulka2Node] " + connectionName + " " + aMessage);
	}

	/**
	 * 送信スレッド
	 */
	private class SenderThread extends Thread
	{
		/** 接続 */
		private AbstractConnection connection;
		/** 送信キュー */
		private List<String> queue;
		/** 停止フラグ */
		private volatile boolean stopRequested;
		/**
		 * コンストラクタ
		 * @param aConnection 接続
		 */
		public SenderThread(AbstractConnection aConnection)
		{
			super(aConnection.getName() + "-Sender");
			connection = aConnection;
			// Synchronized because callers add from other threads while the sender thread removes.
			queue = Collections.synchronizedList(new ArrayList<String>());
		}
		
		/**
		 * 送信処理
		 */
		public void run()
		{
			// Checks the queue every 200 ms while it is idle; the volatile flag makes a stop
			// request from another thread visible.
			while (stopRequested == false)
			{
				// 送信待ちがあれば取り出して送信
				if (queue.size() > 0)
				{
					// Takes the oldest item first, so messages go out in the order they were
					// queued.
					String item = queue.remove(0);
					try
					{
						// Uses the same delimiter and UTF-16LE encoding that readCommand expects
						// at the other end.
						connection.outputStream.write(
							(item + commandDelimiter).getBytes("UTF-16LE"));
						connection.outputStream.flush();
					}
					catch (UnsupportedEncodingException e)
					{
					}
					catch (IOException ioe)
					{
						// A failed write closes the whole connection; the read in run then fails
						// and cleanup follows.
						connection.requestStop();
						return;
					}
				}
				// 次の送信があるまで待つ
				if (queue.size() == 0)
				{
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * 送信保留
		 * @param aItem 追加データ
		 */
		public void add(String aItem)
		{
			queue.add(aItem);
		}
		
		/**
		 * 停止通知
		 */
		public void requestStop()
		{
			stopRequested = true;
		}
	}

	/**
	 * Callable from any thread; closes output, input and socket, each in its own try with failures
	 * ignored. It does not end run itself: the blocked read fails instead.
	 */
	public void requestStop()
	{
		try
		{
			if (outputStream != null) outputStream.close();
		} catch (IOException e) {}
		try
		{
			if (inputStream != null) inputStream.close();
		} catch (IOException e) {}
		try
		{
			socket.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Captured at construction, so it is still available after the socket closes.
	 */
	public String getRemoteHostAddress()
	{
		return remoteHostAddress;
	}
}
