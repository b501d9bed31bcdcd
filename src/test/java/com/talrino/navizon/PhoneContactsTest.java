package com.talrino.navizon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Stands in for the caller of PhoneContacts: lists the phone book and builds the invites. */
public class PhoneContactsTest {

	@Test
	public void invitesCarryTheMobileNumberAndTheEmailOfTheContact() {
		System.setProperty("pim.contacts", "../stubs/data/contacts.vcf");
		PhoneContacts contacts = new PhoneContacts();
		String[] names = contacts.listNames();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"Doe,John", "Roe,Jane"}, names);

		// John has a home, a mobile and a work number; the mobile one is taken.
		String sms = contacts.buildInviteSms("Doe,John", "bob");
		assertTrue(sms, sms.contains("invite.aspx?fromun=bob&phonum=%2B15550102030\n"));
		String mail = contacts.buildInviteEmail("Doe,John", "bob");
		assertTrue(mail, mail.startsWith("Hi John,\n"));
		assertTrue(mail, mail.contains("invite.aspx?fromun=bob&email=john.doe@mail.example\n"));
		// Jane has no e-mail address.
		mail = contacts.buildInviteEmail("Roe,Jane", "bob");
		assertTrue(mail, mail.contains("&email=\n"));
	}
}
