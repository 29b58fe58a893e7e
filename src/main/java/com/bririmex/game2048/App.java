/*
 * Runs a 2048 sliding-tile game on the Engine framework: its callbacks configure the game, load
 * images, lay out the screen and draw it, and onTouch turns each touch into a swipe or a button
 * tap. A swipe calls slide, which copies board into previousBoard and lets mergeAllLines and
 * mergeLine move and merge tiles while recording slideDistances. finishSlide then adds a tile,
 * adds mergeScore to score, tests for game over and pushes an undo snapshot. gameState decides
 * what setGameState lays out in buttonRects and buttonVisible and what onDraw draws; drawButton
 * and onTouch share those arrays by button index. undoStack mirrors each snapshot into saved
 * strings so that onRestore can resume a game.
 */
package com.bririmex.game2048;

import java.util.ArrayList;

import unnamed.AppListener;
import unnamed.Color;
import unnamed.Engine;
import unnamed.Game;
import unnamed.Point;
import unnamed.Rect;
import unnamed.Sprite;

/**
 * Holds all game, layout and input state as public fields that the Engine callbacks change; the
 * board arrays are fixed at 6x6, but only the top-left boardSize square is read or written.
 */
public class App extends Game
{
   /**
    * Length in milliseconds of the darkening fade that drawGameScreen plays after checkGameOver
    * finds no move; the slide animation uses a fixed 96 ms instead.
    */
   public static int animationDuration = 2000;
   
   /**
    * Layout metrics in pixels, all recomputed by onResize from the view size; they stay 0 until
    * onResize gets past its background check.
    */
   public int headerHeight;
   public int margin;
   public int tileSize;
   public int tileInset;
   public int tileShadow;
   public int fontSize;
   public int viewWidth = 0;
   public int viewHeight = 0;
   public int tileFontSize;
   
   /**
    * Starts as an empty Sprite so that onResize can test its height before onLoad replaces it with
    * the loaded image.
    */
   public Sprite          backgroundSprite = new Sprite();
   public Rect            backgroundRect;
   public Sprite          tile256Sprite;    
   public Sprite          tile256x128Sprite;    
   public Sprite          tile384x128Sprite; 
   public Sprite          tile128Sprite;
   public Sprite          logoSprite;
   public Sprite          okSprite;
   public Sprite          cancelSprite;
   public Sprite          backSprite;
   public Sprite          tileSprite;
   public Sprite          leaveSprite;
   /**
    * Indexed by mode: the easy, medium and hard images loaded in onLoad.
    */
   public Sprite[]        modeSprites = new Sprite[ 3 ];
   public Sprite          helpTextSprite;
   public Sprite          gameOverSprite;
   public Sprite          playSprite;
   public Sprite          shareSprite;
   public Sprite          unlockSprite;
   public Sprite          moreGamesSprite;
   public Sprite          exitSprite;
   public Sprite          leaderboardSprite;
   public Sprite          menuSprite;  
   public Sprite          undoSprite;  
   public Sprite          replaySprite;
   public Sprite          undo1Sprite;
   public Sprite          undo2Sprite;
   public Sprite          undo3Sprite;
   public Sprite          helpSprite;
   public Sprite          homeSprite;
   public Sprite          aboutSprite;

   /**
    * State 5 has no layout case in setGameState, so it shows no buttons, and saveSettings records
    * it as no game in progress.
    */
   public int gameState = 1; // 0 - menu, 1 - playing, 2 - leave dialog, 3 - game over, 4 - help screen, 5 - after the game over fade
   /**
    * 0, 1 or 2, clamped by setMode; it selects the leaderboard, the undo limit and the screen id
    * sent to the Engine.
    */
   public int mode;
   public int boardSize = 4;
   public int score;
   public int mergeScore;
   public int bestScore;
   /**
    * Undos used in the current game; only medium mode limits it, to three, and it is saved with
    * the game.
    */
   public int undoCount;
   public Point boardOrigin = new Point( 0, 0 );
   public String[] leaderboardIds = new String[ 3 ]; // leaderboard id per mode
   public String[] labels = new String[ 15 ];
   /**
    * Per-button arrays indexed by button id: 0 undo, 1 menu or ok, 2 unlock, 3 more games, 4 back
    * or cancel, 5 leaderboard, 7 help, 8 share, 9 logo area, 10 exit, 11 play or replay, 12 mode,
    * 13 about. setGameState fills them, and onTouch hit-tests only the visible entries.
    */
   public boolean[] buttonVisible = new boolean[ 15 ];
   public Point[] buttonAnchors = new Point[ 15 ];
   public Rect[] buttonRects = new Rect[ 15 ];
   /**
    * Indexed row then column; 0 is an empty cell and any other value is a tile. previousBoard
    * holds the board as it was before the last slide, and drawBoard animates from it.
    */
   public int[][] board = new int[ 6 ][ 6 ];
   public int[][] previousBoard = new int[ 6 ][ 6 ];
   /**
    * Stored at a tile's starting cell and counted in whole tiles; drawBoard multiplies it by
    * tileSize and animProgress.
    */
   public int[][] slideDistances = new int[ 6 ][ 6 ]; // distance each tile moved in the last slide
   /**
    * An x below 0 means no touch is in progress; onTouch records the first contact here and resets
    * it on release.
    */
   public Point dragStart = new Point( -1, -1 );
   public Point dragEnd = new Point( -1, -1 );
   /**
    * True only when the touch began on the board while playing; such touches are read as swipes,
    * and all others as button taps.
    */
   public boolean dragging = false;
   public String[] messages = new String[ 4 ];
   public int padding;
   /**
    * Slot 2 also anchors both score numbers drawn by drawScore.
    */
   public Point[] messagePositions = new Point[ 15 ];
   /**
    * Each entry is one board snapshot in pushUndo's format; after every move the top entry is the
    * current position.
    */
   public ArrayList< String > undoStack = new ArrayList< String >();
   /**
    * Entry n tints a tile whose value is 2 to the power n; entry 0 is used for empty cells.
    */
   public Color[] tileColors = new Color[ 13 ];
   
   /**
    * Start of the current slide animation in milliseconds, or 0 when none runs; while it is
    * nonzero, drawBoard animates and onTouch ignores input during play.
    */
   public long animStartTime = 0;
   /**
    * Direction of the last slide, in mergeAllLines' codes.
    */
   public int animDirection = 0;
   public float animProgress = 0.0f;
   /**
    * Visible button under the finger during a touch, or -1; handleTap acts on it at release.
    */
   public int hoveredButton = -1;
   /**
    * Time the game-over fade began, or 0; checkGameOver sets it and restartGame clears it.
    */
   public long fadeStartTime = 0;

