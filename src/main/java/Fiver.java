import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Fiver is a puzzle game that is played with the objective of achieving a
 * completely black board. You can do so by moves in which a black tile is
 * changed to a white equivalent, and vice-versa.
 */

public class Fiver extends MIDlet implements CommandListener {
	private Display display = null;
	private IntroScreen introScreen = null;
	private PlayBoard playBoard = null;
	private Form helpForm = null;
	private String helpText = "The objective of "
			+ "Fiver is to convert all the white pieces "
			+ "on the board to black pieces. "
			+ "You can move between tiles by using the navigation buttons. "
			+ "You can blacken a tile by selecting the tile "
			+ "and pressing the fire button which will change "
			+ "the selected tile from White to Black, and vice-versa. "
			+ "It will also change the adjacent tiles above, below, "
			+ "to the left, and to the right of the selected tile to "
			+ "the opposite color. " + "The game ends when all the "
			+ "tiles are successfully blackened.";

	private Command exitCommand = new Command("Exit", Command.EXIT, 5);
	private Command helpCommand = new Command("Help", Command.ITEM, 2);
	private Command newGameCommand = new Command("NewGame", Command.ITEM, 1);
	/**
	 * A separate Exit command for the play board: commandAction tells commands apart by reference,
	 * so this one returns to the intro screen while exitCommand quits the application.
	 */
	private Command exitGameCommand = new Command("Exit", Command.EXIT, 3);
	private Command reloadCommand = new Command("Reload", Command.ITEM, 2);
	private Command backCommand = new Command("Back", Command.ITEM, 2);

	private List sizeList = null;
	/**
	 * Kept between games, so Reload restarts at the size last chosen; a fresh start uses 3.
	 */
	private int boardSize = 3;

	/**
	 * Instantiates Fiver
	 */

	public Fiver() {
		try {
			//Display the introduction to the Fiver game
			introScreen = new IntroScreen();
			introScreen.addCommand(exitCommand);
			introScreen.addCommand(newGameCommand);
			introScreen.addCommand(helpCommand);

			//Get the display object to the retrieve currently
			//active displayables
			display = Display.getDisplay(this);

			//Load the help screen into a form
			helpForm = new Form("Help - Fiver");
			helpForm.append(helpText);
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
		} catch (Exception ex) {

			//Display an error if one occurs
			Alert alert = new Alert("Error");
			alert.setString("Could not load application");
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
	}

	/**
	 * Called by the application manager when Fiver has started
	 */
	public void startApp() {

		//Show the user the intro screen
		try {
			if (introScreen != null) {
				display.setCurrent(introScreen);
				// Replacing the listener is harmless, so this can run again when startApp is
				// called after a pause.
				introScreen.setCommandListener(this);
			}
		} catch (Exception e) {

			//An error has occured
			Alert alert = new Alert("Error");
			alert.setString("Could not load application");
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert);
			System.gc();
		}
	}

	/**
	 * Called when user selects some command
	 * 
	 *@param c the command issued by the user
	 *@param a the associated displayable
	 */

	public void commandAction(Command c, Displayable a) {
		try {

			//-- If it's an exit command, exit the app
			if (c == exitCommand) {
				exitApp();
			}

			//--If it's the help command, display the help form
			else if (c == helpCommand) {
				display.setCurrent(helpForm);
			}

			//--If it's the new game command, allow user to choose size
			else if (c == newGameCommand) {
				// List index plus three gives the board size, so these entries must stay in
				// ascending order from 3.
				String[] items = { " 3 X 3 ", " 4 X 4 ", " 5 X 5 ", " 6 X 6 ",
						" 7 X 7 " };
				sizeList = new List("Choose one", List.IMPLICIT, items, null);
				sizeList.addCommand(backCommand);
				sizeList.setCommandListener(this);

				display.setCurrent(sizeList);
			}

			//--If it's back command, display intro screen once again
			else if (c == backCommand) {
				display.setCurrent(null);
				display.setCurrent(introScreen);
			}

			//--If user wants to abort current game, exit out of it
			else if (c == exitGameCommand) {
				// stop() only sets a flag; the old board's thread ends at its next loop check, and
				// a new game always builds a new board.
				if (playBoard != null) {
					playBoard.stop();
					playBoard = null;
				}
				display.setCurrent(introScreen);
			}

			//--If it's reload command, abort current game and start new one
			else if (c == reloadCommand) {
				if (playBoard != null) {
					playBoard.stop();
					playBoard = null;
				}
				// Uses the stored boardSize, so the reloaded game has the same size as the aborted
				// one.
				startGame();
			}

			//--Start new after user's size choice
			else if (sizeList != null) {
				int choice = sizeList.getSelectedIndex();
				// An index outside 0..4, such as -1 with nothing selected, leaves boardSize
				// unchanged.
				if (choice == 0) {
					boardSize = 3;
				} else if (choice == 1) {
					boardSize = 4;
				} else if (choice == 2) {
					boardSize = 5;
				} else if (choice == 3) {
					boardSize = 6;
				} else if (choice == 4) {
					boardSize = 7;
				}
				// Cleared so that later unmatched commands are ignored until a new size list is
				// built.
				sizeList = null;
				startGame();
			}
		} catch (Exception ex) {
			Alert alert = new Alert("Error");
			alert.setString("Could not perform your request");
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
	}

	/**
	 * Called when Fiver suddenly needs to be paused
	 */
	public void pauseApp() {
		if (playBoard != null) {
			playBoard.stop();
		}
	}

	/**
	 * Cleans up garbage and exits Fiver
	 */
	public void destroyApp(boolean unconditional) {

		//Clean up by performing best-effort deallocation
		try {
			introScreen = null;
			playBoard.stop();
			playBoard = null;
			System.gc();
		} catch (Exception e) {
			System.gc();
		}
	}

	/**
	 * Start a new game based on user's specified size
	 */
	private void startGame() {
		// A new board and thread for every game; the commands are attached before the board is
		// shown and the listener is set last.
		playBoard = new PlayBoard(boardSize);
		playBoard.addCommand(exitGameCommand);
		playBoard.addCommand(reloadCommand);
		playBoard.start();
		display.setCurrent(playBoard);
		playBoard.setCommandListener(this);
	}

	/**
	 *  Starts a clean exit of Fiver
	 */
	private void exitApp() {
		display.setCurrent(null);
		introScreen = null;
		// notifyDestroyed does not call destroyApp, so cleanup is invoked directly before
		// announcing the exit.
		destroyApp(true);
		notifyDestroyed();
		System.gc();
	}

}
