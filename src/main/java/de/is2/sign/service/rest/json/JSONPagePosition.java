package de.is2.sign.service.rest.json;

/**
 * Where a signature goes: a page and a field on it.
 */
public class JSONPagePosition {
	private int page;
	private float x;
	private float y;
	private float width;
	private float height;

	public int getPage() {
		return page;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
