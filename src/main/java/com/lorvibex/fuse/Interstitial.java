/*
 * Declares three no-argument operations for implementers; only IsReady returns a value, a boolean.
 */
package com.lorvibex.fuse;

public interface Interstitial {

	public abstract void Show();

	public abstract boolean IsReady();

	public abstract void Refresh();

}
