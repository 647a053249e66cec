/*
 * Shared static state and helpers for the program: opening screens by mode into currentPage,
 * building request URLs, downloading and caching images, loading bundled icons and keeping a
 * device id in a record store. buildUrl and buildPageUrl write parameters into the viewer's
 * stateParams before encodeQuery turns them into a query string, so values set by one call stay in
 * the table for later calls. getUid reads the stored id once, or creates and saves one, and then
 * serves it from deviceUid.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import mobi.calrero.MobiViewer;

public final class AppContext {
  public static byte sizeLimit=90;
  public static String midletName;
  public static MobiBasePage currentPage; 
  public static boolean ready=false;
  /** Set on security and no-connection errors. */
  public static boolean offline=false;
  public static String pendingText = "";
  public static Image[] navIcons=new Image[11];
  public static byte currentIndex=0;
  public static Image splashImage=null;
  public static Image headerImage=null;
  public static byte modeStart=0;
  /**
   * openScreen switches on these same numbers written as literals, so changing a value here does
   * not change which page class a mode opens.
   */
  public static byte modeList=11;
  public static byte modeBrowse=2;
  public static byte modeSettings=3;
  public static byte modeGenres=8;
  public static byte modeDetails=5;               
  public static byte modeCart=6;
  public static byte modeBookmarks=7;
  public static byte modeHelp=4;
  public static byte modeAccount=9;
  public static byte modeCategories=10;
  public static byte modeSearchResults=1;
  public static byte modeFeatured=12;
  public static byte modeNews=13;
  public static byte modeDownloads=14;
  public static byte modeHistory=16;
  public static byte modeAbout=15;
  public static Image[] genreIcons=null;
  public static Image placeholderImage=null;
  static{
    genreIcons=splitImage(ImageLoader.loadImage(13),
        Integer.parseInt(LocaleStrings.get("nogenicons")));
    headerImage=ImageLoader.loadImage(6);
    splashImage=ImageLoader.loadImage(1);
  }

  /**
   * Modes 1, 2, 3, 5, 8, 9, 12 and 13 open a RecordPager from position 0, and modes 4, 6, 7, 10
   * and 11 open a RecordController. Any other mode keeps the existing currentPage, which is then
   * given the viewer and refreshed.
   */
  public static void openScreen(byte mode, boolean showClear, MobiViewer inst){
      switch(mode){
      case 1:
      case 2:
      case 3:
      case 5:
      case 8:
      case 9:
      case 12:
      case 13:
        currentPage=new RecordPager(mode, 0);
        break;
      case 4:
      case 6:
      case 7:
      case 10:
      case 11:
        currentPage=new RecordController(mode);
        break;
      }
      currentPage.viewer = inst;
      currentPage.refresh();
  }
  /**
   * Builds url/page? followed by key=value pairs joined with &, skipping the next key and escaping
   * only space, #, & and colon in values; pair order follows the Hashtable's enumeration. Example:
   * page search with {q: "a b"} gives url/search?q=a%20b.
   */
  private static String encodeQuery(String page,Hashtable stateParams) {
    String url=LocaleStrings.get("url");
    String query=new StringBuffer().append(url).append('/').append(page).toString();
    query=new StringBuffer().append(query).append('?').toString();
    boolean first=true;
    for (Enumeration e=stateParams.keys();e.hasMoreElements();){
      String key=(String)e.nextElement();
      if(key.equals("next")) {
      } else {
        if(!first) {
          query=new StringBuffer().append(query).append('&').toString();
        } else {
          first=false;
        }
        StringBuffer val=null;
        try {
          val=new StringBuffer(stateParams.get(key).toString());
        }catch(ClassCastException ce){
          stateParams.remove(key);
          continue;
        }
        final StringBuffer encoded=new StringBuffer();
        for(int i=0; i<val.length(); i++) {
          if(val.charAt(i)==' ') {
            encoded.append("%20");
          } else if (val.charAt(i)=='#') {
            encoded.append("%23");
          } else if (val.charAt(i)=='&') {
            encoded.append("%26");
          } else if (val.charAt(i)==':') {
            encoded.append("%3a");
          } else {
            encoded.append(val.charAt(i));
          }
        }
        query=new StringBuffer().append(query).append(key).toString();
        query=new StringBuffer().append(query).append('=').toString();
        query=new StringBuffer().append(query).append(encoded).toString();
      }
    }
    return query;
  }
   
  /**
   * Adds drm, cpid and uid, then xml, titleId and locale, before encoding. titleId is the text
   * after the first comma of auto_drm: "a,42" gives "42", and with no comma indexOf gives -1, so
   * the whole string is kept. When a navigator is present, its own titleId and locale replace both
   * values.
   */
  public static String buildUrl(String page,MobiViewer instance){
    addDeviceParams(instance);
    instance.stateParams.put("xml","true");
    String drmString=LocaleStrings.find("auto_drm");
    instance.stateParams.put("titleId",drmString.substring(drmString.indexOf(
        ",")+1,drmString.length()));
    if(instance.navigator==null){
      String locale=LocaleStrings.get("locale");
      instance.stateParams.put("locale",locale);
    } else {
      instance.stateParams.put("titleId",instance.navigator.bookId);
      instance.stateParams.put("locale",instance.navigator.locale);
    }
    return encodeQuery(page,instance.stateParams);
  }
  /**
   * Like buildUrl but without the drm, cpid and uid parameters; the page name is looked up in
   * MobiBasePage.pageFiles by mode index.
   */
  public static String buildPageUrl(byte modeIndex,MobiViewer instance){
    instance.stateParams.put("xml","true");
    String drmString=LocaleStrings.find("auto_drm");
    instance.stateParams.put("titleId",drmString.substring(drmString.indexOf(
        ",")+1,drmString.length()));
    if (instance.navigator==null) {
      String locale=LocaleStrings.get("locale");
      instance.stateParams.put("locale",locale);
    } else {
      instance.stateParams.put("titleId",instance.navigator.bookId);
      instance.stateParams.put("locale",instance.navigator.locale);
    }
    return encodeQuery(MobiBasePage.pageFiles[modeIndex],instance.stateParams);
  }
  public static void gcAndPause() {
    System.gc();
    Runtime.getRuntime().gc();
    try {
      Thread.sleep(100);
    } catch (InterruptedException ignore){}
  }
  /**
   * Returns null instead of throwing when the download fails, when downloadBytes returns null, or
   * when the bytes do not decode as an image.
   */
  public static Image loadImageFromUrl(String url) throws IOException {
    Image i=null;
    try{
      byte[] bytes=downloadBytes(url);
      i=Image.createImage(bytes,0,bytes.length);
    }catch(Exception ignore) {}
    return i;
  }
  /**
   * Reads the whole response into a buffer sized available()+1 that grows by 1024 bytes whenever
   * it fills, then trims it to the bytes read. Example: available() of 0 gives a 1-byte buffer;
   * the first byte fills it and it grows to 1025. Failures go to currentPage.showError and yield
   * null, so currentPage must already be set.
   */
  private static byte[] downloadBytes(String url) throws IOException{
    try{
      byte[] bytes=null;
      final HttpConnection c=(HttpConnection)Connector.open(url);
      final InputConnection i=c;
      InputStream in=i.openInputStream();
      bytes=new byte[in.available()+1];
      int offset=0,bytesRead=0;
      while (
          (bytesRead=in.read(bytes, offset, bytes.length-offset))!=-1) {
        if((offset+=bytesRead)==bytes.length) {
          int newLength=bytes.length+1024;
          byte[] temp=new byte[newLength];
          System.arraycopy(bytes, 0, temp, 0, offset);
          bytes=temp;
        }
      }
      byte[] copy=new byte[offset];
      System.arraycopy(bytes,0,copy,0,offset);
      bytes=copy;
      in.close();
      i.close();
      return bytes;
    }catch(Exception e){
      currentPage.showError(e);
      return null;
    }
  }
  /**
   * Serves from ImageCache when present; otherwise downloads image_url plus the name and caches
   * the result, which is null after a failed download.
   */
  public static Image getCachedImage(String imageName){
    Image source=ImageCache.get(imageName);
    if(source!=null)
      return source;
    try{
      String imageUrl=LocaleStrings.get("image_url");
      imageUrl+=imageName;
      source=AppContext.loadImageFromUrl(imageUrl);
      ImageCache.put(imageName,source);
    }catch(IOException e){
      return null;
    }
    return source;
  }
  private static Image loadResourceImage(int index) throws IOException{
    InputStream in=null;
    in =ImageLoader.openResource(resourceIdFor(index));
    try{
      return Image.createImage(in);
    }finally{
      in.close();
    }
  }
  private static int resourceIdFor(int index){
    switch(index) {
    case 0:
      return 20;
    case 1:
      return 21;
    case 2:
      return 22;
    case 3:
      return 23;
    case 4:
      return 24;
    case 5:
      return 25;
    case 6:
      return 26;
    case 7:
      return 27;
    case 8:
      return 28;
    case 9:
      return 29;
    default:
      return -1;
    }
  }
  /**
   * Fills navIcons[0..8] from indices 1..9 (ids 21..29) and navIcons[9] from index 0 (id 20); slot
   * 10 is not filled here. An IOException ends the icon loop and leaves the remaining slots null.
   */
  public static void loadResources() {
    try {
      LocaleStrings.load();
      Thread.sleep(50);
    } catch (Exception ignore) {}
    try {
      new ImageStore();
    } catch (RecordStoreException ignore) {}
    try {
      byte testIndex=0;
      while(testIndex<9){
        navIcons[testIndex]=loadResourceImage(testIndex+1);
        testIndex++;
      }
      navIcons[9]=loadResourceImage(0);
    }catch(IOException e){}
  }
  /**
   * Draws the whole strip into each blank piece at a growing negative x, anchored top-left (20 is
   * TOP|LEFT), then keeps an immutable copy. Example: a 300-pixel strip in 3 pieces gives
   * 100-pixel pieces drawn at x 0, -100 and -200; pixels left over by integer division are
   * dropped.
   */
  public static Image[] splitImage(Image source, int pieces) {
    int width=(int) (source.getWidth()/pieces);
    int height=source.getHeight();
    int offset=0;
    Image[] rv=new Image[pieces];
    for(int i=0;i<pieces;i++) {
      Image temp=Image.createImage(width,height);
      Graphics g=temp.getGraphics();
      g.drawImage(source,offset,0,20);
      rv[i]=Image.createImage(temp);
      offset-=width;
    }
    return rv;
  }
  private final static void addDeviceParams(MobiViewer instance){
    instance.stateParams.put("drm",LocaleStrings.get("drmValue"));
    instance.stateParams.put("cpid",LocaleStrings.get("carrierproductid"));
    instance.stateParams.put("uid",getUid());
  }
  public static String deviceUid=null;
  /**
   * A new id is generated only when neither the cached field nor the record store has one.
   */
  private static String getUid(){
    if(deviceUid==null){
      deviceUid=readUid();
    }
    if (deviceUid==null) {
      createUid();
    }
    return deviceUid;
  }
  private static String generateDeviceId(){
    return new DeviceIdGenerator().generate();
  }
  /**
   * The id is the generator's output with the current time in milliseconds appended, saved as a
   * new record.
   */
  private static void createUid(){
    String temp=generateDeviceId();
    temp+=System.currentTimeMillis();
    deviceUid=temp;
    saveUid(deviceUid);
  }
  private static void saveUid(final String uid){
    RecordStore store=null;
    try {
      store=RecordStore.openRecordStore("drm",true);
      store.addRecord(uid.getBytes(),0, uid.getBytes().length);
    }catch(Exception e){}
    finally{
      try {if(store!=null){ store.closeRecordStore();}
      } catch (RecordStoreException ignore){}
    }
  }
  /**
   * Returns record 1 of the drm store, or null when the store is empty or any read fails; because
   * create is true, the store exists after this call.
   */
  private static String readUid(){
    RecordStore store=null;
    try {
      store=RecordStore.openRecordStore("drm", true);
      if(store.getNumRecords()==0){
        return null;
      }else{
        byte[] bt=store.getRecord(1);
        return new String(bt);
      }
    }catch(Exception e) {
      return null;
    }finally{
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (RecordStoreException ignore) {}
    }
  }
}
