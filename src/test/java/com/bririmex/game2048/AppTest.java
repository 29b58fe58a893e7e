/*
 * Drives App through Engine with no window: begin stands in for open, mouse and key events go
 * straight to the engine's listener methods, and each frame is drawn into a 720 x 1280 image.
 * Every test starts on empty stored values, and some restart the engine on the same storage to
 * check what is kept. Play tests tap button centres, swipe from the board's middle and then draw a
 * frame so the game can act on the input. Rule tests set the board directly and call the game's
 * merge, game-over and new-tile methods.
 */
package com.bririmex.game2048;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.Engine;
import unnamed.Rect;

/**
 * Plays App through the engine as a player would: mouse presses, drags and releases, Escape, and
 * frames drawn into an image.
 */
class AppTest
{
   /**
    * An opaque ARGB value as getRGB returns it; the menu and unlock tests compare a pixel 5 in
    * from a button's top left corner against it.
    */
   static final int GREY = 0xff808080;

   JPanel source = new JPanel();
   /**
    * Same size as the begin call below, so every frame covers the whole image.
    */
   BufferedImage screen = new BufferedImage( 720, 1280, BufferedImage.TYPE_INT_ARGB );
   Engine engine;
   App app;

   @BeforeEach
   void startWithEmptyStorage() throws Exception
   {
      // Engine keeps its values in the node of the game's package, so clearing this node empties
      // its storage.
      Preferences.userNodeForPackage( App.class ).clear();
      // The field is static and the game-over test lowers it to 1, so it is set again before every
      // test.
      App.animationDuration = 2000;
      start();
   }

   /** Starts the program again on the same storage. */
   void start()
   {
      // begin lays out, loads and restores without a window; the game is read back from the engine
      // because the constructor runs the one createApp returns.
      engine = new Engine( new App() );
      engine.begin( 720, 1280 );
      app = (App)engine.game;
      // Draws one frame so the image holds the first screen before any assertion.
      engine.draw( screen.createGraphics() );
   }

   MouseEvent at( int x, int y )
   {
      // Engine reads only x and y from mouse events, so one event type serves press, drag and
      // release.
      return new MouseEvent( source, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 1, false );
   }

   void tap( int button )
   {
      // Presses and releases at the button's centre, so a rect at 100, 200 sized 80 x 40 is tapped
      // at 140, 220; the release leaves the touch count at 0.
      Rect r = app.buttonRects[ button ];
      engine.mousePressed( at( r.x + r.width / 2, r.y + r.height / 2 ) );
      engine.mouseReleased( at( r.x + r.width / 2, r.y + r.height / 2 ) );
      engine.draw( screen.createGraphics() );
   }

   /** Drags from the board's centre by dx, dy, then draws a frame after the slide. */
   void swipe( int dx, int dy ) throws Exception
   {
      // Two tiles in from the board's origin is the middle of the 4 x 4 board.
      int x = app.boardOrigin.x + 2 * app.tileSize;
      int y = app.boardOrigin.y + 2 * app.tileSize;
      engine.mousePressed( at( x, y ) );
      engine.mouseDragged( at( x + dx, y + dy ) );
      engine.mouseReleased( at( x + dx, y + dy ) );
      // Lets time pass after the slide starts, so the next frame comes 100 ms into its animation.
      Thread.sleep( 100 );
      engine.draw( screen.createGraphics() );
   }

   void escape()
   {
      // keyPressed looks only at the key code.
      engine.keyPressed( new KeyEvent( source, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED ) );
      engine.draw( screen.createGraphics() );
   }

   void setBoard( int[][] rows )
   {
      // Copies into the game's own rows rather than replacing them.
      for( int i = 0; i < 4; ++i )
         System.arraycopy( rows[ i ], 0, app.board[ i ], 0, 4 );
   }

   int[][] board()
   {
      int[][] rows = new int[ 4 ][ 4 ];
      for( int i = 0; i < 4; ++i )
         System.arraycopy( app.board[ i ], 0, rows[ i ], 0, 4 );
      return rows;
   }

   int tiles()
   {
      int count = 0;
      for( int[] row : board() )
         for( int value : row )
            if( value != 0 ) ++count;
      return count;
   }

   /** Swipes left and right n times each; at least n of them move on a sparse board. */
   void swipeToAndFro( int n ) throws Exception
   {
      for( int i = 0; i < n; ++i )
      {
         swipe( -200, 0 );
         swipe( 200, 0 );
      }
   }

