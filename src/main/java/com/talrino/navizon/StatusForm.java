/*
 * Status form with optional Yes, No and custom commands, each bound to an Action, plus a Back
 * command that returns to whichever screen was current when the form was built. Callers add
 * commands through the add methods, which store the Action, and commandAction dispatches the
 * pressed command to it.
 */
package com.talrino.navizon;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class StatusForm extends Form implements CommandListener {

	private Action onYes;
	private Action onNo;
	private Action onCustom;
	private Command yesCommand;
	private Command noCommand;
	private Command customCommand;
	private StringItem statusItem;
	private Displayable previousScreen;
	
	private final MainScreen controller;
	
	public StatusForm(MainScreen controller) {		
		super("Status");
		this.controller = controller;
		addCommand(MainScreen.backCommandOf(controller));
		setCommandListener(this);
		// Captured at construction, before this form is shown, so Back returns to the screen that
		// was current at that moment.
		previousScreen = controller.getDisplay().getCurrent();
	}
	
	public final void commandAction(Command command, Displayable d) {
		if (command == yesCommand) {
			this.onYes.perform();
		} else if (command == noCommand) {
			this.onNo.perform();			
		} else if (command == customCommand) {
			this.onCustom.perform();
	    } else if (command == MainScreen.backCommandFieldOf(controller))	
	    	controller.getDisplay().setCurrent(previousScreen);
	}
		
	
	public final void appendMessage(String message) {
		// An empty item goes before each message so successive entries appear separated.
		StringItem blank = new StringItem("", "");
		StringItem item = new StringItem("", message);
		append(blank);
		append(item);
	}
	
	/**
	 * The custom command is created only once; a second call replaces the action but keeps the
	 * first label.
	 */
	final void addCustomCommand(String label, Action action) {
		this.onCustom = action;
		this.addCommand(this.getCustomCommand(label));
	}
	
	final void addYesCommand(Action action) {
		this.onYes = action;
		this.addCommand(this.getYesCommand());
	}
	
	final void addNoCommand(Action action) {
		this.onNo = action;
		this.addCommand(this.getNoCommand());
	}
	
	/**
	 * Commands are created lazily and reused, so repeated add calls add the same Command object
	 * again.
	 */
	private Command getYesCommand(){
		if (yesCommand == null) {
			yesCommand = new Command("Yes", Command.ITEM, 1);
		}
		return yesCommand;
	}
	
	private Command getNoCommand(){
		if (noCommand == null) {
			noCommand = new Command("No", Command.ITEM, 1);
		}
		return noCommand;
	}
	
	private Command getCustomCommand(String label){
		if (customCommand == null) {
			customCommand = new Command(label, Command.ITEM, 1);
		}
		return customCommand;
	}
}
