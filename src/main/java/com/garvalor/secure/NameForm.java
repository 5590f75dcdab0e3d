/*
 * Asks for the name of a new note. OK trims the input, rejects an empty result with an error
 * alert, and otherwise hands the name to the editor before dispatching to NewNote; Back returns to
 * DisplayForm. secureNotes is set by bindServices, which must run after SecureNotes has built the
 * editor.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameForm extends Form implements CommandListener 
{
	public TextField nameField = new TextField("TextField", "", 50, TextField.ANY);

	public CommandHandler commandHandler;
	public SecureNotes secureNotes;
	private Alert errorAlert = new Alert("", "", null, AlertType.ERROR);

	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 1);

	public void commandAction(Command command, Displayable display) 
	{
		if (command == okCommand)
		{
			// Trimming makes an entry of only spaces count as empty and turns " Shopping " into
			// "Shopping".
			String name = nameField.getString().trim();
			if (name.equals(""))
			{
				errorAlert.setString("Please enter a name");
				commandHandler.display.setCurrent(errorAlert, this);
				return;
			}
			// The name is written into the editor before dispatch switches to NewNote.
			secureNotes.editor.noteName = name;
		}
		CommandHandler.getInstance().dispatch( command );
	}

	public NameForm(String title)
	{
		super(title);
	}

	public NameForm()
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
		errorAlert.setTimeout(1000);
		CommandHandler.getInstance().register(this);
		this.setCommandListener(this);
		this.append(nameField);
		nameField.setLabel("Name");
		addCommand(okCommand);
		CommandHandler.getInstance().registerTarget( okCommand, "com.garvalor.secure.NewNote" );
		addCommand(backCommand);
		CommandHandler.getInstance().registerTarget( backCommand, "com.garvalor.secure.DisplayForm" );
		this.setTitle("New Note");
	}

	public final void bindServices(){
		commandHandler = CommandHandler.getInstance();
		secureNotes = (SecureNotes)commandHandler.midlet;
	}
}
