/*
 * Turns a page's markup parameters into lookup tables and loads the images they refer to. The
 * constructor removes the tag keys from stateParams, keeps each tag's raw comma list, maps every
 * offset to its tag name in tagMap and collects link ids. It then pairs image, link and scroll
 * URLs with their offsets in offsets and linkTargets, sorted by offset. Images load on extra
 * threads through run(), which parseImages waits on; startLoading uses run, or a thread of its
 * own, to fetch a single link target for a page.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MarkupLoader implements Runnable {
  
  public final static String[] tagNames={"startBOLD","startITALIC","startimg",
                              "starta","startFN","endBOLD","endITALIC","enda",
                              "endFN","startscroll"};
  public String boldStart="";
  public String boldEnd="";
  public String italicStart="";
  public String italicEnd="";
  public String linkStart="";
  public String linkEnd="";
  public String imageStart="";
  public String footnoteStart="";
  public String footnoteEnd="";
  /**
   * Offsets split from the startFN and endFN values.
   */
  public Vector footnotes=new Vector();
  public Vector footnoteTexts=new Vector();
  /**
   * Static and shared by every instance: the scroll tags of the page on show. Each constructor
   * gives it a new list, kept in pageScrollTags for when the page is restored from history.
   */
  public static Vector scrollTags=new Vector();
  public Vector pageScrollTags;
  public Hashtable tagMap=new Hashtable();
  public Thread loaderThread=null;
  private short linkCount=0;
  private String[] linkUrls=null;
  private short[] linkIds=null;
  public String[] imageUrls=null;
  private String scrollUrls[]=null;
  public Image[] images;
  public boolean loadingImages=false;
  private RecordController listener;
  /**
   * Parallel lists: linkTargets.elementAt(i) is the URL for the tag at offsets.elementAt(i).
   */
  public Vector offsets=new Vector();
  public Vector linkTargets=new Vector();
  
public MarkupLoader(Hashtable stateParams) {
  scrollTags=pageScrollTags=new Vector();
  // startscroll is read before parseTags removes it with the other tag keys.
  parseScrollUrls(stateParams);
  parseTags(stateParams);
  parseLinkUps(stateParams);
  parseImages(stateParams);
  assignTargets();
}
/**
 * Each tag value is a comma list of offsets. When tags share an offset, the one later in tagNames
 * order wins in tagMap. Entries of starta (tagNames[3]) and enda (tagNames[7]) go into linkIds and
 * must parse as shorts; linkCount grows once per starta entry and once per non-empty startFN
 * value.
 */
private void parseTags(Hashtable stateParams) {
  Vector linkList=new Vector();
  String tagString;
  for(int i=0;i<tagNames.length;i++) {
    if((tagString=(String)stateParams.remove(tagNames[i]))!=null) {
      if(tagString.length()>0) {
        CommaList rows=new CommaList(tagString);
        if (tagNames[i].equals("startBOLD")) {
          boldStart=tagString;
        } else if (tagNames[i].equals("endBOLD")) {
          boldEnd=tagString;
        } else if (tagNames[i].equals("startITALIC")) {
          italicStart=tagString;
        } else if (tagNames[i].equals("endITALIC")) {
          italicEnd=tagString;
        } else if (tagNames[i].equals("starta")) {
          linkStart=tagString;
        } else if (tagNames[i].equals("enda")) {
          linkEnd=tagString;
        } else if (tagNames[i].equals("startimg")) {
          imageStart=tagString;
        } else if (tagNames[i].equals("startFN")) {
          footnoteStart=tagString;
          addCommaSeparated(footnotes,tagString.trim());
          linkCount++;
        } else if (tagNames[i].equals("endFN")) {
          footnoteEnd=tagString;
          addCommaSeparated(footnoteTexts,tagString.trim());
        } else if (tagNames[i].equals("startscroll")){
          addCommaSeparated(scrollTags,tagString.trim());
        }
        for(int j=0;j<rows.size();j++) {
          tagMap.put(rows.elementAt(j),tagNames[i]);
          if(tagNames[i].equals(tagNames[3])) {
            linkCount++;
            linkList.addElement(rows.elementAt(j));
          } else if (tagNames[i].equals(tagNames[7])) {
            linkList.addElement(rows.elementAt(j));
          }
        }
      }
    }
  }
  linkIds=new short[linkList.size()];
  for(int i=0; i<linkList.size(); i++) {
    linkIds[i]=Short.parseShort((String)linkList.elementAt(i));
  }
}
private void parseLinkUps(Hashtable stateParams) {
  String linkString;
  if((linkString=(String)stateParams.remove("linkUps"))!=null) {
    if(linkString.length()>0) {
      CommaList rows=new CommaList(linkString);
      linkUrls=new String[rows.size()];
      for(int i=0;i<rows.size();i++) {
        linkUrls[i]=rows.elementAt(i).toString();
      }
    }
  }
}
/**
 * Starts one loader thread per image URL and waits after each start. run is synchronized too, so
 * it can begin only once wait releases the monitor, and its notify wakes this loop. Each run
 * fetches the whole list again, with repeats served by getCachedImage's cache.
 */
