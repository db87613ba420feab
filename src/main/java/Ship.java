/*
 * Player ship: a SpriteGroup that also fires, moves and draws its own pool of 9 shots. Each frame
 * update fires any due shots, lets SpriteGroup.update tick the cooldown and move the shots, then
 * counts down the side-shot and hit timers. paint draws the ship, the shield or hit blink, the
 * ready marker and any explosion, and calls loseLife once the explosion ends. reset starts a game
 * by running loseLife, then restoring score, weapon level and lives, so baseSpeed must be set
 * before the constructor calls reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 自機
 */
public class Ship extends SpriteGroup
{
	static final int maxLives = 3; // デフォルト残機
	static final int maxWeapon = 6;
	protected final int moveSpeed = 5;
	protected final int fireInterval = 40;
	/**
	 * A copy of the constructor's dx. loseLife restores dx and dy from it, and the post-hit drift
	 * moves by it.
	 */
	protected int baseSpeed = 0;		// 移動量
	/**
	 * Set to 40 on each respawn. While it is above 30 the ship drifts, while above 28 the controls
	 * are locked, while above 0 isHit is true, and on odd values the blink shows.
	 */
	protected int hitTimer = 0; // 被弾時間
	/**
	 * The number of frames until fire sends the next side shot. fire sets it to 7 and update
	 * counts it down.
	 */
	protected int reloadTimer = 0; // リロード間隔(遅)
	protected int lives = 3; // 残機
	protected int shieldTime = 0; // バリア効果時間
	protected int score = 0; // スコア
	protected int weaponLevel = 0;
	protected Image shipImage = null; // 自機グラフィックデータ


	// コンストラクタ
	public Ship(int kind, int damage, int dx, int dy, int x, int y, int width, int height)
	{
		super(kind, damage, dx, dy, x, y, width, height);
		// This is stored before reset runs, because loseLife takes dx and dy from baseSpeed.
		baseSpeed = dx;

		// ゲームグラフィックデータのロード
		try
		{
			// If the load fails, the exception is swallowed and shipImage stays null.
			shipImage = Image.createImage("/ship.png"); // 自機イメージ
		}
		catch(Exception e)
		{
		}
		reset();

		bounds.setBounds( x, y, width, height ); // 自機境界設定
	}

	//リスタート
	public void restart()
	{
		// Respawns the ship without costing a life or touching score and weapon. It returns to
		// (-45, 134) with 3 hp and a new 40-frame hit timer, and every shot in the pool is
		// cleared. sprites must already exist, which the constructor's reset ensures.
		bounds.placeAt( -45, 134 );
		hp = 3;
		hitTimer = 40;
		reloadTimer = 0;
		setPosition( -45, 134 );
		for( int i = 0; i < sprites.length; i++ )
		{
			spriteDead[ i ] = true;
		}
	}

	// 自機消滅
	public void loseLife()
	{
		// SpriteGroup.reset sets hp to 0, clears the explosion and restores the default shot. The
		// hp and formation lines below must come after it, or the ship would stay dead.
		super.reset();

		// 残機の減少
		lives--;

		// パラメタの調整
		hitTimer = 40;
		reloadTimer = 0;
		setPosition( -45, 134 );
		hp = 3;
		shieldTime = 0;
		// dx is the horizontal step used by moveLeft and moveRight, and dy the vertical step,
		// so both become baseSpeed.
		setSpeed( baseSpeed );
		// super.reset has just set formation to 3, so this applies the default shot (step 12,
		// 12x7, every 4 frames) and only clamps weaponLevel again.
		setFormation( formation, weaponLevel );
	}

	//初期化
	public void reset()
	{
		// Starts with loseLife, so lives is decremented first and then overwritten with maxLives
		// below.
		loseLife();
		score = 0;
		weaponLevel = 0;
		lives = maxLives;
		// Replaces the pool with 9 free slots. After loseLife this is kind 3, with spread 1 passed
		// as the damage argument and shotSpeed 12 as both steps.
		spawnSprites(
			formation, 
			9, 
			spread, 
			shotSpeed, 
			shotSpeed, 
			bounds.getX() + bounds.getWidth() - shotSpeed + 1, 
			bounds.getY() + 11, 
			shotWidth, shotHeight );
	}

