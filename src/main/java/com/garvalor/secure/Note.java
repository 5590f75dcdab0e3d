/*
 * Shows an existing note for reading and editing, and saves or deletes it in the background. After
 * the list's Open command the handler calls loadNote, which copies the selected record id and name
 * from the list and decrypts the record into this box on a worker thread. Save and Delete reuse
 * that id and name; Delete first asks through a confirmation alert whose Yes and No come back to
 * commandAction. Each background job shows the progress form, stops its gauge on success or
 * failure, and reports errors with an alert that leads back to the list.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class Note extends TextBox implements CommandListener 
{
	public static final Command backCommand = new Command("Back", Command.BACK, 1);
	public static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 2);
	public static final Command editCommand = new Command("Edit", Command.SCREEN, 1);
	public static final Command yesCommand = new Command("Yes", Command.OK, 1);
	public static final Command noCommand = new Command("No", Command.CANCEL, 2);
  
	  
	public Command pendingCommand;
	private boolean deleteConfirmed = false;
	private Alert errorAlert = new Alert("", "", null, AlertType.ERROR);
	private Alert infoAlert = new Alert("", "", null, AlertType.INFO);
	private Alert confirmAlert = new Alert("", "", null, AlertType.CONFIRMATION);
	private int recordId;
	private String noteName;
  
	public CommandHandler commandHandler;
	public SecureNotes secureNotes;
	public RecordManager recordManager;
	public DisplayForm displayForm;
	public ProgressForm progressForm;
    public TextBox textBox;
  	

	public Note(String title, String text, int maxSize, int constraints) 
	{
		super(title, text, maxSize, constraints);
		
		CommandHandler.getInstance().addAfterAction( DisplayForm.openCommand, 
			new CommandHandler.InvokeAble()
			{
				public final void run()    //this method will be called after the action
				{
					loadNote();
				}
			}
		);
	}

	/**
	 * Delete and its confirmation span two calls: Delete stores pendingCommand and shows the
	 * alert; a later Yes sets deleteConfirmed and, being neither Delete nor Save, reaches the
	 * delete branch in that same call. Back loses Save before dispatch sends it to the list.
	 */
	public void commandAction(Command command, Displayable display) 
	{		
		if (command == Note.backCommand){ 
			// remove save command
			this.removeCommand(saveCommand);
		}
			
		// dispatch registered commands
		if(!CommandHandler.getInstance().dispatch( command ))
		{
			//check if yesCommand and update deleteConfirmed flag
			if(command == yesCommand)
				deleteConfirmed = true;
			else if(command == noCommand){
				deleteConfirmed = false;
				commandHandler.display.setCurrent(this);
			}
		

			// check if deleteCommand and show confirmAlert
			if(command == deleteCommand){
				pendingCommand = command;
				confirmAlert.setString("Delete?");
				commandHandler.showAlert(confirmAlert, this);
				// Returns so nothing else runs until Yes or No arrives from the alert.
				return;
			}
			
			// check if saveCommand and dispatch asynch
			if(command == saveCommand) {
				progressForm.setBusy();
				commandHandler.display.setCurrent(progressForm);
	
				new Thread(){
					public void run(){
						
						// remove save command
						textBox.removeCommand(saveCommand);
						
						try {
			  				// recordId and noteName are the values loadNote copied from the list,
			  				// so the record keeps its name and only its text is replaced.
			  				recordManager.updateNote(recordId, noteName, textBox.getString() );
							infoAlert.setString("Encrypted and saved");
							progressForm.reset();
							displayForm.noteSaved = true;
							displayForm.refreshList();
						}
						catch (Exception e) {
							progressForm.reset();
							errorAlert.setString(e.toString());
							commandHandler.display.setCurrent(errorAlert, displayForm);
						}
					}
				}.start();
			}
			
			// check if delete-pendingCommand, check deleteConfirmed flag
					// if deleteConfirmed is true delete the record and reset the flag
			else if (pendingCommand == deleteCommand && deleteConfirmed){
				// Cleared first, so a later command while pendingCommand is still Delete does not
				// delete again.
				deleteConfirmed = false;

				progressForm.setBusy();
				commandHandler.display.setCurrent(progressForm);

				new Thread(){
					public void run(){
						//remove save command
						textBox.removeCommand(saveCommand);						
 				
						try {
							// deleteNote is static and works on the shared note store, removing
							// the record that loadNote loaded.
							RecordManager.deleteNote(recordId);
							progressForm.reset();
							displayForm.noteDeleted = true;
							displayForm.refreshList();
						}
						catch (Exception e) {
							progressForm.reset();
							errorAlert.setString(e.toString());
							commandHandler.display.setCurrent(errorAlert, secureNotes.displayForm);
						}
	  	 					
	   				}
				}.start();
			} 
			else if(command == editCommand)
			{
				showSaveMode();
			}
		}
	}
  	
	
	public Note()
	{
		this("", "", 150, TextField.ANY);
		try { 
			initialize();        
		}
		catch (Exception e) {
            // initialization errors are ignored
		}
	}
  	
	public final void initialize() throws Exception 
	{
		textBox = this;
		// Both alerts dismiss themselves after 1000 ms.
		infoAlert.setTimeout(1000);
		errorAlert.setTimeout(1000);
		confirmAlert.addCommand(yesCommand);
		confirmAlert.addCommand(noCommand);
		// With this as listener, Yes and No pressed on the alert reach commandAction here.
		confirmAlert.setCommandListener(this);
		CommandHandler.getInstance().register(this);
		this.setCommandListener(this);
        addCommand(backCommand);
        addCommand(deleteCommand);
		CommandHandler.getInstance().registerTarget( backCommand, "com.garvalor.secure.DisplayForm" );			
		
		//default the constraints
		this.setConstraints(TextField.ANY);
	}
  	
	public final void bindServices(){
		commandHandler = CommandHandler.getInstance();
		secureNotes = (SecureNotes)commandHandler.midlet;
		recordManager = secureNotes.recordManager;
		displayForm = secureNotes.displayForm;
		progressForm = secureNotes.progressForm;
	}
  	
	/**
	 * Runs after the list's Open action; the thread reads the list's selection when it starts, so
	 * that selection must already be set.
	 */
	public final void loadNote() 
	{
		progressForm.setBusy();
		commandHandler.display.setCurrent(progressForm);

		new Thread()
		{
			// Always true, so readNote decrypts the stored text.
			public boolean decrypt = true;
			public void run() 
			{
   				// add save command
				textBox.addCommand(saveCommand);

				// load the data 
				recordId = displayForm.selectedRecordId;
				noteName = displayForm.selectedName;
				try {
					String data = recordManager.readNote(recordId, decrypt); 
					textBox.setTitle(noteName);
					textBox.setString(data);
					progressForm.reset();
					commandHandler.display.setCurrent(textBox);
				}
				catch (Exception e) {
					progressForm.reset();
					errorAlert.setString(e.toString());
					commandHandler.display.setCurrent(errorAlert, displayForm);
				}
			}
		}.start();
			
	}
	
	private void showSaveMode(){
		removeCommand(editCommand);
		addCommand(saveCommand);
	}
}
