/*
 * Base for any object that owns a fixed pool of shots and an explosion. It is itself a Bullet that
 * carries hp, a firing cooldown and the current shot settings, plus parallel arrays sprites and
 * spriteDead, where true marks a free slot. spawnSprites must run first to build the pool; before
 * that, update, the fire methods, findHitSprite and paintSprites return early. The fire methods
 * claim the first free slots, update moves live shots and frees those that leave the 240x290 area,
 * and paintSprites draws each shot as a clipped window onto the shared bulletImage sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteGroup extends Bullet
{
	// 弾グラフィックデータ
	static Image bulletImage = null;

	// 爆発アニメーションの設定
	static Image explosionImage = null;

	// 弾タイプ
	protected int formation = 3;

	// 弾発射からリロードタイムアウトまでのフレーム数
	protected int shootCooldown = 0;

	// 弾の配列
	protected boolean[] spriteDead = null;

	// 弾数
	protected int spread = 1;

	// 弾のパラメタ
	protected int shotSpeed = 3;
	/**
	 * Together with shotHeight, this is the size of the current shot. spawnSprites and
	 * Ship.setFormation overwrite both.
	 */
	protected int shotWidth = 3;
	protected int shotHeight = 3;

	// 連射間隔（フレーム）
	protected int shootInterval = 35;

	// 弾のSPライトデータ 
	protected Bullet[] sprites = null;

	// 爆発アニメーションが実行中フラグ
	protected boolean exploding = false;

	// 被ダメージフラグ
	protected boolean damaged = false;

	// 爆発アニメーションのコマカウンタ 
	protected int explosionFrame = 0;

	// コンストラクタ
	public SpriteGroup( int kind, int damage, int dx, int dy, int x, int y, 
		int width, int height )
	{
		super( kind, damage, dx, dy, x, y, width, height );

		// ゲームグラフィックデータのロード
		if( bulletImage == null )
		{
			try
			{
				// Both images are static, so they are loaded once and shared by every group. If
				// bulletImage fails it is tried again on the next construction; if only
				// explosionImage fails, it stays null.
				bulletImage = Image.createImage( "/bullet.png" );
				explosionImage = Image.createImage( "/explosion.png" );
			}
			catch( Exception e )
			{
			}
		}
	}

	/*
	 * 初期化
	 */
	public void reset()
	{
		// Restores the field defaults but keeps the pool. hp becomes 0, so isDead is true until a
		// subclass sets hp again.
		super.reset();

		exploding = false;
		damaged = false;
		explosionFrame = 0;
		hp = 0;
		formation = 3;
		shootCooldown = 0;
		spread = 1;
		shotSpeed = 3;
		shotWidth = 3; 
		shotHeight = 3;
		shootInterval = 35;
	}

	// 更新
	public void update()
	{
		// リロードタイマー
		if( shootCooldown > 0 )
		{
			// The cooldown ticks down even when no pool exists.
			--shootCooldown;
		}

		// 弾の移動
		if( sprites == null )
		{
			return;
		}
		for( int i = 0; i < sprites.length; i++ ) 
		{
			// 破壊データのスキップ
			if( spriteDead[ i ] )
			{
				continue;
			}

			// 移動
			sprites[ i ].age++;
			if( kind == 2 ) 
			{
				sprites[ i ].move( sprites[ i ].getDx(), sprites[ i ].getDy() );
			} 
			else 
			{
				sprites[ i ].move( sprites[ i ].getDx(), sprites[ i ].getDy() );
			}
			// 画面外判定消去
			if( ( sprites[ i ].getX() + sprites[ i ].getWidth() ) < ( 0 ) || ( sprites[ i ].getX() ) > ( 240 ) )
			{
				// A shot is freed once it lies entirely outside x 0..240 or y 0..290. For example,
				// a 7-wide shot at x -8 is freed, while one at x -7 stays.
				spriteDead[ i ] = true;
			}
			else if( ( sprites[ i ].getY() + sprites[ i ].getHeight() ) < ( 0 ) || ( sprites[ i ].getY() ) > ( 290 ) )
			{
				spriteDead[ i ] = true;
			}
		}
	}

	/*
	 * 弾の設定
	 */
	public void spawnSprites( int kind, int count, int damage, 
		int dx, int dy, int x, int y, int width, int height )
	{
		// バッファの確保
		spriteDead = new boolean[ count ];
		// Discards any earlier pool, live shots included. shotSpeed keeps only dx, while dy goes
		// into each Bullet.
		sprites = new Bullet[ count ];
		shotSpeed = dx;
		shotWidth = width;
		shotHeight = height;
		for( int i = 0; i < sprites.length; i++ )
		{
			spriteDead[ i ] = true;
			// Each slot gets one Bullet here. Firing reuses it through spawn rather than creating
			// a new one.
			sprites[ i ] = new Bullet( kind, damage, dx, dy, x, y, width, height );
		}
	}

	/*
	 * 単発撃ち
	 */
	public void fireBullet( int type, int damage, int dx, int dy, int x, int y, int width, int height )
	{
		if( sprites == null )
		{
			return;
		}
		// Takes the first free slot only. If every slot is live, the shot is dropped without
		// notice.
		for( int j = 0; j < sprites.length; j++ )
		{
			if( spriteDead[ j ] )
			{
				spriteDead[ j ] = false;
				sprites[ j ].age = 0;
				sprites[ j ].spawn( type, damage, dx, dy, x, y, width, height );
				break;
			}
		}
	}

	/*
	 * 追尾弾
	 */
	public void aimBullet( int type, int targetX, int targetY, int damage, int speed, int originX, int originY, int width, int height )
	{
		if( sprites == null )
		{
			return;
		}
		for( int i = 0; i < sprites.length; i++ )
		{
			if( spriteDead[ i ] )
			{
				spriteDead[ i ] = false;
				sprites[ i ].age = 0;

				// ターゲットと目的ピクセル設定
				int dx = targetX - originX;
				// These locals hide the inherited dx and dy, so aiming leaves this group's own
				// steps unchanged.
				int dy = targetY - originY;
				int x = 0;
				int y = 0;
				// One of 8 directions is chosen with step speed. An off-axis distance under
				// 20 fires straight, e.g. dx 100, dy 10 gives (speed, 0), while dx 100, dy
				// -50 gives (speed, -speed). Ties and dx = dy = 0 take the vertical
				// branch.
				if( Math.abs( dx ) > Math.abs( dy ) ) // 横幅･縦幅
				{
					if( Math.abs( dy ) < 20 )
					{
						x = ( dx < 0 ? -speed : speed );
						y = 0;
					}
					else
					{
						if( dx < 0 )
						{
							if( dy < 0 )
							{
								x = -speed;
								y = -speed;
							}
							else
							{
								x = -speed;
								y = speed;
							}
						}
						else
						{
							if( dy < 0 )
							{
								x = speed;
								y = -speed;
							}
							else
							{
								x = speed;
								y = speed;
							}
						}
					}
				}
				else
				{
					if( Math.abs( dx ) < 20 )
					{
						x = 0;
						y = ( dy < 0 ? -speed : speed );
					}
					else
					{
						if( dy < 0 )
						{
							if( dx < 0 )
							{
								x = -speed;
								y = -speed;
							}
							else
							{
								x = speed;
								y = -speed;
							}
						}
						else
						{
							if( dx < 0 )
							{
								x = -speed;
								y = speed;
							}
							else
							{
								x = speed;
								y = speed;
							}
						}
					}
				}

				// 初期化
				sprites[ i ].spawn(
					type, 
					damage, 
					x, 
					y, 
					originX, 
					originY, width, height );
				break;
			}
		}
	}

	/*
	 *	拡散弾 
	 */
	public void fireSpread(	
		int type,		// 弾タイプ
		int count,		// 弾数
		int damage,
		int dx,
		int x, 
		int y, int width,
		int height	)
	{

		if( sprites == null )
		{
			return;
		}

		// 縦方向のずれを交互に正負へ振り分ける
		boolean positive = false;
		int offset = 0;
		// With all slots free and count 5, the vertical steps come out as 0, -1, +1, -2, +2. Slot
		// 0 takes 0 and raises offset, after which the sign alternates and offset grows after each
		// positive step. If slot 0 is busy, the steps start 0, 0, -1, +1 instead.
		for( int j = 0; j < sprites.length; j++ )
		{
			if( spriteDead[ j ] )
			{
				spriteDead[ j ] = false;
				sprites[ j ].age = 0;
				--count;
				sprites[ j ].spawn(
					type, 
					damage,
					dx,
					( positive ? offset : -offset ),
					x, y, width, height );
				if( positive )
				{
					++offset;
				}
				if( j > 0 )
				{
					positive = !positive;
				}
				else
				{
					++offset;
				}
			}
			// count is checked after every slot, live or not. When free slots run short, fewer
			// than count shots go out.
			if( count <= 0 )
			{
				break;
			}
		}

	}

	/*
	 *	配列番号のMYスプライトタイプ取得
	 */
	public int getSpriteType( int index )
	{
		return sprites[ index ].getKind();
	}

	/*
	 * 消滅処理
	 */
	public void removeSprite( int index )
	{
		// A kind 6 group frees no slot: it starts its own explosion instead and ignores index.
		if( kind == 6 )
		{
			exploding = true;
		}
		else
		{
			spriteDead[ index ] = true;
		}
	}

	/*
	 * スプライトＸ座標取得
	 */
	public int getSpriteX( int index )
	{
		return sprites[ index ].getCenterX();
	}

	/*
	 * ダメージ処理
	 */
	public int takeDamage( int n )
	{
		// kind 26 takes no damage and leaves damaged unset. Otherwise the new hp is returned and
		// may go below 0.
		if( kind == 26 )
		{
			return hp;
		}
		damaged = true;
		return hp -= n;
	}

	/*
	 * ヒット判定取得
	 */
	public int findHitSprite( Hitbox hitBox )
	{
		if( sprites == null )
		{
			return -1;
		}
		// The first live shot in slot order wins. -1 means no shot hit or no pool exists.
		for( int i = 0; i < sprites.length; i++ )
		{
			if( spriteDead[ i ] ) 
			{
				continue;
			}
			if( sprites[ i ].getBounds().intersects( hitBox ) )
			{
				return i;
			}
		}
		return -1;
	}

	/*
	 * 爆発アニメーションのチェック
	 */
	public boolean isExploding() 
	{
		return exploding;
	}

	/*
	 * 爆発アニメーション設定
	 */
	public void setExploding( boolean explode ) 
	{
		exploding = explode;
	}

	/*
	 * 死亡時
	 */
	public boolean isDead()
	{
		// True during the explosion even while hp is still positive; this is what stops Ship from
		// firing and moving.
		return hp <= 0 || exploding;
	}

	/*
	 * HP取得
	 */
	public int getHp() 
	{
		return hp;
	}

	/*
	 * HP保存
	 */
	public void setHp( int value )
	{
		hp = value;
	}

	/*
	 * 爆発アニメーションの描画
	 */
	public boolean paintExplosion( Graphics g )
	{
		int dw = 52;
		int dh = 44;
		// The 52x44 frame is centred on the box. The strip is shifted left by dw per frame, and
		// true is returned once frames 0 to 2 have been drawn.
		int left = getX() + ( getWidth() - dw ) / 2;
		// For example, a 20x16 box at (100, 50) gives left 100 - 16 = 84 and top 50 - 14 = 36, and
		// the second call draws the strip at 84 - 52 = 32.
		int top = getY() + ( getHeight() - dh ) / 2;
		g.setClip( left, top, dw, dh );
		g.drawImage( explosionImage, left - explosionFrame * dw, top, Graphics.LEFT | Graphics.TOP );
		// explosionFrame is not reset here; reset clears it.
		return ++explosionFrame >= 3;
	}

	/*
	 *	弾の画像の選択描画
	 */
	public void paintSprites( Graphics g )
	{
		if( sprites == null )
		{
			return;
		}

		// クリッピングの位置
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;

		for( int i = 0; i < sprites.length; i++ )
		{
			// 弾の破壊データスキップ
			if( spriteDead[ i ] )
			{
				continue;
			}

			// Each live shot is clipped to its own box, and the sheet is shifted by kind so that
			// the box shows that kind's picture.
			x = sprites[ i ].getX();
			y = sprites[ i ].getY();
			width = sprites[ i ].getWidth();
			height = sprites[ i ].getHeight();

			// 描画
			g.setClip( x, y, width, height );

			// 用法
			switch( sprites[ i ].getKind() )
			{
				case 2:
					// Kind 2 shows the sheet from row 38. For example, Ship's 7x11 side shot shows
					// columns 0 to 6 and rows 38 to 48.
					g.drawImage( bulletImage, x, y - 38, Graphics.LEFT | Graphics.TOP );
					break;
				case 4:
					g.drawImage( bulletImage, x, y - 7, Graphics.LEFT | Graphics.TOP );
					break;
				case 5:
					g.drawImage( bulletImage, x - 10, y - 26, Graphics.LEFT | Graphics.TOP );
					break;
				case 6:
					g.drawImage( bulletImage, x - 8, y - 31, Graphics.LEFT | Graphics.TOP );
					break;
				case 10:
					g.drawImage( bulletImage, x - 13, y, Graphics.LEFT | Graphics.TOP );
					break;
				case 11:
					g.drawImage( bulletImage, x - 12, y - 9, Graphics.LEFT | Graphics.TOP );
					break;
				case 12:
					g.drawImage( bulletImage, x - 16, y, Graphics.LEFT | Graphics.TOP );
					break;
				default:
					// Kinds with no case, including Ship's default formation 3, show the top-left
					// corner of the sheet.
					g.drawImage( bulletImage, x, y, Graphics.LEFT | Graphics.TOP );
					break;
			}
		}
	}
}
