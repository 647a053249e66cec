package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A BaseScreen page that shows its rows on a ListScreen with LCDUI commands. A command's priority
 * is the code that handleCommand runs.
 */
public abstract class BaseBrowser extends BaseScreen {

	public ListScreen screen;

	/** The list shows a title bar; the menu page clears this. */
	public boolean hasTitle = true;

	public Command okCommand = new Command(submitLabel, Command.OK, 0);

	public Command backCommand = new Command(backLabel, Command.BACK, 5);

	public Command homeCommand = new Command(titleHomeLabel, Command.SCREEN, 10);

	public Command titleCommand = new Command("title", Command.SCREEN, 12);

	public Command exitCommand;

	private Command noCommand;

	public void commandAction(Command command, Displayable displayable) {
		handleCommand(command.getPriority());
	}

	/** A row chosen on the list runs the page's command 0. */
	public void onCommand(int index) {
		handleCommand(0);
	}

	public String getPageName() {
		return pageName;
	}

	/** Shows the message in an alert that goes on to next when dismissed. */
	public final void showAlert(String message, String title, Displayable next) {
		Alert alert = new Alert(title, message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		viewer.display.setCurrent(alert, next);
	}

	/** While a prompt asks, "No" (command 17) stands in place of back. */
	public final void refresh() {
		noCommand = new Command("No", Command.BACK, 17);
		screen.removeCommand(backCommand);
		screen.addCommand(noCommand);
	}

	/** Takes the prompt's commands and the exit command off the list, to be added again. */
	public final void reset() {
		if (noCommand != null) {
			screen.removeCommand(noCommand);
		}
		if (exitCommand != null) {
			screen.removeCommand(exitCommand);
		}
		screen.removeCommand(backCommand);
	}

	/** True when the key is set: MessageBundle gives "???auto_drm???" for a missing one. */
	public static boolean isAutoDrm(String key) {
		return key != null && !key.equals("???auto_drm???");
	}
}
