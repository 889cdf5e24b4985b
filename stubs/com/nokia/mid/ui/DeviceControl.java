/*
 * Stand-in for the phone maker's device control: the backlight is a device the host does not
 * have, so setting it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
