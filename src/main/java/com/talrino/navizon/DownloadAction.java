/*
 * Opens the download page and waits 1.5 seconds. Then, when the owner's MIDlet is the
 * application's own MIDlet class, it removes DateInstalled from settings and terminates that
 * MIDlet.
 */
package com.talrino.navizon;

import unnamed.App;

final class DownloadAction implements Action {
   private final MainScreen owner;

   DownloadAction(MainScreen owner) {
      this.owner = owner;
   }

   public final void perform() {
      App.getInstance().openUrl("http://my.buddytracker.example/Webapps/wap/download.aspx?");

      try {
         Thread.sleep(1500L);
      } catch (Exception e) {
         ;
      }

      if(MainScreen.midletOf(this.owner) instanceof Navizon) {
         App.getInstance().getSettings().remove("DateInstalled");
         ((Navizon)MainScreen.midletOf(this.owner)).terminate();
      }

   }
}
