/*
 * スプライトの基底 (弾・アイテム)
 */
public class Bullet
{
	protected int kind = 0;		// 種類
	protected int damage = 0;	// 威力
	protected int hp = 0;
	protected int age = 0;		// 経過フレーム
	protected int dx = 0;		// 水平移動量
	protected int dy = 0;		// 垂直移動量
	/**
	 * Every move and every position getter goes through bounds. getBounds returns this same
	 * object, so collision checks always see the current position.
	 */
	protected Hitbox bounds = new Hitbox(); // 境界

	// true marks a free slot.
	private boolean free = true;

	// コンストラクタ
	public Bullet( int kind, int damage, int dx, int dy, int x, int y, int width, int height )
	{
		// spawn never touches free, so a newly built object counts as free until setDead(false) is
		// called.
		spawn( kind, damage, dx, dy, x, y, width, height );
	}

	// 設定
	public void spawn( int kind, int damage, int dx, int dy, int x, int y, int width, int height )
	{
		this.kind = kind;
		this.damage = damage;
		this.dx = dx;
		this.dy = dy;
		bounds.setBounds( x, y, width, height );
	}

	// 初期化
	public void reset()
	{
		// Only the free flag changes. The kind, damage, hp, motion, bounds and age all remain.
		free = true;
	}

	public boolean isFree() { return free; }

	/**
	 * Dead and free share one flag here: setDead(true) releases the slot, and setDead(false)
	 * claims it.
	 */
	public void setDead( boolean dead ) { free = dead; }

	// 更新
	public void update()
	{
		// Each call moves the object by its own dx and dy once. age is not advanced here.
		move( dx, dy );
	}

	// 移動
	public void move( int dx, int dy )
	{
		bounds.placeAt( bounds.getX() + dx, bounds.getY() + dy );
	}

	public void moveHorizontal( int delta ) { move( delta, 0 ); }

	public void moveVertical( int delta ) { move( 0, delta ); }

	public void setPosition( int x, int y ) { bounds.placeAt( x, y ); }

	public int getX() { return bounds.getX(); }

	public int getY() { return bounds.getY(); }

	public int getWidth() { return bounds.getWidth(); }

	public int getHeight() { return bounds.getHeight(); }

	/**
	 * Integer division rounds the half-width down: x 10 with width 7 gives 13.
	 */
	public int getCenterX() { return bounds.getX() + bounds.getWidth() / 2; }

	public int getKind() { return kind; }

	public int getDx() { return dx; }

	public int getDy() { return dy; }

	public Hitbox getBounds() { return bounds; }
}
