package com.welvevia.kuaiqu.model;

/**
 * A box in video pixels: top-left corner x, y and its size.
 */
public class Rect {
	public int x;
	public int y;
	public int width;
	public int height;
}
