package org.melrarel.vip.b;

/**
 * Adds onStart and per-file onFile notices to the message, success and failure hooks.
 */
public interface ExpansionCallback {
	public void onStart();
	public void onFinish();
	public void onFile(String file);
	public void onMessage(String message);
	public void onSuccess(String s1,String s2,String s3);
	public void onFailure(Exception e);
}
