/*
 * Adds the owner's start command to the dashboard canvas, then refreshes the owner so the canvas
 * shows it.
 */
package com.talrino.navizon;

final class AddCommandAction implements Action {
   private final MainScreen owner;

   AddCommandAction(MainScreen owner) {
      this.owner = owner;
   }

   public final void perform() {
      MainScreen.dashboardCanvasOf(this.owner).addCommand(MainScreen.startCommandOf(this.owner));
      MainScreen.refreshOf(this.owner);
   }
}
