package com.garvalor.secure;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class ProgressForm extends Form implements CommandListener 
{
    public Gauge gauge = new Gauge("Gauge", false, -1, 0);

    public void commandAction(Command command, Displayable display) 
    {
        CommandHandler.getInstance().dispatch( command );
    }

    public ProgressForm(String title)
    {
        super(title);
    }

    public ProgressForm()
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
        this.append(gauge);
        gauge.setLabel("Processing");
    }

    public final void reset() 
    {
        gauge.setValue(0);
    }

    public final void setBusy() 
    {
        gauge.setValue(2);
    }
}
