package org.melrarel.vip.b;

/**
 * Like ErrorCallback, but success also reports a path and an integer.
 */
public interface IntCallback {
	public void onFinish();
	public void onMessage(String message);
	public void onProgress(String progressMax,String progress);
	public void onFailure(Exception e);
	public void onSuccess(String s,String path, int i);
}
