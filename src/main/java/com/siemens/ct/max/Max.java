/*
 * MIDlet entry point that keeps a static handle to itself and turns the backlight on when
 * constructed. It drives the shared MainCanvas through the lifecycle: startApp fetches the canvas
 * once and starts it, pauseApp asks it to restart, and destroyApp stops the SMS listener, the
 * event dispatcher and the canvas before notifying the platform.
 */
package com.siemens.ct.max;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MaxDownloader;
import unnamed.MainCanvas;
import unnamed.EventDispatcher;

public class Max extends MIDlet {
	public static Max instance;
	private static MainCanvas game;
	public Max() {
		instance=this;
		enableLight();

	}

	public static final MainCanvas getGame(){
		return game;
	}

	private void enableLight(){
		Light.setLightOn();
	}

	public final void startApp() {
		if(game==null)game=MainCanvas.getInstance();
		game.startGame();
	}

	public final void pauseApp() {
		getGame().requestRestart();
	}

	public final void destroyApp(boolean unconditional) {
		MaxDownloader.getInstance().stopSmsListener();
		EventDispatcher.shutdown();
		getGame().shutdown();
		instance=null;
		notifyDestroyed();
	}

	public static final void quit(){
		// Needs a live instance, and destroyApp sets instance to null.
		instance.destroyApp(true);
	}

	public final void showScreen(Displayable d) {
		Display display = Display.getDisplay(this);
		Displayable old = display.getCurrent();
		// Switches only when the displayable differs, so showing the current screen again does
		// nothing.
		if (old != d) display.setCurrent(d);	
	}

}
