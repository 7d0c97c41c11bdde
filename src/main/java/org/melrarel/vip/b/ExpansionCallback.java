/*
 * Callbacks a task uses to report its start, per-file events, messages, success, failure and
 * finish.
 */
package org.melrarel.vip.b;

public interface ExpansionCallback {
	public void onStart();
	public void onFinish();
	public void onFile(String file);
	public void onMessage(String message);
	public void onSuccess(String user,String games,String hash);
	public void onFailure(Exception e);
}
