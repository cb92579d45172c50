package a.a.a.a.ntp;

import org.apache.commons.net.DatagramSocketClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;

/**
 * UDP时间服务客户端。
 *
 */
public final class DatagramTimeClient extends DatagramSocketClient {

  /***
   * UDP时间服务的默认时间端口（37）。
   ***/
  public static final int DEFAULT_PORT = 37;

  /**
   * Number of seconds between Jan 1, 1900 and Jan 1, 1970.
   * 70 years plus 17 leap days.
   */
  public static final long NTP_EPOCH_OFFSET = 2208988800L;

  private final byte[] sendBuffer = new byte[1];
  private final byte[] receiveBuffer = new byte[4];

  /***
   * 从一台主机检索时间，为32位无符号数据。
   * @param host 返回时间的主机。
   * @param port 主机的时间服务端口。
   * @return 检索到的时间作为一个long数据类型。
   * @exception IOException 如果发生网络异常。
   ***/
  public long getTime(InetAddress host, int port) throws IOException {
    DatagramPacket sendPacket, receivePacket;
    long time;

    // A one-byte datagram asks for the time; the reply is read into the four-byte buffer.
    sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, host, port);
    receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

    _socket_.send(sendPacket);
    _socket_.receive(receivePacket);

    // Big-endian assembly. Without the masks, (0x83 << 24) is a negative int that would
    // sign-extend into the long. Bytes 83 AA 7E 80 give 2208988800.
    time  = ((receiveBuffer[0] & 0xff) << 24) & 0xffffffffL;
    time |= ((receiveBuffer[1] & 0xff) << 16) & 0xffffffffL;
    time |= ((receiveBuffer[2] & 0xff) <<  8) & 0xffffffffL;
    time |=  (receiveBuffer[3] & 0xff)        & 0xffffffffL;

    return time;
  }

  /***
   * 从一台主机的默认端口检索时间，为32位无符号数据。
   <p>
   * @param host 返回时间的主机。
   * @return 检索到的时间作为一个long数据类型。
   * @exception IOException 如果发生网络异常。
   ***/
  public long getTime(InetAddress host) throws IOException {
    return getTime(host, DEFAULT_PORT);
  }

  /***
   * 从给定主机检索时间，作为Date对象返回。
   *
   * @param host 检索时间的主机。
   * @param port 主机的时间服务端口。
   * @return 从服务器中检索到的时间是一个Date对象。
   * @exception IOException 如果发生网络异常。
   ***/
  public Date getDate(InetAddress host, int port) throws IOException {
	  // Seconds since 1900 minus the offset, times 1000, give Unix milliseconds; 2208988800
	  // becomes new Date(0).
	  long time = (getTime(host, port) - NTP_EPOCH_OFFSET) * 1000L;
      return new Date(time);
  }

  /***
   * 从给定主机的默认端口检索时间，作为Date对象返回。
   *
   * @param host 检索时间的主机。
   * @return 从服务器中检索到的时间是一个Date对象。
   * @exception IOException 如果发生网络异常。
   ***/
  public Date getDate(InetAddress host) throws IOException {
	  long time = (getTime(host, DEFAULT_PORT) - NTP_EPOCH_OFFSET) * 1000L;
      return new Date(time);
  }

}
