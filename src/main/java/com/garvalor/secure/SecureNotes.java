/*
 * MIDlet entry point. The first startApp builds every screen and the RecordManager, binds them to
 * one another through the CommandHandler singleton, opens the notes store and shows the first
 * screen. firstScreen chooses registration, password setup or login from which record stores exist
 * and from the trial count. destroyApp, also called by dispatch on Exit, closes all three stores.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SecureNotes extends MIDlet 
{
	public RecordManager recordManager;
	public ProgressForm progressForm;
	public RegistrationForm registrationForm;
	public ChangePasswordForm changePasswordForm;
	public PasswordForm passwordForm;
	public MainForm mainForm;
	public DisplayForm displayForm;
	public NameForm nameForm;
	public NewNote editor;
	public Note note;

	public void startApp() 
	{
		// resumed after pauseApp: the screens are there
		if (recordManager != null)
			return;

		CommandHandler commandHandler = CommandHandler.getInstance();
		// midlet must be set before any bindServices call, because each of them reads it back from
		// the singleton.
		commandHandler.midlet = this;
		commandHandler.display = Display.getDisplay(this);

		try 
		{
			recordManager = new RecordManager();
			progressForm = new ProgressForm();
			registrationForm = new RegistrationForm();
			changePasswordForm = new ChangePasswordForm();
			passwordForm = new PasswordForm();
			mainForm = new MainForm();
			displayForm = new DisplayForm();
			nameForm = new NameForm();
			editor = new NewNote();
			note = new Note();

			// Binding runs only after every screen exists, because it copies screen references
			// such as mainForm and editor from this MIDlet.
			recordManager.bindServices();
			registrationForm.bindServices();
			changePasswordForm.bindServices();
			passwordForm.bindServices();
			displayForm.bindServices();
			nameForm.bindServices();
			editor.bindServices();
			note.bindServices();

			recordManager.openStore("notes");
			commandHandler.display.setCurrent(firstScreen());
		}
		catch (Exception e) 
		{
			// Any failure during startup leaves only this alert on screen.
			commandHandler.display.setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR));
		}
	}

	public void pauseApp() 
	{
	}

	public void destroyApp(boolean unconditional) 
	{
		RecordManager.closeStore();
		RecordManager.closeSettingsStore();
		RecordManager.closeTrialStore();
	}

	/**
	 * Counts a start in trial, then chooses the screen the licence and the
	 * stored password lead to.
	 */
	private Displayable firstScreen() throws Exception
	{
		if (!isRegistered())
		{
			int usedTrials = 0;
			try {
				usedTrials = recordManager.getTrialUsed();
			}
			catch (RecordStoreNotFoundException e) {
				// the trial was never used
			}
			// A count of 0 means the trial was never begun and 5 or more means it is spent, so
			// only counts 1 to 4 pass and each such start is counted. After registering at start
			// one, starts two to five go on and start six shows the registration form.
			if (usedTrials == 0 || usedTrials >= 5)
				return registrationForm;
			recordManager.registerTrial("123456-78-123456-7", "12345");
		}

		if (!hasPassword())
			return changePasswordForm;
		return passwordForm;
	}

	private boolean isRegistered() throws Exception
	{
		try {
			RecordManager.openTrialStore("registration", false);
		}
		catch (RecordStoreNotFoundException e) {
			return false;
		}
		RecordManager.closeTrialStore();
		return true;
	}

	private boolean hasPassword() throws Exception
	{
		try {
			RecordManager.openSettingsStore("settings", false);
		}
		catch (RecordStoreNotFoundException e) {
			return false;
		}
		try {
			recordManager.loadSettings();
			return recordManager.getSetting("pwd") != null;
		}
		finally {
			RecordManager.closeSettingsStore();
		}
	}
}
