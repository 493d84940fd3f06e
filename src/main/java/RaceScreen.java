/*
 * Runs one race of a pseudo-3D driving game on a MIDP canvas: updateGame throttles the caller's
 * ticks, steps a race state machine from grid and start lights through racing and coasting to the
 * result, and turns key flags into speed, steering and sideways position. Each accepted tick then
 * redraws the whole scene into frameBufferImage through drawScene, which layers sky, parallax
 * backdrops, road, roadside objects, rivals, the player's car and the HUD, and paint copies that
 * buffer to the screen. The road bends by interpolating roadProfile along the distance driven,
 * while eventTable feeds a 32-slot ring in roadData that places roadside objects as new segments
 * come into view. Road rows and rivals are projected through the depth tables built by
 * buildRoadTables. makeRoadTexture sizes its images from trackWidth and trackHeight, which only
 * setup assigns, so setup has to run before onEnter loads the images, and reset sets up each race.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race screen: it updates and draws the pseudo-3D road, the rival cars and the HUD.
 */
public final class RaceScreen extends GameScreen {
  /**
   * Roadside sprite sets of five sizes each; drawRoadSegments picks the index from the
   * nearSegments size column, 4 for the nearest rows and 0 for rows 8000 or more past minDistance.
   */
  private Image[] treeImages = null;
  private Image[] tyreImages = null;
  private Image[] redFlagImages = null; // red flags
  private Image[] yellowFlagImages = null; // yellow flags
  /**
   * Copied into trackVariant when a race leaves state 1; 0, 1 and any other value select the three
   * grid layouts, checkpoint bonuses, score rates and rival bend speeds.
   */
  public int trackType = 0;
  /**
   * Index 0 is drawn for the first lightCount of the five lamps and index 1 for the rest.
   */
  private Image[] startLightImages = null; // start lights
  /**
   * Two frames drawn beside the car while skidState is non-zero, alternating every second call.
   */
  private Image[] warningImages = null;
  private Image shadeImage = null; // shadow
  private Image[] cloudImages = null; // clouds
  private Image auditoriumImage = null; // spectators
  private Image skyImage = null; // sky
  private Image nightCloudImage = null; // night clouds
  private Image panelImage = null; // panel
  private Image[] posImages = null; // rank digits
  private Image[] lapImages = null;
  private Image speedImage = null; // speed bar
  private Image speedBackImage = null; // speed bar background
  private Image[] speedDigitImages = null; // speed digits
  private Image[] blockImages = null;
  /**
   * Refreshed on every frame while the start lights are drawn, so drawTimer's clock starts from
   * zero when the lights go out.
   */
  private long startTime = 0;
  /**
   * Last HH:MM:SS text from drawTimer; it stops changing once finished is set, and submitScore
   * sends its MM:SS part.
   */
  private String timeText = "00:00:00";
  /**
   * Refreshed by drawPosition until finished is set, then held for submitScore.
   */
  public String scoreText = "00";
  /**
   * Set by submitScore; from then on the timer and score texts are frozen and the speedometer is
   * not drawn.
   */
  private boolean finished = false;

  /**
   * bar2Image tiles the top rail and barImage the posts of the guard rails; the width of barImage
   * also sets the spacing in drawGuardRails and drawSigns.
   */
  public Image barImage, bar2Image;

  /**
   * Allows signs and guard rails; drawRoadSegments sets it to false when a marker row's right road
   * edge reaches x 270, and nothing in this class sets it back.
   */
  public boolean showMarker = true;

  /**
   * Outputs of unpackRgb, read right after each call by makeRoadTexture.
   */
  public int red, green, blue;

  /**
   * Source for nextRandom, used for texture grain; loadImages replaces it with a fresh instance.
   */
  public Random random = new Random();

  /**
   * Two road textures; drawRoadSegments alternates between them by the parity of each row's road
   * frame, which bands the road.
   */
  public Image[] roadImages = null;

  /**
   * scaleShift divides the road texture size by a power of two and thins its edge lines; loopCount
   * counts wraps of eventTable and delays every entry by 500 segments per wrap.
   */
  public int scaleShift = 0, loopCount = 0;

  /**
   * Pairs of (profile position, curve); drawRoadSegments interpolates the curve linearly between
   * neighbouring pairs and loops back to the first pair after the 9800 to 10000 span.
   */
  private int[] roadProfile = { 0, 0, 200, 0, 400, 0, 600, 0, 800, 0, 1000, 0,
      1200, 60, 1400, -60, 1600, 0, 1800, 0, 2000, 70, 2200, 70, 2400, 0, 2600,
      0, 2800, 0, 3000, 90, 3200, 90, 3400, 40, 3600, 0, 3800, 0, 4000, 110,
      4200, 110, 4400, 0, 4600, 0, 4800, 70, 5000, 70, 5200, 0, 5400, 0, 5600,
      -40, 5800, -40, 6000, 0, 6200, 0, 6400, 0, 6600, 0, 6800, 0, 7000, 0,
      7200, -60, 7400, 60, 7600, 0, 7800, 0, 8000, 0, 8200, 0, 8400, 0, 8600, 0,
      8800, 0, 9000, 90, 9200, 80, 9400, 70, 9600, 60, 9800, 0, 10000, 0 };

  /**
   * Ring of 32 segment slots, four ints each, covering entries 0 to 127; drawRoadSegments fills
   * the slot one segment ahead of the horizon.
   */
  private int[] roadData = new int[10 * 100];

  /**
   * Triples of (segment, object type, lateral offset) read in order: type 1 draws a tyre, 2 a
   * tree, 3 a red flag, 4 a yellow flag and 6 a block, and negative offsets place the object left
   * of the road centre. Only the next entry is tested, so entries must stay sorted by segment.
   */
  private int[] eventTable = { 1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 6, -1500,
      4, 1, 1500, 4, 2, 2000, 4, 6, -1500, 5, 2, -2000, 10, 2, 2000, 9, 6,
      -1500, 11, 2, -2000, 14, 1, 1500, 15, 2, 2000, 15, 2, -2000, 16, 3, -1500,
      25, 1, 1500, 26, 2, 2000, 26, 4, -1500, 28, 2, -2000, 35, 2, 2000, 36, 3,
      -1500, 38, 2, -2000, 45, 2, 2000, 46, 1, 1500, 50, 2, -2000, 51, 2, 2000,
      54, 2, -2000, 54, 2, 2000, 60, 3, -1500, 63, 4, -1500, 64, 2, 2000, 67, 3,
      -1500, 70, 2, -2000, 75, 2, 2000, 77, 2, -2000, 80, 2, -2000, 80, 2, 2000,
      84, 2, -2000, 88, 2, 2000, 88, 2, -2000, 95, 2, -2000, 95, 2, 2000, 99, 2,
      -2000, 100, 2, 2000, 110, 2, 2000, 110, 3, -1500, 115, 3, -1500, 120, 3,
      -1500, 125, 3, -1500, 130, 3, -1500, 135, 4, -1500, 135, 2, 2000, 136, 2,
      -2000, 140, 2, -2000, 140, 2, 2000, 150, 2, 2000, 152, 2, 2000, 155, 3,
      -1500, 157, 3, -1500, 160, 4, 1500, 162, 4, -1500, 165, 2, 2000, 167, 2,
      -2000, 170, 3, -1500, 175, 1, 1500, 178, 2, 2000, 185, 2, -2000, 190, 2,
      2000, 193, 4, -1500, 193, 1, 1500, 196, 6, -1500, 197, 2, 2000, 200, 2,
      2000, 200, 2, -2000, 206, 6, -1500, 210, 2, -2000, 210, 2, 2000, 215, 2,
      -2000, 215, 2, 2000, 220, 2, -2000, 220, 2, 2000, 225, 3, -1500, 225, 1,
      1500, 230, 2, -2000, 230, 2, 2000, 236, 3, -1500, 240, 2, -2000, 240, 2,
      2000, 245, 2, -2000, 250, 2, 2000, 250, 2, -2000, 255, 2, 2000, 255, 2,
      2000, 260, 2, -2000, 270, 2, -2000, 270, 2, 2000, 275, 2, -2000, 275, 2,
      2000, 280, 2, -2000, 285, 2, -2000, 285, 2, 2000, 290, 2, -2000, 290, 2,
      2000, 295, 2, 2000, 295, 2, -2000, 300, 2, -2000, 300, 2, 2000, 305, 2,
      -2000, 305, 2, 2000, 310, 2, -2000, 310, 2, 2000, 315, 2, -2000, 315, 2,
      2000, 320, 3, -1500, 320, 1, 1500, 325, 2, -2000, 325, 2, 2000, 330, 4,
      -1500, 330, 1, 1500, 335, 2, -2000, 335, 2, 2000, 340, 3, -1500, 340, 1,
      1500, 345, 2, -2000, 345, 2, 2000, 350, 3, -1500, 350, 1, 1500, 355, 2,
      -2000, 355, 2, 2000, 360, 4, -1500, 360, 1, 1500, 365, 2, -2000, 365, 2,
      2000, 380, 3, -1500, 380, 1, 1500, 385, 2, -2000, 385, 2, 2000, 390, 3,
      -1500, 390, 1, 1500, 395, 2, -2000, 395, 2, 2000, 400, 4, -1500, 400, 1,
      1500, 405, 2, -2000, 405, 2, 2000, 410, 3, -1500, 410, 1, 1500, 415, 6,
      -1500, 415, 2, 2000, 420, 6, -1500, 420, 1, 1500, 425, 6, -1500, 425, 2,
      2000, 430, 4, -1500, 430, 1, 1500, 435, 4, -1500, 435, 2, 2000, 440, 3,
      -1500, 440, 1, 1500, 445, 4, -1500, 445, 2, 2000, 450, 3, -1500, 450, 1,
      1500, 455, 4, -1500, 455, 2, 2000, 460, 4, -1500, 460, 1, 1500, 465, 4,
      -1500, 465, 2, 2000, 470, 3, -1500, 470, 1, 1500, 475, 2, -2000, 475, 2,
      2000, 480, 2, -2000, 480, 2, 2000, 485, 2, 2000, 485, 2, -2000, 490, 2,
      -2000, 490, 2, 2000, 495, 2, -2000, 495, 2, 2000, 500, 2, -2000, 500, 2,
      2000, };

