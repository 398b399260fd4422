package com.valleria.api;

import java.util.TimerTask;

// Ends the response wait of the class that made it, Setup or Printer_GEN, by setting its timedOut flag
class TimeoutTask extends TimerTask
{
	private final boolean forSetup;

	TimeoutTask(Setup setup)
	{
		forSetup = true;
	}

	TimeoutTask(Printer_GEN printer)
	{
		forSetup = false;
	}

	@Override
	public void run()
	{
		// The constructor used picks the flag; both flags are static fields.
		if (forSetup)
		{
			Setup.timedOut = true;
		}
		else
		{
			Printer_GEN.timedOut = true;
		}
	}
}
