/*
 * Postpones the download reminder: stores a future time under RemindDownload in settings, then
 * refreshes the owner.
 */
package com.talrino.navizon;

import unnamed.App;

final class RemindLaterAction implements Action {
   private final MainScreen owner;

   RemindLaterAction(MainScreen owner) {
      this.owner = owner;
   }

   public final void perform() {
      // Remind again in ten days.
      App.getInstance().getSettings().put("RemindDownload", (new StringBuffer()).append("").append(System.currentTimeMillis() + 864000000L).toString());
      MainScreen.refreshOf(this.owner);
   }
}
