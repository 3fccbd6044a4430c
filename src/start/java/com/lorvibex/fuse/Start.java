package com.lorvibex.fuse;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): launches X-Fighters 2012 from its manifest with Robolectric as Android and the engine
 * stand-in as the native core, does the host's part, lets the game run until it stops and prints the log.
 * Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		GameHost host = new GameHost();
		host.launch();
		host.runUntilFinished();
		assertTrue("the game never finished", host.fuse.isFinishing());
		System.out.println("X-Fighters 2012 has finished");
	}
}
