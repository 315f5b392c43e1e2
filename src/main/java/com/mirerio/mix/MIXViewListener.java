package com.mirerio.mix;

/**
 * Listener class.
 * 
 */
public interface MIXViewListener {
	/**
	 * Call when ad close
	 */
	void mixViewDidClosed();

	/**
	 * Call when ad clicked.
	 */
	void mixViewDidClickedAd();

	/**
	 * Call when ad successfully displayed.
	 */
	void mixViewDidShowAd();

	/**
	 * Call when failed to show ad container.
	 */
	void mixViewDidFailtoShowAd();

	/**
	 * Call when ad preloaded
	 */
	void mixViewPreloadSucceed();

	/**
	 * MIXView won't show ad in a while.
	 */
	void mixViewNoAdWillPresent();
}
