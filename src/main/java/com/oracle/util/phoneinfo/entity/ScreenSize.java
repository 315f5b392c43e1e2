package com.oracle.util.phoneinfo.entity;

/**
 * 屏幕尺寸
 * 
 */
public final class ScreenSize {

	/**
	 * 屏幕宽
	 */
	private int width = 0;

	/**
	 * 屏幕高
	 */
	private int height = 0;

	/**
	 * 获取宽
	 * 
	 * @return 宽
	 */
	public final int getWidth() {
		// Both dimensions are 0 until they are set. PhoneInfo fills them in pixels.
		return width;
	}

	/**
	 * 设置屏幕宽
	 * 
	 * @param width
	 *            屏幕宽
	 */
	public final void setWidth(int width) {
		this.width = width;
	}

	/**
	 * 获取屏幕高
	 * 
	 * @return 屏幕高
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * 设置屏幕高
	 * 
	 * @param height
	 *            屏幕高
	 */
	public final void setHeight(int height) {
		this.height = height;
	}

}
