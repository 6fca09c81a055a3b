package rco.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Calls a servlet with an HTTP GET, the properties sent as its URL-encoded query string.
 */
public class ServletInvoker {
  URL servlet;

  public ServletInvoker(URL servlet) {
    this.servlet = servlet;
  }

  /**
   * Returns the body of the servlet's response to servlet?key=value&amp;...
   */
  public InputStream performGet(Properties props) throws IOException {
    StringBuilder query = new StringBuilder();
    for (String key : props.stringPropertyNames()) {
      if (query.length() > 0) query.append('&');
      query.append(URLEncoder.encode(key, "UTF-8")).append('=')
           .append(URLEncoder.encode(props.getProperty(key), "UTF-8"));
    }
    return new URL(servlet + "?" + query).openStream();
  }
}
