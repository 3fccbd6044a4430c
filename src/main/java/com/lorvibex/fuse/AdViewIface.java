/*
 * Contract for an ad view wrapper: its Android View and size, show and hide with Boolean results,
 * pause and resume, refresh, activation, a listener tagged with an id, readiness and a stream
 * number.
 */
package com.lorvibex.fuse;

import android.view.View;

public interface AdViewIface
{
	public View GetView();

	public int GetWidth();
	
	public int GetHeight();
	
	public Boolean Show();
	
	public Boolean Hide();
	
	public void Pause();

	public void Resume();
	
	public void Refresh(Boolean force);

	public void setActive(Boolean active);
	
	void SetListener(MyAdViewListener listener, int id);

	public Boolean IsReady();
	
	public int GetStream();
}
