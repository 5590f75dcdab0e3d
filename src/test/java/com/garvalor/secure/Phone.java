package com.garvalor.secure;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drives SecureNotes in MicroEmulator headless, as a user drives the phone.
 */
public class Phone 
{
	public static final String TRIAL_IMEI = "123456-78-123456-7";

	/** Starts SecureNotes on a new phone, with empty record stores. */
	public static SecureNotes newPhone() throws Exception
	{
		forgetLastRun();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
			"com.garvalor.secure.SecureNotes" });
		SecureNotes secureNotes = started();
		Launcher.removeMIDletEntries();
		Launcher.addMIDletEntry(new MIDletEntry("SecureNotes", SecureNotes.class));
		return secureNotes;
	}

	/** Starts SecureNotes again from the phone's menu, once it has ended. */
	public static SecureNotes restart() throws Exception
	{
		MIDlet launcher = MIDletBridge.getCurrentMIDlet();
		assertTrue("SecureNotes has not ended", launcher instanceof Launcher);
		Displayable menu = Display.getDisplay(launcher).getCurrent();
		for (int i = 0; i < 50 && !(menu instanceof List && ((List) menu).getString(0).equals("SecureNotes")); i++)
		{
			Thread.sleep(100);
			menu = Display.getDisplay(launcher).getCurrent();
		}
		forgetLastRun();
		((CommandListener) launcher).commandAction(List.SELECT_COMMAND, menu);
		return started();
	}

	/** A phone starts each run of a MIDlet with fresh classes: so do the tests. */
	private static void forgetLastRun() throws Exception
	{
		Field instance = CommandHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static SecureNotes started() throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			CommandHandler handler = CommandHandler.getInstance();
			if (handler.display != null && handler.display.getCurrent() != null)
				return (SecureNotes) handler.midlet;
			Thread.sleep(100);
		}
		fail("SecureNotes did not start");
		return null;
	}

	public static void fire(Displayable screen, Command command)
	{
		((CommandListener) screen).commandAction(command, screen);
	}

	/** Waits for the screen of that class, past any alert and work in progress. */
	public static Displayable waitFor(Class screen) throws Exception
	{
		Displayable current = null;
		for (int i = 0; i < 100; i++)
		{
			CommandHandler handler = CommandHandler.getInstance();
			current = handler.display.getCurrent();
			if (screen.isInstance(current) && ((SecureNotes) handler.midlet).progressForm.gauge.getValue() == 0)
				return current;
			Thread.sleep(100);
		}
		fail("expected " + screen.getName() + ", shown: " + current);
		return null;
	}

	/** Waits for an alert whose text holds the words. */
	public static void waitForAlert(String words) throws Exception
	{
		String shown = null;
		for (int i = 0; i < 50; i++)
		{
			Displayable current = CommandHandler.getInstance().display.getCurrent();
			if (current instanceof Alert)
			{
				shown = ((Alert) current).getString();
				if (shown.indexOf(words) >= 0)
					return;
			}
			Thread.sleep(20);
		}
		fail("expected an alert with \"" + words + "\", shown: " + shown);
	}

	/** Registers the trial and sets the password: the folders are shown. */
	public static MainForm trialWithPassword(String password) throws Exception
	{
		SecureNotes secureNotes = newPhone();
		register(secureNotes, TRIAL_IMEI, "12345");
		ChangePasswordForm form = (ChangePasswordForm) waitFor(ChangePasswordForm.class);
		form.passwordField.setString(password);
		fire(form, ChangePasswordForm.saveCommand);
		return (MainForm) waitFor(MainForm.class);
	}

	public static void register(SecureNotes secureNotes, String imei, String code)
	{
		RegistrationForm form = secureNotes.registrationForm;
		form.imeiField.setString(imei);
		form.codeField.setString(code);
		fire(form, RegistrationForm.registerCommand);
	}

	/** Ends SecureNotes with the Exit of the screen shown. */
	public static void exit(Command exitCommand) throws Exception
	{
		fire(CommandHandler.getInstance().display.getCurrent(), exitCommand);
		for (int i = 0; i < 50 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++)
			Thread.sleep(100);
		assertTrue("SecureNotes did not end", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
