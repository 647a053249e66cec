/*
 * Keeps application-wide static state and turns page names into screens and request URLs. openPage
 * maps a page file name to a screen object, stores it in currentPage, gives it the viewer and
 * shows it. buildPageUrl writes the xml, locale and title fields into the viewer's shared
 * stateParams and hands them to buildUrl. buildUrl appends them as an escaped query string to the
 * base "url" message. The static initializer reads the timeout and the two images once, when the
 * class loads.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import mobi.calrero.MobiViewer;

public final class App {

    public static BaseScreen currentPage;

    public static Image background;
    public static Image logo;

    /**
     * Stays 90 when the "time_out" message is not a number, because the NumberFormatException is
     * caught.
     */
    public static int timeOut = 90;
    public static boolean suppressAlert = false;

    public static String pendingPage;

    static {
        // One try covers all three steps. A parse failure therefore skips both image loads and
        // leaves background and logo null, while a failed image load keeps the timeout already
        // parsed.
        try {
            String time_out = MessageBundle.getMessage("time_out");
            timeOut = Integer.parseInt(time_out);

            background = loadImage("background.png");
            logo = loadImage("mobiViewer.png");
        } catch (IOException e) {
        } catch (NumberFormatException e) { }
    }

    public static String getVersion() {
        return "MobiViewer version 1.1 Beta Build #3";
    }

    /**
     * A null page throws NullPointerException at the first equals. Four page names share
     * RecordScreen.
     */
    public static void openPage(String page, boolean preloaded, MobiViewer viewer) {

        if (page.equals("titles.mobi")) {
            currentPage = new TitlesPage();
        } else if (page.equals("mainPage1.mobi")) {
            currentPage = new MainPage1Screen(page, preloaded);
        } else if (page.equals("mainPage2.mobi")) {
            currentPage = new MainPage(page, preloaded);
        } else if (page.equals("mainPage3.mobi")) {
            currentPage = new MainPage3Screen(page, preloaded);
        } else if (page.equals("subjectsMain.mobi")) {
            currentPage = new SubjectsPage(page, preloaded);
        } else if (page.equals("categories.mobi")) {
            currentPage = new CategoryBrowser(page, preloaded);
        } else if (page.equals("names.mobi")) {
            currentPage = new NamesScreen(page, preloaded);
        } else if (page.equals("searchData.mobi")) {
            currentPage = new SearchBrowser(page, preloaded);
        } else if (page.equals("searchTitles.mobi")) {
            currentPage = new SearchTitlesPage(page, preloaded);
        } else if (page.equals("record.mobi") || page.equals("about.mobi") || page.equals("help.mobi") || page.equals("titlesDrmFormatted.mobi")) {
            currentPage = new RecordScreen(page, preloaded);
        } else if (page.equals("searchDataResults.mobi")) {
            currentPage = new SearchDataPage(page, preloaded);
        } else if (page.equals("searchTitlesResults.mobi")) {
            currentPage = new SearchTitlesScreen(page, preloaded);
        } else if (page.equals("customCategory.mobi")) {
            currentPage = new CustomCategoryPage(page, preloaded);
        } else if (page.equals("menu.mobi")) {
            currentPage = new MenuScreen();
        } else if (page.equals("bookmark.mobi")) {
            currentPage = new BookmarkPage(page);
        } else if(page.equals("bookmarks.mobi")) {
            currentPage = new BookmarkScreen(page, preloaded);
        } else {
            // Unknown names return here, so currentPage and its viewer stay as they were.
            System.err.println("No branch found for " + page);
            return;
        }

        // The viewer is set before showScreen because screens use it while showing;
        // MenuScreen.showScreen, for example, calls viewer.display.setCurrent.
        currentPage.viewer = viewer;
        currentPage.showScreen();
    }

    /**
     * Keys are not escaped, and only space, '#', '&' and ':' are escaped in values. Pair order
     * follows the Hashtable enumeration. Example: page "p.mobi" with params {q="a b&c"} gives base
     * + "/p.mobi?q=a%20b%26c", and empty params still end with '?'.
     */
    public static String buildUrl(String page, Hashtable params) {
        String base = MessageBundle.getMessage("url");
        String url = base + '/' + page;
        url += '?';
        boolean initial = true;

        for (Enumeration e = params.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            // The "next" key is skipped before the separator logic runs, so it never leaves a
            // stray '&'.
            if (key.equals("next")) {
                continue;
            }

            if (!initial) {
                url += '&';
            } else {
                initial = false;
            }

            // A value that is no String, such as a list left in params, is sent as its text.
            StringBuffer value = new StringBuffer(params.get(key).toString());
            StringBuffer buffer = new StringBuffer();

            for (int j = 0; j < value.length(); j++) {
                if (value.charAt(j) == ' ') {
                    buffer.append("%20");
                } else if (value.charAt(j) == '#') {
                    buffer.append("%23");
                } else if (value.charAt(j) == '&') {
                    buffer.append("%26");
                } else if (value.charAt(j) == ':') {
                    buffer.append("%3a");
                } else {
                    buffer.append(value.charAt(j));
                }
            }

            url += key;
            url += '=';
            url += buffer;
        }

        return url;
    }

    /**
     * With no navigator only the bundle locale is added, so titleId and version from an earlier
     * call stay in stateParams.
     */
    public static String buildPageUrl(String pageName, MobiViewer viewer) {
        // Writes into the shared viewer.stateParams, so these entries remain for later requests.
        viewer.stateParams.put("xml", "true");

        if (viewer.navigator == null) {
            String locale = MessageBundle.getMessage("locale");
            viewer.stateParams.put("locale", locale);
        } else {
            viewer.stateParams.put("titleId", viewer.navigator.bookId);
            viewer.stateParams.put("locale", viewer.navigator.locale);
            viewer.stateParams.put("version", "1");
        }

        String url = buildUrl(pageName, viewer.stateParams);
        return url;
    }

    /**
     * Asks for collection twice and then sleeps 100 ms; an interruption only cuts the pause short.
     */
    public static void collectGarbage() {
        System.gc();
        Runtime.getRuntime().gc();
        try { Thread.sleep(100); } catch (InterruptedException e) { }
    }

    private static Image loadImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }

    /**
     * Every exception, including one from ensureLoaded, is swallowed.
     */
    public static void pauseBriefly() {
        try {
            MessageBundle.ensureLoaded();
            Thread.sleep(50);
        } catch (Exception e) { }
    }

}
