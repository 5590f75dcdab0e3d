/*
 * Asks for the password at start-up and opens the main form when it matches the stored one. Login
 * is handled here; other commands, such as Exit, go to the CommandHandler. The check opens the
 * settings store, decrypts its settings and compares the pwd entry with the typed text, closing
 * the store on every path. Any failure, from an empty field to a missing store, ends in an error
 * alert that returns to this form.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PasswordForm extends Form implements CommandListener 
{
	public TextField passwordField = new TextField("TextField", "", 50, TextField.PASSWORD | TextField.SENSITIVE);

	public CommandHandler commandHandler;
	public SecureNotes secureNotes;
	public RecordManager recordManager;
	public MainForm mainForm; 
	private Alert errorAlert = new Alert("", "", null, AlertType.ERROR);
	private Alert infoAlert = new Alert("", "", null, AlertType.INFO);
  
	public static final Command loginCommand = new Command("Login", Command.OK, 1);
	public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
  
  
	public void commandAction(Command command, Displayable display) 
	{
		if(command == PasswordForm.loginCommand)
		{
			String password;

			if((password= passwordField.getString()) != null && !password.equals("")){
				try{
					if(!checkPassword()){
						errorAlert.setString("Invalid password");
						commandHandler.display.setCurrent(errorAlert, this);
						return;
					}
				}
				catch(Exception e)
				{
					// Exceptions from checkPassword, such as a missing settings store or a missing
					// pwd setting, are shown with their text.
					errorAlert.setString(e.toString());
					commandHandler.display.setCurrent(errorAlert, this);
					return;
				}
				infoAlert.setString("Password OK!");
				// The info alert shows for its 1000 ms timeout, then the main form.
				commandHandler.display.setCurrent(infoAlert, mainForm);
			}
			else
			{
				errorAlert.setString("Please enter a password");
				commandHandler.display.setCurrent(errorAlert, this);
			}
		}
		else
			CommandHandler.getInstance().dispatch( command );                                    
	}

	public PasswordForm(String title)
	{
		super(title);
	}
  	
	public PasswordForm()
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
		this.addCommand(loginCommand);
		CommandHandler.getInstance().registerTarget( loginCommand, "com.garvalor.secure.MainForm" );
		this.append(passwordField);
		passwordField.setLabel("Password");
		addCommand(exitCommand);
		CommandHandler.getInstance().registerExit( exitCommand, "MIDletExit@u2ced2k2iypvw===" );
		passwordField.setMaxSize(10);
		this.setTitle("SecureNotes");
	}
  
	public final void bindServices(){
		commandHandler = CommandHandler.getInstance();
		secureNotes = (SecureNotes)commandHandler.midlet;
		recordManager = secureNotes.recordManager;
		mainForm = secureNotes.mainForm;
	}
  
	private boolean checkPassword() throws Exception
	{
		boolean isAuthenticated = false;
		
		try {
			// open and load the settingsStore
			RecordManager.openSettingsStore("settings", false);
			recordManager.loadSettings();
	
			// Only the stored value is trimmed; the typed password must match it exactly,
			// including any spaces.
			String password = recordManager.getSetting("pwd").trim();
				 
			if(password.equals(passwordField.getString()) == true)
			{
				isAuthenticated = true;
			}
		}
		finally 
		{
			// Runs on every path, so the settings store is never left open after a check.
			RecordManager.closeSettingsStore();
		}
		return isAuthenticated;
	}

}
