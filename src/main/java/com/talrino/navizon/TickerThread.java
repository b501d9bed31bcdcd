/*
 * Animates the dashboard. While the dashboard is active, it wakes every 200 ms. With the GPS
 * indicator on, it cycles signalLevel through 0 to 15 (3.2 s per cycle) and refreshes the canvas.
 * With the indicator off, the level stays 0 and nothing is refreshed.
 */
package com.talrino.navizon;

final class TickerThread implements Runnable {
   private final MainScreen owner;

   TickerThread(MainScreen owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.signalLevel = 0;

      while(MainScreen.dashboardActiveOf(this.owner)) {
         try {
            Thread.sleep(200L);
         } catch (Exception e) {
            ;
         }

         if(!this.owner.gpsIndicator) {
            this.owner.signalLevel = 0;
         } else {
            ++this.owner.signalLevel;
            if(this.owner.signalLevel >= 16) {
               this.owner.signalLevel = 0;
            }

            // Checked again because the dashboard may have closed during the sleep.
            if(MainScreen.dashboardCanvasOf(this.owner) != null && MainScreen.dashboardActiveOf(this.owner)) {
               MainScreen.dashboardCanvasOf(this.owner).refresh();
            }
         }
      }

   }
}
