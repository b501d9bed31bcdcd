/*
 * Feeds location updates into a MapCanvas. onFix turns each valid sample into a fix carrying a
 * bearing from the previous valid sample; it sets zoom level 4 and centres the map only on the
 * first such fix. onPlacemark keeps one labelled Place marker per satellite name in the canvas
 * overlay, replacing that name's earlier marker. setEnabled gates both callbacks.
 */
package com.talrino.navizon;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import unnamed.App;
import unnamed.LocationFix2;
import unnamed.LocationSample;
import unnamed.Listener;
import unnamed.MapCanvas;
import unnamed.Place;
import unnamed.Satellite;

public final class LocationListener implements Listener {
   boolean enabled = true;
   /**
    * Previous valid sample, used as the other end of the bearing computation; it starts as an
    * empty sample.
    */
   private LocationSample lastFix = new LocationSample();
   private MapCanvas mapView;
   private int counter;
   private boolean centered = false;
   /**
    * Maps each satellite name to its current Place, so the old marker can be found and removed
    * from overlayItems.
    */
   private Hashtable pointsByName = new Hashtable();
   /**
    * Zero means no zoom has been set yet; the first valid fix sets it to 4 once.
    */
   private int initialZoom = 0;


   public LocationListener(MapCanvas mapView) {
      this.mapView = mapView;
   }

   public final boolean isActive() {
      return false;
   }

   public final void start() {
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void onFix(LocationSample sample) {
      if(this.enabled) {
         // Cleared on every fix while enabled, even when the sample turns out to be invalid.
         this.mapView.recordedPath = null;
         if(sample.isValid()) {
            double lat = sample.getLatitude();
            double lon = sample.getLongitude();
            if(this.mapView != null) {
               LocationFix2 fix = new LocationFix2(lon, lat, 0.0D, App.bearingBetween(sample, this.lastFix), 0.0D, System.currentTimeMillis());
               this.mapView.setFix(fix);
               if(this.initialZoom == 0) {
                  this.initialZoom = 4;
                  this.mapView.setZoom(this.initialZoom);
               }

               if(!this.centered) {
                  this.mapView.goTo((float)this.mapView.currentFix.lon, (float)this.mapView.currentFix.lat, this.mapView.getZoom(), this.mapView.satelliteMode);
                  this.centered = true;
               }
            }

            // Only valid samples replace lastFix, so an invalid sample never feeds the next
            // bearing.
            this.lastFix = sample;
         }

      }
   }

   public final void onPlacemark(Satellite satellite) {
      if(this.enabled) {
         float lon = (float)satellite.position.getLongitude();
         float lat = (float)satellite.position.getLatitude();
         Place place;
         if((place = (Place)this.pointsByName.get(satellite.name)) != null) {
            this.mapView.overlayItems.removeElement(place);
         }

         place = new Place(lon, lat);
         this.pointsByName.put(satellite.name, place);
         Date date = new Date(satellite.position.getTimestamp());
         Calendar calendar = Calendar.getInstance();
         calendar.setTime(date);
         // Fields are not zero-padded, and the month is shifted up from Calendar's zero-based
         // value. So 9:05 renders as "9:5", and February renders as month 2.
         String timestamp = (new StringBuffer()).append("").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)).append(" ").append(calendar.get(Calendar.YEAR)).append("/").append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.DAY_OF_MONTH)).toString();
         place.name = (new StringBuffer()).append(satellite.name).append(" ").append(timestamp).toString();
         this.mapView.overlayItems.addElement(place);
      }
   }
}
