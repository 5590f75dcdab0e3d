/*
 * Provides a busy screen with an indefinite gauge, shown during background work; setBusy starts
 * its animation and reset stops it. Callers call setBusy when the work starts and reset on both
 * success and failure, and its commands go to the CommandHandler.
 */
package com.garvalor.secure;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class ProgressForm extends Form implements CommandListener 
{
    /**
     * Indefinite, so the gauge shows only activity, not a fraction done.
     */
    public Gauge gauge = new Gauge("Gauge", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);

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
        gauge.setValue(Gauge.CONTINUOUS_IDLE);
    }

    public final void setBusy() 
    {
        gauge.setValue(Gauge.CONTINUOUS_RUNNING);
    }
}
