/*
 * Queue entry for SmsSender holding a type code, address and text.
 */
package com.talrino.navizon;

final class SmsMessage {	
	private static int TYPE_NONE = 0;	
	private static int TYPE_SMS = 1;
	
	int type = TYPE_NONE;	
	String address = "";
	String text = "";
}
