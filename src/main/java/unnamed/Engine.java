package unnamed;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs a Game in a Swing window: draws it about 60 times a second with Java2D, makes the mouse its
 * single touch and Escape its back key, and keeps its values with java.util.prefs. Ads, the
 * leaderboard, the store and the share sheet are the stand-ins in stubs/.
 */
public class Engine extends MouseAdapter implements KeyListener
{
   public static Engine instance;
   private static final Random generator = new Random();

   public Game game;
   public Ads ads = new Ads();
   public Leaderboard leaderboard = new Leaderboard();
   public Store store = new Store();
   public ShareSheet shareSheet = new ShareSheet();

   private String title = "";
   private JFrame frame;
   private final Timer timer = new Timer( 16, e -> frame.repaint() );
   private final Preferences preferences;
   private boolean fullscreen;
   private int logLevel;
   private boolean debug;
   private String imageFolder = "";

   private int width;
   private int height;
   private int touchCount;
   private int touchX;
   private int touchY;

   private Graphics2D graphics;
   private final Graphics2D measure = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ).createGraphics();
   private Font font = new Font( Font.SANS_SERIF, Font.BOLD, 12 );
   private java.awt.Color clearColor = java.awt.Color.BLACK;
   private java.awt.Color fillColor = java.awt.Color.WHITE;
   private java.awt.Color textColor = java.awt.Color.WHITE;
   private int alpha = 255;
   private float[] tint = { 1.0f, 1.0f, 1.0f, 1.0f };
   private float border;

   /**
    * Takes the game to run from app.createApp() and configures it; no window exists yet.
    */
   public Engine( Game app )
   {
      instance = this;
      game = app.createApp();
      preferences = Preferences.userNodeForPackage( game.getClass() );
      game.onConfigure();
   }

   /**
    * Starts the game in its window on the event thread.
    */
   public static void start( Game app, String title )
   {
      SwingUtilities.invokeLater( () -> new Engine( app ).open( title ) );
   }

   public void open( String title )
   {
      this.title = title;
      frame = new JFrame( title );
      JPanel panel = new JPanel()
      {
         @Override
         protected void paintComponent( Graphics g )
         {
            if( getWidth() != width || getHeight() != height )
            {
               width = getWidth();
               height = getHeight();
               game.onResize( width, height );
            }
            draw( (Graphics2D)g );
         }
      };
      panel.addMouseListener( this );
      panel.addMouseMotionListener( this );
      panel.addKeyListener( this );
      panel.setFocusable( true );
      frame.addWindowListener( new WindowAdapter()
      {
         @Override
         public void windowClosing( WindowEvent e )
         {
            exit();
         }
      } );
      frame.setUndecorated( fullscreen );
      frame.setSize( fullscreen ? Toolkit.getDefaultToolkit().getScreenSize() : new Dimension( 450, 800 ) );
      frame.add( panel );
      frame.setVisible( true );
      panel.requestFocusInWindow();
      begin( panel.getWidth(), panel.getHeight() );
      timer.start();
   } /* open */

   /**
    * Lays the game out for a drawing area of w x h, loads it and restores what it saved.
    */
   public void begin( int w, int h )
   {
      width = w;
      height = h;
      game.onResize( w, h );
      game.onLoad();
      game.onRestore();
   }

   /**
    * One frame: clears to the clear colour, then the game draws.
    */
   public void draw( Graphics2D g )
   {
      graphics = g;
      g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
      paint( 255 ).setColor( clearColor );
      g.fillRect( 0, 0, width, height );
      game.onDraw();
   }

   /**
    * Saves the game and closes the window; the program ends with it.
    */
   public void exit()
   {
      game.onSave();
      timer.stop();
      if( frame != null )
         frame.dispose();
   }

   @Override
   public void mousePressed( MouseEvent e )
   {
      touch( e, 1 );
   }

   @Override
   public void mouseDragged( MouseEvent e )
   {
      touch( e, 1 );
   }

   @Override
   public void mouseReleased( MouseEvent e )
   {
      touch( e, 0 );
   }

   private void touch( MouseEvent e, int count )
   {
      touchCount = count;
      touchX = e.getX();
      touchY = e.getY();
      game.onTouch();
   }

   /**
    * Escape is the back key: the game takes it while in game, and in the menu it leaves the
    * program.
    */
   @Override
   public void keyPressed( KeyEvent e )
   {
      if( e.getKeyCode() != KeyEvent.VK_ESCAPE )
         return;
      if( game.isInGame() )
         game.onKey( e.getKeyCode(), 1 );
      else
         exit();
   }

   @Override
   public void keyTyped( KeyEvent e )
   {
   }

   @Override
   public void keyReleased( KeyEvent e )
   {
   }

   public int getTouchCount()
   {
      return touchCount;
   }

   public int getTouchX( int index )
   {
      return touchX;
   }

   public int getTouchY( int index )
   {
      return touchY;
   }

   public int getScreenWidth()
   {
      return width;
   }

   public int getScreenHeight()
   {
      return height;
   }

   public long currentTimeMillis()
   {
      return System.currentTimeMillis();
   }

   public static String intToString( int value )
   {
      return Integer.toString( value );
   }

   public static int abs( int value )
   {
      return Math.abs( value );
   }

   /**
    * A whole number from 0 to n - 1.
    */
   public static int random( int n )
   {
      return generator.nextInt( n );
   }

   /**
    * Prints at log level 0, and at any level in debug mode.
    */
   public static void log( String tag, String message )
   {
      if( instance.logLevel == 0 || instance.debug )
         System.out.println( tag + ": " + message );
   }

   // settings; the desktop has no orientation, listener, screens or in-game state to set, so
   // those setters do nothing

   public void setOrientation( int orientation )
   {
   }

   /**
    * A fullscreen window fills the screen without decorations.
    */
   public void setFullscreen( boolean fullscreen )
   {
      this.fullscreen = fullscreen;
   }

   public void setLogLevel( int logLevel )
   {
      this.logLevel = logLevel;
   }

   public void setDebug( boolean debug )
   {
      this.debug = debug;
   }

   public void setListener( AppListener listener )
   {
   }

   public void setScreen( int screen )
   {
   }

   public void setInGame( boolean inGame )
   {
   }

   // storage

   public void saveInt( String key, int value )
   {
      preferences.putInt( key, value );
   }

   public int loadInt( String key, int value )
   {
      return preferences.getInt( key, value );
   }

   public void saveString( String key, String value )
   {
      preferences.put( key, value );
   }

   public String loadString( String key, String value )
   {
      return preferences.get( key, value );
   }

   // images

   public void setImageFolder( String folder )
   {
      imageFolder = folder;
   }

   /**
    * Reads <image folder>/<name>.png from the class path, as ARGB so that a tint scales every band.
    */
   public Sprite loadImage( String name )
   {
      Sprite sprite = new Sprite();
      try
      {
         BufferedImage image = ImageIO.read( Engine.class.getResource( "/" + imageFolder + "/" + name + ".png" ) );
         sprite.image = new BufferedImage( image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB );
         sprite.image.createGraphics().drawImage( image, 0, 0, null );
      }
      catch( IOException e )
      {
         throw new UncheckedIOException( e );
      }
      return sprite;
   }

   // drawing

   private Graphics2D paint( int opacity )
   {
      graphics.setComposite( AlphaComposite.SrcOver.derive( opacity / 255.0f ) );
      return graphics;
   }

   public void setClearColor( int r, int g, int b )
   {
      clearColor = new java.awt.Color( r, g, b );
   }

   /**
    * The opacity (0-255) of later drawImage, drawImageScaled and fillRect calls.
    */
   public void setAlpha( int a )
   {
      alpha = a;
   }

   public void setFillColor( int r, int g, int b, int a )
   {
      fillColor = new java.awt.Color( r, g, b );
      alpha = a;
   }

   public void fillRect( int x, int y, int w, int h )
   {
      paint( alpha ).setColor( fillColor );
      graphics.fillRect( x, y, w, h );
   }

   /**
    * Until resetBorder, drawImage draws nine-patches whose corners are f times the sprite's
    * shorter side.
    */
   public void setBorder( float f )
   {
      border = f;
   }

   public void resetBorder()
   {
      border = 0;
   }

   /**
    * Stretches the sprite into rect at the current alpha. A nine-patch's corners keep their size,
    * at most half the rect, and its edges and middle stretch.
    */
   public void drawImage( Sprite sprite, Rect rect )
   {
      int w = sprite.getWidth();
      int h = sprite.getHeight();
      int c = (int)( border * Math.min( w, h ) );
      int d = Math.min( c, Math.min( rect.width, rect.height ) / 2 );
      int[] sx = { 0, c, w - c, w };
      int[] sy = { 0, c, h - c, h };
      int[] dx = { rect.x, rect.x + d, rect.x + rect.width - d, rect.x + rect.width };
      int[] dy = { rect.y, rect.y + d, rect.y + rect.height - d, rect.y + rect.height };
      for( int i = 0; i < 3; ++i )
         for( int j = 0; j < 3; ++j )
            paint( alpha ).drawImage( sprite.image, dx[ i ], dy[ j ], dx[ i + 1 ], dy[ j + 1 ], sx[ i ], sy[ j ], sx[ i + 1 ], sy[ j + 1 ], null );
   }

   public void drawImageScaled( Sprite sprite, int x, int y, int w, int h )
   {
      drawImage( sprite, new Rect( x, y, w, h ) );
   }

   /**
    * The tint multiplies the colours of drawTintedImage, each part 0.0-1.0, opaque.
    */
   public void setTint( float r, float g, float b )
   {
      tint = new float[] { r, g, b, 1.0f };
   }

   public void setTintColor( Color color )
   {
      tint = new float[] { color.r / 255.0f, color.g / 255.0f, color.b / 255.0f, color.a / 255.0f };
   }

   /**
    * Stretches the sprite into rect with its colours and alpha multiplied by the tint; the current
    * alpha does not apply.
    */
   public void drawTintedImage( Sprite sprite, Rect rect )
   {
      BufferedImage tinted = new RescaleOp( tint, new float[ 4 ], null ).filter( sprite.image, null );
      paint( 255 ).drawImage( tinted, rect.x, rect.y, rect.width, rect.height, null );
   }

   // text

   public void setFontSize( int px )
   {
      font = new Font( Font.SANS_SERIF, Font.BOLD, px );
   }

   public void setTextColor( int r, int g, int b )
   {
      textColor = new java.awt.Color( r, g, b );
   }

   /**
    * The width and height of the text at the current font size.
    */
   public Rect measureText( String s )
   {
      FontMetrics metrics = measure.getFontMetrics( font );
      return new Rect( 0, 0, metrics.stringWidth( s ), metrics.getAscent() + metrics.getDescent() );
   }

   /**
    * y is the baseline.
    */
   public void drawText( String s, int x, int y )
   {
      paint( 255 ).setColor( textColor );
      graphics.setFont( font );
      graphics.drawString( s, x, y );
   }

   public void drawTextInRect( String s, Rect rect )
   {
      Rect size = measureText( s );
      drawText( s, rect.x + (rect.width - size.width) / 2, rect.y + (rect.height - size.height) / 2 + measure.getFontMetrics( font ).getAscent() );
   }

   // services

   public void setAdUnitIds( String... ids )
   {
      ads.unitIds = ids;
   }

   /**
    * Shows an interstitial, then hands state to the game's onSetState, as a closed ad does.
    */
   public void showInterstitial( int state )
   {
      ads.showInterstitial();
      game.onSetState( state );
   }

   public boolean hasLeaderboard()
   {
      return true;
   }

   public void submitScore( String id, long score )
   {
      leaderboard.submit( id, score );
   }

   public long getLeaderboardScore( String id )
   {
      return leaderboard.best( id );
   }

   public void showLeaderboard( String id )
   {
      leaderboard.show( id );
   }

   public boolean canUnlock()
   {
      return !store.paid;
   }

   public void unlock()
   {
      store.purchase();
   }

   public void showMoreGames()
   {
      store.showPage();
   }

   public void share()
   {
      shareSheet.share( title );
   }

   public void showAbout()
   {
      JOptionPane.showMessageDialog( frame, title, "About", JOptionPane.INFORMATION_MESSAGE );
   }

   public boolean hasExitButton()
   {
      return true;
   }
}
