/*
 * Contract for views attached to a MainScreen that can be shown and hidden.
 */
package com.talrino.navizon;

public interface ViewHandler {

   void attach(MainScreen screen);

   void show();

   void hide();
}