   @Override
   public void onConfigure()
   {   
      Engine.instance.setOrientation( 0 );
      Engine.instance.setFullscreen( true );
            
      Engine.instance.setLogLevel( 0 );
      Engine.instance.setDebug( false );
      Engine.instance.setListener( new AppListener() );

      Engine.instance.setAdUnitIds( "YOUR_AD_UNIT_ID_1", "YOUR_AD_UNIT_ID_2" );
      
      // Ids indexed by mode, used to read the best score, open the leaderboard and submit the
      // final score.
      leaderboardIds[ 0 ] = "LEADERBOARD_ID_EASY";
      leaderboardIds[ 1 ] = "LEADERBOARD_ID_MEDIUM";
      leaderboardIds[ 2 ] = "LEADERBOARD_ID_HARD";

      // Creates all 13 Color objects; each one is then given a fixed RGBA value below, every one
      // with alpha 169.
      for( int i = 0; i < 13; ++i )
      {
         tileColors[ i ] = new Color();
         tileColors[ i ].setHsv( i * 27, 100, 100 );
      }
         
      // Entry 0 is the tint for empty cells, because setTileColor maps both 0 and -1 to it.
      tileColors[ 0 ].setRgba( 200, 200, 200, 169 );         
      tileColors[ 1 ].setRgba( 255, 248, 222, 169 ); // 2
      tileColors[ 2 ].setRgba( 193, 228, 221, 169 ); // 4
      tileColors[ 3 ].setRgba( 204, 178, 213, 169 ); // 8
      tileColors[ 4 ].setRgba( 140, 164, 212, 169 ); // 16
      tileColors[ 5 ].setRgba( 248, 202, 215, 169 ); // 32
      tileColors[ 6 ].setRgba( 253, 205, 167, 169 ); // 64
      tileColors[ 7 ].setRgba( 197, 217, 166, 169 ); // 128
      tileColors[ 8 ].setRgba( 186, 227, 247, 169 ); // 256
      tileColors[ 9 ].setRgba( 182, 178, 215, 169 ); // 512
      tileColors[ 10 ].setRgba( 255, 250, 195, 169 ); // 1024
      tileColors[ 11 ].setRgba( 233, 208, 229, 169 ); // 2048
      tileColors[ 12 ].setRgba( 174, 176, 215, 169 ); // 4096
   }
   
   @Override
   public void onDraw()
   {   
      // Resets the tint to white so the background draws in its own colors before the
      // state-specific drawing.
      Engine.instance.setTint( 1.0f, 1.0f, 1.0f );
      Engine.instance.drawTintedImage( backgroundSprite, backgroundRect );
      
      // Each overlay state draws the game screen first and its own buttons and image on top of it.
      switch( gameState )
      {
         case 0 /* menu */:
            drawMenu();
            break;

         case 1 /* playing */:
            drawGameScreen();
            break;

         case 2 /* leave dialog */: 
            int ypos = 3 * fontSize;
            drawGameScreen();
            drawButton( 4, cancelSprite );
            drawButton( 1, okSprite );
            // The dialog image starts 3 * fontSize from the top, below the header rows, ends one
            // margin above the bottom and is inset by margin / 2 on each side.
            Engine.instance.drawImageScaled( leaveSprite, margin / 2, ypos, viewWidth - margin, viewHeight - margin - ypos );
            break;

         case 3 /* game over */:
            ypos = 3 * fontSize;
            drawGameScreen();
            drawButton( 1, menuSprite );
            drawButton( 11, replaySprite );
            Engine.instance.drawImageScaled( gameOverSprite, margin / 2, ypos, viewWidth - margin, viewHeight - margin - ypos );
            break;

         // The help screen skips the board and draws the help text across the full width, leaving
         // a bottom strip one margin high for the back button.
         case 4 /* help screen */:
            drawButton( 4, backSprite );
            Engine.instance.drawImageScaled( helpTextSprite, 0, 0, viewWidth, viewHeight - margin );
            break;
      }
   } /* onDraw */
   
   @Override
   public boolean isInGame()
   {
      // Every state but the menu counts as in game, including the leave dialog, game over and the
      // help screen.
      return gameState != 0;
   }
   
   @Override
   public void onSetState( int state )
   {
      // Lets the Engine switch state through the same layout path as the game's own transitions.
      setGameState( state );
   }
   
   @Override
   public void onResize( int w, int h )
   {
      viewWidth = w;
      viewHeight = h;
      
      // Before onLoad the background is the empty placeholder Sprite, so only the view size is
      // stored; onLoad calls back here once images exist.
      if( backgroundSprite.getHeight() < 5 ) return; // not initialized yet
      
      // headerHeight is a 40th of the view height and sets the header font. margin, the unit for
      // button size, is the smaller of a sixth of the width and a seventh of the height: 720x1280
      // gives headerHeight 32 and margin min(120, 182) = 120.
      headerHeight = viewHeight / 40;
      margin = viewWidth / 6;
      int altMargin = viewHeight / 7;
      if( altMargin < margin ) margin = altMargin;
      
      Engine.instance.setFontSize( headerHeight );
      // fontSize is the measured text height at the header font, not the font size itself.
      fontSize = Engine.instance.measureText( "2048" ).height;
      
      padding = (int)(0.4 * fontSize);
      // The board gets the height left after two text rows, two button margins and three paddings,
      // capped at the width, then split into boardSize + 0.5 tiles so that half a tile is spare.
      // With height 1280, margin 120 and a fontSize of 40 (padding 16): 1280 - 80 - 240 - 48 =
      // 912, capped to 720, divided by 4.5 gives 160, and tileInset is 8.
      tileSize = viewHeight - 2 * fontSize - 2 * margin - 3 * padding;
      if( tileSize > viewWidth ) tileSize = viewWidth;
      tileSize = (int)(tileSize / (boardSize + 0.5));
      tileInset = (int)(0.05 * tileSize);
      // Centers the board horizontally; vertically it sits 2 * fontSize down plus half of what
      // remains after four text rows and the board.
      boardOrigin.x = (viewWidth - boardSize * tileSize) / 2;
      boardOrigin.y = 2 * fontSize + (viewHeight - 4 * fontSize - boardSize * tileSize) / 2;
            
      // adjust font: grow until "4048" no longer fits into a tile
      //
      tileFontSize = 1;
      // Tile text may use the tile width minus three insets; 160 px tiles with inset 8 leave 136
      // px.
      int maxWidth = tileSize - 3 * tileInset;
      // Raises the font size one step at a time and measures the label after each change, until
      // the width reaches maxWidth; the decrement below steps back to the last size that was
      // narrower. setGameState, called at the end, sets the header font again.
      for( int width = 0; width < maxWidth; width = Engine.instance.measureText( "4048" ).width )
         Engine.instance.setFontSize( ++tileFontSize );
      --tileFontSize;
      // drawBoard lifts tile text by 30% of its font size.
      tileShadow = (int)(0.3 * tileFontSize);
      
      // Scales the background by the larger of the two screen ratios so it covers the screen on
      // both axes, then centers it on the view. A 1000x1000 image on a 720x1280 screen uses 1.28,
      // giving a 1280x1280 rect at x -280.
      double scaleX = (double)Engine.instance.getScreenWidth() / backgroundSprite.getWidth();
      double scaleY = (double)Engine.instance.getScreenHeight() / backgroundSprite.getHeight();
      double scaleFactor = scaleX; 
      if( scaleY > scaleX ) scaleFactor = scaleY;
      int w1 = (int)(scaleFactor * backgroundSprite.getWidth() );
      int h1 = (int)(scaleFactor * backgroundSprite.getHeight() );
      backgroundRect = new Rect( viewWidth / 2 - w1 / 2, viewHeight / 2 - h1 / 2, w1, h1 );
      // Re-runs the layout for the current state so that button rects and message positions follow
      // the new metrics.
      setGameState( gameState );
   } /* onResize */
   
