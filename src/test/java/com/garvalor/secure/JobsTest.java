/*
 * End-to-end tests, each starting a new emulated phone through Phone and walking through the
 * screens as a user would: registration and trial, password setup and login, folders, and
 * creating, opening, editing and deleting notes. The helpers chain screens by firing a command and
 * then waiting until the expected screen class is current, so each step depends on the previous
 * screen having been shown. Records are read straight from the record stores to check that neither
 * note text nor the password is kept in plain text.
 */
package com.garvalor.secure;

import com.garvalor.crypto.CryptoEngine;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static com.garvalor.secure.Phone.*;
import static org.junit.Assert.*;

/**
 * One test a job, SecureNotes started in MicroEmulator and driven through
 * its screens.
 */
public class JobsTest 
{
	/** A stored record; the store stays open, as SecureNotes may hold it open too. */
	private static String record(String store, int id) throws Exception
	{
		// Each test starts from an empty in-memory store, so id 1 is the first record written.
		return new String(RecordStore.openRecordStore(store, false).getRecord(id));
	}

	private static DisplayForm openFolder(MainForm mainForm, int folder) throws Exception
	{
		// Index 0 is Personal, 1 is Business and 2 is Passwords, in MainForm's order.
		mainForm.setSelectedIndex(folder, true);
		fire(mainForm, MainForm.openCommand);
		// MainForm's Open shows DisplayForm, and its after-action reloads that folder's notes.
		return (DisplayForm) waitFor(DisplayForm.class);
	}

	private static DisplayForm newNote(DisplayForm displayForm, String name, String text) throws Exception
	{
		fire(displayForm, DisplayForm.newCommand);
		NameForm nameForm = (NameForm) waitFor(NameForm.class);
		nameForm.nameField.setString(name);
		fire(nameForm, NameForm.okCommand);
		NewNote editor = (NewNote) waitFor(NewNote.class);
		editor.setString(text);
		fire(editor, NewNote.saveCommand);
		// The alert is awaited first because the list only becomes current after it.
		waitForAlert("Note saved");
		return (DisplayForm) waitFor(DisplayForm.class);
	}

	private static Note openNote(DisplayForm displayForm, String name) throws Exception
	{
		// With duplicate names, the last match stays selected.
		for (int i = 0; i < displayForm.size(); i++)
			if (displayForm.getString(i).equals(name))
				displayForm.setSelectedIndex(i, true);
		fire(displayForm, DisplayForm.openCommand);
		Note note = (Note) waitFor(Note.class);
		// The note screen's title is the note name, which confirms that the right note opened.
		assertEquals(name, note.getTitle());
		return note;
	}

