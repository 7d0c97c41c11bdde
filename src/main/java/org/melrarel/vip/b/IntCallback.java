package org.melrarel.vip.b;

/**
 * Like ErrorCallback, but success also reports the account, the devices and their count.
 */
public interface IntCallback {
	public void onFinish();
	public void onMessage(String message);
	public void onProgress(String progressMax,String progress);
	public void onFailure(Exception e);
	public void onSuccess(String user,String devices, int count);
}
