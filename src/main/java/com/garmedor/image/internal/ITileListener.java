package com.garmedor.image.internal;

/**
 * Receives tiles that were computed after they were requested.
 */
public interface ITileListener
{
	/**
	 * Called on a worker thread when requested tiles are ready; must not block.
	 */
	void processTilesComplete(ITileList tiles);

}//interface ITileListener
