/*
 * Runs one shared telnet session to the modem and turns each command's reply into a list of lines.
 * connect drops any open session, starts a fresh TelnetClient, and sends the user and then the
 * password with a 2-second pause after each. sendCommand writes one line, waits, and collects
 * whatever bytes are readable into a shared buffer. All three session methods are synchronized on
 * the single instance, so one command's write and read never interleave with another's.
 */
package com.ralvivan.support.modem;

import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.net.telnet.TelnetClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Single shared driver that always connects to modemHost() and modemPort().
 */
class SocketModemDriver extends ModemDriver {
    private static final String TAG = "ModemSocketWithApache";
    TelnetClient client = new TelnetClient();

    PrintStream output;
    InputStream input;
    /**
     * 500 * 1024 = 512000 bytes, the same figure passed to client.setReceiveBufferSize in connect.
     */
    byte[] buffer = new byte[500 * 1024];
    /**
     * This is the count of bytes collected for the current reply, which is also the next free
     * index in buffer. It is reset to 0 before each command.
     */
    int bytesRead = 0;
    private static SocketModemDriver instance = null;

    public static SocketModemDriver getInstance() {
        if (instance == null)
            instance = new SocketModemDriver();
        return instance;
    }

    @Override
    synchronized public boolean connect() throws InterruptedException {
        if (client != null) {
            if (client.isAvailable())
                if (client.isConnected()) {// 连接已存在，直接断掉旧的连接。
                    try {
                        client.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            // This pause runs only when a client object exists. After disconnect() the client is
            // null, so the next connect starts at once.
            SystemClock.sleep(1000);
        }
        try {
            client = new TelnetClient();// 每次都用全新的客户端
            client.setReceiveBufferSize(500 * 1024);
            client.setDefaultTimeout(10000);
            // No reader thread: its queue holds 2 KB, so available() would miss the rest of a longer reply.
            client.setReaderThread(false);
            client.connect(modemHost(), modemPort());
        } catch (SocketException e1) {
            e1.printStackTrace();
            return false;
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        
        output = new PrintStream(client.getOutputStream());
        input = client.getInputStream();
        
        // 这里是认证，应该一次输入两次Admin
        output.println(modemUser());
        output.flush();
        // The replies to the user and password lines are not read here. They stay in the stream
        // and are drained into the first sendCommand's result.
        Thread.sleep(2000);
        output.println(modemPassword());
        output.flush();
        Thread.sleep(2000);
        
        // True means only that the socket opened and both login lines were sent.
        return true;
    }

    @Override
    synchronized public void disconnect() {
            // Closes output, then input, then the client, nulling each one. A second call does
            // nothing, and sendCommand returns an empty list until connect runs again.
            if (output != null) {
            	
                try {//关闭output 流
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
                output = null;
            }
             if (input != null) {
                try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
                 input = null;
            }
             if (client != null) {
            	 try {//关闭socket
					client.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
                 client = null;
             }
    }

    @Override
    synchronized public List<String> sendCommand(String strModemCmd, int iDelay) throws InterruptedException, IOException {
        if (client != null && input != null && output != null) {
            Log.v(TAG, "ModemSocketWithApache::interactive");
            output.println(strModemCmd);
            XdslLog.logDebug(TAG, strModemCmd);
            output.flush();
            // Enforces a floor of 1500 ms: a requested delay of 500 waits 1500, while 3000 waits
            // 3000.
            iDelay = Math.max(1500, iDelay);
            SystemClock.sleep(iDelay);// 总是等待起码有1500毫秒
            // 取消上次数据缓存
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = 0;
            }
            bytesRead = 0;
            try {
                drainInput();
                Thread.sleep(200);
                // A second pass after 200 ms picks up bytes that arrived after the first pass
                // emptied available().
                drainInput();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //bytesRead只是数据长度，而不是坐标。
            List<String> ret = new ArrayList<String>();
            // A reply of zero or one byte yields an empty list.
            if (bytesRead > 1) {
                String s = new String(buffer, 0, bytesRead);
                XdslLog.logDebug(TAG + SystemClock.elapsedRealtime(), s);
                // Runs of CR or LF act as one break, so blank lines vanish. A reply that starts
                // with a line break still gives an empty first element: "\r\nok" becomes ["",
                // "ok"].
                String[] ss = s.split("[\r\n]+");
                for (int i = 0; i < ss.length; i++){
                    ret.add(ss[i]);
                }
                return ret;
            } else {
                return ret;
            }
        } else {
            Log.e(TAG, "ModemSocketWithApache::interactive client=null");
            return new ArrayList<String>();
        }
    }

    // 把当前可读的数据全部追加到缓冲区
    public synchronized void drainInput() throws InterruptedException, IOException {
        // Each read takes one byte; available() counts only bytes that can be read without
        // blocking, so the loop ends as soon as the stream has nothing buffered.
        while (input.available() > 0) {
            buffer[bytesRead++] = (byte) input.read();
        }
    }
}
