/*
 * Runs the game on its own thread: run() first calls initialize(), which loads images, waits for a
 * usable screen size and a Graphics, then loads language texts and builds the GameMenu. A splash
 * loop then shows the splash image and logos until both timed phases finish, after which the main
 * loop runs about every 70 ms, passing the latest key to the current Renderable and the menu, then
 * repainting and updating. paint only draws during repaintNow, which unlocks it around a
 * synchronous repaint. switchScreen and closeScreen swap the active game, and stopRunning ends the
 * loop, after which resources are released and the game exits.
 */
package app.puzzle;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 게임의 메인루프 : 화면그리기, 키입력, 스크린전환 담당.
public final class GameCanvas extends Canvas implements Runnable {

  private Graphics g ;

  private GameMenu    menu      = null;  // Menu controller 
  private Renderable  screen          = null; // Entry Of Game

// View size   
  private int     width, height; 
// Softkey codes
  public static int  keySoftLeft, keySoftRight;

// Main loop 를 멈추었는가 확인하는 변수
  private boolean running = false;
  private int     mode;

  // Display refresh Lock : used when redraw display
  private boolean isLocked = true;

// 게임 루프용  변수 :
  private static final int sleeptime = 70;

// 마지막 입력된 키 정보 저장 키 입력은 이전 입력값에 덮어써지는데
// 이때 덮어써지지 않도록 하기 위함 처리가 되고 난 이후에는 0으로 클리어됨
  private int key_action = 0;

  public boolean isPaused = false;

  private Image splash_img = null;
  private Image lm_logo[] = new Image[2];
  public boolean isSplashDone = false;
  public String leftSoftLabel = "";
  public String rightSoftLabel = "";

  private int splash_drawingPhase = 0;
  private long lastTimeInPhase = 0;
  private boolean isLogoScreenDone = false;

  static
  {
    new Random( );

    int[] frames_color_solitaire = 
    {
      makeRgb( 0,84,84,84 ),
      makeRgb( 0,84,84,84 ),
      makeRgb( 0,84,84,84 ),
      makeRgb( 0,255,255,255 ),
      makeRgb( 0,40,40,150 ),
      makeRgb( 0,255,153,0 )	
   };

    int[] frames_color_sudoko = 
    {
      makeRgb( 0,255,255,255 ),
      makeRgb( 0,255,153,0 )	
   };

    int[] frames_color_mjong = 
    {
      makeRgb( 0,255,255,255 ),
      makeRgb( 0,255,255,255 ),
      makeRgb( 0,255,255,255 ),
      makeRgb( 0,255,153,0 )	
   };
  }

  /**
   * Full-screen mode lets the canvas cover the soft-key area, which is why soft-key labels are
   * kept here as strings.
   */
  public GameCanvas()
  {
    Random generator = new Random( );

    getWidth( );

    setFullScreenMode(true);
  }