   @Override
   public void onLoad()
   {
      Engine.instance.setClearColor( 15, 25, 37 );
      Engine.instance.setImageFolder( "images" );
      
      mode = 0; // easy
         
      // The background has to load before the onResize call at the end, whose guard checks its
      // height.
      backgroundSprite = Engine.instance.loadImage( "background" );
      backgroundSprite.setAlignment( 3 );
      
      okSprite = Engine.instance.loadImage( "ok" );      
      cancelSprite = Engine.instance.loadImage( "cancel" );      
      backSprite = Engine.instance.loadImage( "back" );      
      logoSprite = Engine.instance.loadImage( "logo" );      
      helpSprite = Engine.instance.loadImage( "help" );      
      unlockSprite = Engine.instance.loadImage( "unlock" );      
      modeSprites[ 0 ] = Engine.instance.loadImage( "easy" );    
      modeSprites[ 1 ] = Engine.instance.loadImage( "medium" );    
      modeSprites[ 2 ] = Engine.instance.loadImage( "hard" );    
      leaderboardSprite = Engine.instance.loadImage( "leaderboard" );
      playSprite = Engine.instance.loadImage( "play" );
      shareSprite = Engine.instance.loadImage( "share" );
      homeSprite = Engine.instance.loadImage( "home" );
      exitSprite = Engine.instance.loadImage( "exit" );
      replaySprite = Engine.instance.loadImage( "replay" );
      menuSprite = Engine.instance.loadImage( "menu" );      
      tileSprite = Engine.instance.loadImage( "tile" );
      moreGamesSprite = Engine.instance.loadImage( "moregames" );
      undoSprite = Engine.instance.loadImage( "undo" );    
      undo1Sprite = Engine.instance.loadImage( "undo1" );    
      undo2Sprite = Engine.instance.loadImage( "undo2" );    
      undo3Sprite = Engine.instance.loadImage( "undo3" );    
      helpTextSprite = Engine.instance.loadImage( "helptext");
      gameOverSprite = Engine.instance.loadImage( "gameover" );           
      leaveSprite = Engine.instance.loadImage( "leave" );
      tile128Sprite = Engine.instance.loadImage( "tile_128_128" );   
      tile256Sprite = Engine.instance.loadImage( "tile_256_256" );   
      tile256x128Sprite = Engine.instance.loadImage( "tile_256_128" );
      tile384x128Sprite = Engine.instance.loadImage( "tile_384_128" );
      aboutSprite = Engine.instance.loadImage( "about" );    
      
      // Runs the layout with the stored view size now that the image checked by the guard is
      // present.
      onResize( viewWidth, viewHeight );
   }
   
   @Override
   public void onSave()
   {      
      // The mode is stored here as well as on each mode tap; saveSettings adds whether a game is
      // in progress.
      Engine.instance.saveInt( "mode", mode );
      saveSettings();
   }

   @Override
   public void onRestore()
   {
      // Restores the mode through setMode, which clamps unknown values to 0 and reloads bestScore
      // from the leaderboard.
      mode = Engine.instance.loadInt( "mode", 0 );
      setMode( mode );
      undoStack.clear();
      setMode( mode );
      // Rebuilds the undo stack from undo_0 to undo_(undos - 1) and skips entries that load as
      // empty; undoCount only matters in medium mode.
      undoCount = Engine.instance.loadInt( "undoCount", 0 );
      int undos = Engine.instance.loadInt( "undos", 0 );
      for( int i = 0; i < undos; ++i )
      {
         String s = Engine.instance.loadString( "undo_" + Engine.intToString( i ), "" );
         if( s.length() > 0 )
            undoStack.add( s );
      }
      // Saved snapshots with isGame 1 or 2 mean a game was in progress. Popping and re-pushing
      // loads the last position onto the board and keeps it on top of the stack, as undoMove
      // expects.
      if( undos > 0 && Engine.instance.loadInt( "isGame", 0 ) != 0 )
      {
         // State 1 is set before the pop so that the playing layout exists. If the saved game had
         // ended, the state then moves on to game over with the restored board behind it.
         setGameState( 1 );
         popUndo();
         pushUndo();
         
         if( Engine.instance.loadInt( "isGame", 0 ) == 2 )
            setGameState( 3 );
      }
      else
         setGameState( 0 );
   }
      
   @Override
   public Game createApp()
   {
      return new App();
   }

   public static void main( String[] args )
   {
      // Starts the Engine with a new App; from then on the Engine drives the callbacks above.
      Engine.start( new App(), "2048" );
   }
   
   public void saveSettings()
   {
      // isGame is 0 outside a game, 1 while playing or in the leave dialog, and 2 at game over;
      // onRestore reads it to resume the game or show the game-over screen. pushUndo saves the
      // snapshots as it makes them, not this method.
      if( gameState != 1 && gameState != 2 && gameState != 3 )
      {
         Engine.instance.saveInt( "isGame", 0 );
      }
      else
      {
         if( gameState == 3 )
            Engine.instance.saveInt( "isGame", 2 );
         else
            Engine.instance.saveInt( "isGame", 1 );
         Engine.instance.saveInt( "undoCount", undoCount );
      }
   } /* saveSettings */
   

   /**
    * Snapshot format is "score,v,v,...," with boardSize*boardSize cell values in row order; 4x4
    * gives 17 fields. The entry is also stored under "undo_<index>" so onRestore can rebuild the
    * stack.
    */
   public void pushUndo()
   {
      String result = Engine.intToString( score ) + ",";
      for( int i = 0; i < boardSize; ++i )
      for( int j = 0; j < boardSize; ++j )
         result += Engine.intToString( board[ i ][ j ] ) + ",";
      undoStack.add( result );
      // Keys are by stack index, so a later push at the same index replaces the string saved there
      // earlier.
      Engine.instance.saveString( "undo_" + Engine.intToString( undoStack.size() - 1 ), result );
      Engine.instance.saveInt( "undos", undoStack.size() );
   }
   
