package com.talrino.navizon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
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

	@Test
	public void aContactWithoutANameOrWithAMissingPartKeepsTheOthers() throws Exception {
		Path book = Files.createTempFile("contacts", ".vcf");
		Files.write(book, Arrays.asList("BEGIN:VCARD", "TEL:555 0100", "END:VCARD", "BEGIN:VCARD", "N:;", "END:VCARD",
				"BEGIN:VCARD", "N:Poe;", "END:VCARD", "BEGIN:VCARD", "N:Roe;Jane", "END:VCARD"));
		System.setProperty("pim.contacts", book.toString());
		String[] names = new PhoneContacts().listNames();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"", "Poe,", "Roe,Jane"}, names);
	}
}
