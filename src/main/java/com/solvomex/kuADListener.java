package com.solvomex;

/**
 * Told by KuBanner whether its banner came.
 */
public interface kuADListener {

	/**
	 * Called with "get banner!" once the page finishes.
	 */
	public void onRecevie(String msg);

	/**
	 * Called with, for example, "no Internet".
	 */
	public void onFailedRecevie(String msg);
}