private synchronized void parseImages(Hashtable stateParams) {
  String imageString;
  if((imageString=(String)stateParams.remove("images"))!=null) {
    if(imageString.length()>0) {
      loadingImages=true;
      CommaList rows=new CommaList(imageString);
      imageUrls=new String[rows.size()];
      rows.copyInto(imageUrls);
      images=new Image[imageUrls.length];
      for (int i=0;i<imageUrls.length;i++) {
        loaderThread=new Thread(this);
        loaderThread.start();
        // wait until the loader thread signals completion
        try {
          wait();
        } catch (InterruptedException ignore) {}
      }
    }
  }
}
/**
 * run takes its single-image branch only while RecordController.loadingNewRecord is set; it then
 * fetches the target at RecordController.getCurrentIndex() and hands the image to this listener.
 */
public final void startLoading(int id,RecordController listener){
  this.listener=listener;
  loaderThread=new Thread(this);
  loaderThread.start();
}
/**
 * Fetches the image that link index targets, on a thread of its own, and hands it to the page:
 * null when it cannot be had.
 */
public final void startLoading(final int index,final RecordScreen owner){
  new Thread(new Runnable() {
    public void run() {
      Image image=null;
      try {
        if (null!=linkTargets.elementAt(index)) {
          image=AppContext.getCachedImage(linkTargets.elementAt(index).toString());
        }
      } catch (Exception ignore) {
      }
      owner.showImage(image);
    }
  }).start();
}
public final synchronized void run() {
  if(RecordController.loadingNewRecord) {
    Image image=null;
    try {
      if (null!=linkTargets.elementAt(RecordController.getCurrentIndex())) {
        image=AppContext.getCachedImage((linkTargets.elementAt(
                              RecordController.getCurrentIndex())).toString());
      }
    } catch (Exception ignore) {
    } finally {
      // notify runs even when the lookup fails, so a parseImages caller waiting on this object is
      // released.
      notify();
    }
    listener.showImage(image);
    return;
  }
  // Without the flag, every image URL is loaded and a failure leaves a null entry.
  images=new Image[imageUrls.length];
  for(int i=0;i<imageUrls.length;i++) {
    try{
      if(null!=imageUrls[i]){
        images[i]=AppContext.getCachedImage(imageUrls[i]);
      }
    } catch(Exception ignore){
    }
  }
  notify();
}
/**
 * Splits on commas, keeping empty middle pieces and dropping a trailing empty one: "3,,7" gives
 * "3", "", "7", and "3,7," gives "3", "7".
 */
private static void addCommaSeparated(Vector list, String string) {
  if(!string.equals("")){
    while(true) {
      if(string.indexOf(",")!=-1){
        int comma=string.indexOf(",");
        list.addElement(string.substring(0,comma));
        string=string.substring(comma+1);
      }else if(!string.equals("")){
        list.addElement(string);
        string="";
        break;
      }else
        break;
    }
  }
}
/**
 * The tag strings default to empty and so are never null here; a list is paired only when its URLs
 * were supplied. Footnote offsets are paired with the startscroll URLs.
 */
private void assignTargets() {
  if(null!=imageStart&&null!=imageUrls)
    pairTargets(imageStart,imageUrls);
  if(null!=linkStart&&null!=linkUrls)
    pairTargets(linkStart,linkUrls); // links
  if(null!=footnoteStart&&null!=scrollUrls)
    pairTargets(footnoteStart,scrollUrls);
  sortByOffset();
}
/**
 * Pairs the i-th offset with urls[i], so urls needs at least as many entries as tags has offsets.
 */
private void pairTargets(String tags,String[] urls) {
  int urlsIndex=0;
  if(!tags.equals("")){
    while(true) {
      if(tags.indexOf(",")!=-1){
        int comma=tags.indexOf(",");
        offsets.addElement(tags.substring(0,comma));
        tags=tags.substring(comma+1);
        linkTargets.addElement(urls[urlsIndex]);
        urlsIndex++;
      }else if (!tags.equals("")) {
        offsets.addElement(tags);
        linkTargets.addElement(urls[urlsIndex]);
        tags="";
        break;
      }else
        break;
    }
  }
}
/**
 * Exchange sort into ascending numeric offset, swapping linkTargets in step so each pair stays
 * aligned. Example: offsets 40, 5 with targets a, b become 5, 40 with b, a. A non-numeric offset
 * stops the sort where it is.
 */
private void sortByOffset() {
  if (null==offsets || 0==offsets.size())
    return;
  try {
    for (int i=0;i<offsets.size();i++) {
      for (int l=i+1;l<offsets.size();l++) {
        Object off=offsets.elementAt(i);
        Object next=offsets.elementAt(l);
        if (Integer.parseInt(off.toString()) >
        Integer.parseInt(next.toString())) {
          Object temp=offsets.elementAt(l);
          offsets.setElementAt(offsets.elementAt(i),l);
          offsets.setElementAt(temp,i);
          temp=linkTargets.elementAt(l);
          linkTargets.setElementAt(linkTargets.elementAt(i),l);
          linkTargets.setElementAt(temp,i);
        }
      }
    }
  } catch (Exception ignore) {}
}
/**
 * Copies the startscroll comma list into scrollUrls for assignTargets.
 */
private void parseScrollUrls(Hashtable stateParams) {
  String scrollString;
  if((scrollString=(String)stateParams.get("startscroll"))!=null) {
    if(scrollString.length()>0) {
      CommaList rows=new CommaList(scrollString);
      scrollUrls=new String[rows.size()];
      for(int i=0;i<rows.size();i++) {
        scrollUrls[i]=rows.elementAt(i).toString();
      }
    }
  }
}
}
