package com.quaranix.healthcare.scope;

class ResetCommandHandler implements StethoscopeParser {
	
	@Override
	public final short getCode()
	{
		return 0x81;
	}
	
	@Override
	public final void parse(Stethoscope stethoscope, short[] payload)
	{
		// A reset restarts the heartbeat count at zero.
		stethoscope.heartbeatCount = 0;
		// Out of range is cleared and notified only when it was set, so repeated resets notify
		// once.
		if (stethoscope.outOfRange)
		{
			stethoscope.outOfRange = false;
			stethoscope.notifyOutOfRange();
		}
	}
}
