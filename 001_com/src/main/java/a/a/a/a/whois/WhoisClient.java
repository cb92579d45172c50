package a.a.a.a.whois;

import org.apache.commons.net.finger.FingerClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * Whois协议客户端。
 * <p>
 */
public final class WhoisClient extends FingerClient {

  /***
   * 默认的WHOIS/RWHOIS端口（43）。
   ***/
  public static final int DEFAULT_PORT = 43;
  /***
   * 默认的WHOIS/RWHOIS主机（whois.internic.net）。
   ***/
  public static final String DEFAULT_HOST = "whois.internic.net";

  /***
   * 默认WhoisClient构造函数，将默认端口设置为DEFAULT_PORT。
   ***/
  public WhoisClient() {
    // Only the port gets a default; DEFAULT_HOST is not applied here, so callers name the host
    // when connecting.
    setDefaultPort(DEFAULT_PORT);
  }

  /***
   * 通过WHOIS或RWHOIS服务（什么服务由服务器决定）返回搜索查询的结果。
   * <p>
   * @param query 搜索查询的字符串。
   * @return 查询结果字符串。
   ***/
  public String queryText(String query) throws IOException {
    return query(false, query);
  }

  /***
   * 通过WHOIS或RWHOIS服务（什么服务由服务器决定）返回搜索查询的结果。
   * <p>
   * @param query 搜索查询的字符串。
   * @return 用于读取查询结果的InputStream。
   ***/
  public InputStream queryStream(String query) throws IOException {
    // Same request as queryText, but the result is left in the stream for the caller to read.
    return getInputStream(false, query);
  }
}
