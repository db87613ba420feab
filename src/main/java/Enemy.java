/*
 * Enemy runs one foe per instance, either a small craft or a boss group. spawnGroup sets its kind,
 * size, hp and firing interval. Each frame, follow first calls update and stops if the craft is
 * dead; otherwise it moves the craft toward or past the target, fires from its own sprite pool
 * when shootCooldown is 0, and sets hp to 0 once the craft leaves the screen. paint draws the
 * craft or its explosion, and sets hp to 0 when the explosion ends. The sheet of small-craft
 * frames goes into a static field, so every instance shares it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 敵機
 */
public class Enemy extends SpriteGroup
{
	static Image bossImage = null; // ボスグラフィックデータ
	static Image enemyImage = null; // 敵機グラフィックデータ (22x16 x 10, 種類 13 から)
	private int speedX = 0; // 小型機の移動量
	private int speedY = 0;

	// コンストラクタ
	public Enemy( int kind, int damage, int dx, int dy, int x, int y, int width, int height )
	{
		super( kind, damage, dx, dy, x, y, width, height );
		// speedX and speedY keep the constructor's motion, so a later small-craft spawnGroup can
		// restore it after a boss spawn has set dx and dy to 2.
		speedX = dx;
		speedY = dy;

		// Only the first successful construction loads the sheet. A failed load leaves it null,
		// and the next construction tries again.
		if( enemyImage == null )
		{
			try
			{
				enemyImage = Image.createImage( "/enemy.png" );
			}
			catch( Exception e )
			{
			}
		}
		reset();
	}

	// 初期化
	public void reset()
	{
		super.reset();
		spawnSprites( 10, 4, 1, 4, 4, getX(), getY(), 6, 6 );
	}

	// 出現
	public void spawnGroup( int type, int x, int y )
	{
		kind = type;
		exploding = false;
		explosionFrame = 0;
		if( type >= 23 )
		{
			// 編隊 (ボス)
			bounds.setBounds( x, y, 40, 40 );
			hp = 3000;
			dx = dy = 2;
			shootInterval = 25;
		}
		else
		{
			// 小型機; kinds 16 and above fire.
			bounds.setBounds( x, y, 22, 16 );
			// A kind 13 craft gets 1 hp, and a kind 15 craft gets 3.
			hp = type - 12;
			dx = speedX;
			dy = speedY;
			shootInterval = ( type >= 16 ? 40 : 0 );
		}
		shootCooldown = shootInterval;
	}

	// 爆発が終わったか
	public boolean isReady()
	{
		return !exploding;
	}

	// 得点
	public int getPoints()
	{
		// A kind 15 craft is worth 100 * 3 = 300. Every kind from 23 up is worth a flat 5000.
		return kind >= 23 ? 5000 : 100 * ( kind - 12 );
	}

	// 1フレームの移動と攻撃
	public void follow( int targetX, int targetY )
	{
		update();
		if( isDead() )
		{
			return;
		}

		int x = bounds.getX();
		int y = bounds.getY();
		int width = bounds.getWidth();
		int height = bounds.getHeight();

		if( kind >= 23 )
		{
			// Enters until the right edge is at 232, then patrols y 20 to 250.
			if( x + width > 232 )
			{
				// This clamps the last step so the right edge lands exactly on 232. At x 240 with
				// width 40, 232 - 280 = -48, so the step is max(-2, -48) = -2.
				moveHorizontal( Math.max( -dx, 232 - x - width ) );
			}
			else
			{
				// The direction flips before the step, so y never steps outside 20 to 250.
				if( y + dy < 20 || y + dy > 250 )
				{
					dy = -dy;
				}
				moveVertical( dy );
			}
		}
		else if( kind == 20 )
		{
			// 上から降下
			moveVertical( dy );
			// The horizontal step is limited to plus or minus dx, and it steers the craft's centre
			// toward targetX. At x 120 with target 0: min(4, -131) = -131, and max(-4, -131) = -4.
			moveHorizontal( Math.max( -dx, Math.min( dx, targetX - x - width / 2 ) ) );
		}
		else
		{
			moveHorizontal( -dx );
			// Even kinds also steer their centre toward targetY, by at most dy per frame. Odd
			// kinds fly straight left.
			if( kind % 2 == 0 )
			{
				moveVertical( Math.max( -dy, Math.min( dy, targetY - y - height / 2 ) ) );
			}
		}

		// 攻撃
		if( shootInterval > 0 && shootCooldown == 0 )
		{
			shootCooldown = shootInterval;
			if( kind >= 23 )
			{
				fireSpread( 11, 3, 1, -5, x, y + height / 2 - 4, 8, 8 );
			}
			else
			{
				aimBullet( 10, targetX, targetY, 1, 4, x, y + height / 2 - 3, 6, 6 );
			}
		}

		// 画面外 (左・上・下) に出たら消滅
		if( getX() + width < 0 || getY() + height < 0 || getY() > 290 )
		{
			// The check uses the position after this frame's move. Its lower limit of 290 is also
			// where the play field ends.
			hp = 0;
		}
	}

	// 敵機の表示
	public void paint( Graphics g )
	{
		int x = bounds.getX();
		int y = bounds.getY();
		int width = bounds.getWidth();
		int height = bounds.getHeight();

		if( exploding )
		{
			// After frame 2 the enemy is dead.
			if( paintExplosion( g ) )
			{
				exploding = false;
				explosionFrame = 0;
				hp = 0;
			}
		}
		else if( !isDead() )
		{
			g.setClip( x, y, width, height );
			if( kind >= 23 )
			{
				g.drawImage( bossImage, x, y, Graphics.LEFT | Graphics.TOP );
			}
			else
			{
				// Frames sit 22 pixels apart, so the sheet shifts left by (kind - 13) * 22. The
				// clip set above shows only the frame at x.
				g.drawImage( enemyImage, x - ( kind - 13 ) * 22, y, Graphics.LEFT | Graphics.TOP );
			}
		}

		// 弾グラフィック
		paintSprites( g );
	}
}