  /**
   * Steering strength by speed, 36 entries for speeds 0 to 35; at speed 35 and full lock
   * (steerInput 6) the step is 24 * 6 / 4 = 36 per tick.
   */
  private int[] driftTable = { 0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36, 38,
      38, 40, 40, 42, 42, 44, 44, 46, 46, 44, 44, 42, 40, 40, 40, 38, 36, 34,
      32, 30, 28, 26, 24, };

  /**
   * Added to countdown at each checkpoint; updateGame replaces it with 235, 233 or 230 by track.
   */
  private int checkpointBonus = 230;

  /**
   * Fixed-point shift of the projection: world x values are multiplied by 256 before dividing by
   * depth.
   */
  private static int fixedShift = 8;

  /**
   * Nearest and farthest depths of both projection tables, a range of 14000.
   */
  private int minDistance = 1000;

  private int maxDistance = 15000;

  /**
   * Depth steps of the road frame column (600 here) and of the object size column (levelStep,
   * 2000) in nearSegments.
   */
  private int sampleStep = 600;

  private int levelStep = 2000;

  /**
   * Depth step of the car size column in farSegments.
   */
  private int curveStep = 2000;

  /**
   * Defaults only; setup overwrites drawDepth (road rows per frame) and segmentCount (table rows
   * per segment) before the tables are built.
   */
  private int drawDepth = 20;

  private int segmentCount = 10;

  /**
   * With lapLength it sets the checkpoint spacing and the marker cycle in drawRoadSegments.
   */
  private int checkpointsPerLap = 5;

  /**
   * Half the road width in world units; at depth 1000 it projects to (1300 << 8) / 1000 = 332
   * pixels.
   */
  private int halfWidth = 1300;

  /**
   * Rivals' sideways offsets are clamped to plus or minus this value.
   */
  private int maxSteer = 900;

  /**
   * 500 << 8 = 128000; a row at depth d is drawn 128000 / d below horizonOffset, 128 pixels at
   * depth 1000 and about 8 at the far end.
   */
  private int focal = 500 << fixedShift;

  /**
   * Divisor of the squared depth offset that gives each table row its bend factor; offset 13930
   * gives 13930 * 13930 / 10000 = 19404.
   */
  private int curveScale = 10000;

  /**
   * Minimum milliseconds between accepted ticks.
   */
  private int frameGap = 40;

  private int flashDuration = 2000;

  /**
   * Time spent in state 6 before the result is decided.
   */
  private int waitDelay = 2000;

  /**
   * Time a win is held in state 7 before state 8.
   */
  private int finishDelay = 5000;

  /**
   * Milliseconds into the start-light state at which 1 to 5 lamps show; lightDelay6 starts racing,
   * and lightDelay1 is reused to hide the lamps 500 ms into state 3.
   */
  private int lightDelay1 = 500;

  private int lightDelay2 = 1000;

  private int lightDelay3 = 1500;

  private int lightDelay4 = 2000;

  private int lightDelay5 = 2500;

  private int lightDelay6 = 3500;

  /**
   * Road projection table, four ints per row, ordered far to near.
   */
  private int[] nearSegments;

  /**
   * Rival projection table, three ints per row, indexed by how many units a rival is ahead, near
   * first.
   */
  private int[] farSegments;

  /**
   * 128 random values from 20 to 83; the second half repeats the first.
   */
  private int[] swayTable;

  /**
   * Per-rival distance in the units of distance >> 2, laid out per track when a race starts.
   */
  private int[] rivalDist = new int[8];

  /**
   * Per-rival sideways speed, added to rivalOffset each tick the rival is in view; its sign turns
   * inward at plus or minus maxSteer.
   */
  private int[] rivalSpeed = new int[8];

  /**
   * Per-rival sideways offset, compared with lateralPos for blocking and contact.
   */
  private int[] rivalOffset = new int[8];

  /**
   * Per-rival base index into carImages; the far table's size index 0 to 4 is added to it.
   */
  private int[] rivalFrame = new int[8];

  /**
   * Every frame is drawn here first; paint copies it to the screen.
   */
  private Image frameBufferImage;

  /**
   * Background tile C repeated across the view width, drawn at roadBottom each frame.
   */
  private Image roadStripImage;

  private Font uiFont;

  private GameConfig config;

  private int trackWidth;

  private int trackHeight;

  private int viewWidth;

  private int viewHeight;

  private int roadBottom;

  private int treeLineY;

  private int lapTotal;

  /**
   * Profile units per lap; checkpoints sit at multiples of lapLength / checkpointsPerLap.
   */
  private int lapLength;

  private int mountainY;

  private int centerX;

  private int horizonOffset;

  /**
   * Player frame offset, steerInput / 2 + 3, so 0 to 6 with 3 upright.
   */
  private int carLean;

  private int carY;

  /**
   * Set to -lateralPos on each moving tick; adding it to every projected x moves the road and
   * rivals while the player's car stays at centerX.
   */
  private int cameraOffset;

  /**
   * Player's sideways position, clamped to plus or minus viewWidth << 3.
   */
  private int lateralPos;

  /**
   * Steering from -6 to 6, changed one step per tick.
   */
  private int steerInput;

  private boolean timerActive;

  /**
   * flashing marks a checkpoint flash and flagShown a lap crossing; both clear flashDuration after
   * flashStart.
   */
  private boolean flashing;

  private boolean flagShown;

  private int raceState;

  /**
   * Even index of the current start pair in roadProfile.
   */
  private int pointIndex;

  /**
   * Distance driven since the current profile pair began, four per profile unit; drawRoadSegments
   * subtracts each completed span.
   */
  private int distanceTick;

  /**
   * distance >> 2 is the travelled value that segments and rivals use.
   */
  private int distance;

  private int speed;

  /**
   * Curve interpolated from roadProfile each frame; it drives drift, parallax, segment bends and
   * rival pace.
   */
  private int roadCurve;

  private int score;

  /**
   * Accumulates roadCurve * speed / 25; the backdrop layers scroll by it at different rates.
   */
  private int scrollX;

  /**
   * 1 shows skid warnings beside the car; drawRivals also draws a pair for 2.
   */
  private int skidState;

  /**
   * Lamps lit during the start, 0 to 5; 6 hides the lights.
   */
  private int lightCount;

  /**
   * Segment whose ring slot was last filled.
   */
  private int lastSeg;

  /**
   * Loses one per racing tick, is put back to 0 below zero, and gains checkpointBonus at each
   * checkpoint.
   */
  private int countdown;

  /**
   * Rivals' step per tick on straights, rising by one every fourth racing frame up to 8.
   */
  private int rivalPace;

  private int skidFrame;

  /**
   * Tick counters pacing acceleration (every fourth tick), coasting slowdown (every eighth) and
   * rival pace growth (every fourth call).
   */
  private int accelTimer;

  private int decelTimer;

  private int rivalPaceTimer;

  private int lapCount;

  /**
   * Player rank, 9 minus the rivals at or behind the player's front, so 1 to 9.
   */
  private int position;

  /**
   * Warm-up counter; 0 to 2 consume the first accepted ticks and 3 means running.
   */
  private int phase;

  /**
   * Clock value of the third accepted tick, the zero of raceTime.
   */
  private int phaseStart;

  /**
   * Index of the next triple in eventTable, a multiple of 3.
   */
  private int eventIndex;

  /**
   * Base indexes into carImages: carFrame plus carLean for the player, 7, 72 and 77 for the rival
   * types, each followed by five size frames.
   */
  private int carFrame;

  private int frameSmall;

  private int frameMid;

  private int frameLarge;

  /**
   * Indexes into backgroundImages: A and B for the two parallax layers, C for the road strip tile.
   */
  private int tileFrameA;

  private int tileFrameB;

  private int tileFrameC;

  private Random swayRandom;

  /**
   * Hold flags from the key handlers; Up and its diagonals accelerate, Down and its diagonals
   * brake, and Left, Right and the diagonals steer.
   */
  private boolean keyUpLeft;

  private boolean keyUp;

  private boolean keyUpRight;

  private boolean keyLeft;

  private boolean keyRight;

  private boolean keyDownLeft;

  private boolean keyDown;

  private boolean keyDownRight;

  /**
   * True only after a tick that ran to the end; paint copies the buffer only then.
   */
  private boolean needsRedraw;

  /**
   * 82 slots, of which loadImages fills 0 to 11 and 72 to 81, the ranges the player and rival
   * frames reach.
   */
  public static Image[] carImages;

  /**
   * Four images per track, chosen by selectedTrack in loadImages.
   */
  public static Image[] backgroundImages;

  private int trackVariant;

  private int lastTime;

  /**
   * raceTime at which the current race state began.
   */
  private int stateStart;

  /**
   * raceTime of the last checkpoint.
   */
  private int flashStart;

  /**
   * Sets the car frame bases and background tile indexes; images and tables come later from
   * onEnter and setup.
   */
  public RaceScreen() {
    this.carFrame = 0;
    this.frameSmall = 7;
    this.frameMid = 72;
    this.frameLarge = 77;
    this.tileFrameA = 1;
    this.tileFrameB = 2;
    this.tileFrameC = 3;
  }

  /**
   * keyDown set here counts as a brake key while racing until it is released or reset() clears
   * it.
   */
  public final void onEnter() {
    this.keyDown = true;
    loadImages();
  }

  public final void setup(Object data) throws Exception {
    super.init();

    // data must be a GameConfig or the cast throws; the sizes below come from GameConfig's static
    // getters.
    this.config = ((GameConfig) data);
    this.trackWidth = GameConfig.trackWidth();
    this.trackHeight = GameConfig.trackHeight();
    this.viewWidth = GameConfig.viewWidth();
    this.viewHeight = GameConfig.viewHeight();
    this.lapTotal = GameConfig.lapTotal();
    this.lapLength = GameConfig.lapLength();
    GameConfig.prepare();
    this.centerX = GameConfig.centerX();
    this.horizonOffset = GameConfig.horizonOffset();
    this.mountainY = GameConfig.mountainY();
    this.treeLineY = GameConfig.treeLineY();
    this.roadBottom = GameConfig.roadBottom();
    this.carY = GameConfig.carY();
    // These replace the defaults and have to be set before buildRoadTables, which sizes both
    // tables as segmentCount * drawDepth rows.
    this.drawDepth = GameConfig.drawDepth();
    this.segmentCount = GameConfig.segmentCount();

    buildRoadTables();
  }