	// 更新
	public void update()
	{
		// fire runs before super.update, so the cooldown it sets is already cut by one this frame,
		// and a new shot takes its first step straight away. With shootInterval 4, a main shot
		// leaves every 4 frames.
		fire();
		super.update();

		//リロード
		if( reloadTimer > 0 )
		{
			// Counted down after fire has run, so the side shot repeats every 7 frames.
			reloadTimer--;
		}
		// 被弾時効果
		if( hitTimer > 0 )
		{
			// hitTimer starts at 40, so the ship drifts by baseSpeed during the first 10 frames after
			// a hit.
			if( --hitTimer > 30 )
			{
				// 移動
				super.moveHorizontal( baseSpeed );
			}
		}
	}
	// 残機取得
	public int getLives()
	{
		return lives;
	}

	// 残機設定
	public void setLives( int value )
	{
		lives = value;
	}

	// 装備レベル取得
	public int getWeaponLevel() { return weaponLevel; }

	// フォーメーション取得
	public int getFormation() {  return formation; }

	// フォーメーション設定
	public void setFormation( int type, int level )
	{
		// The level is clamped to 0..maxWeapon/2, which is 0 to 3. For example, level 5 becomes 3
		// and level -1 becomes 0.
		if( level > maxWeapon / 2 )
		{
			weaponLevel = maxWeapon / 2;
		}
		else if( level <= 0 )
		{
			weaponLevel = 0;
		}
		else
		{
			weaponLevel = level;
		}

		// タイプとレベルによる弾パラメタの設定
		switch( type )
		{
			// Type 2 ignores the weapon level.
			case 2:
				formation = 2;
				spread = 1;				// 各自機の弾数
				shotSpeed = 7;
				shotWidth = 7;
				shotHeight = 11;
				shootInterval = 5;		// 連射間隔
				break;
			case 4:
				formation = 4;
				spread = 1; // 各自機の弾数
				shotSpeed = 12;
				shotWidth = 12;
				shotHeight = 17;
				shootInterval = 3; // 連射間隔

				// レベルによって変化
				switch( weaponLevel )
				{
					case 1:
						spread = 2;
						break;
					case 2:
						spread = 2;
						shotSpeed = 13;
						shootInterval = 2;
						break;
					case 3:
						spread = 3;
						shotSpeed = 14;
						shootInterval = 2;
						break;
				}
				break;
			case 5:
				formation = 5;
				spread = 2;				// 各自機の弾数
				shotSpeed = 20;
				shotWidth = 20;
				shotHeight = 3;
				shootInterval = 3;		// 連射間隔

				// レベルによって変化
				switch( weaponLevel )
				{
					case 1:
						shootInterval = 2;
						break;
					case 2:
						shotSpeed = 22;
						shootInterval = 2;
						break;
					case 3:
						spread = 3;
						shotSpeed = 24;
						shootInterval = 1;
						break;
				}
				break;
			case 6:
				formation = 6;
				spread = 4;				// 各自機の弾数
				shotSpeed = 7;
				shotWidth = 21;
				shotHeight = 7;
				shootInterval = 10;		// 連射間隔

				// レベルによって変化
				switch( weaponLevel )
				{
					case 1:
						shootInterval = 8;
						break;
					case 2:
						spread = 5;
						shotSpeed = 8;
						shootInterval = 7;
						break;
					case 3:
						spread = 6;
						shotSpeed = 9;
						shootInterval = 6;
						break;
				}
				break;
			// Any type other than 2, 4, 5 or 6 falls back to formation 3.
			default:
				formation = 3;
				spread = 1; // 各自機の弾数
				shotSpeed = 12;
				shotWidth = 12;
				shotHeight = 7;
				shootInterval = 4; // 連射間隔
				break;
		}
	}

	// 自機のヒット判定取得
	public boolean isHit() 
	{ 
		// True for the whole 40 frames after a respawn, not only while the ship blinks.
		return hitTimer > 0; 
	}

	// 自機のX軸座標取得
	public int getSpeed() 
	{ 
		return dx; 
	}

	// 自機のX軸座標設定
	public void setSpeed( int value ) 
	{ 
		dx = dy = value; 
	}

	// バリア効果中か
	public boolean hasShield() 
	{ 
		return shieldTime > 0; 
	}

	// バリア効果時間取得
	public int getShieldTime() 
	{ 
		return shieldTime; 
	}

	// バリア効果時間設定
	public void setShieldTime( int value )
	{
		shieldTime = value;
		// Only the upper end is clamped. For example, 12 becomes 8, while negative values pass
		// through unchanged.
		if( shieldTime > 8 )
		{
			shieldTime = 8;
		}
	}

	// スコア加算
	public void addScore( int value )
	{
		score += value;
	}

	// スコア取得
	public int getScore() 
	{ 
		return score; 
	}

	//スコア設定
	public void setScore( int value ) 
	{ 
		score = value; 
	}