  private void initialize()
  {
    splash_drawingPhase = 0;

    try
    {
      // Sleep For initialize.
      Thread.sleep(10);
        // Load System resources.
      Sprite.initResources();
      splash_img = Sprite.findImage( "/disney_logo.png" );
      lm_logo[0] = Sprite.findImage( "/lm_logo1.png" );
      lm_logo[1] = Sprite.findImage( "/lm_logo2.png" );
    } 
    catch ( Exception e )
    {
    }
  
  // Keeps paint inert until repaintNow unlocks it.
  isLocked = true;

   width = getWidth();
   height = getHeight();
	  
  // 사이즈가 없으면 그림을 그릴 수가 없기때문에 꼭 있어야 한다.
    while( 0 >= width || 0 >= height ) 
    {
       repaint();
       serviceRepaints( );  // run 이 시작되기 전에 그림을 그린다.	  
       width = getWidth();
       height = getHeight();
    }	 

    // Softkey codes
    keySoftLeft = -6;
    keySoftRight = -7;

    // Draw logo & splash	  
    while( g == null ) 
    {
       repaintNow();
    }
	  
    // Phase 0 has painted white and recorded lastTimeInPhase, so the 2000 ms splash timer in phase
    // 1 counts from that moment.
    splash_drawingPhase = 1;
    // 한번 더 호출해서 Flag를 reset해주면서 동시에 onGame(splash) 를 그려준다.
    repaintNow();
    repaintNow();

    GMIDlet.checkDemo();

    GMIDlet.loadRecord( 1 );

    menu = new GameMenu( this );

    // When initLanguage reports false, the menu is put into languageMode and an index of 0 is
    // moved to 1 before the texts are loaded.
    if( ! GMIDlet.initLanguage() ) 
    {
       menu.languageMode = true;
       if( GMIDlet.languageIndex == 0) 
       {
          GMIDlet.languageIndex = 1;
       }
       GMIDlet.loadTexts();
    }
    else 
    {
       GMIDlet.loadTexts();
    }

    if( null != menu ) 
    {
       menu.init( width, height );
    }


  }//end of initialize

// Game Loop thread : run()
  public final void run() 
  {
// Initialize graphics &  resources
    initialize();

    long current_time = System.currentTimeMillis();
    long distTime = 0;
     
// Reneder Splash animation
     while( ! isLogoScreenDone || ! isSplashDone)
     {
	  current_time = System.currentTimeMillis();
	  repaintNow();
	  // Wait For next frame time..
	  try 
	  {
             // distTime is what is left of the 70 ms frame: if a frame took 30 ms it sleeps 40 ms,
             // and if it took 70 ms or more it yields and starts the next frame at once.
             if ( ( distTime =  sleeptime - (  System.currentTimeMillis() -  current_time ) ) <= 0) 
             {
		Thread.yield(); 
                continue;
             }

	     if ( 0 < distTime && distTime < sleeptime )
             {
		  Thread.currentThread();
	          Thread.sleep( distTime );
             }
             else 
             {
                  Thread.currentThread();
	          Thread.sleep( sleeptime );
             }
	   }
	   catch( Exception e) 
           {
	   }
     }// end of renderSplashanimation

     running = true;

     // The splash images are no longer drawn once running is true, so they are dropped before the
     // game loop starts.
     splash_img = null;
     lm_logo[0] = null;
     lm_logo[1] = null;
     System.gc();

     
//////////////////////////   Game Activity 수행회[  run 부분  ]   /////////////////////////////////////
    if( null != menu ) 
    {
       GameMenu.setSoftkeys( 0, -1 );
    }

while( running == true ) 
{
        
   current_time = System.currentTimeMillis();

        // key_action holds at most one key per frame; it is given to the screen and the menu and
        // then cleared, so a key is handled once even if the frame repeats.
        if ( null != screen  ) 
        {
           screen.setKey( key_action );
	}

     	  if( null != menu ) 
 	  {
             if ( null != screen  ) 
             {
                // The menu follows the mode the active screen reports each frame.
                menu.mode = screen.getMenuMode();
             }

	     menu.keyPressed( key_action );
	  }

     key_action = 0;

     if ( null != screen ) 
     {

       // A screen that is not looping is neither repainted nor updated, so its last frame stays on
       // display.
       if( screen.isLooping() ) 
       {
		      repaintNow();

                      screen.update( );
        }      	
     }
     else 
     {
		      repaintNow();
     }

// Waiting and synchronization
    try 
    {
      if ((distTime =  sleeptime  - (  System.currentTimeMillis() -  current_time )) <= 0) 
      {
	  Thread.currentThread();
	  Thread.yield(); 
          continue;
      }
      if ( 0 < distTime && distTime < sleeptime )
      {
	  Thread.currentThread();

         Thread.sleep( distTime );
      }
      else 
      {
         Thread.currentThread();
	 Thread.sleep( sleeptime );
      }
    }
    catch( Exception e)  {  }


} // end of while(gameloop)

/////////////////////////////////////////////////////////////////////////////////////////////  

	 
Sprite.releaseResources();
	  		        
	 
GMIDlet.exitGame();
    
  }//end of run

  
  public final void setSoftLabel( int key, String str ) 
  {
     // A code matching neither soft key is ignored; because both fields are static, the comparison
     // uses the codes set in initialize.
     if( key == keySoftLeft ) 
     {
        leftSoftLabel = str; 
     }	 
     if( key == keySoftRight )
     {
        rightSoftLabel = str;
     }
  }
public final void setSoftLabels( String left , String right )
{
   setSoftLabel( keySoftLeft, left );
   setSoftLabel( keySoftRight, right );
} 
 
