/*
 * Signs in without MobiFindr and checks that Exit leaves no Navizon MIDlet running.
 */
package com.talrino.navizon;

import static harness.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void withoutMobiFindrExitEndsTheMidlet() throws Exception {
		SignInTest.signIn("30000");
		command("Exit");
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Navizon));
	}
}
