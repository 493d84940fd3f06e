/*
 * Runs a full-screen MIDP canvas as a state machine keyed by the integer screenState. One-shot
 * timers step it through loading, logo and splash screens, after which it shows a main menu, an
 * options menu, track selection, text panels, confirmation dialogs, score tables and the race
 * itself. paint switches on screenState to draw the current screen. keyPressed, selectMenuItem and
 * goBack change the state and call repaint. While a race is active, painting and keys go to a
 * RaceScene, and submitResult later brings the race outcome back into the menu flow.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * It implements Runnable only to load fonts and images in run, and nothing here starts that
 * thread. run must complete before any screen that draws text, because drawText dereferences the
 * font fields.
 */
public final class GameCanvas2
extends Canvas implements Runnable {
    /**
     * Holds the loading picture in state 111 and the splash picture in state 99. State 111 reloads
     * it on every frame, and state 99 reloads it on its frame 0.
     */
    private Image splashImage;
    /**
     * Drawn centred behind most menu screens. Once loaded, it also sets the size that the
     * overridden getWidth and getHeight report.
     */
    public Image menuBackground;
    public Image pointerImage = null;
    /**
     * Selects what paint draws and how keys act. In the main menu, values 0 to 6 are also the
     * highlighted row. The constructor replaces the initial 10 with 111, the loading screen.
     */
    public int screenState = 10;
    /**
     * Frame count within the current state. It fills the loading bar up to 20, gates the splash's
     * one-time work on frame 0, and fills the pre-race bar up to 10, so transitions into those
     * states set it back to 0.
     */
    public int stateCounter = 0;
    /**
     * While this is true and raceScene is present, keys go straight to the race and state 10
     * paints it. Menu transitions clear it before leaving the race.
     */
    public boolean raceActive = false;
    private int[] flags = null;
    /**
     * Every key is ignored until the type 3 timer clears this, about 2.5 s after the splash first
     * paints.
     */
    private boolean inputLocked = true;
    private int itemHeight = 20;
    private int labelOffset = 13;
    /**
     * paint recomputes menuTop and menuBottom from the height, margin and itemHeight on every
     * frame, so these initial values are replaced at once.
     */
    private int menuTop = 130;
    private int menuBottom = 136;
    public int screenHeight;
    public int screenWidth;
    private int halfHeight;
    private int halfWidth;
    /**
     * The constructor sets this to the canvas it builds, and paint and initLayout read the screen
     * size through it.
     */
    public static GameCanvas2 instance = null;
    public GMIDlet midlet = null;
    /**
     * Bottom spacing used by both progress bars. run replaces it with the red font's line height.
     */
    private int margin = 15;
    /**
     * Index into trackImages on the track selection screen. Left and right wrap it over 0 to
     * trackCount - 1, and tearing down a race sets it back to 0.
     */
    public int selectedTrack = 0;
    private Image whiteTextImage = null;
    private Image redTextImage = null;
    private Image blackTextImage = null;
    private Image yellowTextImage = null;
    private boolean soundOn = false;
    public String playerName = null;
    private Image[] trackImages = null;
    private Image[] arrowImages = null;
    /**
     * Highlighted row of the options screen (state 116). Key handling keeps it within 0 to 3, and
     * each choice resets it to 0.
     */
    public int menuIndex = 0;
    /**
     * Sets both how many track images run loads and where selectedTrack wraps.
     */
    private int trackCount = MenuLabels.trackLabels.length;
    private int minTrack = 2;
    /**
     * visibleStart to visibleEnd is a window minTrack entries wide over the tracks. It only moves
     * when there are more than minTrack tracks.
     */
    private int visibleEnd = 2;
    private int visibleStart = 0;
    /**
     * The current race. startRace creates it, and stopRaceState and resetRaceState release it and
     * set it to null.
     */
    public RaceScene raceScene = null;
    public int score;
    /**
     * Row 2 of the main menu toggles this. Music is started only while it is true.
     */
    public boolean soundEnabled = true;
    /**
     * True while a race is suspended behind the menus. It swaps several main menu labels and turns
     * row 0 into resume.
     */
    public boolean gamePaused = false;
    public BitmapFont whiteFont;
    public BitmapFont redFont;
    private int sideMargin = 6;
    public BitmapFont dialogFont;
    public BitmapFont blackFont;
    /**
     * Y position for screen titles. paint recomputes it as 2/7 of the reported height, for example
     * 640 / 7 = 91 on a 320 pixel high screen.
     */
    static int titleY = 60;
    private Image gameOverImage;
    /**
     * hideNotify sets this when the canvas is hidden mid-race, so that showNotify can return to a
     * paused main menu.
     */
    private boolean resumeOnShow = false;
    /**
     * Stops the logo state from scheduling more than one timer when it is painted more than once.
     */
    private boolean logoTimerArmed = false;
    private boolean confirmPending = false;
    /**
     * Scrolling text shown in states 23, 24, 26 and 27. It must be built before switching to one
     * of them, because paint uses it without a null check.
     */
    private GameCanvas textPanel;
    /**
     * Lines of the current dialog prompt, rewrapped on every paint of states 12, 16 and 25.
     */
    private String[] wrappedLines = null;
    /**
     * submitResult overwrites these three initial strings with the race's values. That always
     * happens before state 15 can be reached, since state 15 is entered only from state 14, which
     * only submitResult sets.
     */
    public String timeText = "12.2";
    public String rankText = "32";
    public String scoreText = "323";
    public BitmapFont yellowFont;

    /**
     * Starts in the loading state 111 and registers this canvas as the shared instance. Fonts and
     * images come from run, and the background and sizes from initLayout.
     */
    public GameCanvas2(GMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.screenState = 111;
        GameCanvas2.instance = this;
        this.flags = new int[13];
        for (int i = 0; i < 13; ++i) {
            this.flags[i] = 0;
        }
    }

    /**
     * Loads the background before reading sizes, so the sizes already come from the overridden
     * getWidth and getHeight and match the background image. A failed load is ignored, and the
     * real canvas size is used instead.
     */
    public final void initLayout() {
        try {
            this.menuBackground = Image.createImage("/menu.png");
        }
        catch (Exception e) {
        }
        this.screenHeight = GameCanvas2.instance.getHeight();
        this.screenWidth = GameCanvas2.instance.getWidth();
        this.halfHeight = this.screenHeight >> 1;
        this.halfWidth = this.screenWidth >> 1;
    }

    /**
     * Loads the four text images, builds five bitmap fonts, then loads the pointer, game over,
     * track and arrow images. One unreadable file ends the whole try block, so the images after it
     * stay null.
     */
    @Override
    public final void run() {
        try {
            this.whiteTextImage = Image.createImage("/txt_white.png");
            this.redTextImage = Image.createImage("/txt_red.png");
            this.blackTextImage = Image.createImage("/txt_black.png");
            this.yellowTextImage = Image.createImage("/txt_yellow.png");
            this.redFont = new BitmapFont(6, 10, null, this.redTextImage);
            this.whiteFont = new BitmapFont(6, 10, null, this.whiteTextImage);
            this.blackFont = new BitmapFont(6, 10, null, this.blackTextImage);
            // The dialog font draws from the same white glyph image as whiteFont, but is a
            // separate object.
            this.dialogFont = new BitmapFont(6, 10, null, this.whiteTextImage);
            this.yellowFont = new BitmapFont(6, 10, null, this.yellowTextImage);
            this.pointerImage = Image.createImage("/pointer.png");
            // These two loads keep no reference. An absent file still throws IOException here and
            // ends the block.
            Image.createImage("/splash.png");
            Image.createImage("/icon.png");
            this.gameOverImage = Image.createImage("/gameover.png");
            this.trackImages = new Image[this.trackCount];
            for (int i = 0; i < this.trackCount; ++i) {
                // Track files are named /l1.png up to /lN.png, where N is trackCount, so index i
                // holds file number i + 1.
                this.trackImages[i] = Image.createImage("/l" + (i + 1) + ".png");
            }
            this.arrowImages = new Image[2];
            this.arrowImages[0] = Image.createImage("/arrL.png");
            this.arrowImages[1] = Image.createImage("/arrR.png");
            // From here on, both progress bars are placed using the red font's line height as
            // their margin.
            this.margin = this.redFont.lineHeight;
        }
        catch (IOException e) {
            System.out.println("Unable to locate or read the png file" + e);
        }
    }

    /**
     * Recomputes the layout from the reported size, resets the graphics origin and clip, then
     * draws the screen for screenState. States 99, 111 and 20 call repaint themselves, so paint
     * keeps running while they last.
     */
    public final void paint(Graphics g) 
	{
        this.screenHeight = GameCanvas2.instance.getHeight();
        this.screenWidth = GameCanvas2.instance.getWidth();
        this.halfHeight = this.screenHeight >> 1;
        this.halfWidth = this.screenWidth >> 1;
        titleY = this.screenHeight * 2 / 7;
        // Example with height 320, margin 10 and itemHeight 20: menuBottom = 320 - 20 - 10 = 290,
        // and menuTop = 290 - 20 / 5 = 286.
        this.menuBottom = this.screenHeight - this.margin * 2 - this.itemHeight / 2;
        this.menuTop = this.menuBottom - this.itemHeight / 5;
		
        GMIDlet.currentGraphics = g;
        // Translating by the negated current offset moves the origin back to the canvas corner,
        // which undoes any translation left by earlier drawing.
        GMIDlet.currentGraphics.translate(-GMIDlet.currentGraphics.getTranslateX(), -GMIDlet.currentGraphics.getTranslateY());
        GMIDlet.currentGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
        switch (this.screenState) {
            // Splash screen. The picture is loaded only on frame 0, so stateCounter must arrive at
            // 0; otherwise splashImage would still hold the loading picture.
            case 99: {
				if (this.stateCounter == 0) 
				{
                    this.clearBackground(g);
                    try {
                        this.splashImage = null;
                        this.splashImage = Image.createImage("/splash.png");
                    }
                    catch (Exception e) {
                    }
                }
                g.setClip(0, 0, this.screenWidth, this.splashImage.getHeight());
                g.drawImage(this.splashImage, 0, 0, 20);
				
                // Frame 0 also starts the timer that unlocks input about 2.5 s later, which is
                // when a key can leave the splash.
                if (this.stateCounter == 0)
                   this.scheduleTransition(1, 3);
				
                ++this.stateCounter;
                try {
                    // Sleeping 70 ms inside paint paces this self-repainting loop to about 14
                    // frames a second, plus drawing time.
                    Thread.sleep(70);
                }
				catch (Exception e) {}
                this.repaint();
                break;
            }
            // Loading screen. It redraws the loading picture on every frame and grows the bar
            // until the timer switches to the logo.
            case 111: 
			{
				try {
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.splashImage = null;
					this.splashImage = Image.createImage("/loading.png");
					g.drawImage(this.splashImage,this.halfWidth,this.halfHeight,3);
				}
				catch (Exception e) {}			
                
                // A frame still painting when the timer has moved on to the logo arms nothing.
                if (this.stateCounter == 0 && this.screenState == 111)
                   this.scheduleTransition(1, 1);

				//FOR LOADING BAR PROGRESS
				int w=screenWidth/2;
				// For example, with width 240, height 320 and margin 10: w = 120, barX = 60, barY =
				// h = 206, and the bar outline is drawn at x 63, y 274.
				int h=(screenHeight-margin)*2/3;
				int barX=(this.screenWidth-w)/2;
				int barY=(this.screenHeight-margin)*2/3;

				g.setColor(0, 0, 0);
				g.drawRect(barX+3,barY+h/3, w - 6, 8  );                    
				g.setColor(255, 0, 0);
				// The fill grows with stateCounter. For example, w 120 and counter 10 give 112 *
				// 10 / 20 = 56 pixels, and the counter stops at 20, which is a full bar.
				g.fillRect(barX+4,barY+h/3+2,((w - 8) * this.stateCounter/20), 6);
                
				if (this.stateCounter < 20) {
					++this.stateCounter;
					
				}
                this.repaint();
                break;
				
            }    
            // Logo screen, centred on the reported size. Unlike the loading and splash states, it
            // does not call repaint itself.
            case 112: 
			{
                try {
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					g.drawImage(Image.createImage("/logo.png"), GameCanvas2.instance.getWidth() >> 1, GameCanvas2.instance.getHeight() >> 1,3);
				}
                catch (Exception e) {
                }
				
                // The first paint of the logo state arms a transition that, after 2.5 s, shows the
                // splash and starts music when sound is enabled.
                if (!this.logoTimerArmed) {
                    this.logoTimerArmed = true;
                    this.scheduleTransition(1, 2);
                }
                break;
            }
			
            case 10: 
			{
                // Draws nothing of its own when no race is active or the scene is missing.
                if (this.raceScene == null || !this.raceActive) break;
                this.raceScene.paint(g);
                break;
			}
			
            // Scorecard: three grey rows at y 120, 141 and 162, each 18 pixels high. Labels end 4
            // pixels left of centre and values start 4 pixels right. The offset (18 - lineHeight)
            // / 2 centres the text vertically, which is 4 pixels for a 10 pixel line.
            case 15: 
			{
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.screenWidth >> 1, this.screenHeight >> 1, 3);
                this.drawText(2, g, "SCORECARD:", (this.screenWidth - BitmapFont.textWidth("SCORECARD:")) / 2, 95);
                g.setColor(72, 72, 72);
                g.fillRect(18, 120, this.getWidth() - 36, 18);
                this.drawText(1, g, "RACE TIME:", this.screenWidth / 2 - BitmapFont.textWidth("RACE TIME:") - 4, 120 + (18 - this.redFont.lineHeight) / 2);
                this.drawText(2, g, this.timeText, this.screenWidth / 2 + 4, 120 + (18 - this.redFont.lineHeight) / 2);
                g.fillRect(18, 141, this.getWidth() - 36, 18);
                this.drawText(1, g, "YOUR RANK:", this.screenWidth / 2 - BitmapFont.textWidth("YOUR RANK:") - 4, 141 + (18 - this.redFont.lineHeight) / 2);
                this.drawText(2, g, this.rankText, this.screenWidth / 2 + 4, 141 + (18 - this.redFont.lineHeight) / 2);
                g.fillRect(18, 162, this.getWidth() - 36, 18);
                this.drawText(1, g, "SCORE:", this.screenWidth / 2 - BitmapFont.textWidth("SCORE:") - 4, 162 + (18 - this.redFont.lineHeight) / 2);
                this.drawText(2, g, this.scoreText, this.screenWidth / 2 + 4, 162 + (18 - this.redFont.lineHeight) / 2);
                break;
            }
			
            case 25: 
			{
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
                // The prompt is rewrapped on every paint. Its lines stack downward from
                // mid-screen, lineHeight + 2 apart.
                this.wrappedLines = new GameCanvas(this, this.dialogFont, "WANNA TO QUIT?").wrapLines();
                for (int i = 0; i < this.wrappedLines.length; ++i) {
                    this.drawText(4, g, this.wrappedLines[i], (this.screenWidth - BitmapFont.textWidth(this.wrappedLines[i])) / 2, this.screenHeight / 2 + (this.dialogFont.lineHeight + 2) * i);
                }
                this.drawFooter(g);
                // YES and NO sit at the footer's corners. They are placed from the real canvas
                // height, not from the background height that getHeight reports.
                this.drawText(4, g, "YES", this.sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
                this.drawText(4, g, "NO", this.screenWidth - BitmapFont.textWidth("NO") - this.sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
                break;
            }
            case 12: 
			{
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
                // Same layout as state 25 with a longer prompt. Fire here ends the paused race and
                // moves on to score submission.
                this.wrappedLines = new GameCanvas(this, this.dialogFont, "DO YOU WANT TO QUIT THE GAME?").wrapLines();
                for (int i = 0; i < this.wrappedLines.length; ++i) {
                    this.drawText(4, g, this.wrappedLines[i], (this.screenWidth - BitmapFont.textWidth(this.wrappedLines[i])) / 2, this.screenHeight / 2 + (this.dialogFont.lineHeight + 2) * i);
                }
                this.drawFooter(g);
                this.drawText(4, g, "YES", this.sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
                this.drawText(4, g, "NO", this.screenWidth - BitmapFont.textWidth("NO") - this.sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
                break;
            }
			
            case 16: 
			{
                // Draws the race frame first, then overlays the prompt at two thirds of the
                // height. Centring here uses character count times charWidth rather than
                // BitmapFont.textWidth.
                this.raceScene.paint(g);
                this.wrappedLines = new GameCanvas(this, this.dialogFont, "DO YOU WANT TO CREATE NEW GAME?").wrapLines();
                for (int i = 0; i < this.wrappedLines.length; ++i) {
                    this.drawText(4, g, this.wrappedLines[i], (this.screenWidth - this.wrappedLines[i].length() * this.dialogFont.charWidth) / 2, this.screenHeight * 2 / 3 + (this.dialogFont.lineHeight + 2) * i);
                }
                this.drawText(5, g, "YES", 1, this.screenHeight - this.blackFont.lineHeight - this.blackFont.getHeight());
                this.drawText(5, g, "NO", this.screenWidth - BitmapFont.textWidth("NO") - 1, this.screenHeight - this.blackFont.lineHeight - this.blackFont.getHeight());
                break;
            }
			
            // Options menu. Up to four rows start at y 108 and step lineHeight + 12, for example
            // 108, 130, 152 and 174 with a 10 pixel line. The row equal to menuIndex uses style 1
            // (red) and the others style 2 (white).
            case 116: 
			{
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
                for (int i = 0; i < MenuLabels.optionLabels.length; ++i) 
				{
					int rowY = (this.redFont.lineHeight + 12) * i + 8 + 100;
                    int style = 1;
					if(i != this.menuIndex)
						style = 2;
                    switch (i) {
                        case 0: {                           
                            this.drawText(style, g, MenuLabels.optionLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.optionLabels[i])) / 2, rowY);
                            break;
                        }
                        case 1: {
								
                            this.drawText(style, g, MenuLabels.optionLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.optionLabels[i])) / 2, rowY);
                            break;
                        }
                        case 2: {
								
                            this.drawText(style, g, MenuLabels.optionLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.optionLabels[i])) / 2, rowY);
                            break;
                        }
                        case 3: {
								
                            this.drawText(style, g, MenuLabels.optionLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.optionLabels[i])) / 2, rowY);
                            break;
                        }
                    }
                }
              
                break;
            }
			
            case 14: 
			{
				this.clearBackground(g);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);  
                // The game over picture is centred over the menu background.
                g.drawImage(this.gameOverImage, this.halfWidth, this.halfHeight, 3);
                break;
            }
			
            // Main menu. screenState itself is the highlighted row, so these seven states share
            // one drawing path.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: 
			{
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
                for (int i = 0; i < MenuLabels.mainLabels.length; ++i) {
            		// Rows start at y 88 and step lineHeight + 12, for example 88, 110 and 132
            		// with a 10 pixel line.
            		int rowOffset = (this.redFont.lineHeight + 12) * i + 8;
                    int style = 1;
					if(i != this.screenState)
						style = 2;
                    // Rows 0, 1 and 5 take their text from inGameLabels while paused. Row 2
                    // switches to it while sound is off, so its label follows the toggle.
                    switch (i) {
                        case 0: {
							if(this.gamePaused)
                            	this.drawText(style, g, MenuLabels.inGameLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.inGameLabels[i])) / 2, 80+rowOffset);
							else
								this.drawText(style, g, MenuLabels.mainLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, 80+rowOffset);
                            break;
                        }
                        case 1: {
							if(this.gamePaused)
								this.drawText(style, g, MenuLabels.inGameLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.inGameLabels[i])) / 2, 80+rowOffset);
							else
								this.drawText(style, g, MenuLabels.mainLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, 80+rowOffset);
                            break;
                        }
                        case 2: {
							if(!this.soundEnabled)
								this.drawText(style, g, MenuLabels.inGameLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.inGameLabels[i])) / 2, 80+rowOffset);
							else
								this.drawText(style, g, MenuLabels.mainLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, 80+rowOffset);
                            break;
                        }
						 case 3: {	
								this.drawText(style, g, MenuLabels.mainLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, 80+rowOffset);
                            break;
                        }
                        case 4: {	
								this.drawText(style, g, MenuLabels.mainLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, 80+rowOffset);
                            break;
                        }
                        case 5: {
							if(this.gamePaused)
								this.drawText(style, g, MenuLabels.inGameLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.inGameLabels[i])) / 2, 80+rowOffset);
							else
								this.drawText(style, g, MenuLabels.mainLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, 80+rowOffset);	
                            break;
                        }
                        case 6: {					
							this.drawText(style, g, MenuLabels.mainLabels[i], (this.screenWidth - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, 80+rowOffset);	
                            break;
                        }
                    }
                }
                break;
            }
			case 24: {
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
				this.drawText(2, g, "ABOUT", (this.screenWidth - BitmapFont.textWidth("ABOUT")) / 2, titleY - 2);
				this.textPanel.paint(g);
				break;
			}
			case 26: {
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
				this.drawText(2, g, "GLOBAL SCORECARD", (this.screenWidth - BitmapFont.textWidth("GLOBAL SCORECARD")) / 2, titleY - 2);
				this.textPanel.paint(g);
				this.drawFooter(g);
				this.drawText(4, g, "CONTINUE", sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
				this.drawText(4, g, "BACK", this.screenWidth - BitmapFont.textWidth("BACK") - sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
				break;
			}
				
			case 27: 
				{
					this.clearBackground(g);
					g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
					// The title is built from the score field, which every path into state 27 sets
					// first.
					this.drawText(2, g, "SCORE: " + this.score, (this.screenWidth - BitmapFont.textWidth("SCORE: " + this.score)) / 2, titleY - 2);
					this.textPanel.paint(g);
					this.drawFooter(g);
					this.drawText(4, g, "YES", sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
					this.drawText(4, g, "NO", this.screenWidth - BitmapFont.textWidth("NO") - sideMargin, this.getScreenHeight() - this.dialogFont.getHeight());
					break;
				}
				
			 case 23: {		
					this.clearBackground(g);
					g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
					this.drawText(2, g, "INSTRUCTIONS", (this.screenWidth - BitmapFont.textWidth("INSTRUCTIONS")) / 2, titleY - 2);
					this.textPanel.paint(g);
					break;
				}
				
				case 22: 
				{
					this.clearBackground(g);
					g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
					
					this.drawText(2, g, "SCORE", (this.screenWidth - BitmapFont.textWidth("SCORE")) / 2, titleY - 4);
					
					// The score store is read on every paint. A null or empty result shows only
					// EMPTY.
					ScoreStore store = new ScoreStore();			
					String[][] data;
					if((data = store.load()) == null)
					{
						this.drawText(4, g, "EMPTY", (this.screenWidth - BitmapFont.textWidth("EMPTY")) / 2, this.screenHeight >> 1);
						break;
					}
					else if(data.length == 0)
					{
						this.drawText(4, g, "EMPTY", (this.screenWidth - BitmapFont.textWidth("EMPTY")) / 2, this.screenHeight >> 1);
						break;
					}
					
					// Columns are placed from a third of the reported height. The header sits one
					// line below it, the underline two lines below plus 2, and the rows start on
					// the third line.
					int h = (GameCanvas2.instance.getHeight() / 3);
					this.drawText(4, g, "Name", (this.screenWidth - BitmapFont.textWidth("Name")) / 2, h + this.dialogFont.lineHeight * 1);
					this.drawText(4, g, "Score", this.screenWidth - this.dialogFont.charWidth * 5 -BitmapFont.textWidth("Score"), h +this.dialogFont.lineHeight * 1);
					this.drawText(4, g, "NO", this.dialogFont.charWidth*5-5, h+this.dialogFont.lineHeight*1);
					
					g.setClip(0, 0, this.getWidth(), this.getHeight());
					g.setColor(255, 255, 255);
					g.fillRect(this.dialogFont.charWidth*3,h+this.dialogFont.lineHeight*2+2,this.screenWidth - this.dialogFont.charWidth*6,2);
					
					// At most five entries are shown, read from the end of the array, so the last
					// stored entry is numbered 1. With h 106 and a 10 pixel line, the rows fall at
					// 136, 151 and 166.
					int max=(data.length > 5)?5:data.length;	
					for(int i=1;i<=max;i++)
					{
						this.drawText(4, g, data[data.length-i][0], (this.screenWidth - BitmapFont.textWidth(data[data.length-i][0])) / 2, h+this.dialogFont.lineHeight*3+(this.dialogFont.lineHeight+5)*(i-1));
						this.drawText(4, g, data[data.length-i][1], this.screenWidth-this.dialogFont.charWidth*5 -BitmapFont.textWidth(data[data.length-i][1]), h+this.dialogFont.lineHeight*3+(this.dialogFont.lineHeight+5)*(i-1));
						this.drawText(4, g, " "+i, this.dialogFont.charWidth*5, h+this.dialogFont.lineHeight*3+(this.dialogFont.lineHeight+5)*(i-1));
						
						g.setClip(0, 0, this.getWidth(), this.getHeight());
						g.setColor(255, 255, 255);
						// A separator under row i is drawn only when a further stored entry
						// exists. The last listed row therefore has none, unless more than five
						// entries are stored.
						if(i < data.length)
							g.fillRect(this.dialogFont.charWidth*3,h+this.dialogFont.lineHeight*3+(this.dialogFont.lineHeight+5)*i-5,this.screenWidth - this.dialogFont.charWidth*6,1);
					}
					break;
				}
            case 13: 
			{
                break;
            }
			// Pre-race bar. Frames with counter 0 to 10 fill the bar and repaint, and the next
			// frame builds the race and hands over to state 10.
			case 20:{
				int w =this.screenWidth/2;
				int h =(screenHeight-margin)*2/3;
				int barX=(this.screenWidth-w)/2;

				int ys=(h-20)/2;
				// Example with height 320 and margin 10: h 206, ys 93, barY 186 - 30 = 156, so the
				// outline is drawn at y 249. With w 120, counter 5 fills 112 * 5 / 10 = 56 pixels.
				int barY=(screenHeight-margin)*3/5-30;

				if(this.stateCounter<11)
				{
					g.setColor(255, 255, 200);
					g.drawRect(barX+3,barY+ys, w - 6, 6  );
					g.setColor(255, 0, 0);
					g.fillRect(barX+4,barY+ys+2,((w - 8) * this.stateCounter/10),4);
					++this.stateCounter;
					this.repaint();
				}
				else
				{
					g.setColor(255, 0, 0);
					g.fillRect(barX+4,barY+ys+2,w - 8,4);
					// startRace runs inside paint. The counter is then reset so the next counting
					// state starts from 0.
					this.startRace();
					this.screenState = 10;
					this.stateCounter = 0;
					this.repaint();
				}
				break;
			}
			case 21: 
			{
				this.clearBackground(g);
				g.drawImage(this.menuBackground, this.halfWidth, this.halfHeight, 3);
				this.drawText(2, g, "Where do you want to race?", (this.screenWidth - BitmapFont.textWidth("Where do you want to race?")) / 2, titleY + 4);
				// The chosen track image is centred at y 180, with each arrow 5 pixels outside one
				// of its edges.
				g.drawImage(this.trackImages[this.selectedTrack], this.halfWidth, 180,3);
				g.drawImage(this.arrowImages[0], this.halfWidth - this.trackImages[this.selectedTrack].getWidth() / 2 - this.arrowImages[0].getWidth() - 5, 180 - this.arrowImages[0].getHeight() / 2, 20);
				// The right arrow's x mirrors the image's left edge across the screen. For
				// example, width 240 with a 100 wide image gives a left edge of 70, so the arrow
				// sits at 240 - 70 + 5 = 175.
				int rightArrowX = this.screenWidth - (this.halfWidth - this.trackImages[this.selectedTrack].getWidth() / 2) + 5;
				int rightArrowY = 180 - this.arrowImages[1].getHeight() / 2;
				g.drawImage(this.arrowImages[1], rightArrowX, rightArrowY, 20);	
				break;
			}
        }
    }

    /**
     * Keys are ignored while input is locked. On the splash, any key opens the main menu with the
     * counter reset, and an active race receives keys before any menu handling.
     */
    public final void keyPressed(int iKeyCode) 
	{
        if (this.inputLocked) return;
        if (this.screenState == 99) 
		{
            this.stateCounter = 0;
            this.screenState = 0;
            this.repaint();
            return;
        }
        if (this.raceActive && this.raceScene != null) 
		{
            this.raceScene.onKeyPressed(iKeyCode);
            return;
        }
        // Up is key 2 or the UP game action. In the main menu it steps screenState back, wrapping
        // from 0 to 6. Other states scroll their text or cycle their own selection.
        if (iKeyCode == Canvas.KEY_NUM2 || this.getGameAction(iKeyCode) == Canvas.UP) 
		{
            if (!this.raceActive) 
			{
                if (this.screenState >= 0 && this.screenState <= 6) 
				{
                    if (this.menuIndex != -1) 
					{
                        --this.screenState;
                    }
                    if (this.screenState == -1) 
					{
                        this.screenState = 6;
                    }
                } 
				else if (this.screenState == 15) 
				{
                    this.scrollTracksUp();
                    this.repaint();
                } 
				else if (this.screenState == 113) 
				{
                    // In state 113, up and down both flip soundOn.
                    if (this.soundOn) 
					{
                        this.soundOn = false;
                    } 
					else 
					{
                        this.soundOn = true;
                    }
                } 
				else if (this.screenState == 116 && (this.menuIndex >= 0 && this.menuIndex <= 3)) 
				{
                    // In the options menu, the index wraps from 0 to 3.
                    if (this.menuIndex != -1) 
					{
                        --this.menuIndex;
                    }
                    if (this.menuIndex == -1) 
					{
                        this.menuIndex = 3;
                    }
                } 
				else if ((this.screenState == 23 || this.screenState == 24 || this.screenState == 27 || this.screenState == 26))
				{
					this.textPanel.scrollUp();
					this.repaint();
				}
            }
            this.repaint();
            return;
        }
        // Left in the main menu behaves like up. On track selection, it wraps selectedTrack from 0
        // to trackCount - 1.
        if (iKeyCode == Canvas.KEY_NUM4 || this.getGameAction(iKeyCode) == Canvas.LEFT) 
		{
            if (!this.raceActive) 
			{
                if (this.screenState >= 0 && this.screenState <= 6) 
				{
                    if (this.screenState != -1) 
					{
                        --this.screenState;
                    }
                    if (this.screenState == -1) 
					{
                        this.screenState = 6;
                    }
                    
                } else if (this.screenState == 21) {
                    if (this.selectedTrack != -1) 
					{
                        --this.selectedTrack;
                    }
                    if (this.selectedTrack == -1) 
					{
                        this.selectedTrack = this.trackCount - 1;
                    }
                }
            }
            this.repaint();
            return;
        }
        // Right steps the main menu forward, wrapping 6 to 0, and steps tracks forward, wrapping
        // the last one to 0.
        if (iKeyCode == Canvas.KEY_NUM6 || this.getGameAction(iKeyCode) == Canvas.RIGHT) 
		{
            if (!this.raceActive) 
			{
                if (this.screenState >= 0 && this.screenState <= 6) 
				{
                    if (this.screenState != 7) 
					{
                        ++this.screenState;
                    }
                    if (this.screenState == 7) 
					{
                        this.screenState = 0;
                    }
                } 
				else if (this.screenState == 21) 
				{
                    if (this.selectedTrack != this.trackCount) 
					{
                        ++this.selectedTrack;
                    }
                    if (this.selectedTrack == this.trackCount) 
					{
                        this.selectedTrack = 0;
                    }
                }
            }
            this.repaint();
            return;
        }
        if (iKeyCode == Canvas.KEY_NUM8 || this.getGameAction(iKeyCode) == Canvas.DOWN) 
		{
            if (!this.raceActive) 
			{
                if (this.screenState >= 0 && this.screenState <= 6) 
				{
                    if (this.screenState != 7) 
					{
                        ++this.screenState;
                    }
                    if (this.screenState == 7) 
					{
                        this.screenState = 0;
                    }
                } 
				else if (this.screenState == 15) 
				{
                    this.scrollTracksDown();
                    this.repaint();
                } 
				else if (this.screenState == 113) 
				{
                    if (this.soundOn) 
					{
                        this.soundOn = false;
                    } 
					else 
					{
                        this.soundOn = true;
                    }
                } 
				else if (this.screenState == 116 && (this.menuIndex >= 0 && this.menuIndex <= 3)) 
				{
                    // In the options menu, down wraps from 3 to 0.
                    if (this.menuIndex != -4) 
					{
                        ++this.menuIndex;
                    }
                    if (this.menuIndex == 4) 
					{
                        this.menuIndex = 0;
                    }
                } 
				else if ((this.screenState == 23 || this.screenState == 24 || this.screenState == 27 || this.screenState == 26))
				{
					this.textPanel.scrollDown();
				}
            }
            this.repaint();
            return;
        }
        // Fire, key 5 and key code -6 all select. Key code -7 goes back.
        if (iKeyCode == Canvas.KEY_NUM5 || this.getGameAction(iKeyCode) == Canvas.FIRE) 
		{
            this.selectMenuItem();
            return;
        }
        if (iKeyCode == -6) 
		{
            this.selectMenuItem();
            return;
        }
        if (iKeyCode == -7) 
		{
            this.goBack();
            return;
        }
    }

    /**
     * Only forwards to an active race. Menu screens react to presses alone.
     */
    public final void keyReleased(int iKeyCode) 
	{
        if (this.raceActive && this.raceScene != null) 
		{
            this.raceScene.onKeyReleased(iKeyCode);
            return;
        }
    }

    /**
     * Held keys are forwarded to an active race. Menus ignore repeats.
     */
    public final void keyRepeated(int iKeyCode) 
	{
        if (this.raceActive && this.raceScene != null) 
		{
            this.raceScene.onKeyRepeated(iKeyCode);
            return;
        }
    }

	/**
	 * Acts on the current screenState. Each branch returns after it runs, so at most one runs per
	 * key.
	 */
	private void selectMenuItem() 
	{
        if (this.screenState == 0) 
		{
            
			// Row 0 resumes a paused race in state 10. Otherwise it opens track selection.
			if (this.gamePaused)
			{
                if(soundEnabled)
                    GMIDlet.playMusic();
                this.gamePaused = false;
                this.raceActive = true;
                this.screenState = 10;
            } 
			else 
			{
                this.screenState = 21;
			}
            this.repaint();
            return;
        }
		
		
		if (this.screenState == 1) 
		{
			this.screenState = 23;
			// The instructions panel is built before entering state 23, because paint draws
			// textPanel straight away.
			this.textPanel = new GameCanvas(this, this.dialogFont, "Press 4 & 6 on your mobile keypad to control your race car and keep 2 pressed to accelerate. If you are an expert driver, press 1 & 3 to auto accelerate while turning. You have 3 laps to set the best time and grab a place on the podium. Good luck and keep the adrenaline pumping");
			this.repaint();
			return;
		}
		
		// Row 2 toggles music and its label, and the state stays at 2.
		if (this.screenState == 2) {
			if(soundEnabled)
			{
				this.soundEnabled = false;
				GMIDlet.stopMusic();
			}
			else
			{
				this.soundEnabled = true;
				GMIDlet.playMusic();
			}
			this.repaint();
			return;
		}
        if (this.screenState == 3) 
		{
            this.screenState = 22;
            this.repaint();
            return;
        }
		
		if (this.screenState == 4) 
		{
			this.screenState = 26;
			this.textPanel = new GameCanvas(this, this.dialogFont, "Retrieval of Global Scorecard will depend on carrier networks and handset compatibility.");
			this.repaint();
			return;
		}
		
		if (this.screenState == 26) 
		{
			// Hands the display to the midlet's score canvas. screenState stays at 26 on this
			// canvas.
			this.midlet.scoreCanvas.state = 10;
			GMIDlet.display.setCurrent(this.midlet.scoreCanvas);
			this.midlet.scoreCanvas.refresh();
			this.repaint();
			return;
		}
		
		if (this.screenState == 27) 
		{
			// Prefills the name form with playerName and shows it, while screenState stays at 27.
			this.midlet.nameForm.nameBox.setString(this.playerName);
			GMIDlet.display.setCurrent(this.midlet.nameForm);
			this.repaint();
			return;	
		}
		
		if (this.screenState == 5) 
		{
			if (this.gamePaused) 
				this.screenState = 12;
			else 
			{
				this.textPanel = new GameCanvas(this, this.dialogFont, "Did you know that Pufferfin is a fatal delicacy? Now experience the same heart pounding yet deliciously prepared menu of games at www.pufferfin.example. What r u waiting for? Get hooked! \n-------------------\n\nDeveloped by Northgate Game Labs, Sample City. All Rigths Reserved. Jul, 2008.\nCredits:\nDevelopment House: Northgate Game Labs\nPorting House: Northgate Game Labs \nDesigned & Published by - Pufferfin Ltd.\nVisit: www.northgate-games.example");
				this.screenState = 24;
			}
			this.repaint();
			return;
        }
		
		if (this.screenState == 6) 
		{
			// While paused, the race score is read before raceActive is cleared, and the
			// submission prompt opens. When not paused, row 6 ends the midlet.
			if (this.gamePaused) 
			{
				this.score = this.raceScene.getScore();
				this.textPanel = new GameCanvas(this, this.dialogFont, "Submit your score to compete with gamers from all around the globe. (This feature will depend on carrier networks and handset compatibility.)");
				this.screenState = 27;
				this.raceActive = false;
				this.repaint();
				return;
			}
            this.midlet.notifyDestroyed();
			return;
        }
		
        if (this.screenState == 14) 
		{
			// The score is stored first, and state 15 then shows the strings taken in by
			// submitResult.
			this.submitHighScore();
			this.screenState = 15;
			this.repaint();
			return;
        }
		
        if (this.screenState == 10) 
		{
			return;
        }
		
        if (this.screenState == 25) 
		{
            this.midlet.notifyDestroyed();
			return;
        }
		
        if (this.screenState == 21) 
		{
            this.screenState = 20;
            this.repaint();
            return;
        }
        if (this.screenState == 12) 
		{
			// The score is read before resetRaceState releases and nulls raceScene, since getScore
			// needs the scene.
			this.score = this.raceScene.getScore();
			this.resetRaceState();
			this.textPanel = new GameCanvas(this, this.dialogFont, "Submit your score to compete with gamers from all around the globe. (This feature will depend on carrier networks and handset compatibility.)");
			this.screenState = 27;
			this.raceActive = false;
			this.repaint();
			return;
        }
		
		if (this.screenState == 22) 
		{
			this.screenState = 3;
			this.repaint();
			return;
        }
		
		if (this.screenState == 23) 
		{
			this.screenState = 1;
			this.repaint();
			return;
		}
		
		if (this.screenState == 24) 
		{
			this.screenState = 5;
			this.repaint();
			return;
		}
		
        // Restart confirmed. State 20 builds a fresh RaceScene once its bar fills.
        if (this.screenState == 16) 
		{
            this.raceActive = true;
            this.screenState = 20;
            this.repaint();
            return;
        }
		
        if (this.screenState == 15) 
		{
			// The submission prompt reuses the textPanel that submitResult built.
			this.screenState = 27;
			this.raceActive = false;
            this.repaint();
            return;
        }
        // Rows 1 to 3 tear down the race first. Row 1 goes to track selection, row 2 to the main
        // menu, and row 3 ends the midlet.
        if (this.screenState == 116) 
		{
            if (this.menuIndex == 0) 
			{
				if(this.soundEnabled)
                    GMIDlet.playMusic();
                this.gamePaused = false;
                this.raceActive = true;
                this.screenState = 10;
            } 
			else if (this.menuIndex == 1) 
			{
				this.stopRaceState();
				if(this.soundEnabled)
					GMIDlet.playMusic();
				this.screenState = 21;
            } 
			else if (this.menuIndex == 2) 
			{
				this.stopRaceState();
				if(this.soundEnabled)
					GMIDlet.playMusic();
				this.screenState = 0;
            } 
			else if (this.menuIndex == 3) 
			{
				this.stopRaceState();
				this.midlet.notifyDestroyed();
			}
            this.menuIndex = 0;
            this.repaint();
            return;
        }
    }

    /**
     * Maps each listed screen to the one before it. Other states ignore the key.
     */
    private void goBack() 
	{
        // Reached only when no active race is taking keys, since keyPressed hands keys to the race
        // first. It opens the options menu.
        if (this.screenState == 10) 
		{
            this.showOptions();
            return;
        }
        if (this.screenState == 12) 
		{
            // Both branches land on the main menu. gamePaused is left as it is, so the menu still
            // offers resume.
            if (this.confirmPending) 
			{
                this.confirmPending = false;
                this.screenState = 0;
            } 
			else 
			{
                this.screenState = 0;
            }
            this.repaint();
            return;
        }
        if (this.screenState == 21) 
		{
            this.screenState = 0;
            this.repaint();
            return;
        }
		
		if(this.screenState == 25) 
		{
            this.screenState = 0;
            this.repaint();
            return;
		}
		
		if(this.screenState == 26) 
		{
            this.screenState = 4;
            this.repaint();
            return;
		}
		
		if(this.screenState == 27) 
		{
            this.screenState = 0;
			this.repaint();
            return;
		}
		
        if (this.screenState == 16) 
		{
            // Cancelling a restart returns to the running race.
            this.screenState = 10;
            this.raceActive = true;
            this.repaint();
            return;
        }
        if (this.screenState == 113) 
		{
            this.screenState = 0;
            this.repaint();
            return;
        }
        if (this.screenState == 15) 
		{
            this.screenState = 0;
            this.repaint();
        }
    }

    /**
     * Music stops when the canvas is hidden, and a race in progress is marked to come back paused.
     */
    @Override
    public final void hideNotify() {
        if (this.soundEnabled) 
			GMIDlet.stopMusic();
        if (this.screenState == 10) 
            this.resumeOnShow = true;
        
    }

    /**
     * After a hidden race, shows the main menu in its paused form with the race inactive, where
     * row 0 resumes it.
     */
    public final void showNotify() {
        if (this.resumeOnShow) 
		{
            this.gamePaused = true;
            this.resumeOnShow = false;
			this.raceActive = false;
            this.screenState = 0;
        }
        this.repaint();
    }

    /**
     * Same steps as stopRaceState: pause and race flags off, scene released and dropped, track
     * choice back to 0.
     */
    private void resetRaceState() {
        try {
            this.gamePaused = false;
            this.raceActive = false;
            if (this.raceScene != null) 
                this.raceScene.release();
            
            this.raceScene = null;
            this.selectedTrack = 0;
            return;
        }
        catch (Exception e) 
		{
            return;
        }
    }

    /**
     * Builds and starts a new race scene, then stops or starts music to match soundEnabled.
     */
    private void startRace() {
        this.raceScene = new RaceScene(this.midlet, this);
        this.raceScene.start();
        if (!this.soundEnabled) {
            GMIDlet.stopMusic();
            return;
        }
        GMIDlet.playMusic();
    }

    /**
     * Style codes: 1 red, 2 white, 3 black, 4 dialog (white glyphs), 5 yellow. Style 0 and any
     * other value draw nothing.
     */
    public final void drawText(int iFontType, Graphics g, String text, int x, int y) {
        switch (iFontType) {
            case 0: {
                return;
            }
            case 1: {
                this.redFont.draw(g, text, x, y);
                return;
            }
            case 2: {
                this.whiteFont.draw(g, text, x, y);
                return;
            }
            case 3: {
                this.blackFont.draw(g, text, x, y);
                return;
            }
            case 4: {
                this.dialogFont.draw(g, text, x, y);
                return;
            }
            case 5: 
			{
				this.yellowFont.draw(g, text, x, y);
				return;
            }
        }
    }

    /**
     * The timer fires about 2500 ms from now. iTime is the countdown, and iStateType picks the
     * step: 1 loading to logo, 2 logo to splash with music, 3 unlocks input.
     */
    private void scheduleTransition(int iTime, int iStateType) {
        this.scheduleTimedTransition(System.currentTimeMillis() + 2500, iTime, iStateType);
    }

	// Counts down the given ticks, then moves on in the loading -> logo -> splash sequence
	private void scheduleTimedTransition(long lmillisec, final int iTime, final int iStateType) 
	{
        Date date = new Date(lmillisec);
        final Timer timer = new Timer();
        // Scheduling with a Date runs the task once, so the countdown reaches 0 only when iTime is
        // 1, which is what the three callers here pass.
        timer.schedule(new TimerTask() {
            public int time = iTime;

            public final void run() 
			{
                System.out.println("------SPLASH_HOME-11--" + iStateType);
                if (iStateType == 1) 
				{
                    --this.time;
                    if (this.time == 0) 
					{
						GameCanvas2.this.repaint();
                        timer.cancel();
						// The state changes on the timer thread. The loading state keeps
						// repainting, so paint picks up the logo on its next pass.
						GameCanvas2.this.screenState = 112;
                        GameCanvas2.this.stateCounter = 0;
                    }
                } 
				else if (iStateType == 2) 
				{
					--this.time;
                    if (this.time == 0) 
					{
						GameCanvas2.this.repaint();
						timer.cancel();
						GameCanvas2.this.screenState = 99;
						// Resetting stateCounter lets the splash run its frame 0 load and arm the
						// input timer.
						GameCanvas2.this.stateCounter = 0;
						if(GameCanvas2.this.soundEnabled)
							GMIDlet.playMusic();
						GameCanvas2.this.repaint();
                    }           
                } 
				else if (iStateType == 3) 
				{
                    --this.time;
                    System.out.println("------SPLASH_HOME---");
                    if (this.time == 0) 
					{
                        timer.cancel();
                        // Only from now on do keys get past keyPressed's first check, which lets a
                        // key leave the splash.
                        GameCanvas2.this.inputLocked = false;
                    }
                }
            }
        }, date);
    }

    private void clearBackground(Graphics g) 
	{
        // Uses the real canvas size through super, not the background-based size that getWidth and
        // getHeight report.
        g.setClip(0, 0, super.getWidth(), super.getHeight());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, super.getWidth(), super.getHeight());
    }

	private void drawFooter(Graphics g) 
	{
        g.setColor(0, 0, 0);
        // A black strip one dialog font height tall along the real canvas bottom, behind the two
        // corner labels.
        g.fillRect(0, super.getHeight() - this.dialogFont.getHeight(), super.getWidth(), this.dialogFont.getHeight());
    }

    /**
     * Once the background is loaded, reports its width instead of the canvas width, so layout that
     * calls getWidth centres on the background. Before that, it reports the real width.
     */
    @Override
    public final int getWidth() 
	{
		if(this.menuBackground != null)
			return this.menuBackground.getWidth();
		else
			return super.getWidth();
    }

    /**
     * Once the background is loaded, reports its height, so titleY and the menu rows scale with
     * the image rather than the display.
     */
    @Override
    public final int getHeight() 
	{
		if(this.menuBackground != null)
			return this.menuBackground.getHeight();	
		else
			return super.getHeight();	
    }

    /**
     * Width follows the overridden getWidth, while getScreenHeight below returns the real canvas
     * height.
     */
    public final int getScreenWidth() 
	{
		return this.getWidth();	
    }

    public final int getScreenHeight() 
	{
		return super.getHeight();	
    }

	/**
	 * Shows the part of src starting at (srcX, srcY) inside the given rectangle. The clip is left
	 * set to that rectangle, so callers must reset it. Anchor 0 means top-left in MIDP.
	 */
	public static void drawClippedImage(Graphics g,Image src, int x, int y, int width, int height, int srcX, int srcY) 
	{
		g.setClip(x, y, width, height);
		// Example: with x 10 and srcX 30, the image is drawn at x -20, so its column 30 lands on x
		// 10.
		g.drawImage(src, x - srcX, y - srcY,0);
	}

    /**
     * Example with 4 tracks: the window 0 to 2 moves to 1 to 3, then to 2 to 4, and stops once
     * visibleEnd equals trackCount.
     */
    private void scrollTracksDown() {
        if (this.trackCount > this.minTrack && this.visibleEnd != this.trackCount) {
            ++this.visibleStart;
            ++this.visibleEnd;
        }
    }

    private void scrollTracksUp() {
        // Stops moving once visibleStart is 0.
        if (this.trackCount > this.minTrack && this.visibleStart > 0) {
            --this.visibleStart;
            --this.visibleEnd;
        }
    }

    /**
     * Suspends the race behind the options menu. Music stops, keys go back to the menus, and
     * gamePaused makes resume available.
     */
    public final void showOptions() 
	{
		if(this.soundEnabled)
            GMIDlet.stopMusic();
        this.screenState = 116;
        this.raceActive = false;
        this.gamePaused = true;
        this.repaint();
    }

    /**
     * Takes the finished race's time, rank and score strings. resultSubmitted must be set before
     * stopRaceState releases and nulls raceScene. The submission text is built here so state 27
     * can show it when reached from the scorecard.
     */
    public final void submitResult(String timeText, String rank, String score) {
        this.raceScene.resultSubmitted = true;
        this.timeText = timeText;
        this.rankText = rank;
        this.scoreText = score;
        try {
            // If the score string is not a number, score keeps its previous value.
            this.score = Integer.parseInt(this.scoreText);
        }
        catch (Exception e) {
        }
        this.stopRaceState();
        this.textPanel = new GameCanvas(this, this.dialogFont, "Submit your score to compete with gamers from all around the globe. (This feature will depend on carrier networks and handset compatibility.)");
        this.screenState = 14;
        this.stateCounter = 0;
        this.raceActive = false;
        this.repaint();
    }

    /**
     * An exception from release ends the method at once, skipping the null assignment and the
     * track reset.
     */
    private void stopRaceState() {
        try {
            this.gamePaused = false;
            this.raceActive = false;
            if (this.raceScene != null) 
                this.raceScene.release();
            
            this.raceScene = null;
            this.selectedTrack = 0;
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * When nothing is stored, or fewer than five entries, the score is always added. With five or
     * more, it is submitted only if it beats data[0][1], and that value is passed as the second
     * argument.
     */
    private void submitHighScore() 
	{
        ScoreStore store = new ScoreStore();
        String[][] data = store.load();
        try {
            if(data != null)
            {
                if(data.length != 0)
                {
                    if(data.length<5)
                        new ScoreStore().submit("" + this.score, null, this.midlet.nameForm.playerName);
                    else
                    {
                        // A non-numeric stored score makes parseInt throw. The catch prints the
                        // trace, and nothing is submitted.
                        if (this.score > Integer.parseInt(data[0][1]))
                            new ScoreStore().submit("" + this.score, data[0][1], this.midlet.nameForm.playerName);
                    }
                }
                else
                {
                    new ScoreStore().submit("" + this.score, null, this.midlet.nameForm.playerName);
                }
            }
            else
            {
                new ScoreStore().submit("" + this.score, null, this.midlet.nameForm.playerName);
            }
        } 
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
