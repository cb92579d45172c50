package a.a.a.a.ntp;

import org.apache.commons.net.SocketClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * TCP时间服务客户端。
 *
 */
public final class TcpTimeClient extends SocketClient {

  /***
   * TCP时间服务的默认时间端口（37）。
   ***/
  public static final int DEFAULT_PORT = 37;

  /**
   * Number of seconds between Jan 1, 1900 and Jan 1, 1970.
   * 70 years plus 17 leap days.
   */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

  /***
   * 默认TcpTimeClient构造函数，将默认端口设置为DEFAULT_PORT。
   ***/
  public TcpTimeClient() {
    setDefaultPort(DEFAULT_PORT);
  }

  /***
   * 从TCP时间服务器返回时间，为32位无符号数据。
   * @return 作为long数据类型的时间值。
   * @exception IOException 如果发生网络异常。
   ***/
  public long getTime() throws IOException {
    DataInputStream input;

    input = new DataInputStream(_input_);
    // readInt reads four big-endian bytes as a signed int; the mask keeps the unsigned value, so
    // FF FF FF FF gives 4294967295, not -1.
    return ((long) input.readInt()) & 0xffffffffL;
  }

  /***
   * 从TCP时间服务返回服务器时间，作为Date对象。
   * @return The time value retrieved from the server as a Date object.
   * @exception IOException If an network IO error occurs.
   ***/
  public Date getDate() throws IOException {
	  // Server seconds count from 1900; subtracting the offset gives Unix seconds, times 1000 for
	  // milliseconds. 2208988800 maps to new Date(0).
	  long time = (getTime() - NTP_EPOCH_OFFSET) * 1000L;
      return new Date(time);
  }
}
