/*
 * Runs the owning MainScreen's refresh; the owner reference is its only state.
 */
package com.talrino.navizon;

final class RefreshAction implements Action {
   private final MainScreen owner;

   RefreshAction(MainScreen owner) {
      this.owner = owner;
   }

   public final void perform() {
      MainScreen.refreshOf(this.owner);
   }
}
