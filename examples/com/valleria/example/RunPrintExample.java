package com.valleria.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The host's part: Robolectric builds and starts PrintExample, with the log on the console
@RunWith(RobolectricTestRunner.class)
public class RunPrintExample
{
	@Test
	public void run()
	{
		ShadowLog.stream = System.out;
		// setup() takes the activity through create, start and resume, so PrintExample.onCreate
		// runs.
		Robolectric.buildActivity(PrintExample.class).setup();
	}
}
