package com.garvalor.secure;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CommandHandler 
{
	public interface InvokeAble 
	{
		void run();
	}

	private static CommandHandler instance;

	public MIDlet midlet;
	public Display display;

	private Hashtable screens = new Hashtable();
	private Hashtable targets = new Hashtable();
	private Hashtable exits = new Hashtable();
	private Hashtable beforeActions = new Hashtable();
	private Hashtable afterActions = new Hashtable();

	public static CommandHandler getInstance()
	{
		if (instance == null)
			instance = new CommandHandler();
		return instance;
	}

	public final void register(Displayable screen)
	{
		screens.put(screen.getClass().getName(), screen);
	}

	public final void registerTarget(Command command, String className)
	{
		targets.put(command, className);
	}

	public final void registerExit(Command command, String name)
	{
		exits.put(command, name);
	}

	public final void addBeforeAction(Command command, InvokeAble action)
	{
		addAction(beforeActions, command, action);
	}

	public final void addAfterAction(Command command, InvokeAble action)
	{
		addAction(afterActions, command, action);
	}

	/**
	 * Runs a registered command: ends the MIDlet for an exit command, else
	 * runs its before actions, shows its target screen and runs its after
	 * actions.
	 *
	 * @return false if the command is not registered
	 */
	public final boolean dispatch(Command command)
	{
		if (exits.containsKey(command))
		{
			((SecureNotes) midlet).destroyApp(true);
			midlet.notifyDestroyed();
			return true;
		}

		String className = (String) targets.get(command);
		if (className == null)
			return false;

		runActions(beforeActions, command);
		display.setCurrent((Displayable) screens.get(className));
		runActions(afterActions, command);
		return true;
	}

	/**
	 * Shows the alert after the screens already asked for, as MicroEmulator
	 * shows an alert at once but queues other screens.
	 */
	public final void showAlert(final Alert alert, final Displayable next)
	{
		display.callSerially(new Runnable() {
			public void run() { display.setCurrent(alert, next); }
		});
	}

	private void addAction(Hashtable actions, Command command, InvokeAble action)
	{
		Vector list = (Vector) actions.get(command);
		if (list == null)
		{
			list = new Vector();
			actions.put(command, list);
		}
		list.addElement(action);
	}

	private void runActions(Hashtable actions, Command command)
	{
		Vector list = (Vector) actions.get(command);
		if (list == null)
			return;
		for (int i = 0; i < list.size(); i++)
			((InvokeAble) list.elementAt(i)).run();
	}
}
