/*
 * Implements ContactSource over the device's PIM contact list. Every contact is read once, during
 * construction, into a table keyed by a name string. The lookup methods take such a key and read
 * the stored Contact. Phone numbers are normalised for a URL query, and the invite builders embed
 * the user name and the looked-up number or email in fixed message texts.
 */
package com.talrino.navizon;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;

import unnamed.App;
import unnamed.DeviceUtil;

public final class PhoneContacts implements ContactSource {
   private SmsSender helper;
   private PIM pim = PIM.getInstance();
   /**
    * Filled during field initialisation, before the constructor body runs.
    */
   private Hashtable contacts = this.loadContacts();


   public PhoneContacts() {
      new SmsSender();
   }

   private Hashtable loadContacts() {
      Hashtable table = new Hashtable();

      try {
         // Mode 3 is PIM.READ_WRITE. Any exception ends the scan, and the contacts read so far are
         // returned.
         Enumeration items = this.pim.openPIMList(PIM.CONTACT_LIST, 3).items();

         while(items.hasMoreElements()) {
            Contact contact = (Contact)items.nextElement();
            String key = "";
            String[] nameParts;
            // With family and given parts (NAME indexes 0 and 1), the key is "family,given". With
            // a null family part, the key is the given part alone. A one-element array gives that
            // element, and no name gives an empty key.
            if((nameParts = contact.countValues(Contact.NAME) > 0 ? contact.getStringArray(Contact.NAME, 0) : new String[0]).length >= 2) {
               if(nameParts[0] != null) {
                  key = (new StringBuffer()).append(nameParts[0]).append(",").append(nameParts[1] != null ? nameParts[1] : "").toString();
               } else {
                  key = nameParts[1];
               }
            } else if(nameParts.length == 1) {
               key = nameParts[0];
            }

            // Contacts with equal keys overwrite each other, so only the last one read remains.
            table.put(key != null ? key : "", contact);
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      return table;
   }

   public final String[] listNames() {
      String[] names = new String[this.contacts.size()];
      Enumeration keys = this.contacts.keys();

      // Order follows the Hashtable enumeration, not alphabetical order.
      for(int index = 0; keys.hasMoreElements(); ++index) {
         names[index] = (String)keys.nextElement();
      }

      App.getInstance().setContactNames(names);
      return names;
   }

   public final String getPhoneNumber(String name) {
      Contact contact = (Contact)this.contacts.get(name);
      String number = "";

      // An unknown name or a contact without a number lands in the catch, and an empty string is
      // returned.
      try {
         number = contact.getString(Contact.TEL, 0);
         int count = contact.countValues(Contact.TEL);

         // Prefer the number flagged as mobile.
         for(int index = 0; index < count; ++index) {
            // The attributes must equal ATTR_MOBILE exactly. The last matching entry replaces the
            // first number read.
            if(contact.getAttributes(Contact.TEL, index) == Contact.ATTR_MOBILE) {
               number = contact.getString(Contact.TEL, index);
            }
         }

         number = number.replace('(', ' ');
         number = number.replace(')', ' ');
         number = number.replace('-', ' ');
         number = App.replaceAll(number, " ", "");
         // For example, "+1 (555) 123-4567" becomes "%2B15551234567", ready for a URL query.
         number = App.replaceAll(number, "+", "%2B");
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      return number;
   }

   public final String getEmail(String name) {
      Contact contact = (Contact)this.contacts.get(name);
      String email = "";

      try {
         // Only the first email is used; a missing contact or address yields an empty string.
         email = contact.getString(Contact.EMAIL, 0);
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      return email;
   }

   public final String buildInviteSms(String name, String userName) {
      DeviceUtil.explode(name, ',');
      return (new StringBuffer()).append("I am inviting you to my BuddyTracker buddy list. To join me, just click here:\nhttp://invites1.example/Webapps/wap/invite.aspx?fromun=").append(userName).append("&phonum=").append(this.getPhoneNumber(name)).append("\nCall me if you have any questions.").toString();
   }

   public final String buildInviteEmail(String name, String userName) {
      String firstName = "";
      String[] nameParts;
      if((nameParts = DeviceUtil.explode(name, ',')).length >= 2) {
         // After splitting the key on ',', element 1 is the given name. A key without a comma
         // leaves the greeting name empty.
         firstName = nameParts[1];
      }

      return (new StringBuffer()).append("Hi ").append(firstName).append(",\nI am using this new tool called BuddyTracker. With BuddyTracker my friends can see where I am at any time. So if you want to see where I am and join my buddy list, click here:\nhttp://invites2.example/Webapps/wap/invite.aspx?fromun=").append(userName).append("&email=").append(this.getEmail(name)).append("\nIf you don't have BuddyTracker, you can get it for free here:\nhttp://www.buddytracker.example").toString();
   }
}