  // Repeated key control for scrolling 
  public final void keyRepeated(int keyCode) 
  {
     // Only keys that should auto-repeat, such as directions, are forwarded; soft keys, 5, star,
     // pound and FIRE would otherwise trigger their action again while held.
     try  
     {
   // Key Filtering 
	if ( keyCode != keySoftLeft && keyCode != keySoftRight && keyCode != KEY_NUM5
	  && keyCode != KEY_STAR && keyCode != KEY_POUND && getGameAction( keyCode ) != FIRE )
	{
	    keyPressed(keyCode);
	}
      }
      catch( Exception ex) 
      {

      }
	
  }

  
  public final void keyPressed(int keyCode)
  {
    int action = 0;

    try
    {
      // Soft keys and digit, star and pound keys are stored as their raw key codes, other keys as
      // MIDP game actions. Game action values are 1 to 12, so they never collide with the digit
      // codes (48 to 57), star (42), pound (35) or the negative soft-key codes.
      if ( keyCode == keySoftLeft || keyCode == keySoftRight )
      { 
         action = keyCode;
      }
      else if ( keyCode == KEY_NUM0 ) 
	{ 
	   action = KEY_NUM0; 
	}
      else if ( keyCode == KEY_NUM1 ) 
	{ 
	   action = KEY_NUM1; 
	}
      else if ( keyCode == KEY_NUM3 ) 
	{ 
	   action = KEY_NUM3; 
	}
      else if ( keyCode == KEY_NUM7 ) 
	{ 
	   action = KEY_NUM7; 
	}
      else if ( keyCode == KEY_NUM9 ) 
	{ 
	   action = KEY_NUM9; 
	}
      else if ( keyCode == KEY_NUM2 ) 
	{ 
	   action = KEY_NUM2; 
	}
      else if ( keyCode == KEY_NUM8 ) 
	{ 
	   action = KEY_NUM8; 
	}
      else if ( keyCode == KEY_NUM4 ) 
	{ 
	   action = KEY_NUM4; 
	}
      else if ( keyCode == KEY_NUM6 ) 
	{ 
	   action = KEY_NUM6; 
	}
      else if ( keyCode == KEY_NUM5 ) 
	{ 
	   action = KEY_NUM5; 
	}
      else if ( keyCode == KEY_STAR ) 
	{ 
	   action = KEY_STAR; 
	}
      else if ( keyCode == KEY_POUND ) 
	{ 
	   action = KEY_POUND; 
	}
      else 
      {
         action = getGameAction( keyCode );
      }
      // A later press before the next frame overwrites this value.
      key_action = action;
    } 
    catch( Exception e) 
    {

    }
  }

   public final synchronized void hideNotify()
   {
      pauseGame();
   }
  
  public final synchronized void showNotify()
  {
  }

  
  // Main loop : redraw the screen & run the animation
  public final void repaintNow() 
  {
	// paint runs synchronously between unlocking and relocking, so repaints requested by the
	// system at other times return immediately from paint.
	if ( isShown() ) 
        {
	    isLocked = false;

            repaint();
            serviceRepaints( );

	    isLocked = true;
        }
  }

 
  // 매 프레임 실행되는 함수
   public final void paint(Graphics g)
   {
    if( g == null)
	 return;

    if ( isLocked ) 
    {  
	return;
    }

/////////// Onscreen      
   this.g = g;

   if( screen != null && screen.isLooping() ) 
   {
      // While a screen is looping, drawing is limited to the rectangle it reports.
      this.g.setClip( screen.getX(), screen.getY(), screen.getWidth(), screen.getHeight());
   }

   // Before the main loop starts, only the splash animation is drawn; afterwards the screen, or
   // the menu background when there is none, is drawn first and the menu paints over it.
   if ( running )
   {
	   if( screen != null)
	   {  
		   screen.paint( this.g );
	   }	   
	   else
	   {
	      GameMenu.drawBackground( this.g );
	   }

	  if( menu != null )
	  {
             menu.paint( this.g );
 	  }
   }
   else if( isLogoScreenDone == false || isSplashDone == false)
   {

	drawAnimation( this.g  );
   }	 
    
  }

