import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Exodus extends MIDlet 
{
	private GameScreen game;
	private Display display = null;
	
	// メインクラスコンストラクタ
	public Exodus()
	{
		// The display is fetched once here so setScreen can use it from startApp onward.
		display = Display.getDisplay( this );
	}
	
	public void startApp()
	{
		// On resume after pauseApp the screen and its timer are already running.
		if( game != null )
		{
			return;
		}
		// ゲームスクリーンクラスを作成
		game = new GameScreen();
			
		// 画面設定
		game.loadImages( this );
		// Images are loaded before the screen is shown and before the timer starts.
		setScreen( game );
		
		// ゲームループタイマ開始
		game.startTimer();
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp( boolean unconditional )
	{
		//ゲーム終了を知らせる
		game.cancelTimers();
		System.gc();
	}
	
	// ゲーム終了
	public void quit()
	{
		try
		{
			// destroyApp runs first so the timers are cancelled before the MIDlet reports itself
			// destroyed.
			destroyApp( false );
			notifyDestroyed();
		}
		catch( Exception e )
		{
		}
	}
	
	// 画面設定
	public void setScreen( Displayable screen )
	{
		display.setCurrent( screen );
	}
}
