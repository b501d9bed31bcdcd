/*
 * Opens the login-validation page in the platform browser. The username and password from settings
 * are each passed through App.encode and sent as query parameters.
 */
package com.talrino.navizon;

import unnamed.App;

final class LoginAction implements Action {
   private MainScreen owner;

   LoginAction(MainScreen screen) {
   }

   public final void perform() {
      App.getInstance().openUrl((new StringBuffer()).append("http://my.buddytracker.example/Webapps/UserAdmin/validate_login.aspx?txtUserName=").append(App.encode(App.getInstance().getSettings().get("username"))).append("&txtPassword=").append(App.encode(App.getInstance().getSettings().get("password"))).append("&").toString());
   }
}