  /**
   * Tiles backgroundImages[tileFrameC] across the given width into one strip. backgroundImages and
   * frameBufferImage must already exist.
   */
  private void createRoadStrip(int width) {
    this.roadStripImage = Image
        .createImage(width, backgroundImages[tileFrameC].getHeight());
    Graphics g = this.roadStripImage.getGraphics();
    for (int j = 0; j < width; j += backgroundImages[tileFrameC].getWidth())
      g.drawImage(RaceScreen.backgroundImages[tileFrameC], j, 0, 20);
    g = this.frameBufferImage.getGraphics();
    this.uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    g.setFont(this.uiFont);
  }

  /**
   * Both projection tables have segmentCount * drawDepth rows spread evenly over the 14000-unit
   * depth range; with the defaults that is 200 rows 70 units apart.
   */
  private void buildRoadTables() {
    this.swayRandom = new Random();
    this.swayTable = new int[128];
    for (int i = 0; i < 64; i++) {
      // nextInt() & 0x3F is 0 to 63, so entries run from 20 to 83.
      this.swayTable[i] = ((this.swayRandom.nextInt() & 0x3F) + 20);
      this.swayTable[(i + 64)] = this.swayTable[i];
    }

    int range = this.maxDistance - this.minDistance;
    int segments = this.segmentCount * this.drawDepth;
    this.nearSegments = new int[segments * 4];
    int k = 0;
    System.out.println("=======buildRoadTables()========="
        + segments);
    // Four values per row: depth, curve offset, road frame and object size.
    for (int j = 0; j < segments; j++) {
      // Row j counts down from the far end: with 200 rows, row 0 gets offset 13930 (depth 14930)
      // and row 199 offset 0 (depth 1000).
      int offset = (segments - j - 1) * range / segments;
      int depth = offset + this.minDistance;
      // Levels grow with distance and are clamped: offset 1200 gives road level 2 and size level
      // 0, and any offset from 7200 on gives road level 12.
      int roadLevel = offset / this.sampleStep;
      int sizeLevel = offset / this.levelStep;
      if (roadLevel < 0)
        roadLevel = 0;
      if (roadLevel > 12)
        roadLevel = 12;
      if (sizeLevel < 0)
        sizeLevel = 0;
      if (sizeLevel > 4)
        sizeLevel = 4;
      this.nearSegments[(k++)] = depth;

      this.nearSegments[(k++)] = (offset * offset / this.curveScale);

      // Stored as 12 - level; only its parity is read, to pick one of the two road textures.
      this.nearSegments[(k++)] = (12 - roadLevel);

      // Size index 4 for the nearest rows, down to 0 from offset 8000 on, indexing the five-image
      // roadside arrays.
      this.nearSegments[(k++)] = (4 - sizeLevel);
    }

    // Three values per row: depth, curve offset and car size.
    this.farSegments = new int[segments * 3];
    k = 0;
    for (int j = 0; j < segments; j++) {
      // Ascending, so drawRivals reads row ahead directly, each row 70 depth units beyond the last
      // with the defaults.
      int offset = j * range / segments;
      int depth = offset + this.minDistance;
      int sizeLevel = offset / this.curveStep;
      if (sizeLevel < 0)
        sizeLevel = 0;
      if (sizeLevel > 4)
        sizeLevel = 4;
      this.farSegments[(k++)] = depth;

      this.farSegments[(k++)] = (offset * offset / this.curveScale);

      this.farSegments[(k++)] = (4 - sizeLevel);
    }
  }

  /**
   * Keypad digits or game actions set hold flags. The first match wins, so each key sets only one
   * flag. onKeyReleased must mirror this mapping, or a flag stays set.
   */
  public final void onKeyPressed(int keyCode, int action) {
    System.out.println("====keyPressedAction===0=="
        + keyCode + "==" + action);
    if ((keyCode == Canvas.KEY_NUM2) || (action == Canvas.UP)) {
      this.keyUp = true;
      return;
    }
    if ((keyCode == Canvas.KEY_NUM8) || (action == Canvas.DOWN)) {
      this.keyDown = true;
      return;
    }
    if ((keyCode == Canvas.KEY_NUM4) || (action == Canvas.LEFT)) {
      this.keyLeft = true;
      return;
    }
    if ((keyCode == Canvas.KEY_NUM6) || (action == Canvas.RIGHT)) {
      this.keyRight = true;
      return;
    }

    // Keys 1, 3, 7 and 9 set the diagonal flags, which updateGame counts both as throttle or brake
    // and as steering.
    switch (keyCode) {
    case Canvas.KEY_NUM1:
      this.keyUpLeft = true;
      break;
    case Canvas.KEY_NUM3:
      this.keyUpRight = true;
      break;
    case Canvas.KEY_NUM7:
      this.keyDownLeft = true;
      break;
    case Canvas.KEY_NUM9:
      this.keyDownRight = true;
      break;
    }
  }

  /**
   * Clears the flag matched by the same tests as onKeyPressed, in the same order.
   */
  public final void onKeyReleased(int keyCode, int action) {
    if ((keyCode == Canvas.KEY_NUM2) || (action == Canvas.UP)) {
      this.keyUp = false;
      return;
    }
    if ((keyCode == Canvas.KEY_NUM8) || (action == Canvas.DOWN)) {
      this.keyDown = false;
      return;
    }
    if ((keyCode == Canvas.KEY_NUM4) || (action == Canvas.LEFT)) {
      this.keyLeft = false;
      return;
    }
    if ((keyCode == Canvas.KEY_NUM6) || (action == Canvas.RIGHT)) {
      this.keyRight = false;
      return;
    }

    switch (keyCode) {
    case Canvas.KEY_NUM1:
      this.keyUpLeft = false;
      break;
    case Canvas.KEY_NUM3:
      this.keyUpRight = false;
      break;
    case Canvas.KEY_NUM7:
      this.keyDownLeft = false;
      break;
    case Canvas.KEY_NUM9:
      this.keyDownRight = false;
      break;
    }
  }

