/*
 * Small MIDlet that shows a map canvas and opens a track from a fixed server path into it; once
 * the track reports it has loaded, the canvas is given the track. The creation and save callbacks
 * do nothing.
 */
package com.zalvenex.LoadTrack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceUtil;
import unnamed.MapCanvas;
import unnamed.Track;
import unnamed.TrackListener;

public class LoadTrack extends MIDlet implements TrackListener { 

	
	private MapCanvas canvas;
	private Display display;
	
	public void startApp() {
		
		DeviceUtil.init(this);
				
		canvas = new MapCanvas();
		
		display = Display.getDisplay(this);
		
		display.setCurrent(canvas);
		
		
		Track track = Track.open(display, "http://tracks.example/map/showKml/107", "Loading Track", canvas);
		
		// Registers this MIDlet so onTrackLoaded receives the finished track.
		track.setListener(this);
		
		
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}


	/** Called if Track object successfully downloaded its data. */
	public void onTrackLoaded(Track t) {
			
			canvas.setTrack(t, true);
			
	}


	public void onTrackCreated(Track t) {
		
	}


	public void onTrackSaved(Track t) {
		
	}

}
