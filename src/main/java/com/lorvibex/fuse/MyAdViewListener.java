/*
 * Callback interface whose two notifications each receive an id and a stream number.
 */
package com.lorvibex.fuse;

public interface MyAdViewListener
{
	public void AdReturned(int id, int stream);

	public void AdFailed(int id, int stream);
};
