/*
 * Carries a text command protocol over an AbstractConnection that uses "/mk2cd/" between commands.
 * Each command splits on "/mk2od/" into a command, a target and a parameter. RequestData and
 * AnswerData pack their fields into that parameter, joined by "/mk2rd/". Incoming data requests
 * are answered from NodeService state. Outgoing requests carry random ids, and an answer whose id
 * is registered in answerListenerMap is handed to its listener. When the connection ends, closed()
 * reports it to the owning CommandListener.
 */
package alnevel.mulka2.network;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class CommandConnection extends AbstractConnection
{
	/**
	 * None of the three delimiters contains regex metacharacters, so String.split matches them
	 * literally.
	 */
	private static final String COMMAND_DELIMITER = "/mk2cd/";
	private static final String OPERAND_DELIMITER = "/mk2od/";
	private static final String REQUEST_DELIMITER = "/mk2rd/";
	private CommandListener listener;
	
	private String clientName;
	/**
	 * Maps a pending request id to the listener for its answer; the entry is removed when the
	 * answer arrives.
	 */
	private Map<String, AnswerListener> answerListenerMap;
	private NodeService service;
	
	/**
	 * コンストラクタ
	 * @param aService NodeService
	 * @param aListener CommandListener
	 * @param aSocket 接続済みソケット
	 */
	public CommandConnection(NodeService aService,
		CommandListener aListener, Socket aSocket)
	{
		super(aSocket, COMMAND_DELIMITER, "CommandConnection");
		
		service = aService;
		listener = aListener;
		
		answerListenerMap = new HashMap<String, AnswerListener>();
	}
	
	/**
	 * 切断通知
	 */
	public void closed()
	{
		listener.connectionClosed(this);
	}
	
	/**
	 * 受信
	 * @param aMessage 受信メッセージ
	 */
	public void received(String aMessage)
	{
		// For example "RequestData/mk2od/-1/mk2od/42/mk2rd/RemoteHost/mk2rd//mk2rd/-1" gives
		// command "RequestData", target "-1" and the param string that begins with "42"; fields
		// past the third are ignored.
		String[] elements = aMessage.split(OPERAND_DELIMITER);
		// A message made only of delimiters splits to an empty array, so this check skips it.
		if (elements.length >= 1)
		{
			String command = elements[0];
			String target = (elements.length >= 2 ? elements[1] : "");
			String param = (elements.length >= 3 ? elements[2] : "");
			if (command.equals("SetClientInfo"))
			{
				// クライアントの自己申告情報
				if (target.equals("ComputerName"))
				{
					clientName = param;
					debug(clientName + " is connecting");
				}
			}
			else if (command.equals("RequestRemoteInfo"))
			{
				// ホスト情報の要求
				if (target.equals("ComputerName"))
				{
					// InetAddress.toString gives "hostname/address", with the host part empty when
					// it is not known.
					send("AnswerRemoteInfo", "ComputerName", socket.getLocalAddress().toString());
				}
			}
			else if (command.equals("SetConnect"))
			{
				debug(clientName + " is connected");
			}
			else if (command.equals("RequestData"))
			{
				// データ要求に回答
				String[] requestParam = param.split(REQUEST_DELIMITER, -1);
				String answer = requested(requestParam[1], requestParam[2]);
				// The reply starts with the request id, for example
				// "AnswerData/mk2od/-1/mk2od/42/mk2rd/RemoteHost:You".
				send("AnswerData", "-1", requestParam[0] + REQUEST_DELIMITER + (answer == null ? "" : answer));
			}
			else if (command.equals("AnswerData"))
			{
				String[] answeredValue = param.split(REQUEST_DELIMITER);
				String requestId = answeredValue[0];
				if (answerListenerMap.containsKey(requestId))
				{
					AnswerListener answerListener = answerListenerMap.get(requestId);
					// Removed before the call, so each answer reaches its listener only once.
					answerListenerMap.remove(requestId);
					if (answerListener != null)
					{
						answerListener.answered(answeredValue[1]);
					}
				}
			}
		}
	}

	/**
	 * データ要求に答える
	 * @param aRequested 要求内容
	 * @param aParam 要求パラメータ
	 * @return 要求回答
	 */
	private String requested(String aRequested, String aParam)
	{
		// The result is always "request:result", for example "StartPasv:ACK"; an unknown request
		// gives "Name:".
		String ret = null;
		// 接続申請
		if (aRequested.equals("StatusWithPassword"))
		{
			// パスワードをチェック→UsePasv送信
			if (!aParam.equals(service.getNodePassword()))
			{
				ret = "PasswordRequired";
			}
			else
			{
				// The UsePasv request is queued before the answer, which is queued after this
				// method returns, so the client receives UsePasv first.
				sendRequest("UsePasv", null, null);
				NodeService.ENetworkStatus networkStatus = service.getNetworkStatus();
				switch (networkStatus)
				{
				case disconnected:
					ret = "Disconnect";
					break;
				case connecting:
					ret = "Connecting";
					break;
				case connected:
					ret = "Connect";
					break;
				}
			}
		}
		// 要求待ち受け作る
		else if (aRequested.equals("StartPasv"))
		{
			if (aParam.equals(service.getNodePassword()))
			{
				if (service.startPasvListener())
				{
					ret = "ACK";
				}
				else
				{
					ret = "NCK";
				}
			}
			else
			{
				ret = "NCK";
			}
		}
		else if (aRequested.equals("RemoteHost"))
		{
			ParentCommunicator parentCommunicator = service.getParentCommunicator();
			if (parentCommunicator == null)
			{
				ret = "";
			}
			else if (parentCommunicator.getRemoteHostAddress().equals(socket.getInetAddress().getHostAddress()))
			{
				ret = "You";
			}
			else
			{
				ret = "Other";
			}
		}
		// 接続解除
		else if (aRequested.equals("Disconnect"))
		{
			PasvListener pasvListener = service.getPasvListener();
			if (pasvListener == null)
			{
				ret = "Failure";
			}
			else
			{
				pasvListener.requestStop();
				ret = "Success";
			}
		}
		return aRequested + ":" + (ret == null ? "" : ret);
	}

	/**
	 * With no answer listener, the reply's id is not in the map and the answer is dropped.
	 */
	public void sendRequest(String aTarget, String aParam)
	{
		sendRequest(aTarget, aParam, null);
	}
	
	private synchronized void sendRequest(String aTarget, String aParam, AnswerListener aRequest)
	{
		String requestId;
		do
		{
			// Math.random() * 1000000000 + 1 lies in [1, 1000000001), so the floor gives an id
			// from 1 to 1000000000; the loop draws again while that id is still pending.
			requestId = Long.toString(
				(long)Math.floor(
					(Math.random() * 1000000000) + 1));
		}
		while (answerListenerMap.containsKey(requestId));
		
		if (aRequest != null)
		{
			answerListenerMap.put(requestId, aRequest);
		}

		// For example sendRequest("UsePasv", null) sends
		// "RequestData/mk2od/-1/mk2od/<id>/mk2rd/UsePasv/mk2rd//mk2rd/-1".
		send("RequestData", "-1", requestId + REQUEST_DELIMITER + aTarget + REQUEST_DELIMITER + (aParam == null ? "" : aParam) + REQUEST_DELIMITER + "-1");		
	}
	
	private void send(String aCommand, String aTarget, String aParam)
	{
		// Null target or parameter becomes an empty field, so the message always has three
		// operands.
		send(aCommand + OPERAND_DELIMITER + (aTarget == null ? "" : aTarget) + OPERAND_DELIMITER + (aParam == null ? "" : aParam));
	}
	
	private abstract class AnswerListener
	{
		abstract public void answered(String aAnswer);
	}

}
