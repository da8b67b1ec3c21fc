/*
 * Starts one embedded Tomcat for the class, serving the webapp directory at the root context; each
 * test fetches index.jsp with a chosen Referer header and checks substrings of the page. The
 * shared static server exists only between start and stop, and page reads its port.
 */
package com.cj.refparam;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Serves the example page (src/main/webapp/index.jsp) from an embedded Tomcat and requests it. */
public class RefParamTagsTest {
  private static Tomcat tomcat;

  @BeforeClass
  public static void start() throws Exception {
    tomcat = new Tomcat();
    tomcat.setBaseDir("target/tomcat");
    // Port 0 lets the OS pick a free port; page reads the real one back through getLocalPort.
    tomcat.setPort(0);
    tomcat.getConnector();
    Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
    ((StandardJarScanner) ctx.getJarScanner()).setScanAllDirectories(true);
    tomcat.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  private static String page(String referer) throws Exception {
    URL url = new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/index.jsp");
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    // A null referer sends no Referer header at all, a case the empty-value test relies on.
    if (referer != null) c.setRequestProperty("Referer", referer);
    try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
      // The \A delimiter matches only at input start, so next returns the whole body as one token.
      return s.useDelimiter("\\A").next();
    }
  }

  @Test
  public void getRefParameterPrintsEscapedAndStoresDecodedValue() throws Exception {
    // The escapes and + are expected to decode to a<b> &c, printed HTML-escaped but stored raw.
    String out = page("http://host/page?x=1&q=a%3Cb%3E+%26c");
    assertTrue(out, out.contains("value=[a&lt;b&gt; &amp;c]"));
    assertTrue(out, out.contains("stored=[a<b> &c]"));
    // A truncated escape like %4 is expected to pass through unchanged.
    out = page("http://host/page?q=1%4");
    assertTrue(out, out.contains("value=[1%4]"));
  }

  @Test
  public void forEachRefParameterRunsBodyOncePerParameter() throws Exception {
    // Expected: e keeps an empty value, %41 decodes to A, flag without = appears as unknown, and a
    // trailing % stays.
    String out = page("http://host/page?q=a&e=&n=1+%41&flag&t=5%");
    assertTrue(out, out.contains("all=[q=a][e=][n=1 A][unknown=flag][t=5%]"));
  }

  @Test
  public void getRefParameterGivesEmptyValueWhenNothingMatches() throws Exception {
    // Covers no header, no query, empty query, an empty pair, an empty name, and a first q that is
    // empty.
    String[] referers = {null, "http://host/page", "http://host/page?", "http://host/page?&", "http://host/page?x=1&=q",
        "http://host/page?q=&q=x"};
    for (String referer : referers) {
      String out = page(referer);
      assertTrue(referer + out, out.contains("value=[]") && out.contains("stored=[]"));
    }
    // Without a Referer nothing is expected to follow all=.
    assertTrue(page(null).contains("all=\n"));
  }
}