   @Test
   void startShowsTheMenu()
   {
      assertEquals( 0, app.gameState );
      assertEquals( GREY, screen.getRGB( app.buttonRects[ 11 ].x + 5, app.buttonRects[ 11 ].y + 5 ) );
   }

   @Test
   void playStartsABoardWithTwoTiles()
   {
      tap( 11 );
      assertEquals( 1, app.gameState );
      assertEquals( 2, tiles() );
      assertEquals( 0, app.score );
   }

   @Test
   void swipeMovesAndMergesWithTheScore() throws Exception
   {
      tap( 11 );
      setBoard( new int[][] { { 0, 2, 0, 2 }, { 4, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } } );
      // A vertical drift of 10 still counts as a left swipe.
      swipe( -200, 10 );
      assertEquals( 4, app.board[ 0 ][ 0 ] );
      assertEquals( 4, app.board[ 1 ][ 0 ] );
      assertEquals( 3, tiles() );
      assertEquals( 4, app.score );
      // 60 is under 72, a tenth of the 720 wide screen.
      swipe( 0, 60 ); // within a tenth of the width: no move
      assertEquals( 3, tiles() );
   }

   @Test
   void undoFollowsTheMode() throws Exception
   {
      tap( 11 );
      int[][] start = board();
      // Ten undos for ten moves bring back the first board and a score of 0.
      swipeToAndFro( 5 );
      for( int i = 0; i < 10; ++i )
         tap( 0 );
      assertArrayEquals( start, board() ); // easy: as many as there are moves
      assertEquals( 0, app.score );

      // The first tap opens the leave dialog and the second confirms it, back to the menu, where
      // mode can be changed.
      tap( 1 );
      tap( 1 );
      tap( 12 ); // medium: three
      tap( 11 );
      swipeToAndFro( 5 );
      // The undo count is read after the swipes, since not every swipe must move.
      int moves = app.undoStack.size();
      for( int i = 0; i < 5; ++i )
         tap( 0 );
      assertEquals( moves - 3, app.undoStack.size() );
      assertFalse( app.buttonVisible[ 0 ] );

      tap( 1 );
      tap( 1 );
      tap( 12 ); // hard: none
      tap( 11 );
      swipeToAndFro( 1 );
      moves = app.undoStack.size();
      tap( 0 );
      assertEquals( moves, app.undoStack.size() );
   }

   @Test
   void modeButtonCyclesAndIsStored()
   {
      tap( 12 );
      tap( 12 );
      assertEquals( 2, app.mode );
      // A new engine on the same storage must read the mode back.
      start();
      assertEquals( 2, app.mode );
      tap( 12 );
      assertEquals( 0, app.mode );
   }

   @Test
   void gameOverReachesItsDialogAndSubmitsTheFinalScore() throws Exception
   {
      tap( 11 );
      // The swipe left merges 2+2; the new tile fills the last cell and no move is left.
      setBoard( new int[][] { { 2, 2, 8, 16 }, { 32, 64, 128, 256 }, { 2, 4, 8, 16 }, { 32, 64, 128, 256 } } );
      app.score = 100;
      // Makes the game-over fade finish within the 100 ms that swipe waits.
      App.animationDuration = 1;
      swipe( -200, 0 );
      assertEquals( 3, app.gameState );
      assertEquals( 104, app.score );
      assertEquals( 104, engine.getLeaderboardScore( "LEADERBOARD_ID_EASY" ) );
      tap( 11 ); // replay
      assertEquals( 1, app.gameState );
      assertEquals( 2, tiles() );
   }

   @Test
   void leaveDialogOkCancelAndEscape()
   {
      tap( 11 );
      tap( 1 );
      assertEquals( 2, app.gameState );
      tap( 4 ); // cancel
      assertEquals( 1, app.gameState );
      escape();
      assertEquals( 2, app.gameState );
      escape();
      assertEquals( 1, app.gameState );
      tap( 1 );
      tap( 1 ); // OK, through the interstitial
      assertEquals( 0, app.gameState );
      escape(); // in the menu Escape leaves the program, saving first
      // The save made before leaving stores isGame as 0, not -1 for missing.
      assertEquals( 0, Preferences.userNodeForPackage( App.class ).getInt( "isGame", -1 ) );
   }

   @Test
   void helpAndBack()
   {
      tap( 7 );
      assertEquals( 4, app.gameState );
      tap( 4 );
      assertEquals( 0, app.gameState );
      tap( 7 );
      escape();
      assertEquals( 0, app.gameState );
   }

