/*
 * Callback receiving the code and name of a selected client.
 */
package com.app.grismobileagent;

public interface OnClientSelectListener {
	
	public void onClientSelect(String code,String name);
}
