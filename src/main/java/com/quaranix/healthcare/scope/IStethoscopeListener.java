/*
 * Callbacks a stethoscope raises: a down and an up event for each of five buttons, where down
 * carries a triggered flag, plus battery, disconnect, error, stream-end, range and underrun or
 * overrun notices.
 */
package com.quaranix.healthcare.scope;

public interface IStethoscopeListener {

	void mButtonDown(boolean triggered);
	
	void mButtonUp();
	
	void plusButtonDown(boolean triggered);
	
	void plusButtonUp();
	
	void minusButtonDown(boolean triggered);
	
	void minusButtonUp();
	
	void filterButtonDown(boolean triggered);
	
	void filterButtonUp();
	
	void onAndOffButtonDown(boolean triggered);
	
	void onAndOffButtonUp();
	
	void lowBatteryLevel();
	
	void disconnected();
	
	void error(Errors error, String message);
	
	void endOfOutputStream();
	
	void endOfInputStream();
	
	void outOfRange(boolean outOfRange);
	
	void underrunOrOverrunError(boolean underrun);
	
}
