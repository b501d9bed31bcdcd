/*
 * Calls setSelectedIndex(0, false) on the owner's choice list, then reconnects through
 * connectAndStart, passing on whether this is a new login.
 */
package com.talrino.navizon;

final class ListResetAction implements Action {
   private final boolean isNewLogin;
   private final MainScreen owner;

   ListResetAction(MainScreen owner, boolean isNewLogin) {
      this.owner = owner;
      this.isNewLogin = isNewLogin;
   }

   public final void perform() {
      MainScreen.mobiFindrChoiceOf(this.owner).setSelectedIndex(0, false);
      this.owner.connectAndStart(this.isNewLogin);
   }
}
