/*
 * Draws a status dashboard for the owning MainScreen. It shows the logo, LED icons for phone, WiFi
 * and GPS, a signal bar under the active source, and text lines for source, position, visibility
 * and a location summary. The constructor loads images, installs the owner's commands and
 * listener, and picks the first icons. refresh re-reads visibility and fix precision into fields
 * and repaints. paint lays everything out relative to the logo height and the width of "P".
 */
package com.talrino.navizon;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.App;
import unnamed.LocationEngine;
import unnamed.DeviceInfo;

final class StatusCanvas extends Canvas {
   private final MainScreen owner;
   private Command menuCommand;
   private Command backCommand;
   private Image phoneIcon;
   private Image gpsIcon;
   private Image wifiIcon;
   private Image greyLed;
   private Image greenLed;
   private Image spareImage;
   private Image orangeLed;
   private Image yellowLed;
   private Image spareImage2;
   private Image logoImage;
   /**
    * Height of the logo, used as the base for every row drawn below it.
    */
   private int logoHeight;
   /**
    * Number of filled bars for drawSignalBars, set by refresh and capped at 6.
    */
   private int signalBars;
   private int spareInt;
   private int lastSignal;


   public StatusCanvas(MainScreen owner) {
      this.owner = owner;

      try {
         // If any image fails to load, the remaining loads are skipped and the error is printed.
         this.greyLed = Image.createImage(this.getClass().getResourceAsStream("/Resources/img/greyled.png"));
         this.greenLed = Image.createImage(this.getClass().getResourceAsStream("/Resources/img/greenled.png"));
         this.orangeLed = Image.createImage(this.getClass().getResourceAsStream("/Resources/img/orangeled.png"));
         this.yellowLed = Image.createImage(this.getClass().getResourceAsStream("/Resources/img/yellowled.png"));
         Image.createImage(this.getClass().getResourceAsStream("/Resources/img/lightgreenled.png"));
         Image.createImage(this.getClass().getResourceAsStream("/Resources/img/redled.png"));
         Image.createImage(this.getClass().getResourceAsStream("/Resources/img/usericon.png"));
         Image.createImage(this.getClass().getResourceAsStream("/Resources/img/groupicon.png"));
         this.logoImage = Image.createImage(this.getClass().getResourceAsStream("/Resources/img/navizon_logo_drop.png"));
         this.logoHeight = this.logoImage.getHeight();
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      if (DeviceInfo.getPlatform() == 10) {
         this.addCommand(MainScreen.goToMapCommandOf(owner));
      }

      // Every command comes from the owner, which also becomes the command listener below, so
      // command handling lives in MainScreen.
      this.addCommand(MainScreen.goToMapCommandOf(owner));
      this.addCommand(MainScreen.searchGpsCommandOf(owner));
      this.addCommand(MainScreen.visibilityCommandOf(owner));
      this.addCommand(MainScreen.buddiesCommandOf(owner));
      this.addCommand(MainScreen.optionsCommandOf(owner));
      this.addCommand(MainScreen.manageAccountCommandOf(owner));
      this.addCommand(MainScreen.aboutCommandOf(owner));
      this.addCommand(MainScreen.exitCommandOf(owner));
      // The sync command appears only when the engine reports at least one source.
      if(MainScreen.engineOf(owner).getSourceCount() > 0) {
         this.addCommand(MainScreen.syncCommandOf(owner));
      }

      this.setCommandListener(MainScreen.selfOf(owner));
      // Picks the LED icons now, so paint has images before the first refresh.
      this.updateIcons();
   }

   final void refresh() {
      // Does nothing until the dashboard canvas exists and is active.
      if(MainScreen.dashboardCanvasOf(this.owner) != null && MainScreen.dashboardActiveOf(this.owner)) {
         this.owner.visibilityFlag = LocationEngine.getStore().get("trackerEnabled").equals("true");
         // The precision, truncated to an int, becomes the bar count. For source 4 it is inverted,
         // so precision 2 gives 5 bars; anything above 6 is then cut to 6.
         this.signalBars = (int)MainScreen.engineOf(this.owner).fix.getPrecision();
         if(MainScreen.engineOf(this.owner).fix.getSource() == 4) {
            this.signalBars = 7 - this.signalBars;
         }

         if(this.signalBars > 6) {
            this.signalBars = 6;
         }

         this.updateIcons();
         this.repaint();
      }
   }

   protected final void paint(Graphics g) {
      int barX = 0;
      // On platform 2, the first paint more than one second after the session start does three
      // things. It marks the dashboard active, sets the engine to FIX_NONE and clears the waiting
      // state. Zeroing the start time makes this happen once per session.
      if(DeviceInfo.getPlatform() == 2 && MainScreen.sessionStartOf(this.owner) != 0L && System.currentTimeMillis() - MainScreen.sessionStartOf(this.owner) > 1000L) {
         MainScreen.setDashboardActiveOf(this.owner, true);
         MainScreen.engineOf(this.owner).setMode(LocationEngine.FIX_NONE);
         App.getInstance().setWaiting(false);
         MainScreen.setSessionStartOf(this.owner, 0L);
      }

      g.setColor(255, 255, 255);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      // The width of "P" scales the vertical gap between text rows and shifts each column's x
      // position left.
      int charWidth = g.getFont().stringWidth("P");
      // Three columns: phone near the left, WiFi just left of centre, and GPS at the right, where
      // its x depends on the current GPS icon width.
      int phoneX = 20 - charWidth;
      int wifiX = this.getWidth() / 2 - 12 - charWidth;
      int gpsX = this.getWidth() - 12 - charWidth - this.gpsIcon.getWidth();
      g.drawImage(this.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Bars go under the column of the active positioning source. Values other than 1, 2 and 4
      // leave barX at 0, and no bars are drawn.
      if(MainScreen.engineOf(this.owner).positioning == 1) {
         barX = phoneX;
      } else if(MainScreen.engineOf(this.owner).positioning == 2) {
         barX = wifiX;
      } else if(MainScreen.engineOf(this.owner).positioning == 4) {
         barX = gpsX;
      }

      // The icon row sits 20 pixels below the logo; icons are anchored by their bottom edge at top
      // + 10.
      int top = this.logoHeight + 20;
      g.setColor(0, 0, 0);
      this.getWidth();
      g.drawImage(this.phoneIcon, 20, top + 10, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("Phone", 20 - charWidth, top + 30 + charWidth, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(this.wifiIcon, wifiX + charWidth - 8, top + 10, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("WiFi", wifiX, top + 30 + charWidth, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(this.gpsIcon, this.getWidth() - 20 - this.gpsIcon.getWidth(), top + 10, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString("GPS", gpsX, top + 30 + charWidth, Graphics.LEFT | Graphics.BOTTOM);
      if(barX != 0) {
         this.drawSignalBars(g, barX, top + 40 + charWidth * 2);
      }

      StringBuffer label = (new StringBuffer()).append("Positioning: ");
      int positioning = MainScreen.engineOf(this.owner).positioning;
      String source;
      // Code 3 and any unknown value both read "No positioning info".
      switch(positioning) {
      case 0:
         source = "None";
         break;
      case 1:
         source = "Phone";
         break;
      case 2:
         source = "WiFi";
         break;
      case 3:
      default:
         source = "No positioning info";
         break;
      case 4:
         source = "GPS";
      }

      g.drawString(label.append(source).toString(), 10, top + 60 + charWidth * 3, Graphics.LEFT | Graphics.BOTTOM);
      String lat = (new StringBuffer()).append("").append(MainScreen.engineOf(this.owner).fix.getLatitude()).toString();
      // Strings longer than 8 characters are cut to 7, so "45.123456" becomes "45.1234".
      if(lat.length() > 8) {
         lat = lat.substring(0, 7);
      }

      String lon = (new StringBuffer()).append("").append(MainScreen.engineOf(this.owner).fix.getLongitude()).toString();
      if(lon.length() > 8) {
         lon = lon.substring(0, 7);
      }

      g.drawString((new StringBuffer()).append("Position: ").append(lat).append(",").append(lon).toString(), 10, top + 70 + charWidth * 4, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString((new StringBuffer()).append("You are currently ").append(this.owner.visibilityFlag?"visible":"invisible").toString(), 10, top + 90 + charWidth * 5, Graphics.LEFT | Graphics.BOTTOM);
      g.drawString(MainScreen.buildLocationSummaryOf(this.owner), 10, top + 100 + charWidth * 6, Graphics.LEFT | Graphics.BOTTOM);
      // The owner draws last, on top of the dashboard.
      this.owner.paintOverlay(this, g);
   }

   /**
    * Draws seven bars 5 pixels apart, rising from baseline y; bar i is 3 + 2i pixels tall. The
    * first signalBars bars are green and 2 pixels wide, and the rest are grey and 1 pixel wide.
    * With signalBars 3, the bars of 3, 5 and 7 pixels are green and those of 9 to 15 pixels are
    * grey.
    */
   private void drawSignalBars(Graphics g, int x, int y) {
      g.setColor(0, 192, 0);

      int bar;
      int stroke;
      for(bar = 0; bar < this.signalBars; ++bar) {
         for(stroke = 0; stroke < 2; ++stroke) {
            g.drawLine(x + bar * 5 + stroke, y, x + bar * 5 + stroke, y - (3 + bar * 2));
         }
      }

      g.setColor(192, 192, 192);

      for(bar = this.signalBars; bar < 7; ++bar) {
         for(stroke = 0; stroke < 1; ++stroke) {
            g.drawLine(x + bar * 5 + stroke, y, x + bar * 5 + stroke, y - (3 + bar * 2));
         }
      }

      // Restores black for the text that paint draws next.
      g.setColor(0, 0, 0);
   }

   // Nearest-neighbour scaling: each target pixel is drawn through a 1x1 clip.
   private static Image scaleImage(Image source, int width) {
      int sourceWidth = source.getWidth();
      int sourceHeight = source.getHeight();
      int targetWidth = width;
      // Height keeps the aspect ratio: an 80 x 60 source scaled to width 40 gets height 30.
      int targetHeight = width * sourceHeight / sourceWidth;
      Image scaled = Image.createImage(targetWidth, targetHeight);
      Graphics g = scaled.getGraphics();

      for(int y = 0; y < targetHeight; ++y) {
         for(int x = 0; x < targetWidth; ++x) {
            g.setClip(x, y, 1, 1);
            // Shifting the whole image by x - x*sourceWidth/targetWidth puts source pixel
            // x*sourceWidth/targetWidth under the clip. Scaling 80 to 40, target x 10 shows source
            // x 20.
            g.drawImage(source, x - x * sourceWidth / targetWidth, y - y * sourceHeight / targetHeight, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Returns an immutable copy of the mutable drawing buffer.
      return Image.createImage(scaled);
   }

   private void updateIcons() {
      try {
         // An LED is green when its provider id is available and matches the current positioning
         // value. It is grey when the id is unavailable, and orange otherwise.
         int[] providerIds = MainScreen.engineOf(this.owner).getProviderIds();
         Vector available = new Vector();

         for(int index = 0; index < providerIds.length; ++index) {
            available.addElement(new Integer(providerIds[index]));
         }

         if(available.contains(new Integer(4))) {
            if(MainScreen.engineOf(this.owner).positioning == 4) {
               this.gpsIcon = this.greenLed;
            } else {
               this.gpsIcon = this.orangeLed;
            }
         } else {
            this.gpsIcon = this.greyLed;
         }

         if(available.contains(new Integer(2))) {
            if(MainScreen.engineOf(this.owner).positioning == 2) {
               this.wifiIcon = this.greenLed;
            } else {
               this.wifiIcon = this.orangeLed;
            }
         } else if(available.contains(new Integer(3))) {
            if(MainScreen.engineOf(this.owner).positioning == 2) {
               this.wifiIcon = this.greenLed;
            } else {
               this.wifiIcon = this.yellowLed;
            }
         } else {
            this.wifiIcon = this.greyLed;
         }

         if(available.contains(new Integer(1))) {
            if(MainScreen.engineOf(this.owner).positioning == 1) {
               this.phoneIcon = this.greenLed;
            } else {
               this.phoneIcon = this.orangeLed;
            }
         } else {
            this.phoneIcon = this.greyLed;
         }

      } catch (Exception e) {
         // On an exception, the icons keep whatever was set before it.
         System.out.println(e.toString());
      }
   }
}
