/*
 * Pins down behaviour the application relies on: a registration check driven by a postfix
 * expression, encryption that yields and reads back lowercase hex text, folder matching on the
 * first '|' field of a record, command dispatch order, and settings saves that replace rather than
 * add records. The two tests that touch the phone call newPhone() first.
 */
package com.garvalor.secure;

import com.garvalor.crypto.CryptoEngine;
import com.garvalor.utils.Registration;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static com.garvalor.secure.Phone.*;
import static org.junit.Assert.*;

/**
 * The rules the jobs rest on.
 */
public class RulesTest 
{
	@Test
	public void registrationRunsThePostfixExpressionOncePerCharacter() throws Exception
	{
		// an expression of this test's own: key = key * 2 + c + (i == 1)
		Registration registration = new Registration("key 2 *  c + i 1 == +");
		// 'A' = 65: 0 * 2 + 65 + 0 = 65; 'B' = 66: 65 * 2 + 66 + 1 = 197
		assertFalse(registration.check("AB", "197"));
		assertTrue(registration.check("AB", "196"));
		assertTrue(registration.check("AB", "42"));
	}

	@Test
	public void cryptoRoundTripsThroughHexText() throws Exception
	{
		CryptoEngine crypto = new CryptoEngine();
		byte[] cipher = crypto.encrypt("Personal|milk, eggs".getBytes());
		String text = new String(cipher);
		// Two hex digits per byte, so every 32 characters carry 16 bytes of ciphertext.
		assertTrue(text, text.length() > 0 && text.length() % 32 == 0);
		for (int i = 0; i < text.length(); i++)
			assertTrue(text, "0123456789abcdef".indexOf(text.charAt(i)) >= 0);
		// decrypt takes the hex text's bytes, not raw cipher bytes.
		assertEquals("Personal|milk, eggs", new String(crypto.decrypt(text.getBytes())));
	}

	@Test
	public void folderFilterMatchesTheWholeFolderName()
	{
		FolderFilter filter = new FolderFilter();
		filter.folderName = "Business";
		assertTrue(filter.matches("Business|Plans|00ff".getBytes()));
		// Only the first field counts, so "Business" in the second field does not match.
		assertFalse(filter.matches("Personal|Business|00ff".getBytes()));
		// A field that merely starts with the name does not match.
		assertFalse(filter.matches("BusinessTrips|Plans|00ff".getBytes()));
	}

	@Test
	public void commandHandlerRunsBeforeActionsThenShowsTheScreenThenAfterActions() throws Exception
	{
		newPhone();
		CommandHandler handler = CommandHandler.getInstance();
		final StringBuffer order = new StringBuffer();
		Command command = new Command("Test", Command.SCREEN, 1);
		handler.registerTarget(command, "com.garvalor.secure.NameForm");
		handler.addAfterAction(command, new CommandHandler.InvokeAble() {
			public void run() { order.append(" after"); }
		});
		// Added after the after-action yet runs first, so the order comes from the action's kind,
		// not when it was added.
		handler.addBeforeAction(command, new CommandHandler.InvokeAble() {
			public void run() { order.append("before"); }
		});

		assertTrue(handler.dispatch(command));
		assertEquals("before after", order.toString());
		// The target screen appears asynchronously, so the test waits for it.
		waitFor(NameForm.class);
		// A command with no registered target reports false.
		assertFalse(handler.dispatch(new Command("Unknown", Command.SCREEN, 1)));
	}

	@Test
	public void settingsAreReplacedAndLoadedBack() throws Exception
	{
		newPhone();
		RecordManager recordManager = new RecordManager();
		String[] passwords = { "first", "second" };
		for (int i = 0; i < passwords.length; i++)
		{
			RecordManager.openSettingsStore("settings", true);
			recordManager.putSetting("pwd", passwords[i]);
			recordManager.saveSettings();
			RecordManager.closeSettingsStore();
		}
		// Two saves leave one record, so each save replaces the previous one.
		assertEquals(1, RecordStore.openRecordStore("settings", false).getNumRecords());

		// A fresh manager, so "second" must come from the store rather than memory.
		RecordManager reader = new RecordManager();
		RecordManager.openSettingsStore("settings", false);
		reader.loadSettings();
		RecordManager.closeSettingsStore();
		assertEquals("second", reader.getSetting("pwd"));
	}
}