   public void popUndo()
   {
      // An empty stack leaves the score and board untouched.
      if( undoStack.size() == 0 )
         return;
      
      // Element 0 holds the score, so the cells start at element 1.
      int index = 1;
      String result = undoStack.get( undoStack.size() - 1 );
      // The top entry is removed before it is checked, so a snapshot with too few fields is
      // dropped without changing the score or board.
      undoStack.remove( undoStack.size() - 1 );
      String[] elements = result.split( "," );
      // split drops the trailing empty field after the last comma, so a complete 4x4 snapshot
      // yields exactly 17 elements.
      if( elements.length < boardSize * boardSize + 1 )
         return;
      score = Integer.parseInt( elements[ 0 ]);
      for( int i = 0; i < boardSize; ++i )
         for( int j = 0; j < boardSize; ++j )
         {
            board[ i ][ j ] = Integer.parseInt( elements[ index ] );
            ++index;
         }
   }
   
   public void setTileColor( int value )
   {
      // n is the base-2 logarithm rounded down: 2 gives 1, 2048 gives 11, and 0 or -1 give 0;
      // values from 8192 up are capped at entry 12.
      int n = 0;
      while( value > 1 )
      {
         value /= 2;
         ++n;
      }
      if( n < 0 ) n = 0;
      if( n > 12 ) n = 12;
      Engine.instance.setTintColor( tileColors[ n ] ); 
   }
   
   public void restartGame()
   {      
      // Clears the board and places two starting tiles before the state and layout are reset.
      for( int i = 0; i < boardSize; ++i )
      for( int j = 0; j < boardSize; ++j )
         board[ i ][ j ] = 0;
      addRandomTile();
      addRandomTile();
      // bestScore starts as the leaderboard score for the current mode; drawScore raises it during
      // play.
      bestScore = (int)Engine.instance.getLeaderboardScore( leaderboardIds[ mode ] );
      setGameState( 1 );
      onResize( viewWidth, viewHeight );
      // The stack and score are reset after the tiles are placed, so the snapshot pushed below
      // holds the fresh board with score 0, and undoMove never goes back past it.
      undoStack.clear();
      mergeScore = 0;
      score = 0;
      undoCount = 0;
      animStartTime = 0;
      fadeStartTime = 0;
      pushUndo();
   }
   
   public void setMode( int newMode )
   {
      // Any value other than 1 or 2 becomes 0, so mode always stays a valid index into
      // leaderboardIds and modeSprites.
      switch( newMode )
      {
         case 1:
            mode = 1;
            break;
         case 2:
            mode = 2;
            break;
         default:
            mode = 0;
            break;
      }
      bestScore = (int)Engine.instance.getLeaderboardScore( leaderboardIds[ mode ] );
   }
   
   public void setGameState( int newState )
   {      
      // Every call starts with no buttons, labels or messages, so each case below turns on only
      // what its state shows; a state with no case, such as 5, shows none.
      for( int i = 0; i < 15; ++i )
      {
         buttonVisible[ i ] = false;
         labels[ i ] = "";
      }
      for( int i = 0; i < 4; ++i )
         messages[ i ] = "";
      gameState = newState;
      
      int y;
      int halfWidth = viewWidth / 2;
      
      // Sets the header font so the measureText calls below measure at the header size.
      Engine.instance.setFontSize( this.headerHeight );
      switch( gameState )
      {
         case 0: // menu
            // Going to the menu discards the undo history, so the next game starts from an empty
            // stack.
            undoStack.clear();
            
            Engine.instance.setScreen( 1 );
            
            // On the menu the large buttons are 2 * margin square, and the right column of small
            // buttons is inset by 15% of margin.
            int size2 = 2 * margin;
            int inset = (int)(0.15 * margin);
            
            // game logo
            buttonRects[ 9 ] = new Rect( 0, 0, viewWidth - margin, size2 );
            
            // help
            buttonRects[ 7 ] = new Rect( viewWidth - margin, 0, margin, margin );
            buttonRects[ 7 ].shrink( inset );
            buttonVisible[ 7 ] = true;
            
            // about
            buttonRects[ 13 ] = new Rect( viewWidth - margin, 0 + margin, margin, margin );
            buttonRects[ 13 ].shrink( inset );
            buttonVisible[ 13 ] = true;
            
            // unlock
            buttonRects[ 2 ] = new Rect( viewWidth - margin, 0 + 2 * margin, margin, margin );
            buttonRects[ 2 ].shrink( inset );
            buttonVisible[ 2 ] = true;
            
            // y is the top of the large-button row; the mode button sits 2.5 margins below it.
            y = (viewHeight - 3 * margin) / 2;
            
            if( Engine.instance.hasLeaderboard() ) 
            {
               // With a leaderboard, its button and play sit on either side of the center,
               // buttonGap apart: width 720 and margin 120 give a gap of 80, the leaderboard at x
               // 80 and play at x 400.
               int buttonGap = (viewWidth - 4 * margin) / 3;
               // leaderboard
               buttonRects[ 5 ] = new Rect( halfWidth - (buttonGap / 2 + size2), y, size2, size2 );
               buttonVisible[ 5 ] = true;
               
               // play
               buttonRects[ 11 ] = new Rect( halfWidth + buttonGap / 2, y, size2, size2 );
               buttonVisible[ 11 ] = true;
            }
            else 
            {
               // Without a leaderboard, play is centered on its own.
               buttonRects[ 11 ] = new Rect( halfWidth - size2 / 2, y, size2, size2 );
               buttonVisible[ 11 ] = true;
            }
            
            // mode
            buttonRects[ 12 ] = new Rect( halfWidth - (int)(1.5 * margin), y + (int)(2.5 * margin), 3 * margin, margin );
            buttonVisible[ 12 ] = true;
            
            // Bottom row: more games at the left, share in the middle and exit at the right when
            // the platform has one.
            y = viewHeight - margin;
            
            // share
            buttonRects[ 8 ] = new Rect( halfWidth - margin / 2, y, margin, margin );
            buttonVisible[ 8 ] = true;
            
            // more games
            buttonRects[ 3 ] = new Rect( 0, y, margin, margin );
            buttonVisible[ 3 ] = true;
            
            // exit
            if( Engine.instance.hasExitButton() )
            {
               buttonRects[ 10 ] = new Rect( viewWidth - margin, y, margin, margin );
               buttonVisible[ 10 ] = true;
            }
            
            // Reloads bestScore for the mode shown on the mode button.
            setMode( mode );
            break;
            
         case 1: // playing
            // Undo sits at the bottom left and menu at the bottom right, each one margin square.
            buttonRects[ 0 ] = new Rect( 0, viewHeight - margin, margin, margin );
            buttonVisible[ 0 ] = true;
            
            buttonRects[ 1 ] = new Rect( viewWidth - margin, viewHeight - margin, margin, margin );
            buttonVisible[ 1 ] = true;
            
            // Slots 2 and 3 stay empty; their positions, one text row below the labels, are where
            // drawScore draws the numbers.
            messages[ 2 ] = "";
            messagePositions[ 2 ] = new Point( padding, padding + 2 * fontSize );
            messages[ 3 ] = "";            
            messagePositions[ 3 ] = new Point( viewWidth - Engine.instance.measureText( messages[ 3 ] ).width - padding, padding + 2 * fontSize );
            
            setMode( mode );
            switch( mode )
            {               
               case 1: Engine.instance.setScreen( 8 ); break;
               case 2: Engine.instance.setScreen( 9 ); break;
               default: Engine.instance.setScreen( 7 ); break;
            }
            
            break;
            
         case 2: // leave dialog
            Engine.instance.setScreen( 2 );

            // Leave dialog: cancel at the bottom right and ok at the bottom left, both half a
            // margin in from the edges.
            buttonRects[ 4 ] = new Rect( viewWidth - margin - margin / 2, viewHeight - margin - margin / 2, margin, margin );
            buttonVisible[ 4 ] = true;
            
            buttonRects[ 1 ] = new Rect( margin / 2, viewHeight - margin - margin / 2, margin, margin );
            buttonVisible[ 1 ] = true;
            break;
            
         case 3: // game over
            Engine.instance.setScreen( 5 );

            // Game over: replay at the bottom left and menu at the bottom right.
            buttonRects[ 11 ] = new Rect( margin / 2, viewHeight - margin - margin / 2, margin, margin );
            buttonVisible[ 11 ] = true;
            
            buttonRects[ 1 ] = new Rect( viewWidth - margin - margin / 2, viewHeight - margin - margin / 2, margin, margin );
            buttonVisible[ 1 ] = true;
            break;
            
         case 4: // help screen
            Engine.instance.setScreen( 6 );

            buttonRects[ 4 ] = new Rect( 0, viewHeight - margin, margin, margin );
            buttonVisible[ 4 ] = true;
            break;
      }
      // States that show the board also show the Score and Best labels on the top row, with Best
      // right-aligned by its measured width.
      if( gameState == 1 || gameState == 2 || gameState == 3 )
      {
         messages[ 0 ] = "Score";
         messagePositions[ 0 ] = new Point( padding, padding + fontSize );
         messages[ 1 ] = "Best";            
         messagePositions[ 1 ] = new Point( viewWidth - Engine.instance.measureText( messages[ 1 ] ).width - padding, padding + fontSize );
      }
      
      // Each visible button shrinks by 5% of margin, on top of the menu column's inset; rect 9 is
      // never marked visible, so the logo keeps its full size.
      int spacing = (int)(0.05 * margin);
      for( int i = 0; i < 15; ++i )
         if( buttonVisible[ i ] )
            buttonRects[ i ].shrink( spacing );
      
      if( gameState == 0 )
         Engine.instance.setInGame( false );
      else
         Engine.instance.setInGame( true );
   } /* setGameState */
   
