/*
 * Looks up a contact's phone number and email by name key and composes invite texts.
 */
package com.talrino.navizon;

public interface ContactSource {

   String getEmail(String name);

   String buildInviteEmail(String name, String userName);

   String[] listNames();

   String getPhoneNumber(String name);

   String buildInviteSms(String name, String userName);
}
