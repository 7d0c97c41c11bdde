/*
 * Callbacks a task uses to report messages, string progress, three-string success, failure and
 * finish.
 */
package org.melrarel.vip.b;

public interface ErrorCallback {
	public void onFinish();
	public void onMessage(String message);
	public void onProgress(String progressMax,String progress);
	public void onSuccess(String s1,String s2,String s3);
	public void onFailure(Exception e);
}
