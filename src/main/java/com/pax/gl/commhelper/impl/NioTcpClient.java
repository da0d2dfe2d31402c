/*
 * Opens a TCP connection to a host and port using a non-blocking SocketChannel and a Selector,
 * waiting at most connectTimeout milliseconds. Once connected, it hands the channel to
 * ChannelTcpComm, whose send and recv do the data work. connect registers for OP_CONNECT, selects
 * until the key is connectable, finishes the connect, drains pending input and calls
 * setConnectedSocketChannel. Every failure path closes the selector and channel through
 * closeChannels and throws code 1. disconnect closes the parent's channel first, then the local
 * selector and channel.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class NioTcpClient extends ChannelTcpComm implements ICommTcpClient {
	private static final String TAG = NioTcpClient.class.getSimpleName();
	
	private String host;
	private int port;
    private SocketChannel clientChannel;
    
    public NioTcpClient(Context context, String host, int port) {
        super(context);
        this.context = context;
        // The host is stored as formatIpAddress returns it, and that stored value is what connect
        // resolves.
        this.host = BtServerEvents.getInstance().formatIpAddress(host);
        this.port = port;
    }
    
    private Context context;
    private ByteBuffer drainBuffer = ByteBuffer.allocate(1024);
    /**
     * Checked by the connect loop, which stops waiting once it is true; connect resets it to false
     * for each attempt.
     */
    private boolean disconnectRequested = false;
    Selector selector = null;
    
    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.info(TAG, ">>>connect");
        
        try {
        	SocketAddress svrAddr = PaxGLComm.createSocketAddress(host, port);
            
            GLCommDebug.info(TAG, "host="+host);
            GLCommDebug.info(TAG, "port="+port);
            GLCommDebug.info(TAG, "connectTimeout="+connectTimeout);
            
            clientChannel = SocketChannel.open();
            // Non-blocking mode is required for Selector registration and stays in force after
            // connect, so the inherited recv loops see reads of 0 when no data is waiting.
            clientChannel.configureBlocking(false);
            selector = Selector.open();
            SelectionKey key = clientChannel.register(selector, SelectionKey.OP_CONNECT);
            // On a non-blocking channel this usually returns before the handshake ends; completion
            // is detected through the selector below.
            clientChannel.connect(svrAddr);
            
            long end = System.currentTimeMillis() + connectTimeout;
            disconnectRequested = false;
            while (!disconnectRequested && System.currentTimeMillis() < end) {
                GLCommDebug.info(TAG, "try select...");
                
                // At least 1 ms: select(0) would wait without limit.
                int readyChannels = selector.select(Math.max(1, end-System.currentTimeMillis()));
                // A zero count means the select timed out or woke early; the while condition then
                // decides whether time remains.
                if(readyChannels==0){
                	GLCommDebug.warn(TAG, "no channel ready!,trying...");
                	continue;
                }
                
                GLCommDebug.info(TAG, "readyChannels="+readyChannels);
    			
                if(key.isValid() && key.isConnectable())
    			{
    				GLCommDebug.info(TAG, "key valid and connectable");
    				
    				boolean ret;
    				try {
						// Throws when the connect failed; a false result means the handshake is
						// still under way, so the loop selects again.
						ret = clientChannel.finishConnect();
	    				
	    				if(ret==true)
						{
	    					if(clientChannel.isConnected()){
		                        GLCommDebug.info(TAG, "clientChannel.isConnected==true");
		                        // Cancelled so the channel is no longer tied to the selector once
		                        // the parent takes it over.
		                        key.cancel();
		                        // drain anything already pending on the fresh connection
		                        while (clientChannel.read(drainBuffer) > 0)
		            				drainBuffer.clear();
		                        setConnectedSocketChannel(clientChannel);
		                        GLCommDebug.info(TAG, "tcp connected");
		                        // Success returns without closing anything; the selector and
		                        // clientChannel stay open until disconnect.
		                        return;
	    					}else {
		                        GLCommDebug.warn(TAG, "clientChannel.isConnected==false,connect then try select...");
		                        clientChannel.connect(svrAddr);
		                        continue;
							}
	    				}else {
		                    GLCommDebug.warn(TAG, "clientChannel.finishConnect return false,try select...");
		                    continue;
						} 
					} catch (IOException e1) {
	    				// refused or unreachable: the channel is closed, so the attempt ends here
	    				GLCommDebug.warn(TAG, "finishConnect exception");
	    				e1.printStackTrace();
	    				break;
					}
    			}else {
    				GLCommDebug.error(TAG, "key is not valid or is not connectable");
    				break;
				}
            } // end while
            // Reached on deadline, disconnect request, failed finishConnect or invalid key; all end
            // closed with code 1.
            key.cancel();
            GLCommDebug.error(TAG, "Not connected!");
            closeChannels();
            throw new CommException(1);
        } 
        catch (Exception e) {
        	GLCommDebug.error(TAG, "tcp connect exception");
            e.printStackTrace();
            closeChannels();
            throw new CommException(1);
        }
    }
    
    @Override
    public void disconnect() throws CommException
    {
    	GLCommDebug.info(TAG, ">>>disconnect");
    	// The parent shuts down and closes the same channel that connect passed to it;
    	// closeChannels then closes the selector and, if it is still set, the channel.
    	super.disconnect();
        this.disconnectRequested = true;
        closeChannels();
    }
    
    /**
     * Closes the selector, then the channel, nulling each field even if close throws; a second
     * call does nothing because both fields are then null.
     */
    private void closeChannels() {
		if(selector!=null)
		{
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally{
				selector = null;
			}
		}
    	
		if(clientChannel!=null)
        try {
            clientChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        } 
        finally {
            clientChannel = null;
        }
	}
}
