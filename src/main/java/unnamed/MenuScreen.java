/*
 * The main menu list. The static initializer picks the full or carrier item set once, translates
 * the keys in place and may retitle the first item. handleCommand runs a two-press exit
 * confirmation and opens items. openItem maps a selection to a page name stored under "next" in
 * the viewer's stateParams and starts the viewer on a new thread.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MenuScreen extends BaseBrowser {

    public static String[] MENU_FULL = {"bundle", "bookmarks", "license_details", "help", "about"};
    public static String[] MENU_CARRIER = {"bundle", "bookmarks", "help", "about"};

    public static String[] menuItems;
    public static boolean exitConfirmed;

    static {
        menuItems = null;
        String welcome = MessageBundle.getMessage("auto_drm");
        String carrier = MessageBundle.lookup("carrier");
        // The carrier set is used only when a "carrier" text exists and the "auto_drm" text begins
        // with it.
        if (carrier != null && welcome.startsWith(carrier)) {
            menuItems = MENU_CARRIER;
        } else {
            menuItems = MENU_FULL;
        }

        // Labels overwrite the keys inside the static arrays themselves, so from here on MENU_FULL
        // or MENU_CARRIER holds translated text.
        for (short i = 0; i < menuItems.length; i++) {
            menuItems[i] = MessageBundle.getMessage(menuItems[i]);
        }

        if (!isAutoDrm(MessageBundle.getMessage("auto_drm"))) {
            menuItems[0] = MessageBundle.getMessage("app_title");
        }
        
        exitConfirmed = false;
    }

    public MenuScreen() {
        hasTitle = false;
    }

    public final void handleCommand(int command) {
        // Commands are dropped while one is in progress. A successful item open leaves commandBusy
        // set.
        if (commandBusy) return;
        commandBusy = true;

        // A first exit press only sets exitConfirmed and screen.busy and redraws; a second press
        // while busy quits. Command 17 undoes the first press.
        if (command == 13 || command == 18) {
            if (screen.busy) {
                viewer.quit();
            } else {
                exitConfirmed = true;
                screen.busy = true;
                clearBusy();
                refresh();
                screen.repaintNow();
                commandBusy = false;
            }
        } else if (command == 0) {
            openItem(screen.selectedIndex);
        } else if (command == 17) {
            screen.busy = false;
            exitConfirmed = false;
            commandBusy = false;
            reset();
            addExitCommand();
            screen.repaintNow();
        } else {
            super.handleCommand(command);
        }
    }

    public final void openItem(int selection) {
        viewer.prepareLoad();

        // the carrier menu has no license entry, so later items shift by one
        if (menuItems.length == 4 && selection > 1) {
            selection += 1;
        }

        switch(selection) {
            case 0:
                viewer.stateParams.put("next", "titles.mobi");
                break;
            case 1:
                BookmarkScreen.resetPageIndex();
                viewer.stateParams.put("next", "bookmarks.mobi");
                break;
            case 2:
                viewer.stateParams.put("next", "titlesDrmFormatted.mobi");
                break;
            case 3:
                viewer.stateParams.put("next", "help.mobi");
                break;
            case 4:
                viewer.stateParams.put("next", "about.mobi");
                break;
            // An index outside 0 to 4 unlocks commands and returns without loading.
            default:
                commandBusy = false;
                screen.resetFontSize();
                return;
        }

        // App.buildUrl skips the "next" entry, so it never appears in a query built from
        // stateParams.
        Thread loader = new Thread(viewer);
        loader.start();
    }

    private void addExitCommand() {
        exitCommand = new Command(MessageBundle.getMessage("exit"), Command.EXIT, 13);
        screen.addCommand(backCommand);
        screen.addCommand(exitCommand);
    }

    /**
     * Needs viewer set first, as App.openPage does.
     */
    public final void showScreen() {
        screen = new ListScreen(menuItems, this);
        screen.name = MessageBundle.getMessage("exit_confirm");
        addExitCommand();
        screen.setCommandListener(this);
        viewer.display.setCurrent(screen);
    }

    public final String getPageName() {
        return "menu.mobi";
    }

}
