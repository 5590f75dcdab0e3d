/*
 * Gives the screen for typing a new note and saving it encrypted off the event thread. It
 * registers with the shared CommandHandler, which routes Back to the name form and, after the name
 * form's OK, calls updateTitle to show the editor's note name. An undispatched Save shows the
 * progress form while a worker thread stores the text and refreshes the note list, or shows an
 * error that returns to the list. bindServices must run first, since it fills every field the
 * handlers use.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class NewNote extends TextBox implements CommandListener {

	public String noteName;
	private Alert errorAlert = new Alert("", "", null, AlertType.ERROR);
	private Alert infoAlert = new Alert("", "", null, AlertType.INFO);
	
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public static final Command backCommand = new Command("Back", Command.BACK, 1);

	public ProgressForm progressForm;
	public CommandHandler commandHandler;
	public SecureNotes secureNotes;
	public DisplayForm displayForm;
	public TextBox textBox;
	

	public NewNote(String title, String text, int maxSize, int constraints) 
	{
		super(title, text, maxSize, constraints);
		
		CommandHandler.getInstance().addAfterAction( NameForm.okCommand, 
			new CommandHandler.InvokeAble()
			{
				public final void run()    //this method will be called after the action
				{
					updateTitle();
				}
				
			}
		);
	}
	
	public NewNote()
	{
		// Allows up to 150 characters of any text; an exception from initialize is swallowed,
		// leaving the rest of the setup undone.
		this("", "", 150, TextField.ANY);
		try 
		{ 
			initialize();       
		}
		catch (Exception e) 
		{
			// initialization errors are ignored
		}
	}

	public final void initialize() throws Exception 
	{
		CommandHandler.getInstance().register(this);                    
		this.setCommandListener(this);   
		this.setTitle("New Note");
		this.setConstraints(TextField.ANY);
		addCommand(saveCommand);
		addCommand(backCommand);
		CommandHandler.getInstance().registerTarget( backCommand, "com.garvalor.secure.NameForm" );
	}

	public void commandAction(Command command, Displayable display) 
	{
		//check if command is in the registry
		if(!CommandHandler.getInstance().dispatch( command )){		
			// check if saveCommand and dispatch asynch
		
			if(command == saveCommand) {
			
				// set progressForm and run in thread
				commandHandler.display.setCurrent(progressForm);
				progressForm.setBusy();
			
				new Thread() 
				{
					public void run() 
					{
						try 
						{
							// The name is taken from the editor at save time, so the record is
							// stored under whatever name the editor holds then.
							noteName = secureNotes.editor.noteName;
							secureNotes.recordManager.addNote(noteName, textBox.getString() );

							infoAlert.setString("Encrypted and saved");
							infoAlert.setTimeout(1000);
							secureNotes.editor.textBox.setString("");
							progressForm.reset();
							displayForm.noteSaved = true;
							displayForm.refreshList();
						
						} 
						catch (Exception ex) 
						{
							// On failure the gauge is stopped as well, and the error alert gives
							// way to the note list.
							progressForm.reset();
							errorAlert.setString("Note could not be saved");
							commandHandler.display.setCurrent(errorAlert, displayForm);
						
						}
					}
				}.start();
			}
		}            
	}

	public final void updateTitle() 
	{
		noteName = secureNotes.editor.noteName;
		this.setTitle(noteName);
	}

	/**
	 * Copies references from the midlet once, so the midlet's displayForm and progressForm must
	 * exist before this is called.
	 */
	public final void bindServices() {
		commandHandler = CommandHandler.getInstance();
		secureNotes = (SecureNotes)commandHandler.midlet;
		displayForm = secureNotes.displayForm;
		textBox = this;
		progressForm = secureNotes.progressForm;
	}
}
