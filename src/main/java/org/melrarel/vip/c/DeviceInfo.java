/*
 * Gson-mapped holder for one device name, read from the "device" key.
 */
package org.melrarel.vip.c;

import com.google.gson.annotations.SerializedName;

public class DeviceInfo {
	@SerializedName("device")
	public String device;
}
