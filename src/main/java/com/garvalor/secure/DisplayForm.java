/*
 * Note list of one folder. MainForm's Open shows it, and then the after-action registered in the
 * constructor runs refreshList to reload the names and the name-to-record-id map. Open records the
 * chosen name and id and dispatches to Note, New goes to NameForm and Back goes to MainForm.
 * noteSaved and noteDeleted choose the message of the next refresh, which clears them.
 */
package com.garvalor.secure;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class DisplayForm extends List implements CommandListener 
{
	public static final Command openCommand = new Command("Open", Command.ITEM, 1);
	public static final Command newCommand = new Command("New", Command.SCREEN, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 1);

	public String selectedName;
	public int selectedRecordId;
	public boolean noteSaved = false;
	public boolean noteDeleted = false;
	private Hashtable indexMap;
	private Alert errorAlert = new Alert("", "", null, AlertType.ERROR);
	private Alert infoAlert = new Alert("", "", null, AlertType.INFO);

	public CommandHandler commandHandler;
	public SecureNotes secureNotes;
	public RecordManager recordManager;

	public void commandAction(Command command, Displayable display) 
	{
		if (command == openCommand)
		{
			int i = getSelectedIndex();
			// an empty list has nothing to open
			if (i < 0)
				return;
			selectedName = getString(i);
			// indexMap comes from the last refreshList, so the lookup relies on the shown names
			// and the map coming from the same load.
			selectedRecordId = ((Integer) indexMap.get(selectedName)).intValue();
		}
		CommandHandler.getInstance().dispatch( command );
	}

	public DisplayForm(String title)
	{
		super(title, List.IMPLICIT);

		// Keyed by MainForm's own Open command object, which is distinct from
		// DisplayForm.openCommand, so opening a note does not refresh this list; the refresh runs
		// after dispatch has made this list current.
		CommandHandler.getInstance().addAfterAction( MainForm.openCommand, 
			new CommandHandler.InvokeAble()
			{
				public final void run()    //this method will be called after the action
				{
					refreshList();
				}
			}
		);
	}

	public DisplayForm()
	{
		this("");
		try { 
			initialize();        
		}
		catch (Exception e) {
			// initialization errors are ignored
		}
	}

	public final void initialize() throws Exception 
	{
		infoAlert.setTimeout(1000);
		errorAlert.setTimeout(1000);
		CommandHandler.getInstance().register(this);
		this.setCommandListener(this);
		setSelectCommand(openCommand);
		addCommand(openCommand);
		// Targets are class names because CommandHandler stores each registered screen under its
		// getClass().getName().
		CommandHandler.getInstance().registerTarget( openCommand, "com.garvalor.secure.Note" );
		addCommand(newCommand);
		CommandHandler.getInstance().registerTarget( newCommand, "com.garvalor.secure.NameForm" );
		addCommand(backCommand);
		CommandHandler.getInstance().registerTarget( backCommand, "com.garvalor.secure.MainForm" );
	}

	public final void bindServices(){
		commandHandler = CommandHandler.getInstance();
		secureNotes = (SecureNotes)commandHandler.midlet;
		recordManager = secureNotes.recordManager;
	}

	/**
	 * Reloads the note names of the selected folder and shows them, with a
	 * message when a note was just saved or deleted.
	 */
	public final void refreshList()
	{
		// The list is cleared first, so after a load error it stays empty rather than showing the
		// previous folder's names.
		deleteAll();
		try {
			indexMap = recordManager.loadIndex();
			String[] names = recordManager.getNames();
			for (int i = 0; names != null && i < names.length; i++)
				append(names[i], null);
		}
		catch (Exception e) {
			errorAlert.setString(e.toString());
			commandHandler.display.setCurrent(errorAlert, this);
			return;
		}

		if (noteSaved || noteDeleted)
		{
			infoAlert.setString(noteSaved ? "Note saved" : "Note deleted");
			noteSaved = false;
			noteDeleted = false;
			// showAlert goes through callSerially so the alert appears after this list, which
			// dispatch has already asked to show.
			commandHandler.showAlert(infoAlert, this);
		}
		else
			commandHandler.display.setCurrent(this);
	}
}