   @Test
   void gameInProgressIsRestored() throws Exception
   {
      tap( 11 );
      swipeToAndFro( 1 );
      int[][] board = board();
      int score = app.score;
      // exit saves, so the restart below can restore the game.
      engine.exit();
      start();
      assertEquals( 1, app.gameState );
      assertArrayEquals( board, board() );
      assertEquals( score, app.score );
   }

   @Test
   void gameLeftForTheMenuIsNotRestored() throws Exception
   {
      tap( 11 );
      swipeToAndFro( 1 );
      tap( 1 );
      tap( 1 );
      tap( 10 ); // exit
      start();
      assertEquals( 0, app.gameState );
   }

   @Test
   void unlockStaysOfferedAfterARefusedPurchase()
   {
      tap( 2 );
      assertTrue( engine.canUnlock() );
      assertEquals( GREY, screen.getRGB( app.buttonRects[ 2 ].x + 5, app.buttonRects[ 2 ].y + 5 ) );
   }

   // rules

   @Test
   void linesMergeEachTileOnceTowardTheSwipe()
   {
      setBoard( new int[][] { { 2, 2, 4, 0 }, { 2, 2, 2, 2 }, { 4, 0, 0, 4 }, { 2, 4, 2, 4 } } );
      // Direction 0 slides left: row one gives 4+4 and row two gives 4 and 8, so the merges are
      // worth 4, 8 and 8, and each tile merges once.
      app.mergeAllLines( 0 );
      assertArrayEquals( new int[][] { { 4, 4, 0, 0 }, { 4, 4, 0, 0 }, { 8, 0, 0, 0 }, { 2, 4, 2, 4 } }, board() );
      assertEquals( 4 + 8 + 8, app.mergeScore );
      // Direction 3 slides down: column one from the bottom is 4, 0, 4, 4, so the lower two 4s
      // merge into 8 and the top 4 stays.
      app.mergeAllLines( 3 );
      assertArrayEquals( new int[][] { { 0, 0, 0, 0 }, { 8, 0, 0, 0 }, { 8, 4, 0, 0 }, { 2, 8, 2, 4 } }, board() );
   }

   @Test
   void gameOverOnlyOnAFullBoardWithNoMerge()
   {
      int[][] full = { { 2, 4, 2, 4 }, { 4, 2, 4, 2 }, { 2, 4, 2, 4 }, { 4, 2, 4, 2 } };
      setBoard( full );
      app.board[ 3 ][ 3 ] = 0;
      app.checkGameOver();
      // A fade start time of 0 means no game over began.
      assertEquals( 0, app.fadeStartTime );
      setBoard( full );
      app.board[ 3 ][ 3 ] = 4;
      app.checkGameOver();
      assertEquals( 0, app.fadeStartTime );
      setBoard( full );
      app.checkGameOver();
      assertTrue( app.fadeStartTime > 0 );
      assertArrayEquals( full, board() );
   }

   @Test
   void aMoveAddsExactlyItsOwnMerges() throws Exception
   {
      tap( 11 );
      // After 2+2 merge left, the probes find 4+4: the move is worth 4, not 8.
      setBoard( new int[][] { { 2, 2, 4, 8 }, { 16, 32, 64, 128 }, { 256, 512, 1024, 2048 }, { 4, 8, 16, 32 } } );
      swipe( -200, 0 );
      assertEquals( 4, app.score );
      assertTrue( app.undoStack.get( app.undoStack.size() - 1 ).startsWith( "4," ) );
   }

   @Test
   void newTilesReachEveryEmptyCellAndAreSometimesFour()
   {
      int[] hits = new int[ 2 ];
      int fours = 0;
      for( int n = 0; n < 400; ++n )
      {
         // Two empty cells, reset on each of 400 runs, so exactly one fills each time.
         setBoard( new int[][] { { 8, 8, 8, 8 }, { 8, 0, 8, 8 }, { 8, 8, 8, 0 }, { 8, 8, 8, 8 } } );
         app.addRandomTile();
         int value = app.board[ 1 ][ 1 ] + app.board[ 2 ][ 3 ];
         if( app.board[ 1 ][ 1 ] != 0 ) ++hits[ 0 ];
         if( app.board[ 2 ][ 3 ] != 0 ) ++hits[ 1 ];
         if( value == 4 ) ++fours;
      }
      assertTrue( hits[ 0 ] > 0 && hits[ 1 ] > 0 );
      assertEquals( 400, hits[ 0 ] + hits[ 1 ] );
      // Some new tiles must be 4, but fewer than half of them.
      assertTrue( fours > 0 && fours < 200 );
   }
}