   public void drawMenu()
   { 
      // The leaderboard button appears only when setGameState found a leaderboard; the best score
      // for the mode is written inside its lower part at the tile font size.
      if( buttonVisible[ 5 ] )
      {
         drawButton( 5, leaderboardSprite );
      
         // score
         Engine.instance.setFontSize( tileFontSize );
         Engine.instance.setTextColor( 255,255,255 );
         Engine.instance.drawTextInRect( Engine.intToString( bestScore ), new Rect( buttonRects[ 5 ].x, buttonRects[ 5 ].y + buttonRects[ 5 ].height - 2 * tileFontSize, buttonRects[ 5 ].width, tileFontSize ));
      }

      drawButton( 12, modeSprites[ mode ] );
      
      drawButton( 7, helpSprite );
      drawButton( 13, aboutSprite );
      drawButton( 11, playSprite );
      drawButton( 8, shareSprite );
      
      if( Engine.instance.canUnlock() )
         drawButton( 2, unlockSprite );
         
      // drawButton returns early for hidden ids, so exit draws only where setGameState made it
      // visible; unlock is also checked against canUnlock on every frame.
      drawButton( 10, exitSprite );
      drawButton( 3, moreGamesSprite );
      // The logo is drawn into its rect with no button background.
      Engine.instance.drawImage( logoSprite, buttonRects[ 9 ] );
   }
   
   public void drawGameScreen()
   {
      // The slide animation lasts 96 ms: progress is the elapsed time over 96, clamped to 0 to 1,
      // and reaching 1 clears animStartTime, which ends the animation and lets touches through
      // again.
      if( animStartTime > 0 )
      {
         animProgress = ( Engine.instance.currentTimeMillis() - animStartTime ) / 96.0f;
         if( animProgress < 0 )
            animProgress = 0;
         if( animProgress > 1 )
         {
            animProgress = 1;
            animStartTime = 0;
         }
      }
      drawBoard();
      Engine.instance.setFontSize( headerHeight );
         
      // Game-over fade: the black overlay's alpha grows from 0 to 200 over animationDuration. When
      // it completes the state becomes 5 and an interstitial is requested; after that the next
      // branch draws a fixed overlay with alpha 150.
      if( fadeStartTime > 0 && gameState == 1 )
      {
         float animProgress = (float)( Engine.instance.currentTimeMillis() - fadeStartTime ) / animationDuration;
         if( animProgress > 1 )
         {
            setGameState( 5 );
            Engine.instance.showInterstitial( 3 );
            animProgress = 1;
         }
         
         Engine.instance.setFillColor( 0, 0, 0, (int)(200 * animProgress) );
         
         Engine.instance.fillRect( 0, 0, viewWidth, viewHeight );
      }
      else if( gameState != 1 )
      {
         Engine.instance.setFillColor( 0, 0, 0, 150 );
         Engine.instance.fillRect( 0, 0, viewWidth, viewHeight );
      }
      else
      {
         drawButton( 1, menuSprite );
         // Undo is unlimited in easy mode, allowed three times in medium with a sprite showing how
         // many remain, and not offered in hard. Once hidden here, the button stays hidden until
         // setGameState rebuilds the layout.
         if( buttonVisible[ 0 ] )
         {
            if( mode > 0 )
               if( mode == 1 && undoCount >= 3 )
                  buttonVisible[ 0 ] = false;
            if( mode > 1 )
               buttonVisible[ 0 ] = false;
            if( buttonVisible[ 0 ] ) 
            {
               if( mode == 0 )
               {
                  drawButton( 0, undoSprite );
               }
               else if( mode == 1 )
               {
                  if( undoCount == 0 )  drawButton( 0, undo3Sprite );
                  else if( undoCount == 1 )  drawButton( 0, undo2Sprite );
                  else if( undoCount == 2 )  drawButton( 0, undo1Sprite );
               }
            }
         }
      }
      
      // messages
      Engine.instance.setTextColor( 255, 255, 255 );
      // Draws the Score and Best labels set by setGameState and skips empty slots.
      for( int i = 0; i < 4; ++i )
         if( messages[ i ].length() != 0 )
            Engine.instance.drawText( messages[ i ], messagePositions[ i ].x, messagePositions[ i ].y );
      
      drawScore();
   } /* drawGameScreen */

