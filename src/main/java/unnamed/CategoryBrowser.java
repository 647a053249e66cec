/*
 * Fetches a category list from the server, shows it one page at a time in a ListScreen, and passes
 * the chosen entry's id on to the viewer. showScreen calls run under a timeout, so the parse in
 * run fills the static ids, names, nextUrl and subjectId that showScreen and loadPage read later,
 * and these statics are shared by every instance. When the parse returns records instead of
 * categories, control goes straight to the viewer thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class CategoryBrowser
    extends BaseBrowser
    implements Runnable
{
    /**
     * Zero-based page index, reset to 0 by each fetch in run.
     */
    public static int page=0;
    public static Vector categoryIds=null, names;
    public boolean showingRecords=false;
    public static String subjectId;
    public static String nextUrl;
    public static boolean byName=false;

    public CategoryBrowser(String pageT, boolean isTop)
    {
        pageName=pageT;
        // When true, run skips the fetch and leaves the static lists as they are.
        loading=isTop;
    }
    
    public int getPage()
    {
        return CategoryBrowser.page;
    }

    public void run()
    {
        if(!loading)
        {   
            CategoryBrowser.page=0;    

            String url=App.buildPageUrl(getCategoriesFile(), viewer);

            ResultParser rp=new ResultParser();
            Hashtable data=null;
            try
            {
                data=rp.parse(url, new String[]{"categories", "ids", "names", "footnote"});
            }
            catch(Exception e)
            {
                showError(e);
                return;
            }


            if(data!=null && data.size()!=0)
            {
                // The parsed table becomes the viewer's state, so the removals below also strip
                // ids and names from that state.
                viewer.stateParams=data;
            }
    
            // A "data" entry means records came back, and showScreen then starts the viewer
            // instead of building the list.
            if(viewer.stateParams.get("data")!=null)
            {
                viewer.stateParams.put("next","record.mobi");
                viewer.prepareLoad();
                showingRecords=true;
                return;
            }
         
            this.categoryIds=(Vector)data.remove("ids");
        
            // "names" wins over "categories", and byName later decides whether loadPage sends
            // nameId or categoryId.
            if(data.containsKey("names"))
            {
                //by name
                this.names=(Vector)data.remove("names");
                byName=true;
            }
            else if(data.containsKey("categories"))
            {
                //by category
                this.names=(Vector)data.remove("categories");
                byName=false;
            }
    
            nextUrl=data.get("next").toString();
            if(data.get("categoryId")!=null)
                data.get("categoryId").toString(); //current category id
        
            if(data.get("subjectId")!=null)
                subjectId=data.get("subjectId").toString();
            else
                subjectId=null;
        }
    }
    
    public void handleCommand(int com)
    {
        // Only one command is processed until commandBusy is reset.
        if(commandBusy)
            return;
        
        commandBusy=true;
    
        if(com==0)
        {   
            loadPage(screen.selectedIndex);
        }
        else
        {
            super.handleCommand(com);
        }
    }
    
    public void loadPage(int sel)
    {
        // On a full screen of ten rows the last row is More, which advances the page and reloads
        // this list.
        if((screen.getItemCount()==10) && sel==9)
        {
            //More
            page++;
            viewer.showPage(getCategoriesFile());
            return;
        }
        
        // A selection past the list end is ignored. commandBusy is reset so the next command is still
        // processed.
        if(sel>=screen.getItemCount())
        {
            commandBusy=false;
            screen.resetFontSize();
            return;
        }
    
        // Each page holds nine real entries, so page 2, row 3 gives index 21 in categoryIds.
        int index=sel+page*(10-1);
    
        if(subjectId!=null)
        {
            viewer.stateParams.put("subjectId", subjectId);
        }
        
        if(byName)
        {
            // Drops any earlier categoryId so that only the name id is sent.
            viewer.stateParams.remove("categoryId");
            viewer.stateParams.put("nameId", categoryIds.elementAt(index));
        }
        else
        {
            viewer.stateParams.put("categoryId", categoryIds.elementAt(index));
        }
        viewer.stateParams.put("next", nextUrl);
        // These keys are removed so the viewer's next load starts without them.
        viewer.stateParams.remove("iteration");
        viewer.stateParams.remove("listSize");
        viewer.stateParams.remove("recordsLeft");
        viewer.stateParams.remove("breadCrumb");  
        
        Thread th=new Thread(viewer);
        th.start();
    }

    public String getCategoriesFile()
    {
        return "categories.mobi";
    }

    public void showScreen()
    {
        // A timeout is reported as error code 11, and any error that has been shown stops the
        // screen from being built.
        if(!runWithTimeout(this))
            showError(new ErrorCodeException(11));
        
        if(errorShown)
            return;
    
        if(showingRecords)
        {
            //Records were returned instead of categories, so load them
            Thread th=new Thread(viewer);
            th.start();
            return;
        }
        
        String pageItems[]=pageOf(names, page);
        ListScreen ls=new ListScreen(pageItems, this);
        this.screen=ls;
        screen.addCommand(this.okCommand);
        screen.addCommand(this.backCommand);
        screen.setCommandListener(this);
        viewer.display.setCurrent(screen);
    }
    
    public void previousPage()
    {
        page--;
    }
    
    public void nextPage()
    {
        page++;
    }
}
