package unnamed;

/**
 * The game the engine runs. The engine calls onConfigure before the window exists, then onResize,
 * onLoad and onRestore; then onDraw each frame, onTouch, onKey and onResize as they happen, and
 * onSave before the program ends.
 */
public abstract class Game
{
   /**
    * Returns the game the engine runs.
    */
   public abstract Game createApp();

   public abstract void onConfigure();

   public abstract void onResize( int width, int height );

   public abstract void onLoad();

   public abstract void onRestore();

   public abstract void onSave();

   public abstract void onDraw();

   public abstract void onTouch();

   /**
    * x is the key's code; y is 1 for the back key.
    */
   public abstract void onKey( int x, int y );

   public abstract boolean isInGame();

   /**
    * Called when an interstitial closes, with the state handed to showInterstitial.
    */
   public abstract void onSetState( int state );
}
