package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class CategoryBrowser
    extends BaseBrowser
    implements Runnable
{
    public static int page=0;
    public static Vector categoryIds=null, names;
    public boolean showingRecords=false;
    public static String subjectId;
    public static String nextUrl;
    public static boolean byName=false;

    public CategoryBrowser(String pageT, boolean isTop)
    {
        name=pageT;
        topLevel=isTop;
    }
    
    public int getPage()
    {
        return CategoryBrowser.page;
    }

    public void run()
    {
        if(!topLevel)
        {   
            // Every fresh load starts at the first page. page is static and shared by all
            // instances.
            CategoryBrowser.page=0;    

            String url=App.buildPageUrl(getCategoriesFile(), viewer);

            ResultParser rp=new ResultParser();
            Hashtable data=null;
            try
            {
                data=rp.parseFields(url, new String[]{"categories", "ids", "names", "footnote"});
            }
            catch(Exception e)
            {
                showError(e);
                return;
            }


            if(data!=null && data.size()!=0)
            {
                viewer.params=data;
            }
    
            // The server returned records instead of categories. showList then starts the viewer
            // rather than building a list.
            if(viewer.params.get("data")!=null)
            {
                viewer.params.put("next","record.mobi");
                viewer.reload();
                showingRecords=true;
                return;
            }
         
            this.categoryIds=(Vector)data.remove("ids");
        
            // If neither key is present, names keeps its earlier static value.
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
    
    public void onCommand(int com)
    {
        // Only one command is processed until handled is reset.
        if(handled)
            return;
        
        handled=true;
    
        if(com==0)
        {   
            loadPage(screen.selectedIndex);
        }
        else
        {
            super.onCommand(com);
        }
    }
    
    public void loadPage(int sel)
    {
        // A full page of ten items means slot 9 is the "More" entry. Selecting it advances the
        // page and reloads the category list.
        if((screen.getItemCount()==10) && sel==9)
        {
            //More
            page++;
            viewer.loadUrl(getCategoriesFile());
            return;
        }
        
        // A selection past the list end is ignored. handled is reset so the next command is still
        // processed.
        if(sel>=screen.getItemCount())
        {
            handled=false;
            screen.resetFontSize();
            return;
        }
    
        // Each page shows nine entries, because the tenth slot is "More". For example, page 2 with
        // sel 3 gives index 2*9+3 = 21.
        int index=sel+page*(10-1);
    
        if(subjectId!=null)
        {
            viewer.params.put("subjectId", subjectId);
        }
        
        if(byName)
        {
            // A by-name lookup drops any stale categoryId from an earlier selection.
            viewer.params.remove("categoryId");
            viewer.params.put("nameId", categoryIds.elementAt(index));
        }
        else
        {
            viewer.params.put("categoryId", categoryIds.elementAt(index));
        }
        viewer.params.put("next", nextUrl);
        // The paging state from the previous listing is cleared before loading the chosen entry.
        viewer.params.remove("iteration");
        viewer.params.remove("listSize");
        viewer.params.remove("recordsLeft");
        viewer.params.remove("breadCrumb");  
        
        Thread th=new Thread(viewer);
        th.start();
    }

    public String getCategoriesFile()
    {
        return "categories.mobi";
    }

    public void showList()
    {
        if(!isReady(this))
            showError(new ErrorMessage(11));
        
        if(loading)
            return;
    
        if(showingRecords)
        {
            //Records were returned instead of categories, so load them
            Thread th=new Thread(viewer);
            th.start();
            return;
        }
        
        String pageItems[]=pageItems(names, page);
        ListScreen ls=new ListScreen(pageItems, this);
        this.screen=ls;
        ((Displayable)screen).addCommand(this.okCommand);
        ((Displayable)screen).addCommand(this.backCommand);
        ((Displayable)screen).setCommandListener(this);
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
