/*
 * 当たり判定の矩形
 */
public class Hitbox
{
	protected int x = 0;
	protected int y = 0;
	protected int width = 0;
	protected int height = 0;

	// 境界設定
	public void setBounds( int x, int y, int width, int height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// 位置設定
	public void placeAt( int x, int y )
	{
		// placeAt changes only the position. The width and height stay as they were.
		this.x = x;
		this.y = y;
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	// 重なり判定
	public boolean intersects( Hitbox other )
	{
		// The comparisons are strict, so boxes that only share an edge do not count. A box at x 0
		// with width 10 does not touch one at x 10.
		return x < other.x + other.width && other.x < x + width
			&& y < other.y + other.height && other.y < y + height;
	}
}
