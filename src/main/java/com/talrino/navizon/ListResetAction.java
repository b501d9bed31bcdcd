package com.talrino.navizon;

final class ListResetAction implements Action {
   private final boolean enable;
   private final MainScreen owner;

   ListResetAction(MainScreen owner, boolean enable) {
      this.owner = owner;
      this.enable = enable;
   }

   public final void perform() {
      MainScreen.mobiFindrChoiceOf(this.owner).setSelectedIndex(0, false);
      this.owner.connectAndStart(this.enable);
   }
}
