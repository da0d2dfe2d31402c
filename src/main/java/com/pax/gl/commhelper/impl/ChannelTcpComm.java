/*
 * Wraps an already connected NIO SocketChannel as a comm link. setConnectedSocketChannel stores
 * the channel and marks it connected. send writes whole arrays, recv polls reads until it has the
 * byte count or hits the deadline, a cancel or a peer close, and recvNonBlocking returns one
 * read's worth. All methods share the connected flag and the channel. disconnect, reset and
 * cancelRecv raise the volatile recvCancelled flag before taking the monitor, or without taking
 * it, so a recv looping inside a synchronized method can see the flag and return. connect does
 * nothing here, so a channel must be supplied before send or recv can succeed.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class ChannelTcpComm extends CommBase {
	
	private Context context;
    public static final String TAG = ChannelTcpComm.class.getSimpleName();
    private SocketChannel socketChannel;
    private boolean connected;
    /**
     * Volatile because threads that do not hold the monitor write it while recv reads it inside
     * its loop.
     */
    private volatile boolean recvCancelled;
    /**
     * Reused by every recvNonBlocking call, so at most 10 KiB come back per call.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate( 10*1024 );
    
    public ChannelTcpComm(Context context, SocketChannel channel) {
    	this.context = context;
        // Without this the channel stays null and connected stays false, so send and recv fail
        // until a channel is set.
        setConnectedSocketChannel(channel);
    }

    public ChannelTcpComm(Context context) {
    	this.context = context;
    }

    @Override
    public synchronized void connect() throws CommException {
    }
    
    public void setConnectedSocketChannel(SocketChannel channel) {
		socketChannel = channel;
		try {
            connected = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (connected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public void disconnect() throws CommException {
    	// Raised before synchronizing so that a recv holding the monitor leaves its loop with code
    	// 7 and lets this block run.
    	recvCancelled = true;
    	synchronized (this) {
    		try {
    			if(connected){
    				try {
    					socketChannel.socket().shutdownInput();
    					socketChannel.socket().shutdownOutput();
    				} finally { // closed even when the peer has already reset the link
    					socketChannel.close();
    				}
    				GLCommDebug.info(TAG, "socket closed");
    			}
    			
    		} catch (Exception e) {
    			e.printStackTrace();
    			throw new CommException(4);
    		}
    		finally{
    			// Cleared whether or not closing succeeded, so later calls report not connected
    			// instead of touching a closed channel.
    			socketChannel = null;
    			connected = false;
    			GLCommDebug.info(TAG, "close finally");
    		}
    	}
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.info(TAG, ">>>send");
        if (socketChannel == null || !connected) {
            GLCommDebug.warn(TAG, "not connected");
            throw new CommException(2);
        }
        
        if(data==null || data.length==0){
        	GLCommDebug.info(TAG, "no data, noting to do");
            return;
        }
        
        try {
        	ByteBuffer buf = ByteBuffer.allocate(data.length);
            buf.clear();
            buf.put( data );
            buf.flip();

            // A single write may accept only part of the buffer, notably on a non-blocking
            // channel, so this loops until every byte is written.
            while (buf.hasRemaining()) {
                socketChannel.write(buf);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(2);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.info(TAG, ">>>recv, expLen="+expLen);
        if (socketChannel == null || !connected) {
            GLCommDebug.warn(TAG, "not connected");
            throw new CommException(3);
        }
       
        // Zero or negative lengths return an empty array without touching the channel.
        if(expLen<=0){
        	return new byte[0];
        }

        ByteBuffer buf = ByteBuffer.allocate(expLen);
        buf.clear();
        try {
        	int len = 0;
        	int totalLen = 0;
        	long countDown = getRecvTimeout();
        	GLCommDebug.info(TAG, "getRecvTimeout="+countDown);
            long end = System.currentTimeMillis() + countDown;
            
        	// Reset here, so a cancel raised before this call began has no effect on it.
        	recvCancelled = false;
            // Polls reads until expLen bytes arrive or getRecvTimeout milliseconds pass; a read of
            // 0 just tries again. For expLen 10 with reads of 4 and then 6, it returns all 10
            // bytes; if the deadline passes after the first 4, it returns those 4.
            while (totalLen<expLen && System.currentTimeMillis() < end) {
            	if(recvCancelled){
            		GLCommDebug.warn(TAG, "recv terminated! currently recved "+totalLen);
            		throw new CommException(7);
            	}
            	
            	int cLen = socketChannel.read(buf);
            	if(cLen>=0){
            		if(cLen!=0){
		        		totalLen += cLen;
	            		buf.position(totalLen);
	            		GLCommDebug.info(TAG, "recved "+cLen+", total "+totalLen);
            		}
            	}
            	else{
            		GLCommDebug.warn(TAG, "connection was closed by peer!");
            		// End of stream after some bytes returns the partial data; with nothing
            		// received it becomes an error that is mapped to code 3.
            		if(totalLen>0)
            			break;

            		throw new IOException("Conntection reset");
            	}
            }
            
            // On a timeout with nothing read, this yields an empty array rather than an exception.
            byte[] ret = new byte[totalLen];
            buf.flip();
            buf.get(ret, 0, totalLen);
            return ret;
            
        } catch (CommException ce) {
    		ce.printStackTrace();
    		if(ce.getErrCode()==7)
    			throw ce;
    		else 
    			throw new CommException(3);
		}
        catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
    	GLCommDebug.info(TAG, ">>>recvNonBlocking");
        try {
            if (socketChannel == null || !connected) {
                GLCommDebug.warn(TAG, "not connected");
                throw new CommException(3);
            }
            readBuffer.clear();

            // Returns whatever is pending right now, from 0 up to the buffer's 10 KiB; a read of 0
            // gives an empty array.
            int realLen = socketChannel.read(readBuffer);
            if (realLen > 0) {
                byte[] ret = new byte[realLen];
                readBuffer.flip();
                readBuffer.get(ret, 0, realLen);
                return ret;
            } else if (realLen < 0) { // the peer has closed the connection
                throw new IOException("Conntection reset");
            } else {
                return new byte[0];
            }
        } catch (Exception e) {
        	 e.printStackTrace();
            throw new CommException(3);
        }
    }
    
    @Override
	public void reset() {
		GLCommDebug.info(TAG, ">>>reset");
		recvCancelled = true;
		synchronized (this) {
			try {
				// Discards bytes already pending on the channel until a read returns 0 or end of
				// stream; errors are only printed, so reset never throws.
				ByteBuffer temp = ByteBuffer.allocate(10 * 1024);
				while (socketChannel.read(temp)>0) temp.clear();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    @Override
	public void cancelRecv(){
		GLCommDebug.info(TAG, ">>>cancelRecv");
		// Only raises the flag; a running recv notices it on its next loop pass and throws code 7.
		recvCancelled = true;
	}
}
