/*
 * Collects an IMEI and a code and records either a trial or a full registration. One fixed IMEI
 * and code pair is the trial: it is refused when the trial store already has records, otherwise
 * stored, and the remaining count is shown. Any other pair goes to the Registration checker and,
 * when check returns false, is stored in the registration store; both successful paths move on to
 * the change-password form. Exit and other known commands go through the CommandHandler.
 */
package com.garvalor.secure;

import com.garvalor.utils.Registration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class RegistrationForm extends Form implements CommandListener 
{
	public TextField imeiField = new TextField("TextField", "", 50, 0);
	public TextField codeField = new TextField("TextField", "", 50, 0);

	public CommandHandler commandHandler;
	public SecureNotes secureNotes;
	public RecordManager recordManager;
	public ChangePasswordForm changePasswordForm;
	private Alert errorAlert = new Alert("", "", null, AlertType.ERROR);
	private Alert infoAlert = new Alert("", "", null, AlertType.INFO);
	public Registration registration;
	public StringItem buyItem = new StringItem("StringItem", "N/A", 0);

	/**
	 * Type 7 is Command.EXIT and 1 is Command.SCREEN.
	 */
	public static final Command exitCommand = new Command("Exit", 7, 1);
	public static final Command registerCommand = new Command("Register", 1, 1);

	public void commandAction(Command command, Displayable display) 
	{
		// dispatch any registered commands, return if it was dispatched
		if (!CommandHandler.getInstance().dispatch(command)) {
			if (command == registerCommand) {
				String imei = imeiField.getString().trim();
				String code = codeField.getString().trim();
				if (imei.equals("123456-78-123456-7") && code.equals("12345")) 
				{
					try 
					{
						// check if the trial was already used
						int usedTrials = recordManager.getTrialUsed();
						// getTrialUsed opens the trial store without creating it, so before the
						// first trial it throws; the empty catch treats that as no trials used.
						if (usedTrials > 0) 
						{
							errorAlert.setString("You have already used the trial version! Please buy SecureNotes to receive a valid registration code. Thanks!");
							commandHandler.display.setCurrent(errorAlert, this);
							return;
						}
					} 
					catch (Exception e1) 
					{}
				  
					try 
					{
						// The store is created if absent and the new record counted, so the first
						// trial leaves 5 - 1 = 4 remaining.
						int i = recordManager.registerTrial(imei, code);

						infoAlert.setString("Trail registration successful! " + i + " trials remaining");
						// This 2000 ms timeout stays on infoAlert for its later uses.
						infoAlert.setTimeout(2000);
						commandHandler.display.setCurrent(infoAlert, changePasswordForm);
					} 
					catch (Exception e) {
						errorAlert.setString("Trail registration failed! " + e.toString());
						commandHandler.display.setCurrent(errorAlert, this);
					}
						// Returns whether or not the trial was stored, so the trial pair never
						// reaches the Registration check.
						return;
					}

				if (registration.check(imei, code) == false) 
				{
					try 
					{
						// open the registration store and store the registration
						RecordManager.openTrialStore("registration", true);
						recordManager.addRegistration(imei, code);
						infoAlert.setString("Registration successful!");
						commandHandler.display.setCurrent(infoAlert, changePasswordForm);
					} 
					catch (Exception e) 
					{
						errorAlert.setString("Registration failed! " + e.toString());
						commandHandler.display.setCurrent(errorAlert, this);
					}
					finally {
						RecordManager.closeTrialStore();
					}
				} 
				else 
				{
					errorAlert.setString("Registration failed!");
					commandHandler.display.setCurrent(errorAlert, this);
				}
			}
		}
	}

	public RegistrationForm(String title)
	{
		super(title);
	}
  	
	public RegistrationForm()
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
		
		registration = new Registration( "i 0 == 333 * key + c 2 * +" );
 		
		CommandHandler.getInstance().register(this);
		this.setCommandListener(this);
			
		this.append(imeiField);
		this.append(codeField);
		
		codeField.setLabel("Code");
		// The code field takes digits only, up to 10; the IMEI limit of 20 fits the 18-character
		// pattern in its label.
		codeField.setMaxSize(10);
		codeField.setConstraints( TextField.NUMERIC );
		imeiField.setLabel("IMEI (xxxxxx-xx-xxxxxx-x)");
		imeiField.setMaxSize(20);
		
		addCommand(exitCommand);
		addCommand(registerCommand);
		
		CommandHandler.getInstance().registerExit( exitCommand, "MIDletExit@u2ced2k2iypvw===" );
		
		this.setTitle("Registration Form");

		this.append(buyItem);
		buyItem.setLabel("Buy at");
		buyItem.setText("www.handango.com");
	}
  
	public final void bindServices(){
		commandHandler = CommandHandler.getInstance();
		secureNotes = (SecureNotes)commandHandler.midlet;
		recordManager = secureNotes.recordManager;
		changePasswordForm = secureNotes.changePasswordForm;
	}
}