   public void drawScore()
   {
      Engine.instance.setTextColor( 255, 255, 255 );
      // The score goes on the left and the best on the right, both on the row of slot 2; the best
      // shown never drops below the live score because bestScore is raised to it.
      Engine.instance.drawText( Engine.intToString( score ), messagePositions[ 2 ].x, messagePositions[ 2 ].y );
      if( bestScore < score )
         bestScore = score;
      String s = Engine.intToString( bestScore );
      Engine.instance.drawText( s, viewWidth - Engine.instance.measureText( s ).width - padding, messagePositions[ 2 ].y );
   }

   public void handleTap()
   {
      // Acts on the button last found under the finger during the touch, so a release over no
      // button does nothing.
      int buttonId = hoveredButton; 
      switch( gameState )
      {
         case 0: // menu
            switch( buttonId )
            {
               case 2: Engine.instance.unlock(); break;
               case 3: Engine.instance.showMoreGames(); break;
               case 5: Engine.instance.showLeaderboard( leaderboardIds[ mode ] ); break;
               case 7: setGameState( 4 ); break;
               case 8: Engine.instance.share(); break;
               case 10: Engine.instance.exit(); break;
               case 11: restartGame(); break;
               // Mode cycles easy, medium, hard and back to easy, and is saved at once.
               case 12: ++mode; if( mode >= 3 ) mode = 0; setMode( mode ); Engine.instance.saveInt( "mode", mode ); break;
               case 13: Engine.instance.showAbout(); break;
            }
            break;

         case 1: // playing
            switch( buttonId )
            {
               case 0: undoMove(); break;
               case 1: setGameState( 2 ); break;
            }
            break;            
         
         case 2: // leave dialog
            switch( buttonId )
            {
               case 1: 
                  // Confirming leave only requests an interstitial here; this method does not
                  // change the state.
                  Engine.instance.showInterstitial( 0 );
                  break;
                  
               case 4: setGameState( 1 ); break;
            }
            break;
            
         case 3: // game over
            switch( buttonId )
            {
               case 1: setGameState( 0 ); break;
               case 11: restartGame(); break;
            }
            break;
            
         case 4: // help screen
            switch( buttonId )
            {
               case 4: setGameState( 0 ); break;
            }
            break;
      } /* switch */
   } /* handleTap */

   public void undoMove()
   {
     // The bottom entry is the game's starting position, so stepping back needs at least two
     // snapshots.
     if( undoStack.size() <= 1 ) return;

    // Same limits as the undo button: three undos in medium and none in hard.
    if( mode > 0 )
    {
        if( mode == 1 && undoCount >= 3 ) return;
        if( mode > 1 ) return;
    }
    
     // The top snapshot is the current position. The first pop discards it, the second loads the
     // one before, and the push puts that position back on top: [A, B, C] showing C becomes [A, B]
     // showing B, with B's score restored as well.
     popUndo();
     popUndo();
     pushUndo();
     ++undoCount;
   }   
   
   @Override
   public void onTouch()
   {
        // Touches are ignored while tiles animate or the game-over fade runs, so no swipe or tap
        // is read until it ends.
        if( animStartTime > 0 && gameState == 1 ) return;
        
        if( fadeStartTime > 0 && gameState == 1 ) return;
      
        if( Engine.instance.getTouchCount() > 0 )
        { 
            dragEnd.x = Engine.instance.getTouchX( 0 );
            dragEnd.y = Engine.instance.getTouchY( 0 );
            // First sample of a touch: records where it started and decides once whether this
            // touch is a swipe on the board or a button press.
            if( dragStart.x < 0 )
            {
                dragStart.x = dragEnd.x;
                dragStart.y = dragEnd.y;
                dragging = false;
                if( gameState == 1 )
                {
                   Rect boardRect = new Rect( boardOrigin.x, boardOrigin.y, tileSize * boardSize, tileSize * boardSize );
                   dragging = boardRect.contains( dragStart.x, dragStart.y );
                }
            }
            if( dragging ) 
            {
                return;
            }
            else
            {
                // Button presses follow the finger, so hoveredButton is whichever visible button
                // is under it now.
                hoveredButton = -1;
                for( int i = 0; i < 15; ++i)
                    if( buttonVisible[ i ] )
                    if( buttonRects[ i ].contains( dragEnd.x, dragEnd.y ) )
                    {
                        hoveredButton = i;
                        break;
                    }
            }
        }
        else
        {
            if( dragging )
            {
                // A swipe must move more than a tenth of the screen width on one axis, for example
                // more than 72 px on a 720 px screen. The larger axis picks the direction,
                // matching mergeAllLines: 0 left, 1 right, 2 up, 3 down.
                int touchSlop = Engine.instance.getScreenWidth() / 10; // 10%
                int deltaX = dragEnd.x - dragStart.x;
                int deltaY = dragEnd.y - dragStart.y;
                if( Engine.abs( deltaX ) > touchSlop || Engine.abs( deltaY ) > touchSlop )
                {
                    // mergeScore is cleared before the slide; slide leaves the board as it is and
                    // adds nothing when no tile can move that way.
                    mergeScore = 0;
                    if( Engine.abs( deltaX ) > Engine.abs( deltaY ))
                    {
                        if( deltaX < 0 ) slide( 0 );
                                else slide( 1 );
                    }
                    else
                    {
                        if( deltaY < 0 ) slide( 2 );
                                else slide( 3 );
                    }
                }
            }
            else
                handleTap();
            // Release always resets the touch state so that the next contact starts fresh.
            dragging = false;
            dragStart.x = -1;
            dragStart.y = -1;
            hoveredButton = -1;
        }
   } /* onTouch */
   
