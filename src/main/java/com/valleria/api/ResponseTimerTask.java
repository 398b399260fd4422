package com.valleria.api;

import java.util.TimerTask;

// Ends Printer_ESC's response wait once its timeout has passed
class ResponseTimerTask extends TimerTask
{
	ResponseTimerTask(Printer_ESC printer)
	{
	}

	@Override
	public void run()
	{
		// The flag is static, so setting it is seen by every Printer_ESC.
		Printer_ESC.responseTimedOut = true;
	}
}
