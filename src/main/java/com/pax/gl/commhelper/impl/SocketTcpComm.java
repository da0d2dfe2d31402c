/*
 * Wraps a connected, blocking java.net.Socket as a comm link. setConnectedSocket takes the
 * socket's streams and starts a background ReaderThread that copies every incoming chunk into a
 * RingBuffer. recv and recvNonBlocking take data from that buffer rather than from the stream,
 * while send writes straight to the output stream. The reader thread reports a failure or end of
 * stream through readerError, which recv checks after each poll. As in the channel variant,
 * disconnect, reset and cancelRecv raise the volatile recvCancelled flag before taking the
 * monitor, or without taking it, so a looping recv can leave.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class SocketTcpComm extends CommBase {
	
	private static final String TAG = SocketTcpComm.class.getSimpleName();
	private Context context;
    private Socket socket = null;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean connected = false;
    private volatile boolean recvCancelled;
    private ConditionVariable readyCondition;
    private byte[] recvBuffer = new byte[100*1024];
    /**
     * Written by the reader thread when it stops; while it is non-null, recv ends after one last
     * look at the ring buffer.
     */
    private Exception readerError = null;
    private ReaderThread readerThread = null;
    /**
     * Created in the ReaderThread constructor, so it is non-null once a reader exists; recv and
     * recvNonBlocking refuse to run while it is null.
     */
    private RingBuffer ringBuffer;
    
    public SocketTcpComm(Context context) {
    	this.context = context;
    }
    
    public SocketTcpComm(Context context, Socket tcpSocket) {
    	this.context = context;
        setConnectedSocket(tcpSocket);
    }

    @Override
    public synchronized void connect() throws CommException {
    }
    
	public void setConnectedSocket(Socket tcpSocket) {
		socket = tcpSocket;
		try {
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			// connected becomes true only after both streams are obtained; if either call throws,
			// the error is printed and no reader starts.
			connected = true;
			startReaderThread();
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
    	try {
	        GLCommDebug.info(TAG, ">>>disconnect");
	        // Raised before taking the lock so that a recv looping inside its synchronized method
	        // exits with code 7 and releases the monitor.
	        recvCancelled = true;
	        
        	synchronized (this) {
        		if(connected){
        			try {
						// Shutting down input makes the reader thread's blocking read see end of
						// stream, so that thread records readerError and ends.
						socket.shutdownInput();
						socket.shutdownOutput();
        			} finally { // closed even when the peer has already reset the link
        				socket.close();
        			}
		            GLCommDebug.info(TAG, "socket closed");
        		}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
            throw new CommException(4);
		}
        finally{
        	 // Runs even when the object was not connected or closing failed, leaving it
        	 // disconnected.
        	 socket = null;
             inputStream = null;
             outputStream = null;
             connected = false;
             GLCommDebug.info(TAG, "close finally");
         }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.info(TAG, ">>>send");
        if (!connected || outputStream == null) {
            GLCommDebug.warn(TAG, "not connected");
            throw new CommException(2);
        }
        
        if(data==null || data.length==0){
            return;
        }
        
        try {
            // Writes straight to the socket's stream; the ring buffer plays no part on this path.
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(2);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.info(TAG, ">>>recv");
        if (!connected || ringBuffer==null ) {
            GLCommDebug.error(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }
       
        if(expLen<=0){
        	return new byte[0];
        }

    	byte[] buf = new byte[expLen];
        try {
        	int totalLen = 0;
        	long countDown = getRecvTimeout();
            long end = System.currentTimeMillis() + countDown;
        	GLCommDebug.info(TAG, "timeout "+countDown);
        	
        	// Reset per call, so a cancel raised before recv began is ignored.
        	recvCancelled = false;
            while (totalLen<expLen && System.currentTimeMillis() < end) {
            	if(recvCancelled){
            		GLCommDebug.warn(TAG, "recv cancelled! currently recved "+totalLen);
            		throw new CommException(7);
            	}
            	// Copies up to the remaining count from the ring buffer and adds the copied count
            	// to totalLen; the loop polls like this until it has expLen bytes or hits the
            	// deadline or a cancel.
            	int cLen = ringBuffer.read(buf, totalLen, expLen-totalLen);
        		totalLen += cLen;
        		Thread.yield();
        		
        		// After the reader stops, the buffer is read once more. Any bytes gathered so far
        		// are returned, and only when there are none is the reader's exception rethrown,
        		// which ends up as code 3. For expLen 20 with 8 bytes buffered when the peer
        		// closes, recv returns those 8.
        		if(readerError!=null){
        			GLCommDebug.warn(TAG, "recv exception! try check ringbuffer again..., current total "+totalLen);
                	cLen = ringBuffer.read(buf, totalLen, expLen-totalLen);
            		totalLen += cLen;
        			if(totalLen<=0){
        				GLCommDebug.error(TAG, "nothing in ringbuffer, throw exception");
        				throw readerError;
        			}
        			
            		GLCommDebug.warn(TAG, totalLen+"bytes in ringbuffer, return data");
        			break;
        		}
        	}

            // A timeout with no data returns an empty array instead of failing.
            if(totalLen==0)
    			GLCommDebug.warn(TAG, "recv nothing");
            
            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);
            return ret;
            
        } catch (CommException ce){
    		ce.printStackTrace();
    		// Cancellation keeps code 7; other comm errors become code 3 with the same cause.
    		if(ce.getErrCode()==7)
    			throw ce;
    		else 
    			throw new CommException(3, ce.getCause());
    	}catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3, e.getCause());
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.info(TAG, ">>>recvNonBlocking");
        if (!connected || ringBuffer==null ) {
            GLCommDebug.error(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }
        
        if (ringBuffer != null)
			return ringBuffer.read();
		else
			return new byte[0];
    }
    
    @Override
	public void reset() {
    	GLCommDebug.info(TAG, ">>>reset");
		recvCancelled = true;
		synchronized (this) {
			if(ringBuffer!=null)
				ringBuffer.reset();
		}
	}

    @Override
	public void cancelRecv(){
    	GLCommDebug.info(TAG, ">>>cancelRecv");
		recvCancelled = true;
	}
    
    /**
     * Start reading/recving data in background, if there is data available,
     * they'll be stored in ring buffer
     */
    private void startReaderThread() {
        // A reader that failed before is dropped so that a new one can be started on the current
        // streams.
        if (readerError != null) {
            readerThread = null;
            readerError = null;
        }
        if (readerThread == null) {
        	readerThread = new ReaderThread();
            readyCondition = new ConditionVariable();
            readerThread.start();
            // Waits up to 2000 ms for the new thread to signal that it is running; if it does not
            // signal in time, this returns anyway.
            readyCondition.block(2000);
        }
    }
    
    /**
     * recv data in background and store it into ring buffer
     */
    class ReaderThread extends Thread {

    	private byte[] readBuffer = new byte[10240];

        public ReaderThread() {
        	ringBuffer = new RingBuffer(10240);
        }

		@Override
        public void run() {
        	// Gives this thread its own Looper.
        	Looper.prepare();
        	
			int len = 0;
			try {
                if (readyCondition != null) {
                    // Opened before the read loop, which releases startReaderThread from its wait.
                    readyCondition.open();
                }

                while (true) {
					// Blocks until data arrives; a negative length means end of stream and is
					// turned into an exception so the catch block records it.
					len = inputStream.read(readBuffer);
	                if (len < 0) {
	                    throw new IOException("input stream read error: "+len);
	                }

	                ringBuffer.write(readBuffer, len);
	                Thread.yield();
				} 
            } catch (Exception e) {
            	e.printStackTrace();
                // Stored for recv to pick up; the thread then ends, and a later startReaderThread
                // call replaces it.
                readerError = e;
                readBuffer = null;
            }
        }
    }
}
