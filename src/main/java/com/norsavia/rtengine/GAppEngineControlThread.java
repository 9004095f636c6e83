/*
 * Runs a loopback control server for an application engine. A listener thread binds the first free
 * port from START_PORT upward, publishes it with the log port through the process manager, then
 * accepts connections and hands each to a started ClientHandler. A notifier thread, every 500 ms,
 * passes the thread names recorded by threadCycleComplete to each open handler and drops closed
 * ones. start() launches both threads; stop() sets the shared flag, stops handlers and closes the
 * socket.
 */
package com.norsavia.rtengine;

import com.norsavia.design.runtime.AppRuntimeInfo;
import com.norsavia.processmanager.client.ProcessManagerCalls;
import com.norsavia.rtengine.remote.ClientHandler;
import com.norsavia.utils.collections.BlockingSet;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class GAppEngineControlThread {
	public static int START_PORT = 50010; 
	public static int MAX_PORT = 65500;
	
	GAppEngine engine;
	Thread clientListenerThread;
	Thread clientNotifierThread;
	Logger logger;
	
	File appPath;
	volatile ServerSocket serverSocket;
	int appPort;
	int logPort;
	/**
	 * Written by threadCycleComplete and read only by the notifier loop.
	 */
	BlockingSet<String> completedThreadsSet = new BlockingSet<>();
	
	public GAppEngineControlThread(GAppEngine engine, File appPath, Logger logger, int logPort) {
		this.engine = engine;
		this.logger = logger;
		this.appPath = appPath;
		this.logPort = logPort;
	}
	
	public synchronized void threadCycleComplete(String threadName) {
		completedThreadsSet.add(threadName);
	}
	private final ArrayList<ClientHandler> clients = new ArrayList<>();
	
	private void listenForClients() {
		try {
			int port = START_PORT;
			
			// Tries ports in order; if 50010 and 50011 are taken, binding succeeds at 50012. If
			// every bind fails, the loop ends with port equal to MAX_PORT and no new socket.
			while(port < MAX_PORT) {
				try {
					serverSocket = new ServerSocket(
							port, 
							50, 
							InetAddress.getLoopbackAddress());
				} catch (IOException ex) {
					port++;
					continue;//port taken; move on
				}
				break;
			}
			appPort = port;
			// Published only after a bind attempt, so the stored data carries the chosen port.
			updateAppRuntimeInfo();			
			
			while(!stop) {
				Socket clientSocket = serverSocket.accept();
				ClientHandler handler = new ClientHandler(engine, this, clientSocket, logger);
				handler.start();
				// Registered after starting, so the notifier sees the handler on its next pass.
				addClient(handler);
			}
		} catch(Exception ex) {
			if(stop)
				return; // the server socket was closed by stop()
			logger.fatal("{} : Error in control thread", appPath.getAbsolutePath(), ex);
			// Any other failure in setup or accept ends the whole process with status 1.
			System.exit(1);
		}
	}
	
	private void updateAppRuntimeInfo() throws Exception {
		byte[] data = new AppRuntimeInfo(appPort, logPort).toBytes();
		ProcessManagerCalls.setApplicationData(
				"Griffin Application", appPath.getAbsolutePath(), data);
	}
	
	private synchronized void addClient(ClientHandler handler) {
		clients.add(handler);
	}
	
	private synchronized void removeClient(ClientHandler handler) {
		handler.stop();
		clients.remove(handler);
	}
	
	private synchronized ClientHandler[] getClients() {
		return clients.toArray(new ClientHandler[0]);
	}
	
	public void start() {
		stop = false;
		clientNotifierThread = new Thread(() -> notifyClients());
		clientNotifierThread.start();
		clientListenerThread = new Thread(() -> listenForClients());
		clientListenerThread.start();
	}
	volatile boolean stop = false;
	
	public synchronized void stop() {
		stop = true;
		// Runs under the same lock as addClient and removeClient, so the list cannot change while
		// it is walked.
		clients.stream().forEach(ClientHandler::stop);
		// accept() does not return on its own, so close the socket to release it and its port
		if(serverSocket != null) {
			try {
				serverSocket.close();
			} catch(IOException ex) {
			}
		}
	}
	
	void notifyClients() {
		ArrayList<String> threadNames = new ArrayList<>();
		while(!stop) {
			try {
				// Names gathered here go to every open client in this pass and are cleared
				// afterwards, so each is sent once.
				completedThreadsSet.clearSet(threadNames);
				
				//collect closed clients and remove them after notifying the open ones
				ArrayList<ClientHandler> closedClients = new ArrayList<>();
				
				for(ClientHandler client : getClients()) {
					if(!client.isClosed()) {
						client.threadsCompleted(threadNames);
					} else {
						closedClients.add(client);
					}
				}
				for(ClientHandler client : closedClients)
					removeClient(client);
				
				threadNames.clear();
				Thread.sleep(500);
				
			} catch(InterruptedException ex) {
				// An interrupt ends the loop only when the engine is shutting down threads;
				// otherwise polling continues.
				if(engine.shutdownThreads)
					return;
			}
		}
	}
}
