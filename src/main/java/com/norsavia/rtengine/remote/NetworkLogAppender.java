package com.norsavia.rtengine.remote;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4j appender that sends each formatted event to every TCP client connected on the loopback
 * port it managed to bind.
 */
@Plugin (name = "NetworkLogAppender", category = "Core", elementType = "appender")
public class NetworkLogAppender extends AbstractAppender
{
	private static final int MAX_PENDING_MESSAGES = 20;
	public static int START_LOG_PORT = 51010;  //first port for network-logger server connections.
	public static int MAX_LOG_PORT = 65500;
	private ServerSocketListener clientListener = null;
	private MessageSender messageSender = null;
	
	ArrayBlockingQueue<String> logMessages;
	
	public NetworkLogAppender(PatternLayout layout)
	{
        super( "NetworkLogAppender", 
        	       null, 
        	       layout,
        	       true,
        	       null);
        
        // At most 20 formatted messages wait for the sender thread.
        logMessages = new ArrayBlockingQueue<String>(MAX_PENDING_MESSAGES);
        
        //now we want to assign the threads for the appender
        int port = START_LOG_PORT;
        // Tries ports 51010 to 65499 in turn; if none binds, no threads start and getPort returns
        // -1.
        while ((port < MAX_LOG_PORT) && (clientListener == null))
        {
        	try
        	{
        		clientListener = new ServerSocketListener(port);
        		break;
        	}
        	catch (IOException ex)
        	{
        		++port;
        	}
        }
        if ((clientListener != null) && (clientListener.port > 0))
        {
            clientListener.start();
            messageSender = new MessageSender();
            messageSender.start();
        }
	}
	
	public void append(LogEvent event)
	{
		String logMessage = getLayout().toSerializable(event).toString();
		// offer never blocks the logging thread; when 20 messages are pending, this event is
		// dropped.
		logMessages.offer(logMessage);
	}
	
	public void stop()
	{
		if (clientListener != null)
			clientListener.close();
		if (messageSender != null)
			messageSender.close();
	}
	
	public int getPort()
	{
		if (clientListener != null)
			return clientListener.port;
		else
			return -1;
	}
	
	// Shared by the listener and sender threads; every access is synchronized on this list.
	private final ArrayList<ClientInfo> clients = new ArrayList<ClientInfo>();
	
	protected class ServerSocketListener extends Thread implements AutoCloseable
	{
		private final ServerSocket serverSocket;
		private final int MAX_CONNECTIONS = 20;
		
		public int port;
		private boolean stopListening = false;
		
		public ServerSocketListener(int port) throws IOException
		{
			//bind a server socket to the given port on the loopback address only
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			this.port = port;
			setName ("NetworkLogAppender -" + this.getName() + "-" + port);
			setDaemon(true);
		}
		
		public void close()
		{
			stopListening = true;
			interrupt();
			//accept() does not react to interrupt, so close the socket to release it
			try
			{
				serverSocket.close();
			}
			catch (IOException ex)
			{
			}
			synchronized (clients)
			{
				clients.forEach (cl ->
				{
					try
					{
						cl.socket.close();
					}
					catch (IOException ex)
					{
					}
				});
			}
			try
			{
				this.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		
		public void run()
		{
			try
			{
				while (!stopListening)
				{
					Socket newClient;
					try
					{
						//we are waiting for a client to come in.
						newClient = serverSocket.accept();
						//we have a connection, keep a writer for it.
						PrintWriter pw = new PrintWriter(newClient.getOutputStream());
						//for this application, we need to prevent too many connections
						synchronized (clients)
						{
							// A client beyond the twentieth gets a short notice and is
							// disconnected straight away.
							if (clients.size() < MAX_CONNECTIONS)
								clients.add(new ClientInfo(newClient, pw));
							else
							{
								pw.print("Too many client connections.\r\n");
								pw.flush();
								newClient.close();
							}
						}
					}
					catch (IOException ex)
					{
						//we were closed or interrupted.
						return;
					}
				}
			}
			finally
			{
				try
				{
					serverSocket.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}
	
	class MessageSender implements Runnable
	{
		Thread thread;
		private boolean stopSending = false;
		
		public MessageSender()
		{
			thread = new Thread(this);
			thread.setDaemon(true);
		}
		public void start()
		{
			thread.start();
		}
		
		public void close()
		{
			stopSending = true;
			// The interrupt wakes a sender blocked in take so it can see stopSending.
			thread.interrupt();
			try
			{
				thread.join();
			}
			catch (InterruptedException ex)
			{
			}
		}
		
		public void run()
		{
			while (!stopSending)
			{
				try
				{
					//wait for pending messages, then send them.
					ArrayList<String> msgs = new ArrayList<String>();
					// take blocks until at least one message exists; drainTo then takes the rest,
					// so each batch costs one lock on clients.
					msgs.add(logMessages.take());
					logMessages.drainTo(msgs);
					synchronized (clients)
					{
						ArrayList<ClientInfo> deadClients = new ArrayList<ClientInfo>();
						for (ClientInfo cl: clients)
						{
							for (String m : msgs)
							{
								cl.writer.print(m);
							}
							// PrintWriter swallows IOExceptions, so checkError is the only sign of
							// a broken client; it also flushes the batch out.
							if (cl.writer.checkError())
								deadClients.add(cl);
						}
						// Dead clients are removed after the loop, because removing during
						// iteration would throw ConcurrentModificationException. Closing the
						// writer also closes its socket.
						for (ClientInfo cl : deadClients)
						{
							clients.remove(cl);
							cl.writer.close();
						}
					}
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
	}

	class ClientInfo
	{
		public Socket socket;
		public PrintWriter writer;
		
		public ClientInfo(Socket s, PrintWriter w)
		{
			socket = s;
			writer = w;
		}
	}
}