	// 自機の操作移動処理
	public void moveUp()
	{
		// Movement is refused while the ship is dead or exploding, and while hitTimer is above 28,
		// which covers the first 12 decrements from 40.
		if( isDead() || hitTimer > 28 )
		{
			return;
		}
		moveVertical( -dy );
	}

	// 自機の操作移動処理
	public void moveDown()
	{

		if( isDead() || hitTimer > 28 )
		{
			return;
		}
		moveVertical( dy );
	}

	// 自機の操作移動処理
	public void moveLeft()
	{
		if( isDead() || hitTimer > 28 )
		{
			return;
		}
		moveHorizontal( -dx );
	}

	// 自機の操作移動処理
	public void moveRight()
	{
		if( isDead() || hitTimer > 28 )
		{
			return;
		}
		moveHorizontal( dx );
	}

	// 弾発射
	public void fire()
	{
		if( isDead() )
		{
			return;
		}

		// ショット発射
		if( shootCooldown <= 0 )
		{
			// リロードタイマーの設定
			shootCooldown = shootInterval;
			// The shot leaves the ship's right edge and is centred on y+13. For example,
			// shotHeight 11 puts its top at y+8.
			fireBullet( 
				formation, 
				spread, 
				shotSpeed, 
				0, 
				bounds.getX() + bounds.getWidth() - shotSpeed + 1, 
				bounds.getY() + 13 - shotHeight / 2,
				shotWidth, shotHeight );
		}

		// 定期的な追加弾の発射
		if( reloadTimer <= 0 )
		{
			// The side shot is kind 2 and 7x11. It starts at the ship's bottom centre and steps 7
			// right and 7 down each frame. It shares the 9-slot pool with the main shot, so when
			// every slot is live either shot is dropped.
			reloadTimer = 7;
			fireBullet( 
				2,
				1,
				7, 
				7, 
				bounds.getX() + bounds.getWidth() / 2, 
				bounds.getY() + bounds.getHeight(), 
				7, 11 );
		}
	}

	// 水平移動(中心)
	public void moveHorizontal( int delta )
	{
		// The check uses the centre: the move is refused if the centre would reach 0 or 240. For
		// example, x 220 with width 20 gives centre 230, so a step of 5 goes through but a step of
		// 10 is refused.
		int posX = bounds.getX() + getWidth() / 2 + delta;
		if( posX >= 240 || posX <= 0 )
		{
			return;
		}
		super.moveHorizontal( delta );
	}

	// 垂直移動(中心)
	public void moveVertical( int delta )
	{
		// The same rule applies vertically, against 0 and 290.
		int posY = bounds.getY() + getHeight() / 2 + delta;
		if( posY >= 290 || posY <= 0 )
		{
			return;
		}
		super.moveVertical( delta );
	}

	// 自機の演出表示
	public void paint( Graphics g )
	{
		int x = bounds.getX(); // 列
		int y = bounds.getY(); // 上部
		int width = bounds.getWidth();
		int height = bounds.getHeight();

		// バリア効果
		if( hasShield() || hitTimer % 2 > 0 )
		{
			// Shown while shielded or on odd hitTimer values. The clip shows columns width to
			// 2*width+3 of shipImage, which is the frame beside the ship's own, drawn 2 pixels
			// larger on each side.
			g.setClip( x - 2, y - 2, width + 4, height + 4 );
			g.drawImage( shipImage, x - width - 2, y - 2, Graphics.LEFT | Graphics.TOP );
		}

		// 自機
		g.setClip( x, y, width, height );
		// The clip keeps only the first width x height frame of the image.
		g.drawImage( shipImage, x, y, Graphics.LEFT | Graphics.TOP );

		// リロードのMAXにより表示
		if( shootCooldown <= 0 )
		{
			// Ready marker shown while the cooldown is 0. The 8x7 window at the nose shows rows 24
			// to 30 of bulletImage for formation 5, and rows 32 to 38 otherwise.
			g.setClip( x + width - 4, y + 9, 8, 7 );

			if( formation == 5 )
			{
				g.drawImage( SpriteGroup.bulletImage, x + width - 4, y - 15,
					Graphics.LEFT | Graphics.TOP );
			}
			else
			{
				g.drawImage( SpriteGroup.bulletImage, x + width - 4, y - 23,
					Graphics.LEFT | Graphics.TOP );
			}
		}

		// 爆発アニメーションが実行中
		if( isExploding() )
		{
			// 爆発アニメーションが終わるまで処理
			// After frames 0 to 2 loseLife runs and clears exploding and explosionFrame.
			if( paintExplosion( g ) )
			{
				// 残機一つが失う処理
				loseLife();
			}
		}

		// 弾グラフィック
		paintSprites( g );
	}

}
