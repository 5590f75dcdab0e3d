/*
 * Screen for setting the password. Save rejects an empty entry with an error alert; otherwise it
 * stores the text as the pwd setting in the settings record store, creating the store if needed,
 * and shows the folder list behind a short info alert. Every other command goes to CommandHandler,
 * where Exit ends the MIDlet. bindServices must run after SecureNotes has built all its screens,
 * because it copies mainForm and recordManager from it.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ChangePasswordForm extends Form implements CommandListener 
{
	public TextField passwordField = new TextField("TextField", "", 50, TextField.PASSWORD | TextField.SENSITIVE);

	public CommandHandler commandHandler;
	public SecureNotes secureNotes;
	public RecordManager recordManager;
	public MainForm mainForm;
	private Alert errorAlert = new Alert("", "", null, AlertType.ERROR);
	private Alert infoAlert = new Alert("", "", null, AlertType.INFO);

	public static final Command saveCommand = new Command("Save", Command.OK, 1);
	public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);

	public void commandAction(Command command, Displayable display) 
	{
		if(command == saveCommand)
		{
			String password = passwordField.getString();

			if(password == null || password.equals(""))
			{
				errorAlert.setString("Please enter a password");
				commandHandler.display.setCurrent(errorAlert, this);
				return;
			}
			try {
				// store the password encrypted in the settingsStore
				RecordManager.openSettingsStore("settings", true);
				recordManager.putSetting("pwd", password);
				recordManager.saveSettings();
				infoAlert.setString("Password saved");
				commandHandler.display.setCurrent(infoAlert, mainForm);
			}
			catch(Exception e)
			{
				errorAlert.setString(e.toString());
				commandHandler.display.setCurrent(errorAlert, this);
			}
			finally 
			{
				// Because this is in finally, every Save ends with a close call, even when opening
				// the store fails.
				RecordManager.closeSettingsStore();
			}
		}
		else
			CommandHandler.getInstance().dispatch( command );
	}

	public ChangePasswordForm(String title)
	{
		super(title);
	}

	public ChangePasswordForm()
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
		this.append(passwordField);
		passwordField.setLabel("New password");
		// Caps input at 10 characters, below the 50 given when the field was constructed.
		passwordField.setMaxSize(10);
		addCommand(saveCommand);
		addCommand(exitCommand);
		// Marks Exit as an exit command so that dispatch ends the MIDlet; dispatch only checks
		// that the key is present and never reads the name string.
		CommandHandler.getInstance().registerExit( exitCommand, "MIDletExit@u2ced2k2iypvw===" );
		this.setTitle("Set Password");
	}

	public final void bindServices(){
		commandHandler = CommandHandler.getInstance();
		secureNotes = (SecureNotes)commandHandler.midlet;
		recordManager = secureNotes.recordManager;
		mainForm = secureNotes.mainForm;
	}
}
