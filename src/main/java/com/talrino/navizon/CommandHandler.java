/*
 * Routes menu choices to the MapController from two inputs: soft-key commands on a MapCanvas, and
 * a '*' key followed by a digit key. commandAction maps a command label to a menu index and runs
 * that entry. accept keeps a pending '*' in digitPending between calls, so the next key can pick
 * an entry by number.
 */
package com.talrino.navizon;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.App;
import unnamed.Gate;
import unnamed.MapCanvas;

final class CommandHandler implements Gate, CommandListener {
   private final MapController menu;
   private boolean digitPending;
   private MainScreen owner;


   public CommandHandler(MapController menu, MainScreen screen) {
      this.menu = menu;
      this.digitPending = false;
   }

   public final void commandAction(Command command, Displayable displayable) {
      MapCanvas canvas = (MapCanvas)displayable;
      String label = command.getLabel();
      if(label == null) {
         return;
      }

      // Any label containing "Appear", such as "Appear visible", resolves to the single "Appear"
      // menu entry.
      int index = this.menu.menuModel.findIndex(label.indexOf("Appear") >= 0 ? "Appear" : label);
      this.menu.handleMenuItem(index);
      if(label.indexOf("Appear") >= 0) {
         // Read after the menu item has run: "Appear invisible" is offered when trackerEnabled is
         // "true", and "Appear visible" otherwise.
         boolean visible = App.getInstance().getSettings().get("trackerEnabled").equals("true");
         // Removing the old command before adding the new one keeps only one appearance command on
         // the canvas.
         canvas.removeCommand(command);
         label = (new StringBuffer()).append("Appear ").append(visible?"invisible":"visible").toString();
         canvas.addCommand(new Command(label, Command.ITEM, 1));
      }

   }

   public final boolean isReady() {
      return true;
   }

   public final boolean accept(MapCanvas canvas, int keyCode) {
      // '*' arms digit selection; a following digit key picks a menu entry.
      if(keyCode == Canvas.KEY_STAR) {
         MapController.updateAppearanceEntryOf(this.menu, canvas);
         this.digitPending = true;
      } else {
         // With three menu items, keys 0 to 2 select indexes 0 to 2; any other key only clears the
         // flag.
         if(this.digitPending && keyCode >= Canvas.KEY_NUM0 && keyCode < Canvas.KEY_NUM0 + this.menu.menuModel.items.size()) {
            this.menu.handleMenuItem(keyCode - Canvas.KEY_NUM0);
            this.digitPending = false;
         } else {
            this.digitPending = false;
         }
      }

      return true;
   }

   public final void reset() {
   }
}
