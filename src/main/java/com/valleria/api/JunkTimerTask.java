package com.valleria.api;

import java.util.TimerTask;

// Ends Printer_ESC's junk flush once the junk delay has passed
class JunkTimerTask extends TimerTask
{
	private final Printer_ESC printer;

	JunkTimerTask(Printer_ESC printer)
	{
		this.printer = printer;
	}

	@Override
	public void run()
	{
		// Only sets the flag of the printer given at construction.
		printer.junkFlushed = true;
	}
}
