/*
 * Fetches an XML response by POST and returns a kXML pull parser positioned on its first tag. The
 * constructor appends xml=true to the URL. fetch may swap help and about URLs for fixed server
 * pages, and then open splits the URL at '?', connects to the part up to it and posts the rest as
 * a form body. Failures surface as ParserException or HttpStatusException, or as a null parser,
 * and close releases the stream and the shared connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The connection is static, so close on any instance closes whichever connection was opened last.
 */
public final class HttpFetcher {
  
  private static HttpConnection connection;
  public String url;
  public InputStream input;
  private int responseCode;
  
  public HttpFetcher(String url) {
    // Joins with ? when the URL has no query yet, otherwise with &.
    final int joinChar=(-1==url.indexOf('?')) ? '?' : '&';
    this.url = new StringBuffer(url).append((char) joinChar).append("xml=true")
    .toString();
  }
  
  public final void close(){
    if (input != null) {
      try {
        input.close();
        input=null;
      } catch (Exception ignore) {
      }
    }
    if (connection!=null) {
      try {
        connection.close();
        connection=null;
      } catch (Exception ignore){
      }
    }
  }
  
  public final KXmlParser fetch()
  throws XmlPullParserException, HttpStatusException, DataException, ParserException, NullPointerException{
    // help.mobi and about.mobi URLs are replaced by the server's help or about page; the about
    // page has a bhg variant and takes the escaped midlet name as its query.
    if(url.indexOf("help.mobi")>-1) {
      url=new StringBuffer().append(LocaleStrings.get("url")).append(
          "/j2me/help/helpj2me").append("2.5").append(".jsp?").toString();
    } else if (url.indexOf("about.mobi")>-1){
      if (TextEntryCanvas.bhgDevice) {
        url = new StringBuffer().append(LocaleStrings.get("url")).append(
            "/j2me/about/aboutj2me").append("2.5").append("_").append(0).append(
            "_bhg.jsp?").append(encodeMidletName()).toString();
      } else {
        url = new StringBuffer().append(LocaleStrings.get("url")).append(
            "/j2me/about/aboutj2me").append("2.5").append("_").append(0).append(".jsp?").
            append(encodeMidletName()).toString();
      }
    }
    LocaleStrings.get("before_connection");
    try {
      input = open();
    } catch (IOException e) {
    throw new ParserException(e.getMessage(), 20);  
    } catch (NullPointerException ne) {
      return null;
    }
    LocaleStrings.get("data_received");
    KXmlParser parser=new KXmlParser();
    parser.setInput(input, "UTF-8");
    try {
      parser.nextTag();
    } catch (IOException e) {
        throw new ParserException(e.getMessage(), 21);
    }
    return parser;
  }
  
  /**
   * Escapes space, #, &, colon and comma in midletname=<name>; the = sign is not in the list and
   * is kept as is.
   */
  private static String encodeMidletName() {
    StringBuffer in = new StringBuffer(new StringBuffer().
    append("midletname=").append(AppContext.midletName).toString());
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < in.length(); i++) {
      if( in.charAt(i)==' ') {
        out.append("%20");
      } else if (in.charAt(i)=='#') {
        out.append("%23");
      } else if (in.charAt(i)=='&') {
        out.append("%26");
      } else if (in.charAt(i)==':') {
        out.append("%3a");
      } else if (in.charAt(i) == ',') {
        out.append("%2C");
      } else {
        out.append(in.charAt(i));
      }
    }
    return out.toString();
  }

  private InputStream open()
  throws IOException, HttpStatusException, DataException {
    final int querySep = url.indexOf('?') + 1;
    String query = null;
    if(querySep!=-1) {
      query = url.substring(querySep);
      if(query.length()==0) {
        query=null;
      }
    }
    LocaleStrings.get("about_to_connect");
    connection = (HttpConnection) Connector.open(url.substring(0,
        url.indexOf("?")+1), 
        Connector.READ_WRITE);
    configureRequest("POST");
    OutputConnection post=connection;
    OutputStream output=post.openOutputStream();
    LocaleStrings.get("connection_success");
    if(query!=null){
      output.write(query.getBytes());
    }
    responseCode=connection.getResponseCode();
    if (responseCode!=HttpConnection.HTTP_OK) {
      throw new HttpStatusException(connection.getResponseMessage(), 
          responseCode, 5);
    }
    LocaleStrings.get("connection_success");
    SplashCanvas.useBackground=false;
    InputConnection get=connection;
    input=get.openInputStream();
    LocaleStrings.get("connection_success");
    output.close();
    return input;
  }

  /**
   * Must run before the output stream is opened, since MIDP accepts the request method and headers
   * only while the connection is still in its setup state.
   */
  private static void configureRequest(String postOrGet)
  throws IOException {
    connection.setRequestMethod(postOrGet);
    connection.setRequestProperty("Connection", "Keep-Alive");
    connection.setRequestProperty("Content-Type", 
        "application/x-www-form-urlencoded");
  }
}
