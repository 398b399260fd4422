package com.valleria.api;

import java.util.TimerTask;

// Ends Printer_GEN's junk flush once the junk delay has passed
class GenJunkTimerTask extends TimerTask
{
	private final Printer_GEN printer;

	GenJunkTimerTask(Printer_GEN printer)
	{
		this.printer = printer;
	}

	@Override
	public void run()
	{
		// Only sets the flag; nothing here stops or wakes the flush.
		printer.junkDone = true;
	}
}