   @Override
   public void onKey( int x, int y )
   {   
      // Only y equal to 1 is handled, as a back action: it does nothing on the menu, toggles
      // between playing and the leave dialog, and sends any other state to the menu.
      if( y != 1 ) return;
      
      switch( gameState )
      {
         case 0: return;
         case 2: setGameState( 1 ); break;
         case 1: setGameState( 2 ); break;
         default: setGameState( 0 ); break;
      }

      return;
   } /* onKey */

   public void drawButton( int buttonId, Sprite sprite )
   {      
      if( !buttonVisible[ buttonId ] ) 
         return;
         
      // button background matching the sprite's aspect ratio
      Engine.instance.setBorder( 0.18f );
      // The button background matches the sprite's shape: square sprites wider than margin get the
      // 256 tile and smaller ones the 128 tile, 2:1 and 3:1 sprites get the wide tiles, and any
      // other shape gets none.
      if( sprite.getWidth() == sprite.getHeight() )
      {
        if( sprite.getWidth() > margin )
            Engine.instance.drawImage( tile256Sprite, buttonRects[ buttonId ] );    
        else
            Engine.instance.drawImage( tile128Sprite, buttonRects[ buttonId ] );    
      }
      else if( sprite.getWidth() == sprite.getHeight() * 2 )
      {
         Engine.instance.drawImage( tile256x128Sprite, buttonRects[ buttonId ] );    
      }
      else if( sprite.getWidth() == sprite.getHeight() * 3 )
      {
         Engine.instance.drawImage( tile384x128Sprite, buttonRects[ buttonId ] );    
      }
      Engine.instance.resetBorder();

      // A hovered button draws at alpha 150 as press feedback; alpha goes back to 255 afterwards
      // so later drawing is not affected.
      if( hoveredButton == buttonId ) 
         Engine.instance.setAlpha( 150 );
      else 
         Engine.instance.setAlpha( 255 );
         
      Engine.instance.drawImage( sprite, buttonRects[ buttonId ] );
      
      Engine.instance.setAlpha( 255 );
   } /* drawButton */
   
   public void drawBoard()
   {   
      // Sets alpha 20 and fills the board area, grown by padding / 2 on each side, as the
      // backdrop.
      Engine.instance.setAlpha( 20 );
      int border = padding / 2;
      Engine.instance.fillRect( boardOrigin.x - border, boardOrigin.y - border, tileSize * boardSize + 2 * border, tileSize * boardSize + 2 * border );
      Engine.instance.setFontSize( tileFontSize );
      
      // while animating: first pass draws the static tiles, second pass the moving ones
      for( int iteration = 0; iteration < 2; ++iteration )
      {
         int y = boardOrigin.y;
         int h = tileSize - 2 * tileInset;
         for( int i = 0; i < boardSize; ++i )
         {
            int x = boardOrigin.x;
            for( int j = 0; j < boardSize; ++j )
            {
               Rect tileRect = new Rect( x + tileInset, y + tileInset, h, h );
               int value = board[ i ][ j ];
               
               // While animating, both passes read previousBoard. Pass 0 draws every cell, with
               // cells whose tile moves drawn as empty (value 0). Pass 1 skips stationary cells
               // (value -1 draws nothing) and draws each moving tile shifted by slideDistances *
               // tileSize * animProgress toward the slide: a tile two cells away at progress 0.5
               // with 160 px tiles is 160 px along.
               if( animStartTime > 0 )
               {
                  value = previousBoard[ i ][ j ];
                  if( iteration == 1 )
                  {
                     if( slideDistances[ i ][ j ] == 0 ) value = -1;
                     switch( animDirection )
                     {
                        case 0: tileRect.x = (int)( tileRect.x - tileSize * slideDistances[ i ][ j ] * animProgress );
                           break;
                        case 1: tileRect.x = (int)( tileRect.x + tileSize * slideDistances[ i ][ j ] * animProgress );
                           break;
                        case 2: tileRect.y = (int)( tileRect.y - tileSize * slideDistances[ i ][ j ] * animProgress );
                           break;
                        case 3: tileRect.y = (int)( tileRect.y + tileSize * slideDistances[ i ][ j ] * animProgress );
                           break;
                     }
                  }
                  else
                  {
                     if( slideDistances[ i ][ j ] != 0 ) value = 0;
                  }
               }
               
               // Value 0 draws an empty tile in the empty-cell tint with no text; only positive
               // values get a number, lifted by tileShadow.
               setTileColor( value );
               
               if( value > -1 )
                  Engine.instance.drawTintedImage( tileSprite, tileRect );
               if( value > 0 )
               {
                  tileRect.y -= tileShadow;
                  Engine.instance.setTextColor( 0, 0, 0 );
                  Engine.instance.drawTextInRect( Engine.intToString( value ), tileRect );
               }
               
               x += tileSize;
            }
            y += tileSize;
         }
         // Without an animation, one pass over the current board is enough.
         if( animStartTime <= 0 ) break;
      }
      // Resets the tint left by setTileColor.
      Engine.instance.setTint( 1.0f, 1.0f, 1.0f );
   } /* drawBoard */
   
    public void finishSlide()
    {        
        // checkGameOver can copy the board into previousBoard, and its probes rewrite
        // slideDistances, so both are saved here and put back at the end; without this the
        // animation would use the probes' data instead of this move's.
        int[][] oldBoard = new int[ boardSize ][ boardSize ];
        int[][] oldSlideDistances = new int[ boardSize ][ boardSize ];
        
        for( int i = 0; i < boardSize; ++i )
        for( int j = 0; j < boardSize; ++j )
        {
            oldBoard[ i ][ j ] = previousBoard[ i ][ j ];
            oldSlideDistances[ i ][ j ] = slideDistances[ i ][ j ];
        }
        
        // The new tile goes only onto board; previousBoard was set before it, so the tile appears
        // without animation once the slide ends.
        addRandomTile();
        // checkGameOver's probes overwrite mergeScore, and at game over it submits score, so the
        // move's merges go into score first.
        score += mergeScore;
        checkGameOver();

        // The snapshot includes the new tile and the updated score, and becomes the top of the
        // undo stack.
        pushUndo();
      
        for( int i = 0; i < boardSize; ++i )
        for( int j = 0; j < boardSize; ++j )
        {
            previousBoard[ i ][ j ] = oldBoard[ i ][ j ];
            slideDistances[ i ][ j ] = oldSlideDistances[ i ][ j ];
        }
    } /* finishSlide */
   