	private static String[] names(DisplayForm displayForm)
	{
		String[] names = new String[displayForm.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = displayForm.getString(i);
		return names;
	}

	@Test
	public void job1_firstScreenFollowsLicenceThenPassword() throws Exception
	{
		// A new phone has no registration store, so the licence screen comes first.
		SecureNotes secureNotes = newPhone();
		assertSame(secureNotes.registrationForm, waitFor(RegistrationForm.class));
		register(secureNotes, TRIAL_IMEI, "12345");
		waitFor(ChangePasswordForm.class);
		exit(ChangePasswordForm.exitCommand);

		// in trial, no password yet
		secureNotes = restart();
		ChangePasswordForm form = (ChangePasswordForm) waitFor(ChangePasswordForm.class);
		form.passwordField.setString("secret");
		fire(form, ChangePasswordForm.saveCommand);
		waitFor(MainForm.class);
		exit(MainForm.exitCommand);

		restart();
		waitFor(PasswordForm.class);
	}

	@Test
	public void job2_trialRegistrationOnce() throws Exception
	{
		SecureNotes secureNotes = newPhone();
		register(secureNotes, TRIAL_IMEI, "12345");
		// The first trial registration reports four of five starts left.
		waitForAlert("4 trials remaining");
		waitFor(ChangePasswordForm.class);

		// A second trial registration on the same phone is refused.
		register(secureNotes, TRIAL_IMEI, "12345");
		waitForAlert("already used the trial");
	}

	@Test
	public void job3_fullRegistrationRefusesForeignCode() throws Exception
	{
		SecureNotes secureNotes = newPhone();
		// A code that does not match this IMEI fails and is not kept, so the next start shows
		// registration again.
		register(secureNotes, "111111-11-111111-1", "42");
		waitForAlert("Registration failed!");
		waitFor(RegistrationForm.class);
		exit(RegistrationForm.exitCommand);

		restart();
		waitFor(RegistrationForm.class);
	}

	@Test
	public void job4_passwordStoredEncrypted() throws Exception
	{
		SecureNotes secureNotes = newPhone();
		register(secureNotes, TRIAL_IMEI, "12345");
		ChangePasswordForm form = (ChangePasswordForm) waitFor(ChangePasswordForm.class);
		// Save with an empty field must show an error and stay on this screen.
		fire(form, ChangePasswordForm.saveCommand);
		waitForAlert("Please enter a password");
		waitFor(ChangePasswordForm.class);

		form.passwordField.setString("secret");
		fire(form, ChangePasswordForm.saveCommand);
		waitFor(MainForm.class);
		String stored = record("settings", 1);
		// The settings record holds no plain password, yet it decrypts with CryptoEngine to
		// name|value.
		assertEquals(-1, stored.indexOf("secret"));
		assertEquals("pwd|secret", new String(new CryptoEngine().decrypt(stored.getBytes())));
	}

	@Test
	public void job5_login() throws Exception
	{
		trialWithPassword("secret");
		exit(MainForm.exitCommand);
		restart();
		PasswordForm form = (PasswordForm) waitFor(PasswordForm.class);
		// Logs in with an empty field, then a wrong password, then the right one.
		fire(form, PasswordForm.loginCommand);
		waitForAlert("Please enter a password");
		form.passwordField.setString("wrong");
		fire(form, PasswordForm.loginCommand);
		waitForAlert("Invalid password");
		form.passwordField.setString("secret");
		fire(form, PasswordForm.loginCommand);
		waitFor(MainForm.class);
	}

	@Test
	public void job6_openFolder() throws Exception
	{
		MainForm mainForm = trialWithPassword("secret");
		DisplayForm displayForm = openFolder(mainForm, 1);
		assertEquals("Business", displayForm.getTitle());
		// A new phone has no notes in any folder.
		assertEquals(0, displayForm.size());
	}

	@Test
	public void job7_newNoteSavedEncryptedInItsFolder() throws Exception
	{
		MainForm mainForm = trialWithPassword("secret");
		DisplayForm displayForm = openFolder(mainForm, 0);
		fire(displayForm, DisplayForm.newCommand);
		NameForm nameForm = (NameForm) waitFor(NameForm.class);
		// OK with an empty name is refused.
		fire(nameForm, NameForm.okCommand);
		waitForAlert("Please enter a name");

		waitFor(NameForm.class);
		displayForm = newNote(displayForm, "Shopping", "milk, eggs");
		assertArrayEquals(new String[] { "Shopping" }, names(displayForm));
		String stored = record("notes", 1);
		// The folder and the name stay readable in the record, followed by a third field that
		// holds no plain note text.
		assertTrue(stored.startsWith("Personal|Shopping|"));
		assertEquals(-1, stored.indexOf("milk"));

		fire(displayForm, DisplayForm.backCommand);
		// Notes are kept per folder, so Business stays empty.
		assertEquals(0, openFolder(mainForm, 1).size());
	}

	@Test
	public void job8_openNotes() throws Exception
	{
		DisplayForm displayForm = openFolder(trialWithPassword("secret"), 0);
		newNote(displayForm, "Shopping", "milk, eggs");
		newNote(displayForm, "Bank", "PIN 1234");
		// Names come back sorted, not in the order they were created.
		assertArrayEquals(new String[] { "Bank", "Shopping" }, names(displayForm));
		assertEquals("milk, eggs", openNote(displayForm, "Shopping").getString());
		fire(waitFor(Note.class), Note.backCommand);
		assertEquals("PIN 1234", openNote((DisplayForm) waitFor(DisplayForm.class), "Bank").getString());
	}

	@Test
	public void job9_editNote() throws Exception
	{
		DisplayForm displayForm = openFolder(trialWithPassword("secret"), 0);
		Note note = openNote(newNote(displayForm, "Shopping", "milk, eggs"), "Shopping");
		note.setString("milk, eggs, tea");
		fire(note, Note.saveCommand);
		waitForAlert("Note saved");
		displayForm = (DisplayForm) waitFor(DisplayForm.class);
		// The edited text is not stored readably, yet it reads back in full.
		assertEquals(-1, record("notes", 1).indexOf("tea"));
		assertEquals("milk, eggs, tea", openNote(displayForm, "Shopping").getString());
	}

	@Test
	public void job10_deleteNoteAfterYes() throws Exception
	{
		DisplayForm displayForm = openFolder(trialWithPassword("secret"), 0);
		Note note = openNote(newNote(displayForm, "Shopping", "milk, eggs"), "Shopping");
		fire(note, Note.deleteCommand);
		waitForAlert("Delete?");
		// No keeps the note, so it is still listed after going back.
		fire(note, Note.noCommand);
		waitFor(Note.class);
		fire(note, Note.backCommand);
		assertEquals(1, ((DisplayForm) waitFor(DisplayForm.class)).size());

		note = openNote(displayForm, "Shopping");
		fire(note, Note.deleteCommand);
		waitForAlert("Delete?");
		fire(note, Note.yesCommand);
		waitForAlert("Note deleted");
		assertEquals(0, ((DisplayForm) waitFor(DisplayForm.class)).size());

		// deleting all records of the folder, when it is empty and when its list is loaded
		displayForm.recordManager.deleteAllRecords();
		newNote(newNote(displayForm, "Plans", "call Bob"), "Tasks", "pay rent");
		displayForm.recordManager.deleteAllRecords();
		// Both notes were created after the first clear, so zero records shows the second clear
		// removed them.
		assertEquals(0, RecordStore.openRecordStore("notes", false).getNumRecords());
	}

	@Test
	public void job11_backFromEachScreenAndExit() throws Exception
	{
		MainForm mainForm = trialWithPassword("secret");
		DisplayForm displayForm = openFolder(mainForm, 0);
		Note note = openNote(newNote(displayForm, "Shopping", "milk, eggs"), "Shopping");
		fire(note, Note.backCommand);
		waitFor(DisplayForm.class);
		fire(displayForm, DisplayForm.newCommand);
		NameForm nameForm = (NameForm) waitFor(NameForm.class);
		nameForm.nameField.setString("Plans");
		fire(nameForm, NameForm.okCommand);
		// Back from the editor returns to the name form, and each further Back goes one screen up.
		fire(waitFor(NewNote.class), NewNote.backCommand);
		waitFor(NameForm.class);
		fire(nameForm, NameForm.backCommand);
		waitFor(DisplayForm.class);
		fire(displayForm, DisplayForm.backCommand);
		waitFor(MainForm.class);
		exit(MainForm.exitCommand);

		restart();
		// With a password stored, the next start asks for login.
		waitFor(PasswordForm.class);
		exit(PasswordForm.exitCommand);
	}

	@Test
	public void job12_trialExpiresAfterFiveUses() throws Exception
	{
		SecureNotes secureNotes = newPhone();
		register(secureNotes, TRIAL_IMEI, "12345");
		waitFor(ChangePasswordForm.class);
		// Starts two to five are still in trial and ask for a password.
		for (int start = 2; start <= 5; start++)
		{
			exit(ChangePasswordForm.exitCommand);
			restart();
			waitFor(ChangePasswordForm.class);
		}
		exit(ChangePasswordForm.exitCommand);
		secureNotes = restart();
		// The sixth start finds five used trials and shows registration, and registering the trial
		// again is refused.
		waitFor(RegistrationForm.class);
		register(secureNotes, TRIAL_IMEI, "12345");
		waitForAlert("already used the trial");
	}
}
