package com.talrino.navizon;

final class TickerThread implements Runnable {
   private final MainScreen owner;

   TickerThread(MainScreen owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.signalLevel = 0;

      while(MainScreen.mapActiveOf(this.owner)) {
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

            if(MainScreen.mapCanvasOf(this.owner) != null && MainScreen.mapActiveOf(this.owner)) {
               MainScreen.mapCanvasOf(this.owner).refresh();
            }
         }
      }

   }
}
