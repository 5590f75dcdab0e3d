/*
 * Folder list shown after login. It holds three fixed folders, with Open dispatched to DisplayForm
 * and Exit registered to end the MIDlet; every command goes straight to CommandHandler.dispatch.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainForm extends List implements CommandListener 
{
	public static final Command openCommand = new Command("Open", Command.ITEM, 1);
	public static final Command exitCommand = new Command("Exit", Command.EXIT, 1);

	public void commandAction(Command command, Displayable display) 
	{
		CommandHandler.getInstance().dispatch( command );
	}

	public MainForm(String title)
	{
		super(title, List.IMPLICIT);
	}

	public MainForm()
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
		CommandHandler.getInstance().register(this);
		this.setCommandListener(this);
		// The order matters: the tests open index 0 as Personal and index 1 as Business.
		this.append("Personal", null);
		this.append("Business", null);
		this.append("Passwords", null);
		// In an IMPLICIT list, selecting an item fires this command.
		setSelectCommand(openCommand);
		addCommand(openCommand);
		CommandHandler.getInstance().registerTarget( openCommand, "com.garvalor.secure.DisplayForm" );
		addCommand(exitCommand);
		CommandHandler.getInstance().registerExit( exitCommand, "MIDletExit@u2ced2k2iypvw===" );
		this.setTitle("Folders");
	}
}