   public void slide( int direction )
   {
      // save board state
      for( int i = 0; i < boardSize; ++i )
      for( int j = 0; j < boardSize; ++j )
      {
         // previousBoard keeps the pre-move board both for the change test below and for
         // drawBoard's animation.
         previousBoard[ i ][ j ] = board[ i ][ j ];
         slideDistances[ i ][ j ] = 0;
      }
         
      mergeAllLines( direction );
      
      // check if anything happened
      for( int i = 0; i < boardSize; ++i )
      for( int j = 0; j < boardSize; ++j )
      {
         // Any changed cell means the move happened; an unchanged board gets no new tile, no undo
         // entry and no animation.
         if( previousBoard[ i ][ j ] != board[ i ][ j ] )
         {
            finishSlide();
            animDirection = direction;
            // The animation is skipped when the state is 3.
            if( gameState != 3 ) 
            animStartTime = Engine.instance.currentTimeMillis();
            return;
         }
      }
   } /* slide */
   
   public void addRandomTile()
   {
      // Scans the cells column by column (i % boardSize is the row) twice: once to count empty
      // cells, then to stop at the r-th empty one, for r from Engine.random(count). With three
      // empty cells and r = 1, the second empty cell in that order gets the tile.
      int count = 0;
      for( int i = 0; i < boardSize * boardSize; ++i )
         if( board[ i % boardSize ][ i / boardSize ] == 0 ) ++count;
      if( count == 0 )
         return;
      
      int r = Engine.random( count );
      
      for( int i = 0; i < boardSize * boardSize; ++i )
      {
         if( board[ i % boardSize ][ i / boardSize ] == 0 )
         {
            r -= 1;
            if( r < 0 )
            {
               board[ i % boardSize ][ i / boardSize ] = 2;
               // The new tile is 2, replaced by 4 when Engine.random(100) returns more than 90.
               if( Engine.random( 100 ) > 90 )
                  board[ i % boardSize ][ i / boardSize ] = 4;
               return;
            }
         }
      }
      // Reached only if the second scan finds fewer empty cells than the first one counted.
      Engine.log( "GAME", "can not add a number" );
   } /* addRandomTile */

   public void mergeAllLines( int direction )
   {
   	  // Each direction builds every line as Points (row, column) ordered from the edge the tiles
   	  // move toward, so mergeLine always compacts toward index 0: 0 reads rows left to right
   	  // (slide left), 1 reads rows right to left, 2 reads columns top down and 3 reads columns
   	  // bottom up. pt has room for the 6-wide arrays, but only the first boardSize entries are
   	  // used.
   	  mergeScore = 0;
   	  Point[] pt = new Point[ 6 ];
   	  switch( direction )
   	  {
   	  	case 0:
      		for( int i = 0; i < boardSize; ++i )
      		{
         	   for( int j = 0; j < boardSize; ++j )
         	       pt[ j ] = new Point(i,j);
         		mergeLine( pt );
     		 }
     		 return;
         case 1:
      		for( int i = 0; i < boardSize; ++i )
      		{
         	   for( int j = 0; j < boardSize; ++j )
         	       pt[ j ] = new Point(i,boardSize-j-1);
         		mergeLine( pt );
     		 }
     		 return;
     	case 2:
      		for( int i = 0; i < boardSize; ++i )
      		{
         	   for( int j = 0; j < boardSize; ++j )
         	       pt[ j ] = new Point(j,i);
         		mergeLine( pt );
     		 }
     		 return;
       case 3:
      		for( int i = 0; i < boardSize; ++i )
      		{
         	   for( int j = 0; j < boardSize; ++j )
         	       pt[ j ] = new Point(boardSize-j-1,i);
         		mergeLine( pt );
     		 }
     		 break;
   	  }
   } /* mergeAllLines */
   
   public void mergeLine( Point[] pt )
   {
      // Walks the line from the target edge. For each position it looks for the next tile behind
      // it: it moves that tile into an empty position and re-checks the same position
      // (--fromIndex) so that it can still merge, merges an equal tile and finishes the position,
      // and stops the search at an unequal tile. Distances are stored at the tile's source cell.
      for( int fromIndex = 0; fromIndex < boardSize; ++fromIndex )
      {
         int fromValue = board[ pt[ fromIndex ].x ][ pt[ fromIndex ].y ];
         for( int toIndex = fromIndex + 1; toIndex < boardSize; ++toIndex )
         {
            int toValue = board[ pt[ toIndex ].x ][ pt[ toIndex ].y ];
            if( fromValue == 0 && toValue != 0 )
            {
               board[ pt[ fromIndex ].x ][ pt[ fromIndex ].y ] = toValue;
               board[ pt[ toIndex ].x ][ pt[ toIndex ].y ] = 0;
               slideDistances[ pt[ toIndex ].x ][ pt[ toIndex ].y ] = toIndex - fromIndex;
               --fromIndex;
               break;
            }
            // A merge adds the new tile's value to mergeScore. For [2, 2, 2, 0], positions 0 and 1
            // merge to 4 (mergeScore 4) and the third 2 then moves to position 1, giving [4, 2, 0,
            // 0]. Because fromIndex moves past a merged position, [2, 2, 4, 0] ends as [4, 4, 0,
            // 0], not 8.
            if( fromValue == toValue && toValue != 0)
            {
               mergeScore += toValue + fromValue;
               board[ pt[ fromIndex ].x ][ pt[ fromIndex ].y ] = toValue + fromValue;
               board[ pt[ toIndex ].x ][ pt[ toIndex ].y ] = 0;
               slideDistances[ pt[ toIndex ].x ][ pt[ toIndex ].y ] = toIndex - fromIndex;
               break;
            }
            // A different nonzero tile blocks any further search from this position.
            if( toValue != 0) break;
         }
      }
   } /* mergeLine */
   
   public void checkGameOver()
   {
      // Any empty cell means a move is possible, so the check stops there; otherwise the loop has
      // copied the full board into previousBoard as a backup.
      for( int i = 0; i < boardSize; ++i )
         for( int j = 0; j < boardSize; ++j )
         {
            if( board[ i ][ j ] == 0 ) return;
            previousBoard[ i ][ j ] = board[ i ][ j ];
         }
      // On a full board a slide can only change cells by merging, so each probe checks whether
      // mergeScore becomes positive. The board is restored after every probe, and the first merge
      // found ends the check.
      for( int i = 0; i < boardSize; ++i )
      {
         mergeScore = 0;
         // Probes directions 0 to boardSize-1; with boardSize 4 that is all four.
         mergeAllLines( i );
      
          for( int x = 0; x < boardSize; ++x )
            for( int y = 0; y < boardSize; ++y )
               board[ x ][ y ] = previousBoard[ x ][ y ];
       
         if( mergeScore > 0 )
            return;
      }
      // set game as over
      Engine.instance.submitScore( leaderboardIds[ mode ], score );
      // Reached only when no probed direction merged: the score has been submitted, and starting
      // the fade here leads drawGameScreen to state 5 once the fade completes.
      fadeStartTime = Engine.instance.currentTimeMillis();
   } /* checkGameOver */
   
   
}
