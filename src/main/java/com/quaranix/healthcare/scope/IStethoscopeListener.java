package com.quaranix.healthcare.scope;

/**
 * Receives button, battery, connection and stream events from a stethoscope.
 */
public interface IStethoscopeListener {

	void mButtonDown(boolean onMButtonDown);
	
	void mButtonUp();
	
	void plusButtonDown(boolean onPlusButtonDown);
	
	void plusButtonUp();
	
	void minusButtonDown(boolean onMinusButtonDown);
	
	void minusButtonUp();
	
	void filterButtonDown(boolean onFilterMode);
	
	void filterButtonUp();
	
	void onAndOffButtonDown(boolean onAndOffButton);
	
	void onAndOffButtonUp();
	
	void lowBatteryLevel();
	
	void disconnected();
	
	/**
	 * Reports an error with its category and a message.
	 */
	void error(Errors error, String message);
	
	void endOfOutputStream();
	
	void endOfInputStream();
	
	void outOfRange(boolean outOfRange);
	
	void underrunOrOverrunError(boolean underrunOrOverrunError);
	
}