   // Call when destroying main loop
   public final void stopRunning() 
   {
     running = false;
   }

   public final boolean isScreenReady() 
   {
     // With no active screen pausing is always allowed; otherwise the screen decides.
     if( screen != null) 
     {
          return screen.canPause();
     }	 
     return true;
   }

   public final void pauseGame() 
   {
      // A pause before the game loop starts is ignored. running turns true only after initialize()
      // has created menu, so menu is non-null below.
      if ( running == false ) 
      {
	   return;
      }
      if ( ! isPaused  ) 
      {
           if( null != screen ) 
           {
	      // activity pause
              screen.pause();
           }
           menu.pause();	      
       }
       isPaused = true;
    }	

   public final void resumeGame() 
   {
      // A resume without an earlier pause does nothing but clear the flag; with no screen the menu
      // redraws its soft keys instead.
      if( isPaused ) 
      {
          if( null != screen ) 
          {
              screen.resume();
	  } 
	  else 
          {
	      menu.updateSoftkeys();
	  }
      }
	  isPaused = false;
   }

 
//   Initializes a scene. This method should be called to set main scene.
   public final void switchScreen( int id, int mode) 
   {
	   // An id other than 1 to 3 leaves the current screen in place and only stores the mode.
	   switch (id) {
			case 1:
				screen = new Solitaire();
				break;
			case 2:
				screen = new Sudoku();
				break;
			case 3:
				screen = new Mahjong();
				break;
		}

	this.mode = mode;

	if ( screen != null) 
	{
		// The menu mode is set to 1 while the screen opens and is then replaced by the mode the
		// opened screen reports.
		this.menu.mode = 1;
	        screen.open( width, height, mode );
		this.menu.mode = screen.getMenuMode();
	}	
	  
   }
   
   // Set main scene to null upon exit.
   public final void closeScreen() 
   {
	   // Requires an active screen; the menu falls back to drawing its background once screen is
	   // null.
	   screen.close();
       screen = null;
   }

   private void drawAnimation( Graphics g )
   {

      // Phase 1 shows the splash image for at least 2000 ms, then phase 2 shows the logos for at
      // least 2500 ms; each phase restarts lastTimeInPhase so the timers run one after the other.
      switch( splash_drawingPhase ) 
      {
         case 0 :  // Before anything
		  g.setColor( 0xffffff );
		  g.fillRect( 0, 0, width, height);                  
		  lastTimeInPhase = System.currentTimeMillis();
		  break;
	case 1:  // First Screen
          g.setClip( 0, 0, width, height);
  	  g.setColor( 0xffffff );
	  g.fillRect( 0, 0, width, height);
		  
          g.drawImage( splash_img, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER );
		
          if ( 2000L <  System.currentTimeMillis() - lastTimeInPhase )
          {
             lastTimeInPhase = System.currentTimeMillis();
	     isSplashDone = true;
             splash_drawingPhase = 2;
	  }
	  break;

	case 2:
           g.setClip( 0, 0, width, height);
  	   g.setColor( 0xffffff );
	   g.fillRect( 0, 0, width, height);

           g.drawImage( lm_logo[0], width/2, height/2,
				Graphics.VCENTER | Graphics.HCENTER );
	   g.drawImage( lm_logo[1], width/2, 1, 
			Graphics.TOP | Graphics.HCENTER  );
	   g.drawImage( lm_logo[1], width/2, height-1, 
    			Graphics.BOTTOM | Graphics.HCENTER  );
           if ( 2500L <  System.currentTimeMillis() - lastTimeInPhase ) 
           {
              lastTimeInPhase = System.currentTimeMillis();
	      isLogoScreenDone = true;
	   }
	   break;
      }
}

 	// Packs the color components into one int value (alpha is ignored).
 	public final static  int  makeRgb( int alpha, int r,int g,int b ) 
 	{
 		int ret  =  0x00000000;
 		// Each component keeps only its low 8 bits, e.g. makeRgb(0, 255, 153, 0) gives 0xFF9900
 		// and a value of 256 becomes 0.
 		ret = (((  r & 0xFF  )  <<  16  )  +  
 				( (  g & 0xFF   )  <<  8  )  +  ((  b & 0xFF  )  <<  0  ));
 		return ret;
 	}

}//end of GameCanvas class