  /**
   * Restores per-race state: raceState 1 makes the next running tick lay out the grid, phase 0
   * brings back the three warm-up ticks, and every hold flag is cleared. rivalDist is set by
   * updateGame in state 1, not here.
   */
  public final void reset() {
    this.phase = 0;
    this.skidState = 0;
    this.distance = 0;
    this.distanceTick = 0;
    this.pointIndex = 0;
    this.speed = 0;
    this.trackVariant = 0;
    this.keyUpLeft = false;
    this.keyUp = false;
    this.keyUpRight = false;
    this.keyLeft = false;
    this.keyRight = false;
    this.keyDownLeft = false;
    this.keyDown = false;
    this.keyDownRight = false;
    this.rivalPace = 0;
    this.lastSeg = 0;
    this.rivalPaceTimer = 0;
    this.eventIndex = 0;
    this.skidFrame = 0;
    this.decelTimer = 0;
    this.score = 0;
    // 3 is the upright frame that steerInput 0 gives.
    this.carLean = 3;
    this.steerInput = 0;
    // Starting lane offsets, within plus or minus maxSteer.
    this.rivalOffset[0] = -700;
    this.rivalOffset[1] = 500;
    this.rivalOffset[2] = 300;
    this.rivalOffset[3] = -200;
    this.rivalOffset[4] = -900;
    this.rivalOffset[5] = -700;
    this.rivalOffset[6] = 500;
    this.rivalOffset[7] = 300;
    // Sideways drift per drawn tick; the sign is each rival's first weaving direction.
    this.rivalSpeed[0] = -20;
    this.rivalSpeed[1] = -24;
    this.rivalSpeed[2] = 25;
    this.rivalSpeed[3] = -23;
    this.rivalSpeed[4] = -26;
    this.rivalSpeed[5] = 24;
    this.rivalSpeed[6] = -20;
    this.rivalSpeed[7] = 25;
    // Each rival's car type as a base index into carImages.
    this.rivalFrame[0] = this.frameSmall;
    this.rivalFrame[1] = this.frameLarge;
    this.rivalFrame[2] = this.frameMid;
    this.rivalFrame[3] = this.frameMid;
    this.rivalFrame[4] = this.frameLarge;
    this.rivalFrame[5] = this.frameMid;
    this.rivalFrame[6] = this.frameSmall;
    this.rivalFrame[7] = this.frameMid;

    this.raceState = 1;
    this.lastTime = this.stateStart = this.flashStart = 0;

    this.flashing = (this.flagShown = false);

    this.lapCount = 0;

    this.lateralPos = (this.cameraOffset = 0);

    this.accelTimer = 0;
    // Every slot gets type 0, so no roadside objects show until eventTable entries fire.
    for (int i = 0; i < this.roadData.length; i++)
      this.roadData[i] = 0;

    // Indexes 56 and 57 are ring slot 14: type 5 with GameConfig.levelCode() as its offset, kept
    // until segment 13 refills that slot.
    this.roadData[56] = 5;
    this.roadData[57] = GameConfig.levelCode();
    this.timerActive = true;
    this.finished = false;
    // super.reset runs after this class's state is set.
    super.reset();
  }
  /**
   * Car frames load in their own try, so a failed car image leaves later car slots null and
   * loading goes on; roadside sprites, road textures and HUD images share another try, where the
   * first failure skips the rest of that group; any other failure ends the method after printing
   * the trace.
   */
  private void loadImages() {
    try {
      this.random = new Random();

      /** The frame buffer image. */
      this.frameBufferImage = Image.createImage(GameConfig.viewWidth(),
          GameConfig.viewHeight());

      RaceScreen.carImages = new Image[82];

      try {
        for (int i = 0; i < 12; i++) {
          carImages[i] = Image.createImage("/fft" + i + ".png");
        }
        for (int i = 72; i < 82; i++) {
          carImages[i] = Image.createImage("/fft" + i + ".png");
        }
      } catch (Exception exg) {
      }

      startLightImages = new Image[2];
      startLightImages[0] = Image.createImage("/fft40.png");
      startLightImages[1] = Image.createImage("/fft41.png");

      warningImages = new Image[2];
      warningImages[0] = Image.createImage("/fft38.png");
      warningImages[1] = Image.createImage("/fft39.png");

      // Track 0 loads ff0 to ff3; tracks 1 and 2 keep ff0 and ff3 but use their own layer art plus
      // a sky, and on track 2 a night cloud. Any other track value leaves the static
      // backgroundImages as it was.
      if (GMIDlet.canvas.selectedTrack == 0) {
        backgroundImages = loadImageSeries("/ff", 4);
      } else if (GMIDlet.canvas.selectedTrack == 1) {
        backgroundImages = new Image[4];
        backgroundImages[0] = Image.createImage("/ff0.png");
        backgroundImages[1] = Image.createImage("/day_bg1.png");
        backgroundImages[2] = Image.createImage("/day_bg2.png");
        backgroundImages[3] = Image.createImage("/ff3.png");
        skyImage = Image.createImage("/day_sky.png");
      } else if (GMIDlet.canvas.selectedTrack == 2) {
        backgroundImages = new Image[4];
        backgroundImages[0] = Image.createImage("/ff0.png");
        backgroundImages[1] = Image.createImage("/night_bldg.png");
        backgroundImages[2] = Image.createImage("/ff0.png");
        backgroundImages[3] = Image.createImage("/ff3.png");
        skyImage = Image.createImage("/night_sky.png");
        nightCloudImage = Image.createImage("/night_cloud.png");
      }

      // Needs frameBufferImage and backgroundImages from the lines above.
      createRoadStrip(GameConfig.viewWidth());

      try {
        this.treeImages = new Image[5];
        this.tyreImages = new Image[5];
        this.redFlagImages = new Image[5];
        this.yellowFlagImages = new Image[5];
        for (int i = 0; i < this.treeImages.length; i++)
          this.treeImages[i] = Image.createImage("/tree" + (i + 1) + ".png");

        for (int i = 0; i < this.tyreImages.length; i++)
          this.tyreImages[i] = Image.createImage("/tyre" + (i + 1) + ".png");

        for (int i = 0; i < this.redFlagImages.length; i++)
          this.redFlagImages[i] = Image.createImage("/redflag" + (i + 1) + ".png");

        for (int i = 0; i < this.yellowFlagImages.length; i++)
          this.yellowFlagImages[i] = Image.createImage("/yellowflag" + (i + 1) + ".png");

        blockImages = new Image[5];

        for (int i = 0; i < 5; i++)
          blockImages[i] = Image.createImage("/b" + (i + 1) + ".png");

        barImage = Image.createImage("/bar_01.png");
        bar2Image = Image.createImage("/bar_02.png");

        roadImages = new Image[2];

        // buildLightRoad fills roadImages[1] and buildDarkRoad roadImages[0].
        buildLightRoad();

        buildDarkRoad();

        shadeImage = Image.createImage("/shade.png");

        this.cloudImages = new Image[3];
        for (int i = 0; i < this.cloudImages.length; i++)
          this.cloudImages[i] = Image.createImage("/cloud" + i + ".png");

        auditoriumImage = Image.createImage("/auditoria.png");

        panelImage = Image.createImage("/panel.png");

        posImages = new Image[10];
        for (int i = 0; i < 10; i++) {
          posImages[i] = Image.createImage("/pos" + i + ".png");
        }

        lapImages = new Image[5];
        for (int i = 0; i < lapImages.length; i++) {
          lapImages[i] = Image.createImage("/lap" + i + ".png");
        }

        speedImage = Image.createImage("/speed.png");
        speedBackImage = Image.createImage("/speed2.png");
        speedDigitImages = new Image[10];
        for (int i = 0; i < 10; i++) {
          speedDigitImages[i] = Image.createImage("/sp" + i + ".png");
        }
      } catch (Exception ioe) {
        System.out.println("IO Eroor==" + ioe);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Loads prefix0.png to prefix(count-1).png. On the first failure it stops and returns the array
   * with the remaining entries null.
   */
  private static Image[] loadImageSeries(String prefix, int count) {
    Image images[] = new Image[count];
    try {

      for (int i = 0; i < count; i++)
        images[i] = Image.createImage(prefix + i + ".png");

    } catch (Exception ex) {
    }
    return images;
  }

  public final void onPause() {
    super.onPause();
  }

  public final void onResume() {
    super.onResume();
  }

  /**
   * One game tick, with clock as the caller's millisecond clock. Ticks less than frameGap (40
   * ms) apart are ignored, so logic runs at most 25 times a second. The first three accepted ticks
   * only advance phase, and the third fixes phaseStart, the zero for all race timings. raceState
   * values: 1 lays out the grid, 0 takes the starting rank, 2 runs the start lights, 3 is racing,
   * 5 coasts after the final lap, 6 is stopped, 7 holds a win, 8 is done.
   */
  public final void updateGame(int movement, int clock) {
    int rank;
    // Cleared before the throttle check, so after a skipped tick paint has no fresh frame to copy.
    this.needsRedraw = false;
    if (clock - this.lastTime < frameGap)
      return;
    this.lastTime = clock;

    if (this.phase == 0) {
      this.phase = 1;
      return;
    }
    if (this.phase == 1) {
      this.phase = 2;
      return;
    }
    if (this.phase == 2) {
      this.phaseStart = clock;
      this.phase = 3;
      return;
    }
    // Milliseconds since the third accepted tick; every state timer compares against it.
    int raceTime = clock - this.phaseStart;
    if (this.raceState == 1) {
      // State 1 lays out the grid and falls through to states 0 and 2 in the same tick.
      this.trackVariant = trackType;
      this.raceState = 0;
      if (this.trackVariant == 0) {
        // Rival 7 starts level with the player and the others ahead, in the units of distance >>
        // 2.
        this.rivalDist[0] = 2800;
        this.rivalDist[1] = 2300;
        this.rivalDist[2] = 2250;
        this.rivalDist[3] = 1760;
        this.rivalDist[4] = 1650;
        this.rivalDist[5] = 850;
        this.rivalDist[6] = 750;
        this.rivalDist[7] = 0;
        this.checkpointBonus = 235;
        // The countdown starts a per-track margin above the bonus that each checkpoint adds.
        this.countdown = (this.checkpointBonus + 130);
      } else if (this.trackVariant == 1) {
        this.rivalDist[0] = 2100;
        this.rivalDist[1] = 1900;
        this.rivalDist[2] = 1550;
        this.rivalDist[3] = 1200;
        this.rivalDist[4] = 1150;
        this.rivalDist[5] = 750;
        this.rivalDist[6] = 550;
        this.rivalDist[7] = 0;
        this.checkpointBonus = 233;
        this.countdown = (this.checkpointBonus + 125);
      } else {
        this.rivalDist[0] = 1900;
        this.rivalDist[1] = 1700;
        this.rivalDist[2] = 1350;
        this.rivalDist[3] = 900;
        this.rivalDist[4] = 750;
        this.rivalDist[5] = 550;
        this.rivalDist[6] = 350;
        this.rivalDist[7] = 0;
        this.checkpointBonus = 230;
        this.countdown = (this.checkpointBonus + 120);

      }
      // Tells the canvas the race is under way.
      GMIDlet.canvas.raceActive = true;
    }

    if (this.raceState == 0) {
      // Rank starts at 9 and loses one for each rival at or behind front, the player's travelled
      // distance plus 20. At the start only rival 7 at 0 is within 20, so the player starts
      // eighth.
      rank = 9;
      int front = (this.distance >> 2) + 20;
      for (int count = this.rivalDist.length, k = 0; k < count; k++)
        if (front >= this.rivalDist[k])
          --rank;

      this.position = rank;
      this.lightCount = 0;
      // The start lights begin in this same tick, with stateStart as their zero.
      this.raceState = 2;
      this.stateStart = raceTime;
    }
    if (this.raceState == 2) {
      // The start lights come on one by one.
      if (raceTime - this.stateStart > this.lightDelay6) {
        // After 3500 ms racing begins; lightCount 0 draws all five lamps with image 1 until, 500
        // ms into state 3, lightCount 6 hides them.
        this.lightCount = 0;
        this.raceState = 3;
        this.stateStart = raceTime;
      } else if (raceTime - this.stateStart > this.lightDelay5) {
        this.lightCount = 5;
      } else if (raceTime - this.stateStart > this.lightDelay4) {
        this.lightCount = 4;
      } else if (raceTime - this.stateStart > this.lightDelay3) {
        this.lightCount = 3;
      } else if (raceTime - this.stateStart > this.lightDelay2) {
        this.lightCount = 2;
      } else if (raceTime - this.stateStart > this.lightDelay1) {
        this.lightCount = 1;
      }

    } else if ((this.raceState == 3)
        || (this.raceState == 4)
        || (this.raceState == 5)) {
      // States 3 to 5 earn speed / 5 points per tick on track 0 and speed / 4 on the others, so 7
      // or 8 per tick at speed 35.
      if (this.trackVariant == 0)
        this.score += this.speed / 5;
      else
        this.score += this.speed / 4;

      if (this.raceState == 3) {
        if (raceTime - this.stateStart > this.lightDelay1) {
          this.lightCount = 6;
        }
        if (this.countdown-- < 0) {
          this.countdown = 0;
        }
        // Rank is refreshed each racing tick by the same rule as at the grid.
        rank = 9;
        int front = (this.distance >> 2) + 20;
        for (int count = this.rivalDist.length, k = 0; k < count; k++)
          if (front >= this.rivalDist[k])
            --rank;

        this.position = rank;
        if (this.speed > 35) {
          --this.speed;
        }
        // Throttle wins over brake; with neither, speed falls by one every eighth tick, as
        // decelTimer counts 0 to 7.
        boolean accelerate = this.keyUpLeft | this.keyUp | this.keyUpRight;
        boolean brake = this.keyDownLeft | this.keyDown | this.keyDownRight;
        if (accelerate) {
          // Below 10 speed rises every tick, from 10 to 35 only every fourth tick, so 0 to 10
          // takes 10 ticks and 10 to 35 another 100, about four and a half seconds at 25 ticks a
          // second.
          if (this.speed < 10) {
            ++this.speed;
          } else if ((this.speed < 35) && (this.accelTimer++ > 2)) {
            this.accelTimer = 0;
            ++this.speed;
          }
        } else if (brake) {
          if (this.speed > 0)
            --this.speed;
        } else if (this.decelTimer++ > 6) {
          this.decelTimer = 0;
          if (this.speed > 0)
            --this.speed;
        }
      } else if (this.speed > 0) {
        --this.speed;
      } else {
        this.stateStart = raceTime;
        this.raceState = 6;
      }
      boolean steerLeft = this.keyUpLeft | this.keyLeft | this.keyDownLeft;
      boolean steerRight = this.keyUpRight | this.keyRight | this.keyDownRight;

      // Left wins if both sides are held; with neither, steering returns to 0 one step per tick.
      if (steerLeft) {
        if (this.steerInput > -6)
          --this.steerInput;
      } else if (steerRight) {
        if (this.steerInput < 6)
          ++this.steerInput;
      } else if (this.steerInput > 0) {
        --this.steerInput;
      } else if (this.steerInput < 0) {
        ++this.steerInput;
      }
      // The checkpoint flash lasts flashDuration (2000 ms) from flashStart.
      if (raceTime - this.flashStart > this.flashDuration) {
        this.flashing = false;
        this.flagShown = false;
      }
      // Integer division truncates toward zero, so steerInput -1 to 1 all give frame 3, -6 gives 0
      // and 6 gives 6.
      this.carLean = (this.steerInput / 2 + 3);

      // On a bend of 90 at speed 35, drift is 90 * 35 / 60 = 52 while full lock gives 36, so
      // lateralPos falls by 16 per tick and, with drift past 40 and steer below it, skidState
      // turns 1.
      int drift = this.roadCurve * this.speed / 60;
      int steer = this.driftTable[this.speed] * this.steerInput / 4;
      this.lateralPos += steer - drift;

      if ((drift < -40) && (steer > drift)) {
        this.skidState = 1;
      } else if ((drift > 40) && (steer < drift)) {
        this.skidState = 1;
      } else
        this.skidState = 0;

      // A view width of 240 gives a limit of 1920; at the edge the car is held there and loses 2
      // speed per tick while above 5.
      int limit = this.viewWidth << 3;
      if (this.lateralPos < -limit) {
        if (this.speed > 5)
          this.speed -= 2;
        this.lateralPos = (-limit);
      } else if (this.lateralPos > limit) {
        if (this.speed > 5)
          this.speed -= 2;
        this.lateralPos = limit;
      }
      this.cameraOffset = (-this.lateralPos);
    } else if (this.raceState == 6) {
      // After waitDelay in state 6, first place submits the result and waits in state 7; any other
      // rank goes straight to state 8, where isFinished reports true.
      if (raceTime - this.stateStart > this.waitDelay) {
        this.stateStart = raceTime;
        Graphics g = this.frameBufferImage.getGraphics();
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        g.setColor(0, 0, 0);
        if (this.position == 1) {
          submitScore();
          this.raceState = 7;
        } else {
          this.raceState = 8;
          this.timerActive = false;
        }
      }
    } else if ((this.raceState == 7) && (raceTime - this.stateStart > this.finishDelay)) {
      this.raceState = 8;
      this.timerActive = false;
    }

    // Distance grows by speed on every running tick in any state; drawRoadSegments reads distance
    // for segments and distanceTick for profile spans.
    this.distance += this.speed;
    this.distanceTick += this.speed;
    // On a bend of 90 at speed 35 this adds 126 per tick.
    this.scrollX += this.roadCurve * this.speed / 25;

    // States 7 and 8 keep the last drawn frame in the buffer.
    if ((this.raceState > 1) && (this.raceState < 7))
      drawScene(this.frameBufferImage.getGraphics(), raceTime);

    this.needsRedraw = true;
  }

  /**
   * Marks the race finished and hands the result, with the score text set in drawPosition, to the
   * menu canvas. time keeps the last five characters of the HH:MM:SS text, which is MM:SS.
   */
  private void submitScore() {
    this.finished = true;
    String rankText = this.position + "";
    String time = this.timeText;
    // "00:01:23" becomes "01:23". drawScene also calls this on every frame in states 5 and 6;
    // since finished freezes timeText and scoreText, later calls pass the same values.
    time = time.substring(time.length() - 5, time.length());
    GMIDlet.canvas.submitResult(time, rankText, this.scoreText);
    System.out.println("==========draw rank======"
     + this.raceState);
  }

  /**
   * Two groups of three clouds, the second 256 pixels right of the first, both shifted left by
   * scrollX / 120 wrapped to 0..255; scrollX 30840 gives 257 & 0xFF = 1, so x is -1. Anchor 20 is
   * TOP | LEFT.
   */
  private void drawClouds(Graphics g) {
    int x = -(this.scrollX / 120 & 0xFF);
    g.drawImage(cloudImages[2], x + 10, mountainY - cloudImages[2].getHeight()
        - 50, 20);
    g.drawImage(cloudImages[0], x + 60, mountainY - cloudImages[0].getHeight()
        - cloudImages[2].getHeight() - 50, 20);
    g.drawImage(cloudImages[1], x + cloudImages[0].getWidth() + 20,
        cloudImages[0].getHeight() - 20 + 50, 20);

    x = -(this.scrollX / 120 & 0xFF) + 256;
    g.drawImage(cloudImages[1], x + 10, mountainY - cloudImages[0].getHeight()
        - 50, 20);
    g.drawImage(cloudImages[2], x + 60, mountainY - cloudImages[0].getHeight()
        - cloudImages[2].getHeight() - 50, 20);
    g.drawImage(cloudImages[0], x + cloudImages[0].getWidth() + 20,
        cloudImages[0].getHeight() - 20 + 50, 20);

  }

  /**
   * Same wrap as drawClouds, with the one night cloud image drawn three times.
   */
  private void drawNightClouds(Graphics g) {
    int x = -(this.scrollX / 120 & 0xFF);

    g.drawImage(nightCloudImage, x + 60, mountainY - nightCloudImage.getHeight()
        - nightCloudImage.getHeight() - 50, 20);
    g.drawImage(nightCloudImage, x + nightCloudImage.getWidth() + 20,
        nightCloudImage.getHeight() - 20 - 50, 20);

    x += 256;
    g.drawImage(nightCloudImage, x + 60, mountainY - nightCloudImage.getHeight()
        - nightCloudImage.getHeight() - 50, 20);

  }

  /**
   * Paints one frame back to front: sky colour, track sky and clouds, parallax layers, the road
   * strip, road rows and roadside objects, rivals and the player's car, then the panel and HUD. An
   * exception is printed and leaves the frame part drawn.
   */
  private void drawScene(Graphics g, int raceTime) {
    try {
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      // Sky images scroll at the cloud rate, in three copies one canvas width apart.
      int x = -(this.scrollX / 120 & 0xFF);
      g.setColor(50, 150, 255);
      g.fillRect(0, 0, getScreenWidth(), this.frameBufferImage.getHeight());

      if (GMIDlet.canvas.selectedTrack == 0) {
        drawClouds(g);
      } else if (GMIDlet.canvas.selectedTrack == 1) {
        g.drawImage(skyImage, x, this.roadBottom - skyImage.getHeight(), 20);
        g.drawImage(skyImage, x + GMIDlet.canvas.getWidth(), this.roadBottom
            - skyImage.getHeight(), 20);
        g.drawImage(skyImage, x + GMIDlet.canvas.getWidth() * 2, this.roadBottom
            - skyImage.getHeight(), 20);
        drawClouds(g);
      } else if (GMIDlet.canvas.selectedTrack == 2) {
        g.drawImage(skyImage, x, this.roadBottom - skyImage.getHeight(), 20);
        g.drawImage(skyImage, x + GMIDlet.canvas.getWidth(), this.roadBottom
            - skyImage.getHeight(), 20);
        g.drawImage(skyImage, x + GMIDlet.canvas.getWidth() * 2, this.roadBottom
            - skyImage.getHeight(), 20);

        drawNightClouds(g);
      }

      // Nearer layers scroll faster, scrollX / 50 for layer A and / 30 for layer B, each wrapped
      // to 256 and drawn twice 256 apart. Track 0 places them at mountainY and treeLineY; tracks 1
      // and 2 stand them on roadBottom, and track 2 draws layer A only.
      if (GMIDlet.canvas.selectedTrack == 0) {
        x = -(this.scrollX / 50 & 0xFF);
        g.drawImage(backgroundImages[this.tileFrameA], x, this.mountainY, 20);
        g.drawImage(backgroundImages[this.tileFrameA], x + 256, this.mountainY, 20);
        x = -(this.scrollX / 30 & 0xFF);
        g.drawImage(backgroundImages[this.tileFrameB], x, this.treeLineY, 20);
        g.drawImage(backgroundImages[this.tileFrameB], x + 256,
            this.treeLineY, 20);
      } else if (GMIDlet.canvas.selectedTrack == 1) {

        x = -(this.scrollX / 50 & 0xFF);
        g.drawImage(backgroundImages[this.tileFrameA], x, this.roadBottom
            - backgroundImages[this.tileFrameA].getHeight(), 20);
        g.drawImage(backgroundImages[this.tileFrameA], x + 256,
            this.roadBottom
                - backgroundImages[this.tileFrameA].getHeight(), 20);
        x = -(this.scrollX / 30 & 0xFF);
        g.drawImage(backgroundImages[this.tileFrameB], x, this.roadBottom
            - backgroundImages[this.tileFrameB].getHeight(), 20);
        g.drawImage(backgroundImages[this.tileFrameB], x + 256,
            this.roadBottom
                - backgroundImages[this.tileFrameB].getHeight(), 20);
      } else if (GMIDlet.canvas.selectedTrack == 2) {

        x = -(this.scrollX / 50 & 0xFF);
        g.drawImage(backgroundImages[this.tileFrameA], x, this.roadBottom
            - backgroundImages[this.tileFrameA].getHeight(), 20);
        g.drawImage(backgroundImages[this.tileFrameA], x + 256,
            this.roadBottom
                - backgroundImages[this.tileFrameA].getHeight(), 20);
      }

      // The strip goes down first so the road bands cover it where they reach.
      g.drawImage(this.roadStripImage, 0, this.roadBottom, 20);
      drawRoadSegments(g, raceTime);
      drawRivals(g);

      g.drawImage(panelImage, 0, 0, 20);

      // drawRoadSegments runs earlier in this frame, so a lap finished now already shows its bonus
      // in the score and lap HUD.
      drawPosition(g, this.lapTotal, this.score);
      drawTimer(g);
      drawLaps(g, this.lapCount);

      // In states 5 and 6 the result is submitted each frame; otherwise the lap display is drawn
      // again during a lap flash.
      if (this.raceState == 6) {
        submitScore();
      } else if (this.raceState == 5) {
        submitScore();
      } else {
        if ((this.flashing) && (this.flagShown))
          drawLaps(g, this.lapCount);
      }

      drawSpeedometer(g);
    } catch (Exception ex) {
      System.out.println("=============Exception =========="
          + ex + "==" + this.roadStripImage);
    }
  }

  /**
   * Draws the lap HUD at y 20 from x 107, with lapImages[lap + 1] second; lap + 1 must stay below
   * 5, so lapCount up to 3.
   */
  private void drawLaps(Graphics g, int lap) {
    g.drawImage(lapImages[0], 107, 20, 20);
    g.drawImage(lapImages[lap + 1], 107 + lapImages[0].getWidth() + 2, 20, 20);
    g.drawImage(lapImages[4], 107 + lapImages[0].getWidth()
        + lapImages[2].getWidth() + 2, 20, 20);
    g.drawImage(lapImages[3], 107 + lapImages[0].getWidth()
        + lapImages[2].getWidth() + lapImages[4].getWidth() + 2, 20, 20);
  }

  /**
   * Formats the time since startTime with zero padding: 83500 ms gives 0 h, 1 min, 23 s and
   * "00:01:23".
   */
  private void drawTimer(Graphics g) {
    String s = "";
    int total = (int) (System.currentTimeMillis() - this.startTime);
    int hour = total / 3600000;
    total = total % 3600000;
    if (hour < 10) {
      s = s + "0" + hour;
    } else {
      s = s + hour;
    }
    s = s + ":";
    int min = total / 60000;
    total = total % 60000;
    if (min < 10) {
      s = s + "0" + min;
    } else {
      s = s + min;
    }
    s = s + ":";
    int sec = total / 1000;
    if (sec < 10) {
      s = s + "0" + sec;
    } else {
      s = s + sec;
    }

    if (!this.finished)
      this.timeText = s;

    // Centred with BitmapFont's width measure, two pixels right, at y 4.
    GMIDlet.canvas.drawText(1, g, this.timeText, (GMIDlet.canvas.screenWidth - BitmapFont
        .textWidth(this.timeText)) / 2 + 2, 4);
  }

  /**
   * Right-aligns posImages[position], posImages[0] and posImages[9] at y 3; the rank rule in
   * updateGame keeps position in 1 to 9, inside the ten images.
   */
  private void drawPosition(Graphics g, int laps, int score) {

    int w = GMIDlet.canvas.getWidth()
        - posImages[this.position].getWidth() - posImages[0].getWidth()
        - posImages[9].getWidth();

    g.drawImage(posImages[this.position], w, 3, 20);
    g.drawImage(posImages[0], w + posImages[this.position].getWidth(), 3, 20);
    g.drawImage(posImages[9], w + posImages[this.position].getWidth()
        + posImages[0].getWidth(), 3, 20);

    if (!finished) {

      this.scoreText = score + "";

    }

  }

  /**
   * Scales speed 0 to 35 to 0 to 31 and then by 10: speed 35 shows 310, speed 20 gives 17 and 170.
   * The bar reveals speedValue / 28 * 4 pixels of speedImage, 44 at 310, and the three digits are
   * drawn 5 pixels apart.
   */
  private void drawSpeedometer(Graphics g) {

    int speedValue = this.speed * 31 / 35;
    // Nothing is drawn once the race is finished.
    if (finished)
      return;
    if (speedValue * 10 < 1000)
      speedValue = speedValue * 10;
    else
      speedValue = 999;

    int speedSize = speedValue / 28;
    g.drawImage(speedBackImage, 2, 2, 20);
    // The clip reveals only the left part of the full bar; then it goes back to the whole canvas.
    g.setClip(2, 2, speedSize * 4, speedImage.getHeight());
    g.drawImage(speedImage, 2, 2, 20);
    g.setClip(0, 0, GMIDlet.canvas.getWidth(), GMIDlet.canvas.getHeight());

    int d1 = speedValue / 100;
    int d23 = speedValue % 100;

    g.drawImage(speedDigitImages[d1], 2, 3, 20);

    d1 = d23 / 10;
    int d2 = d23 % 10;

    g.drawImage(speedDigitImages[d1], 2 + 5, 3, 20);

    g.drawImage(speedDigitImages[d2], 2 + 10, 3, 20);

  }

  /**
   * Raises the row by 30, insets the edges (left by bar width minus 5, right by bar width plus
   * 10), tiles bar2Image inward from both edges until they meet at 4 bar widths above, then stacks
   * four barImage posts upward at each starting edge.
   */
  private void drawGuardRails(Graphics g, int left, int right, int y) {
    y -= 30;
    g.setClip(0, 0, GMIDlet.canvas.getWidth(), GMIDlet.canvas.getHeight());
    int side = barImage.getWidth();
    left += (barImage.getWidth() - 5);
    right -= (barImage.getWidth() + 10);

    int startLeft = left;
    int startRight = right;

    int divYh = y - (side * 4);

    while (left < right) {
      drawImageSafe(g, bar2Image, right, divYh, 20);
      drawImageSafe(g, bar2Image, left, divYh, 20);
      left += side;
      right -= side;
    }

    for (int i = 0; i < 4; i++) {
      drawImageSafe(g, barImage, startLeft, y, 20);
      drawImageSafe(g, barImage, startRight, y, 20);
      y -= side;
    }

  }

  /**
   * Places four tree images around the inset road edges, two at each side, on a baseline of the
   * row raised 30 plus the bar width, each lifted by its own height and a few pixels.
   */
  private void drawSigns(Graphics g, int left, int right, int y) {

    y -= 30;
    g.setClip(0, 0, GMIDlet.canvas.getWidth(), GMIDlet.canvas.getHeight());
    int h = y + barImage.getWidth();
    left += (barImage.getWidth() - 5);
    right -= (barImage.getWidth() + 10);

    drawImageSafe(g, treeImages[1], left + 10, h - 12 - treeImages[1].getHeight(), 20);
    drawImageSafe(g, treeImages[3], left - treeImages[3].getWidth() / 2 - 3,
        h - treeImages[3].getHeight(), 20);
    drawImageSafe(g, treeImages[0], right - 10, h - 13 - treeImages[0].getHeight(), 20);
    drawImageSafe(g, treeImages[1], right + 15, h - 5 - treeImages[1].getHeight(), 20);

  }

  /**
   * Any exception from drawImage, such as the NullPointerException for an image whose load failed,
   * is swallowed so one missing sprite does not end the row loop.
   */
  private static void drawImageSafe(Graphics g, Image img, int x, int y,
      int anchor) {
    try {
      g.drawImage(img, x, y, anchor);
    } catch (Exception ex) {
    }
  }

  /**
   * Fills roadImages[1]: the first RGB triple lightened by 10 becomes the background, the second
   * the road and the third the edge lines.
   */
  private void buildLightRoad() {
    makeRoadTexture(1, 110, 121, 93, 70, 71, 65, 220, 220, 220, 110, 110, 110);

  }

  /**
   * Fills roadImages[0] the same way with its own colours.
   */
  private void buildDarkRoad() {
    makeRoadTexture(0, 136, 134, 93, 88, 89, 83, 220, 50, 50, 190, 190, 190);
  }

  /**
   * Splits a 0xRRGGBB value by shifting and subtracting; packRgb(120, 131, 103) comes back as 120,
   * 131, 103.
   */
  private void unpackRgb(int rgb) {

    this.red = (rgb >> 8 >> 8);
    rgb -= (this.red << 8 << 8);
    this.green = (rgb >> 8);
    rgb -= (this.green << 8);
    this.blue = rgb;
  }

  private static int absValue(int value) {
    if (value > 0)
      return value;
    return -value;
  }

  /**
   * Returns 0 to bound inclusive: the magnitude of nextInt, held in a long so bound * r cannot
   * overflow, is scaled by bound / Integer.MAX_VALUE. nextRandom(32) - 16 gives -16 to 16, with
   * the end values rare.
   */
  private int nextRandom(int bound) {
    try {

      long r = random.nextInt();
      if (r < 0)

        r = -r;
      return (int) (bound * r / Integer.MAX_VALUE);

    } catch (Exception ex) {
      System.out.println("~~~~~~~~~Rand(int Bound)~~~~~~~~~" + ex);

      return 0;
    }
  }

  /**
   * Packs components 0 to 255 into 0xRRGGBB; 255, 0, 0 gives 0xFF0000.
   */
  private static int packRgb(int r, int g, int b) {
    return b + (g << 8) + (r << 8 << 8);
  }

  /**
   * Paints a perspective road texture in three passes: grainy background, a trapezoid road
   * widening toward the bottom, then edge lines. roadHalf is 11/32 of the width, 88 for 256, so
   * the road spans 176 pixels at the bottom and about a sixteenth of that at the top.
   */
  private void makeRoadTexture(int z, int roadR, int roadG, int roadB,
      int roadLR, int roadLG, int roadLB, int leftLineR, int leftLineG,
      int leftLineB, int rightLineR, int rightLineG, int rightLineB) {
    Graphics g = null;
    try {
      roadImages[z] = null;
      roadImages[z] = Image.createImage(this.trackWidth >> scaleShift, this.trackHeight >> scaleShift);
      g = roadImages[z].getGraphics();

      System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~1");

      int baseR, baseG, baseB, cr, cg, cb, from, to, shade, pos, w;
      int roadHalf = ((roadImages[z].getWidth() >> 2)
          + (roadImages[z].getWidth() >> 4) + (roadImages[z].getWidth() >> 5));

      // Background is the road colour lightened by 10 per channel.
      int fillColor = packRgb(roadR + 10, roadG + 10, roadB + 10);
      int roadColor = packRgb(roadLR, roadLG, roadLB);
      int lineColor = packRgb(leftLineR, leftLineG, leftLineB);
      int h = roadImages[z].getHeight();
      w = roadImages[z].getWidth();

      System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~2");

      g.setColor(fillColor);
      g.fillRect(0, 0, w, h);

      unpackRgb(fillColor);

      baseR = red;
      baseG = green;
      baseB = blue;

      System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~3");
      // Horizontal stripes, each with a random colour shift.
      for (pos = 0; pos <= h; pos += 2 + nextRandom(3)) {
        cr = baseR + (nextRandom(32) - 16);
        cg = baseG + (nextRandom(32) - 16);
        cb = baseB + (nextRandom(32) - 16);
        if (cr > 255)
          cr = 255;
        if (cg > 255)
          cg = 255;
        if (cb > 255)
          cb = 255;
        if (cr < 0)
          cr = 0;
        if (cg < 0)
          cg = 0;
        if (cb < 0)
          cb = 0;

        g.setColor(cr, cg, cb);

        g.fillRect(0, pos, w, 1);
      }

      from = -roadHalf;
      to = roadHalf;

      unpackRgb(roadColor);
      baseR = red;
      baseG = green;
      baseB = blue;

      // One line per offset from -roadHalf to roadHalf, from pos / 16 off centre at the top to pos
      // at the bottom; shade 50 - |pos| / 2 lightens the centre most, +50 at pos 0 and +6 at pos
      // 88.
      for (pos = from; pos <= to; pos++) {

        shade = 50 - (absValue(pos) >> 1);
        cr = baseR + (nextRandom(16) - 8) + shade;
        cg = baseG + (nextRandom(16) - 8) + shade;
        cb = baseB + (nextRandom(16) - 8) + shade;
        if (cr > 255)
          cr = 255;
        if (cg > 255)
          cg = 255;
        if (cb > 255)
          cb = 255;
        if (cr < 0)
          cr = 0;
        if (cg < 0)
          cg = 0;
        if (cb < 0)
          cb = 0;

        g.setColor(cr, cg, cb); // road

        g.drawLine((pos >> 4) + (roadImages[z].getWidth() >> 1), 0, pos
            + (roadImages[z].getWidth() >> 1), h);

      }

      g.setColor(lineColor);

      // 9 >> scaleShift lines per side, each one pixel further out at the bottom, so the edge
      // lines thicken toward the viewer.
      for (pos = 0; pos < (9 >> scaleShift); pos++) {
        g.drawLine((w >> 1) - (roadHalf >> 4), 0, (w >> 1) - roadHalf - pos, h);

        g.drawLine((w >> 1) + (roadHalf >> 4), 0, (w >> 1) + roadHalf + pos, h);
      }

    } catch (Exception ex) {

      // A failure leaves roadImages[z] null or partly painted.
      System.out.println("start Road exception." + ex + "=="
          + roadImages[z] + "==" + g);

    }
  }

  /**
   * Advances the road along the profile, fires checkpoints and laps, fills the next ring slot,
   * then draws drawDepth road rows far to near with their roadside objects, and the start lights.
   * msg records how far the slot update got for the exception message.
   */
  private void drawRoadSegments(Graphics g, int raceTime) {
    String msg = "";
    try {
      // With segmentCount 10, distance 1000 gives travelled 250, segment 25 and sub-step 0.
      int travelled = this.distance >> 2;
      int subSeg = travelled % this.segmentCount;
      int segIndex = travelled / this.segmentCount;
      int p = this.pointIndex;
      int startPos = this.roadProfile[(p++)];
      int startCurve = this.roadProfile[(p++)];
      int endPos = this.roadProfile[(p++)];
      int endCurve = this.roadProfile[p];
      int span = endPos - startPos;
      int curveDelta = endCurve - startCurve;
      // Between 1200,60 and 1400,-60 (span 200), progress 50 gives 60 - 120 * 50 / 200 = 30.
      int progress = this.distanceTick >> 2;
      this.roadCurve = (startCurve + curveDelta * progress / span);
      int mark;
      // Once a span is done the next pair starts and the surplus carries over in distanceTick; the
      // 9800 pair is the last start point before pointIndex wraps to 0.
      if (progress >= span) {
        this.pointIndex += 2;
        this.distanceTick -= span << 2;
        if (this.pointIndex == this.roadProfile.length - 2)
          this.pointIndex = 0;
        // Checkpoints are profile positions that are multiples of lapLength / checkpointsPerLap (0,
        // 2000 ... 8000 with 5 checkpoints). They fire only when the index moves onto them, and only
        // in states 3 and 4. Each one adds checkpointBonus to countdown. Position 0 also counts a
        // lap, and the third lap ends the race.
        if (((mark = this.roadProfile[this.pointIndex]) % (this.lapLength / this.checkpointsPerLap)) == 0)
          if ((this.raceState == 3)
              || (this.raceState == 4)) {
            this.countdown += this.checkpointBonus;
            this.flashStart = raceTime;
            this.flashing = true;
            this.raceState = 3;
            if (mark == 0) {
              this.flagShown = true;
              if (++this.lapCount == this.lapTotal) {
                this.raceState = 5;
                this.countdown = 0;
                // The finishing bonus is 100 per place ahead of ninth, so first place earns 800. It
                // is added before drawPosition and submitScore take the score text this frame.
                this.score += (9 - this.position) * 100;
              }
            }
          }
      }
      // Marker row for signs and rails. With lapLength 10000 and the defaults the modulus is 200:
      // segment 183 puts it at row 0 on the horizon, each later segment brings it one row nearer,
      // row 19 at segment 202, and outside rows 0 to drawDepth - 1 nothing is drawn.
      int sideSeg = (segIndex + 17) % (this.lapLength / (this.segmentCount * this.checkpointsPerLap));
      // With three increments plus rowSkip, each row moves segmentCount table rows, 40 ints with
      // segmentCount 10; subSeg shifts every sample nearer as the car moves within a segment.
      int rowSkip = this.segmentCount * 4 - 3;
      int tableIndex = subSeg * 4;
      int curSeg = segIndex;
      int objType = 0;
      int seg = segIndex;
      msg = "0";
      // roadData holds four values per segment: object type, object offset, curve mark and curve.
      if (seg != this.lastSeg) {
        msg = "2";
        int slot = (seg + 1 & 0x1F) * 4;

        // Running off the end restarts the table and delays every entry by another 500 segments.
        if ((this.eventIndex > 0) && (this.eventIndex % this.eventTable.length == 0)) {
          this.loopCount += 1;
          this.eventIndex = 0;
        }

        // At most one entry fires per new segment, so entries sharing a segment come out on
        // consecutive segments: the three entries at segment 1 fire at segments 2, 3 and 4.
        if (seg > this.eventTable[this.eventIndex]
            + this.loopCount * 500) {
          msg = "3";
          // The offset is written only when an entry fires; otherwise the slot keeps an old
          // offset, but type 0 hides it.
          this.roadData[(slot + 1)] = this.eventTable[(this.eventIndex + 2)];
          msg = "4";
          objType = this.eventTable[(this.eventIndex + 1)];
          msg = "5";
          this.eventIndex += 3;
        }
        this.roadData[slot] = objType;

        // slot + 2 gets 666 on bends beyond 20 either way, else 0; the draw loop steps over this
        // value.
        if ((this.roadCurve > 20) || (this.roadCurve < -20)) {
          this.roadData[(slot + 2)] = 666;
        } else
          this.roadData[(slot + 2)] = 0;

        // Each row bends by the curve stored for its own segment, so a new bend shows first on the
        // far rows and reaches the near rows as their segments come closer.
        this.roadData[(slot + 3)] = this.roadCurve;
        this.lastSeg = seg;
      }

      // The pair of shade images around x 30 is drawn for every eventIndex except 200 to 250
      // inclusive; anchor 33 is BOTTOM | HCENTER.
      if (((this.eventIndex > 100) && (this.eventIndex < 150))
          || ((this.eventIndex > 300) && (this.eventIndex < 380))) {
        g.drawImage(shadeImage, 30 + shadeImage.getWidth() / 2, this.horizonOffset
            + shadeImage.getHeight() / 2, 33);
        g.drawImage(shadeImage, 30 - shadeImage.getWidth() / 2, this.horizonOffset
            + shadeImage.getHeight() / 2, 33);
      } else if ((this.eventIndex < 200) || (this.eventIndex > 250)) {
        g.drawImage(shadeImage, 30 + shadeImage.getWidth() / 2, this.horizonOffset
            + shadeImage.getHeight() / 2, 33);
        g.drawImage(shadeImage, 30 - shadeImage.getWidth() / 2, this.horizonOffset
            + shadeImage.getHeight() / 2, 33);
      }
      int prevY = 0;
      int prevLeft = 0;
      int prevRight = 0;
      // Row r shows segment segIndex - r, far to near, so a segment's objects move one row nearer
      // for each segment driven.
      for (int row = 0; row < this.drawDepth; row++) {
        int segNo = curSeg--;
        int base = (segNo & 0x1F) << 2;
        int type = this.roadData[(base++)];
        int objOffset = this.roadData[(base++)];
        base++;
        int curve = this.roadData[base];
        int depth = this.nearSegments[(tableIndex++)];
        // With 200 rows, the far row's factor 19404 and a stored curve of 60 give 19404 * 60 >> 8
        // = 4547 units of bend, while the nearest factor 0 keeps the road centred.
        int roadX = (this.nearSegments[(tableIndex++)] * curve >> 8)
            + this.cameraOffset;
        int roadFrame = this.nearSegments[(tableIndex++)];
        int size = this.nearSegments[tableIndex];
        tableIndex += rowSkip;
        // Subtraction binds tighter than <<, so each edge is ((roadX - 1300) << 8) / depth from
        // centerX; at depth 1000 with roadX 0 the edges are 332 pixels either side.
        int y = this.focal / depth + this.horizonOffset;
        int left = (roadX - this.halfWidth << fixedShift) / depth
            + this.centerX;
        int right = (roadX + this.halfWidth << fixedShift) / depth
            + this.centerX;
        // Fills the band between the previous row and this one: drawClipped places the texture's
        // top at y 248 (prevY minus (prevY - 248)), centred on the previous row's road centre with
        // anchor 17 (TOP | HCENTER), and clips to the band, so each band shows its slice of the
        // trapezoid shifted by the bend.
        if ((row > 0) && (y > prevY)) {
          g.setColor(50, 50, 50);
          drawClipped(g, roadImages[roadFrame % 2], prevLeft + (prevRight - prevLeft) / 2,
              prevY, roadImages[0].getWidth(), y - prevY, 0, prevY - 248, 17);
          g.setClip(0, 0, GMIDlet.canvas.getWidth(), GMIDlet.canvas.getHeight());

          // On the marker row, signs need showMarker or a lastSeg under 10; rails need showMarker
          // and a right edge left of x 270, and otherwise showMarker is cleared.
          if (row == sideSeg) {
            if ((this.showMarker) || (lastSeg < 10))
              drawSigns(g, prevLeft, prevRight, prevY);

            if ((this.showMarker) && (prevRight < 270))
              drawGuardRails(g, prevLeft, prevRight, prevY);
            else
              this.showMarker = false;
          }
        }
        prevY = y;
        prevLeft = left;
        prevRight = right;
        // Objects stand on the row at ((offset + roadX) << 8) / depth from centerX; offset 1500 at
        // depth 1000 on a straight lands 384 pixels right of centre, and the size column picks the
        // sprite.
        if (type == 1) {
          objOffset += roadX;
          int worldX = objOffset << fixedShift;
          int screenX = worldX / depth + this.centerX;
          g.drawImage(this.tyreImages[size], screenX, prevY, 33);
        }
        if (type == 2) {
          objOffset += roadX;
          int worldX = objOffset << fixedShift;
          int screenX = worldX / depth + this.centerX;
          g.drawImage(this.treeImages[size], screenX, prevY, 33);
        }
        if (type == 3) {
          objOffset += roadX;
          int worldX = objOffset << fixedShift;
          int screenX = worldX / depth + this.centerX;
          g.drawImage(this.redFlagImages[size], screenX, prevY, 33);
        }
        if (type == 4) {
          objOffset += roadX;
          int worldX = objOffset << fixedShift;
          int screenX = worldX / depth + this.centerX;
          g.drawImage(this.yellowFlagImages[size], screenX, prevY, 33);
        }
        if (type == 6) {
          objOffset += roadX;
          int worldX = objOffset << fixedShift;
          int screenX = worldX / depth + this.centerX;
          g.drawImage(this.blockImages[size], screenX, prevY, 33);
        }
        // Drawn inside the row loop, so its last draw lands above every row; it shows while
        // lastSeg is 2 to 13, one pixel further left per segment, with its bottom at y 290.
        if ((seg == this.lastSeg) && (this.lastSeg < 14) && (this.lastSeg > 1))
          g.drawImage(this.auditoriumImage, 0 - this.lastSeg, 290 - this.auditoriumImage.getHeight(), 20);
      }
      // Five lamps 11 pixels apart near the view centre; startTime is refreshed while they show,
      // so the race clock starts when lightCount reaches 6.
      if (this.lightCount < 6) {
        int lightX = viewWidth / 2 - 30;
        int lightY = viewHeight / 2 - 5;
        for (int i = 0; i < 5; i++) {
          if (i >= this.lightCount)
            g.drawImage(this.startLightImages[1], lightX, lightY, 20);
          else
            g.drawImage(this.startLightImages[0], lightX, lightY, 20);
          lightX += 11;
        }
        this.startTime = System.currentTimeMillis();
      }
    } catch (Exception ex) {
      System.out.println(msg
          + "!!!!!makeRoadSide Exception !!!!!!" + ex);
    }
  }

  public int flip = 0;

  /**
   * Clips to the band of width w and height h starting at y1, then draws the image with its anchor
   * point at (x1 - xA, y1 - yA); flip toggles on every call.
   */
  private void drawClipped(Graphics g, Image image, int x1, int y1, int w,
      int h, int xA, int yA, int anchor) {
    g.setClip(0, y1, w, h);
    if (flip == 0)
      flip = 1;
    else
      flip = 0;
    g.drawImage(image, x1 - xA, y1 - yA, anchor);
  }

  /**
   * Moves rivals in states 3 and 4 and draws those in view, then draws the player's car and any
   * skid warning; rival movement therefore happens only when drawScene runs.
   */
  private void drawRivals(Graphics g) {

    int rivalCount = this.rivalDist.length;
    int playerDist = this.distance >> 2;
    // Rivals 0 to segmentCount * drawDepth - 1 units ahead are shown; under 2 segments ahead they
    // block, 2 to 3 segments ahead they touch the player.
    int visibleRange = this.segmentCount * this.drawDepth;
    int nearRange = this.segmentCount * 2;
    int hitRange = this.segmentCount * 3;
    int step = 0;
    // A blocking rival moves speed / 6, at least 1, while the player covers speed / 4, so at speed
    // 30 the player gains 2.5 per tick.
    int slowStep = this.speed / 6;
    if (slowStep == 0)
      slowStep++;
    if ((this.raceState == 3)
        || (this.raceState == 4)) {
      // rivalPace climbs by one every fourth call up to 8. On bends past 50 or past 90 either way,
      // track 0 sets the step to 7 or 6, track 1 to 9 or 8 and track 2 to 10 or 9.
      if (this.rivalPaceTimer++ > 2) {
        this.rivalPaceTimer = 0;
        if (this.rivalPace < 8)
          this.rivalPace += 1;
      }
      int baseStep = this.rivalPace;
      if (this.trackVariant == 0) {
        if ((this.roadCurve > 90) || (this.roadCurve < -90)) {
          baseStep = 6;
        } else if ((this.roadCurve > 50) || (this.roadCurve < -50))
          baseStep = 7;

      } else if (this.trackVariant == 1) {
        if ((this.roadCurve > 90) || (this.roadCurve < -90)) {
          baseStep = 8;
        } else if ((this.roadCurve > 50) || (this.roadCurve < -50))
          baseStep = 9;

      } else if (this.trackVariant == 2)
        if ((this.roadCurve > 90) || (this.roadCurve < -90)) {
          baseStep = 9;
        } else if ((this.roadCurve > 50) || (this.roadCurve < -50))
          baseStep = 10;

      for (int k = 0; k < rivalCount; k++) {
        int ahead = this.rivalDist[k] - playerDist;
        step = baseStep;
        if ((ahead >= 0)
            && (ahead < visibleRange)) {
          int offset = this.rivalOffset[k];
          int diff = offset - this.lateralPos;
          // A rival in the player's lane (diff under 200 either way) slows to slowStep; one 200 to
          // 400 to the side also moves 70 further away.
          if (ahead < nearRange) {
            if ((diff > -200) && (diff < 200)) {
              step = slowStep;
            } else if ((diff <= -200) && (diff > -400)) {
              offset -= 70;
              step = slowStep;
            } else if ((diff >= 200) && (diff < 400)) {
              offset += 70;
              step = slowStep;
            }
          } else if ((ahead >= nearRange) && (ahead < hitRange)) {
            // Contact with a rival slows the player and pushes them aside.
            if ((diff > -200) && (diff < 200)) {
              if (this.speed > 32) {
                this.speed -= 4;
              } else if (this.speed > 24)
                this.speed -= 2;
            } else if ((diff <= -200) && (diff > -400)) {
              this.lateralPos += 70;
              if (this.speed > 32) {
                this.speed -= 4;
              } else if (this.speed > 24)
                this.speed -= 2;
            } else if ((diff >= 200) && (diff < 400)) {
              this.lateralPos -= 70;
              if (this.speed > 32) {
                this.speed -= 4;
              } else if (this.speed > 24)
                this.speed -= 2;
            }

          }
          // Rivals weave between -maxSteer and maxSteer: past a limit the offset is clamped and
          // its speed turned inward. Rival 0 starts at -700 moving -20; once past -900 it is
          // pulled back to -900 and moves +20.
          int s = this.rivalSpeed[k];
          if (offset < -this.maxSteer) {
            offset = -this.maxSteer;
            if (s < 0)
              s = -s;
            this.rivalSpeed[k] = s;
          }

          if (offset > this.maxSteer) {
            offset = this.maxSteer;
            if (s > 0)
              s = -s;
            this.rivalSpeed[k] = s;
          }
          offset += s;
          this.rivalOffset[k] = offset;
          // The far row gives depth, bend factor and size; unlike road rows the bend uses the
          // current roadCurve. Anchor 3 centres the sprite, and rival 0 (base 7) right in front
          // uses size 4, carImages[11].
          int idx = ahead * 3;
          int depth = this.farSegments[(idx++)];
          int worldX = (this.farSegments[(idx++)] * this.roadCurve >> 8)
              + this.cameraOffset + offset;
          int size = this.farSegments[idx];
          int screenY = this.focal / depth + this.horizonOffset;
          int screenX = (worldX << fixedShift) / depth + this.centerX;
          int frame = this.rivalFrame[k];
          g.drawImage(carImages[frame + size], screenX, screenY, 3);
        }

        // Every rival advances each tick in states 3 and 4, seen or not.
        this.rivalDist[k] += step;
      }

    }

    // Bottom-centred at (centerX, carY).
    g.drawImage(carImages[this.carFrame + this.carLean], this.centerX, this.carY, 33);

    // The frame alternates every two calls and rises through 0 to 7 pixels; it sits 6 pixels left
    // of centre when carLean is 1 and right otherwise.
    if (this.skidState == 1) {
      int frame = this.skidFrame >> 1 & 0x1;
      int rise = this.skidFrame++ & 0x7;
      if (this.carLean == 1)
        g.drawImage(warningImages[frame], this.centerX - 6, this.viewHeight - rise, 3);
      else
        g.drawImage(warningImages[frame], this.centerX + 6, this.viewHeight - rise, 3);
    } else if (this.skidState == 2) {
      int frame = this.skidFrame >> 1 & 0x1;

      int y = this.viewHeight - (this.skidFrame++ & 0x7);
      int x;
      if (this.carLean == 0) {
        g.drawImage(warningImages[frame], x = this.centerX, y, 3);
        g.drawImage(warningImages[(1 - frame)], x - 28, y, 3);
      } else {
        g.drawImage(warningImages[frame], x = this.centerX, y, 3);
        g.drawImage(warningImages[(1 - frame)], x + 28, y, 3);
      }
    }

  }

  /**
   * Copies the buffer only after warm-up and after a tick that finished, over a sky-blue fill,
   * centred horizontally and bottom-aligned; the pause box is drawn whenever the canvas reports a
   * pause.
   */
  public final void paint(Graphics g) {

    if ((this.phase >= 3) && (this.needsRedraw)) {
      g.setColor(50, 150, 255);
      g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      int x = (getScreenWidth() - this.frameBufferImage.getWidth()) / 2;
      int y = getScreenHeight() - this.frameBufferImage.getHeight();
      g.drawImage(this.frameBufferImage, x, y, 20);
    }

    if (GMIDlet.canvas.gamePaused)
      drawPause(g);
  }

  /**
   * Black box 20 pixels wider than the text and 20 taller than the red font height, around the
   * centred text.
   */
  private void drawPause(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect((GMIDlet.canvas.screenWidth - BitmapFont.textWidth("-PAUSE-")) / 2 - 10,
        (GMIDlet.canvas.screenHeight >> 1) - 10, BitmapFont.textWidth("-PAUSE-") + 20,
        GMIDlet.canvas.redFont.height + 20);

    GMIDlet.canvas.drawText(1, g, "-PAUSE-", (GMIDlet.canvas.screenWidth - BitmapFont
        .textWidth("-PAUSE-")) / 2, GMIDlet.canvas.screenHeight >> 1);

  }

  /**
   * True only in state 8, reached after a non-winning result or once a win has been held for
   * finishDelay.
   */
  public final boolean isFinished() {
    if (this.raceState == 8)
      return true;
    else
      return false;
  }

}
