/*
 * Runs a trading and quest game on a full-screen MIDP canvas. A game thread loops about every 80
 * ms: it updates the current scene, draws it into an off-screen image, and has paint copy that
 * image to the screen. The int scene decides both what paintScene draws and where keyPressed sends
 * input. Handlers switch scenes, and updateScene resets the cursor and key state after each
 * switch. Key events set and clear bits in keyState, which the loop reads for walking and key
 * repeat. Walking over a TileMap, entering areas with merchants, trading and quest dialogue change
 * the player's money, goods and quest stage, which saveGame and loadGame keep in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as both the Canvas that receives key events and the Runnable whose thread runs the frame
 * loop, so the fields below are shared by the event thread and the game thread.
 */
public class GameCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Each method apart from the constructor first compares one of these values with the entry of
   * SplashScreen.keys at the same index. On a mismatch it returns at once, with 0, null or false
   * where a value is expected.
   */
  public static int guardKey8 = 45435;
  public static int guardKey9 = 29735;
  public static int guardKey10 = 19162;
  public static int guardKey11 = 63332;
  public static int guardKey12 = 35006;
  public static int guardKey13 = 15436;
  /**
   * Record store opened by saveGame and loadGame. It is only held while one of them runs.
   */
  private RecordStore store;
  private Graphics backGraphics;
  private Image backBuffer;
  /**
   * Target frame length in milliseconds, about 12.5 frames per second. paintScene subtracts the
   * time the frame took to get the next sleep.
   */
  private final long frameInterval = 80L;
  private long frameStart;
  private long frameDelay;
  private GameMIDlet midlet;
  /**
   * Current screen: 1 loading, 2 main menu, 3 map, 4 controls, 5 no saves, 7 dialogue, 9 game
   * menu, 10 system menu, 11 music option, 12 trade menu, 13 buying, 14, 17 and 21 goods grids, 15
   * stats, 16 quest, 18 NPC list, 19 area loading, 20 new game, 22 save prompt, 23 credits, 24 and
   * 25 trade notices, 26 message.
   */
  private int scene;
  /**
   * True while the quantity box of the buy or sell screen is open. The trade handlers then change
   * quantity instead of the cursor.
   */
  private boolean amountBoxOpen;
  /**
   * Scene seen by the previous updateScene. A difference marks a scene switch and triggers the
   * reset of cursor, keys and frame count.
   */
  private int lastScene;
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Characters per dialogue line, the screen width in CJK glyph widths minus one.
   */
  private int maxChars;
  private int screenWidth;
  private int screenHeight;
  /**
   * Frames since the last scene switch. It drives the walking animation and the half-speed repeat
   * of the NPC list.
   */
  private int frameCounter;
  private int keyHeldFrames;
  private boolean exiting;
  private Thread gameThread;
  public MusicPlayer midiPlayer;
  private TileMap map;
  private Unit player;
  /**
   * Head of the singly linked list of merchants in the current area, joined through Merchant.next.
   * addNpc adds at the front, so the last id added comes first.
   */
  private Merchant npcList;
  private int npcCount;
  /**
   * Merchant in conversation or trade, or the one picked in the NPC list for the info ribbon.
   */
  private Merchant selectedNpc;
  /**
   * Goods under the cursor. The buy and sell screens assign it while drawing, so the key handlers
   * act on what the last frame showed.
   */
  private Item selectedGoods;
  private Image buttonImage;
  private Image logoImage;
  /**
   * Frames spent on the loading scene. It resets to 0 once loading finishes.
   */
  private int loadStep;
  private Image menuBackImage;
  private Image backgroundImage;
  private Image confirmImage;
  private Image backImage;
  private Image operateImage;
  private Image menuImage;
  private Image numbersImage;
  private Image xImage;
  private Image yImage;
  private Image homeImage;
  private Image palaceImage;
  private Image townImage;
  private Image pulindunImage;
  private Image seaImage;
  private Image islandImage;
  private Image back0Image;
  private Image back1Image;
  private Image back2Image;
  private Image back3Image;
  private Image back4Image;
  private Image back5Image;
  private Image back6Image;
  private Image xyBackImage;
  private Image saleBack1Image;
  private Image saleBack2Image;
  private Image finishBuyImage;
  private Image finishSaleImage;
  private Image optionChar1Image;
  private Image optionChar2Image;
  private Image optionChainImage;
  private Image talkBackImage;
  private Image boxImage;
  private Image resButtonImage;
  private Image shipButtonImage;
  private Image loadingShipImage;
  private Image loadingLineImage;
  private Image portraitImage;
  /**
   * Highlighted entry of the current menu or list. updateScene sets it to 5 for the main menu and
   * to 0 for other scenes.
   */
  private int cursor;
  /**
   * One bit per physical key. keyState ORs the bits of all held keys. Several switches compare
   * keyState for equality, so they react only while exactly one key is held.
   */
  private final int upKeyBit = 1;
  private final int downKeyBit = 2;
  private final int leftKeyBit = 4;
  private final int rightKeyBit = 8;
  private final int key2Bit = 16;
  private final int key4Bit = 32;
  private final int key6Bit = 64;
  private final int key8Bit = 128;
  private final int key5Bit = 256;
  private final int selectKeyBit = 512;
  private final int leftSoftKeyBit = 1024;
  private final int rightSoftKeyBit = 2048;
  /**
   * Direction of the last step on the map: 0 up, 1 down, 2 left, 3 right. findNpcNearby uses it to
   * skip NPCs behind the player.
   */
  private int direction = 3;
  private boolean activeFlag = true;

  /**
   * Soft key actions lie outside 1, 2, 5, 6 and 8, the values getGameAction returns for directions
   * and fire, so the handlers can tell them apart.
   */
  private final int leftSoftAction = 66;

  private final int rightSoftAction = 88;
  /**
   * Bitmask of held keys. keyPressed sets bits, keyReleased clears them, and updateScene zeroes it
   * after each scene switch.
   */
  private int keyState;
  /**
   * Set by the first fire press in scene 8. The next fire press there returns to the map.
   */
  private boolean menuConfirmed;
  /**
   * Character index into the dialogue line on show. textLine is the index of that line in
   * selectedNpc.dialogue.
   */
  public int textOffset;
  private int textLine;
  /**
   * True while the map shows the ribbon with the name and tile position of the NPC picked in the
   * list.
   */
  private boolean showingNpcInfo;
  /**
   * Progress of the area loading bar. enterArea raises progressTotal step by step, and
   * animateLoading moves progressDone up to it.
   */
  private int progressTotal;
  private int progressDone;
  private final int stockLimit = 128;

  /**
   * Amount in the open quantity box: 0 to 100 when buying, 0 to the stock of the goods when
   * selling.
   */
  private int quantity;
  /**
   * Read by the frame loop each frame to decide whether the music plays or rewinds. drawLoading
   * switches it on.
   */
  public static boolean musicOn = false;

  public boolean textShown = false;

  public boolean busy = false;

  /**
   * Each quest step has an Active flag, set when its reward is given and cleared when the
   * completion message shows. Its Done flag then waits for the next finished conversation to
   * announce the following task.
   */
  private boolean taskOneActive = false;

  private boolean taskOneDone = false;

  private boolean taskTwoActive = false;

  private boolean taskTwoDone = false;

  private boolean taskThreeActive = false;

  private boolean taskThreeDone = false;

  /**
   * Set by saveGame. It lets the main menu offer loading without asking the record store.
   */
  private boolean saved = false;

  private int charWidth = this.font.charWidth('啊');
  /**
   * Index into questTexts, 0 to 4. handleDialogKey raises it and saveGame stores it.
   */
  private int questStage;
  private String message;
  /**
   * Frames left until the market prices are drawn again. It counts down only while the map is
   * updated.
   */
  private int priceTimer;
  private static final Random random = new Random();

  /**
   * Price percentage per goods category. Item.category indexes it, so categories must be 0 to 9.
   * All entries stay 0 until updatePlayer first runs.
   */
  private int[] prices = new int[10];

  /**
   * Quest titles shown in scene 16, one per questStage value.
   */
  private static final String[] questTexts = { 
    "当前没有任务", 
    "寻找亨利叔父 ", 
    "寻找普林顿总督", 
    "寻找守灵圣女", 
    "筹集1000万金币" };

  /**
   * Sets up drawing and the loading images, then starts the frame loop in scene 1. The screen size
   * is fixed at 240 by 320, whatever the canvas reports.
   */
  public GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    this.scene = 1;
    this.screenWidth = 240;
    this.screenHeight = 320;

    // Every scene is drawn into this image and only copied to the screen in paint, so a half-drawn
    // frame is never shown.
    this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
    this.backGraphics = this.backBuffer.getGraphics();
    // With a 12-pixel glyph this gives 240 / 12 - 1 = 19 characters per line.
    this.maxChars = (this.screenWidth / this.font.charWidth('啊') - 1);
    try {
      this.logoImage = Image.createImage("/jmmlogo.png");
      this.loadingShipImage = Image.createImage("/jmloadingShip.png");
      this.loadingLineImage = Image.createImage("/jmloadingLine.png");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    // Loads /0.mid. The loop later plays or rewinds it each frame, depending on musicOn.
    this.midiPlayer = new MusicPlayer("/0.mid", -1);

    this.midiPlayer.setVolume(100);
    // The thread starts last because run begins updating and drawing at once and needs the buffer
    // and the player set up above.
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Only copies the finished back buffer. All scene drawing happens on the game thread in
   * paintScene.
   */
  public void paint(Graphics g) {
    if (guardKey9 != SplashScreen.keys[9]) return;
    g.drawImage(this.backBuffer, 0, 0, 20);
  }

  /**
   * Draws the current scene into g, the back buffer, and then works out how long the loop sleeps
   * before the next frame.
   */
  public void paintScene(Graphics g) {
    if (guardKey8 != SplashScreen.keys[8]) return;
    g.setFont(this.font);
    switch (this.scene) {
    case 1:
      drawLoading(g);
      break;
    case 2:
      drawMainMenu(g);
      break;
    case 3:
      drawMap(g);
      break;
    case 4:
      drawControls(g);
      break;
    case 5:
      drawNoSaves(g);
      break;
    case 7:
      // While the left, right or right soft key alone is held, the dialogue is not drawn. The
      // reading position resets and the game returns to the map.
      if ((this.keyState != this.rightSoftKeyBit) && (this.keyState != this.rightKeyBit) && (this.keyState != this.leftKeyBit)) {
        drawDialog(g);
        break;
      }
      this.textOffset = 0;
      this.textLine = 0;
      this.scene = 3;
      break;
    case 8:
      drawEmpty(g);
      break;
    case 9:
      drawGameMenu(g);
      break;
    case 10:
      drawSystemMenu(g);
      break;
    case 11:
      drawMusicOption(g);
      break;
    case 12:
      drawTradeMenu(g);
      break;
    case 13:
      this.textShown = true;
      drawTradeBuy(g);
      break;
    case 14:
    case 17:
    case 21:
      drawTradeSell(g);
      break;
    case 15:
      drawStats(g);
      break;
    case 16:
      drawQuestText(g);
      break;
    case 18:
      drawNpcList(g);
      break;
    case 22:
      drawSavePrompt(g);
      break;
    case 23:
      drawCredits(g);
      break;
    case 24:
      drawBuyDone(g);
      break;
    case 25:
      drawSellDone(g);
      break;
    case 26:
      drawMessage(g);
      break;
    default:
      break;
    }
    // Some draw methods leave a small clip set, so the full screen is restored for the next frame.
    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Example: if the frame took 30 ms since frameStart, the next sleep is 80 - 30 = 50 ms. If it
    // took 95 ms, the sleep drops to the floor of 1 ms.
    this.frameDelay = (this.frameInterval - (System.currentTimeMillis() - this.frameStart));

    if (this.frameDelay < 1L) {
      this.frameDelay = 1L;
    }
  }

  /**
   * Prompt of scene 22. handleSaveKey saves on fire or left soft and leaves on right soft.
   */
  private void drawSavePrompt(Graphics g)
  {
    if (guardKey8 != SplashScreen.keys[8]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);
    g.setColor(255, 255, 255);
    // The x position backs off four glyph widths from the centre, which roughly centres the
    // seven-character prompt.
    g.drawString("请按确认键存档", this.screenWidth / 2 - 4 * this.font.charWidth('啊'), 
      this.screenHeight / 2 - this.font.charWidth('啊'), 20);

    g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
  }

  /**
   * Shows the title of the current quest stage. A fire or right soft press in keyPressed returns
   * to the map.
   */
  private void drawQuestText(Graphics g)
  {
    if (guardKey8 != SplashScreen.keys[8]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);

    g.setColor(255, 255, 255);
    g.drawString(questTexts[this.questStage], this.screenWidth / 2 - 3 * this.font.charWidth('啊'), 
      this.screenHeight / 2 - this.font.charWidth('啊'), 20);

    g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
  }

  /**
   * Player status page: a portrait, money, ship count, and cargo weight against capacity.
   */
  private void drawStats(Graphics g)
  {
    if (guardKey11 != SplashScreen.keys[11]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);
    // The portrait is loaded on first use and then kept in the field.
    if (this.portraitImage == null) {
      try {
        this.portraitImage = Image.createImage("/jmtouXiang.png"); } catch (IOException e) {
        e.printStackTrace();
      }
    }
    g.drawImage(this.portraitImage, 15, 30, 20);
    g.setColor(255);
    g.setColor(16777215);
    g.drawString("国籍：英国", 83, 45, 20);
    g.drawString("金钱：" + this.player.money, 15, 103, 20);
    g.drawString("拥有船只：" + this.player.shipCount, 15, 
      123, 20);
    g.drawString("负重：" + this.player.cargoWeight + 
      "/" + this.player.capacity, 15, 143, 20);

    g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
  }

  /**
   * Draws the message text on a ribbon over the map picture already in the back buffer.
   */
  private void drawMessage(Graphics g)
  {
    if (guardKey8 != SplashScreen.keys[8]) return;
    drawRibbon(g, 0, this.screenHeight - 50, this.screenWidth);
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(0);
    g.drawString(this.message, 10, this.screenHeight - 35, 20);
    // updateScene cleared keyState when scene 26 began, so only a key pressed after the message
    // appears returns to the map.
    if (this.keyState != 0) this.scene = 3;
  }

  /**
   * System menu over the map. The clipped copy of back3 over back1 highlights the row under the
   * cursor; rows are 18 pixels apart.
   */
  private void drawSystemMenu(Graphics g) {
    if (guardKey8 != SplashScreen.keys[8]) return;
    g.drawImage(this.back0Image, this.screenWidth / 2 - 42, 
      this.screenHeight / 2 - 55, 20);

    g.drawImage(this.back1Image, this.screenWidth / 2 - 24, 
      this.screenHeight / 2 - 35, 20);

    // When music is off and the music row is highlighted, the highlight is 37 pixels wide instead
    // of 48.
    if ((!musicOn) && (this.cursor == 1))
      g.setClip(this.screenWidth / 2 - 24, 
        this.screenHeight / 2 - 35 + 18 * this.cursor, 37, 
        18);
    else {
      g.setClip(this.screenWidth / 2 - 24, 
        this.screenHeight / 2 - 35 + 18 * this.cursor, 48, 
        18);
    }
    g.drawImage(this.back3Image, this.screenWidth / 2 - 24, 
      this.screenHeight / 2 - 35, 20);

    // Limits drawing to the 11 by 11 square next to the music row. When music is off, it is wiped
    // with back0 and covered with back4 on the highlighted row or with back2 otherwise.
    g.setClip(this.screenWidth / 2 + 13, this.screenHeight / 2 - 15, 
      11, 11);

    if (!musicOn) {
      g.drawImage(this.back0Image, this.screenWidth / 2 - 42, 
        this.screenHeight / 2 - 55, 20);
      if (this.cursor == 1)
        g.drawImage(this.back4Image, this.screenWidth / 2 + 13, 
          this.screenHeight / 2 - 15, 20);
      else {
        g.drawImage(this.back2Image, this.screenWidth / 2 + 13, 
          this.screenHeight / 2 - 15, 20);
      }
    }
    // Soft key labels, each clipped to a 40 by 20 corner: confirm at the left, back at the right.
    g.setClip(0, this.screenHeight - 20, 40, 20);
    g.drawImage(this.confirmImage, 7, this.screenHeight - 
      20, 20);

    g.setClip(this.screenWidth - 40, this.screenHeight - 
      20, 40, 20);

    g.drawImage(this.backImage, this.screenWidth - 40, 
      this.screenHeight - 20, 20);
  }

  /**
   * Game menu with four rows, drawn like the system menu. handleMenuKey wraps the cursor between 0
   * and 3.
   */
  private void drawGameMenu(Graphics g) {
    if (guardKey12 != SplashScreen.keys[12]) return;
    g.drawImage(this.back0Image, this.screenWidth / 2 - 42, 
      this.screenHeight / 2 - 55, 20);

    g.drawImage(this.back5Image, this.screenWidth / 2 - 12, 
      this.screenHeight / 2 - 35, 20);

    // Clipping back6 to the cursor's 84 by 18 row shows the highlighted version of that row only.
    g.setClip(this.screenWidth / 2 - 42, 
      this.screenHeight / 2 - 35 + 18 * this.cursor, 84, 18);

    g.drawImage(this.back6Image, this.screenWidth / 2 - 12, 
      this.screenHeight / 2 - 35, 20);

    g.setClip(0, this.screenHeight - 20, 40, 20);
    g.drawImage(this.confirmImage, 7, this.screenHeight - 
      20, 20);

    g.setClip(this.screenWidth - 40, this.screenHeight - 
      20, 40, 20);

    g.drawImage(this.backImage, this.screenWidth - 40, 
      this.screenHeight - 20, 20);
  }

  /**
   * Lists the area's NPCs as radio buttons, eight rows of 19 pixels, scrolling to keep the cursor
   * in view, with up and down arrows at the bottom right.
   */
  private void drawNpcList(Graphics g) {
    if (guardKey13 != SplashScreen.keys[13]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);

    Merchant merchant = this.npcList;
    int top = 8;
    int left = 45;
    int index = -1;

    // Rows above the view are skipped but still add 19 to top, so this shift makes the first shown
    // row land at 27, as in the unscrolled list.
    if (this.cursor > 7) top -= (this.cursor - 7) * 19;

    if (merchant == null) {
      g.setColor(16777215);
      g.fillArc(this.screenWidth - 43, this.screenHeight - 53, 
        11, 11, 0, 360);

      g.setColor(0);
      g.drawString("目前无npc", this.screenWidth - 43 + 15, 
        this.screenHeight - 53 - 3, 20);
    }

    while (merchant != null) {
      top += 19;
      ++index;
      if (index < this.cursor - 7) {
        merchant = merchant.next;
      }
      else {
        // Example: with cursor 9, entries 0 and 1 are skipped, 2 to 9 are drawn, and the loop
        // stops at entry 10, since it is past 7 and past the cursor.
        if ((index > 7) && (index > this.cursor))
          break;
        g.setColor(16777215);
        g.fillArc(left, top, 11, 11, 0, 360);
        if (this.cursor == index) {
          g.setColor(0);
          g.fillArc(left + 1, top + 1, 9, 9, 0, 360);
        }
        g.setColor(255, 255, 255);
        g.drawString(merchant.name, left + 15, top - 3, 20);

        merchant = merchant.next;
      }
    }
    // The clip shows only the down half of the arrow image on the first entry, only the up half on
    // the last, and both halves elsewhere.
    int arrowX = this.screenWidth - 43;
    int arrowY = this.screenHeight - 53;
    if (this.cursor == 0) g.setClip(arrowX, arrowY + 8, 14, 8);
    else if (this.cursor == this.npcCount - 1) { g.setClip(arrowX, arrowY, 14, 8); }
    else {
      g.setClip(arrowX, arrowY, 14, 16);
    }
    g.drawImage(this.buttonImage, arrowX, arrowY, 20);

    g.setClip(0, this.screenHeight - 27, 40, 20);
    g.drawImage(this.confirmImage, 7, this.screenHeight - 27, 
      20);

    g.setClip(this.screenWidth - 40, this.screenHeight - 27, 
      40, 20);

    g.drawImage(this.backImage, this.screenWidth - 40, 
      this.screenHeight - 27, 20);
    // While a direction is held, that arrow is redrawn from the next 14-pixel column of
    // buttonImage, unless the cursor is already at that end.
    switch (this.keyState) {
    case upKeyBit:
    case key2Bit:
      if (this.cursor == 0) break;
      g.setClip(arrowX, arrowY, 14, 8);
      g.drawImage(this.buttonImage, arrowX - 14, arrowY, 20); break;
  
    case downKeyBit:
    case key8Bit:

      if (this.cursor == this.npcCount - 1) break;
      g.setClip(arrowX, arrowY + 8, 14, 8);
      g.drawImage(this.buttonImage, arrowX - 14, arrowY, 20);
      break;
    default:
      break;
    }
  }

  /**
   * Shows whether music is on. keyPressed toggles musicOn on fire or left soft and returns to the
   * main menu on right soft.
   */
  private void drawMusicOption(Graphics g)
  {
    if (guardKey10 != SplashScreen.keys[10]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);

    g.setColor(255, 255, 255);
    if (musicOn)
      g.drawString("音乐 开", this.screenWidth / 2 - 4 * this.font.charWidth('啊') / 2, 
        this.screenHeight / 2 - this.font.charWidth('啊'), 20);
    else {
      g.drawString("音乐 关", this.screenWidth / 2 - 4 * this.font.charWidth('啊') / 2, 
        this.screenHeight / 2 - this.font.charWidth('啊'), 20);
    }
    g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
  }

  /**
   * Credits page of scene 23. The right soft key returns to the main menu.
   */
  private void drawCredits(Graphics g) {
    if (guardKey13 != SplashScreen.keys[13]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);

    g.setColor(255, 255, 255);
    // In MIDP an anchor of 0 counts as top left. Each line starts eight 'A' widths left of the
    // centre.
    g.drawString("示例公司发行", this.screenWidth / 2 - 16 * this.font.charWidth('A') / 2, 
      this.screenHeight / 2 - 6 * this.font.charWidth('啊'), 0);

    g.drawString("www.publisher.example", this.screenWidth / 2 - 16 * this.font.charWidth('A') / 2, 
      this.screenHeight / 2 - 4 * this.font.charWidth('啊'), 0);

    g.drawString("e-mail：", this.screenWidth / 2 - 16 * this.font.charWidth('A') / 2, 
      this.screenHeight / 2 - 2 * this.font.charWidth('啊'), 0);

    g.drawString("service@publisher.example", this.screenWidth / 2 - 16 * this.font.charWidth('A') / 2, 
      this.screenHeight / 2, 0);

    g.drawString("客服：", this.screenWidth / 2 - 16 * this.font.charWidth('A') / 2, 
      this.screenHeight / 2 + 2 * this.font.charWidth('啊'), 0);

    g.drawString("10000000000", this.screenWidth / 2 - 16 * this.font.charWidth('A') / 2, 
      this.screenHeight / 2 + 4 * this.font.charWidth('啊'), 0);

    g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 25, 20);
  }

  /**
   * Control help page of scene 4. The right soft key returns to the main menu.
   */
  private void drawControls(Graphics g) {
    if (guardKey12 != SplashScreen.keys[12]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);
    g.setColor(255, 255, 255);

    g.drawString("方向键/2,4,6,8: ", this.screenWidth / 2 - 7 * this.font.charWidth('啊') / 2, 
      this.screenHeight / 2 - 4 * this.font.charWidth('啊'), 20);

    g.drawString("移动", this.screenWidth / 2 - 7 * this.font.charWidth('啊') / 2, 
      this.screenHeight / 2 - 2 * this.font.charWidth('啊'), 20);

    g.drawString("左软键：操作", this.screenWidth / 2 - 7 * this.font.charWidth('啊') / 2, 
      this.screenHeight / 2, 20);

    g.drawString("右软键：菜单", this.screenWidth / 2 - 7 * this.font.charWidth('啊') / 2, 
      this.screenHeight / 2 + 2 * this.font.charWidth('啊'), 20);

    g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
  }

  /**
   * Startup scene. It shows a logo on white and spreads image loading over the frames, then opens
   * the main menu.
   */
  private void drawLoading(Graphics g)
  {
    if (guardKey9 != SplashScreen.keys[9]) return;
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    g.drawImage(this.logoImage, (this.screenWidth - this.logoImage.getWidth()) / 2, 
      (this.screenHeight - this.logoImage.getHeight()) / 2, 20);

    // At 80 ms per frame, step 20 comes after about 1.6 seconds and step 40 after about 3.2
    // seconds.
    this.loadStep += 1;

    // The first logo is dropped and the second logo is loaded with the menu and dialogue images.
    // An IOException here leaves the remaining images of this group null.
    if (this.loadStep == 20) {
      this.logoImage = null;
      if (this.logoImage == null)
        try {
          this.logoImage = Image.createImage("/jmsplogo.png");
          this.optionChainImage = Image.createImage("/jmoptionChain.png");
          this.talkBackImage = Image.createImage("/jmtalkBack.png");
          this.boxImage = Image.createImage("/jmbox.png");
          this.backgroundImage = Image.createImage("/jmbackground.png");
          this.buttonImage = Image.createImage("/jmbutton.png");
          this.resButtonImage = Image.createImage("/jmresButton.png");
          this.shipButtonImage = Image.createImage("/jmshipButton.png");
          this.menuBackImage = Image.createImage("/jmmenuBack.png");
          this.optionChar1Image = Image.createImage("/jmoptionChar1.png");
          this.optionChar2Image = Image.createImage("/jmoptionChar2.png");
        }
        catch (IOException e)
        {
        }
    }
    // Creates the map, switches music on, loads the in-game interface images and moves to the main
    // menu. The logo is dropped because no later scene draws it.
    if (this.loadStep == 40) {
      this.map = new TileMap();
      musicOn = true;
      this.logoImage = null;
      this.loadStep = 0;
      try {
        this.confirmImage = Image.createImage("/confirm.png");
        this.backImage = Image.createImage("/back.png");
        this.operateImage = Image.createImage("/operate.png");
        this.menuImage = Image.createImage("/menu.png");
        this.numbersImage = Image.createImage("/numbers.png");
        this.xImage = Image.createImage("/x.png");
        this.yImage = Image.createImage("/y.png");
        this.homeImage = Image.createImage("/home.png");
        this.palaceImage = Image.createImage("/palace.png");
        this.townImage = Image.createImage("/town.png");
        this.pulindunImage = Image.createImage("/pulindun.png");
        this.seaImage = Image.createImage("/sea.png");
        this.islandImage = Image.createImage("/island.png");
        this.back0Image = Image.createImage("/back0.png");
        this.back1Image = Image.createImage("/back1.png");
        this.back2Image = Image.createImage("/back2.png");
        this.back3Image = Image.createImage("/back3.png");
        this.back4Image = Image.createImage("/back4.png");
        this.back5Image = Image.createImage("/back5.png");
        this.back6Image = Image.createImage("/back6.png");
        this.xyBackImage = Image.createImage("/xyback.png");
        this.saleBack1Image = Image.createImage("/saleback1.png");
        this.saleBack2Image = Image.createImage("/saleback2.png");
        this.finishBuyImage = Image.createImage("/finishBuy.png");
        this.finishSaleImage = Image.createImage("/finishSale.png");
      }
      catch (IOException e) {
        e.printStackTrace();
      }

      this.scene = 2;
    }
  }

  /**
   * Reloads each image whose field is null. newGame drops the menu images, and this brings them
   * back when the system menu returns to the main menu.
   */
  private final void loadImages() {
    if (guardKey13 != SplashScreen.keys[13]) return;
    // All loads share one try, so the first IOException stops the images after it from loading.
    try { if (this.logoImage == null) this.logoImage = Image.createImage("/jmsplogo.png");
      if (this.optionChainImage == null) this.optionChainImage = Image.createImage("/jmoptionChain.png");
      if (this.talkBackImage == null) this.talkBackImage = Image.createImage("/jmtalkBack.png");
      if (this.boxImage == null) this.boxImage = Image.createImage("/jmbox.png");
      if (this.backgroundImage == null) this.backgroundImage = Image.createImage("/jmbackground.png");
      if (this.buttonImage == null) this.buttonImage = Image.createImage("/jmbutton.png");
      if (this.resButtonImage == null) this.resButtonImage = Image.createImage("/jmresButton.png");
      if (this.shipButtonImage == null) this.shipButtonImage = Image.createImage("/jmshipButton.png");
      if (this.menuBackImage == null) this.menuBackImage = Image.createImage("/jmmenuBack.png");
      if (this.optionChar1Image == null) this.optionChar1Image = Image.createImage("/jmoptionChar1.png");
      if (this.optionChar2Image == null) this.optionChar2Image = Image.createImage("/jmoptionChar2.png");
      if (this.confirmImage == null) this.confirmImage = Image.createImage("/confirm.png");
      if (this.backImage == null) this.backImage = Image.createImage("/back.png");
      if (this.operateImage == null) this.operateImage = Image.createImage("/operate.png");
      if (this.menuImage == null) this.menuImage = Image.createImage("/menu.png");
      if (this.numbersImage == null) this.numbersImage = Image.createImage("/numbers.png");
      if (this.xImage == null) this.xImage = Image.createImage("/x.png");
      if (this.yImage == null) this.yImage = Image.createImage("/y.png");
      if (this.homeImage == null) this.homeImage = Image.createImage("/home.png");
      if (this.palaceImage == null) this.palaceImage = Image.createImage("/palace.png");
      if (this.townImage == null) this.townImage = Image.createImage("/town.png");
      if (this.pulindunImage == null) this.pulindunImage = Image.createImage("/pulindun.png");
      if (this.seaImage == null) this.seaImage = Image.createImage("/sea.png");
      if (this.islandImage == null) this.islandImage = Image.createImage("/island.png");
      if (this.back0Image == null) this.back0Image = Image.createImage("/back0.png");
      if (this.back1Image == null) this.back1Image = Image.createImage("/back1.png");
      if (this.back2Image == null) this.back2Image = Image.createImage("/back2.png");
      if (this.back3Image == null) this.back3Image = Image.createImage("/back3.png");
      if (this.back4Image == null) this.back4Image = Image.createImage("/back4.png");
      if (this.back5Image == null) this.back5Image = Image.createImage("/back5.png");
      if (this.back6Image == null) this.back6Image = Image.createImage("/back6.png");
      if (this.xyBackImage == null) this.xyBackImage = Image.createImage("/xyback.png");
      if (this.saleBack1Image == null) this.saleBack1Image = Image.createImage("/saleback1.png");
      if (this.saleBack2Image == null) this.saleBack2Image = Image.createImage("/saleback2.png");
      if (this.finishBuyImage == null) this.finishBuyImage = Image.createImage("/finishBuy.png");
      if (this.finishSaleImage == null) this.finishSaleImage = Image.createImage("/finishSale.png");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws nothing, so scene 8 keeps the picture left in the back buffer.
   */
  private void drawEmpty(Graphics g)
  {
    if (guardKey10 != SplashScreen.keys[10]) return;
  }

  /**
   * Shown when the main menu offers loading but no save exists.
   */
  private void drawNoSaves(Graphics g)
  {
    if (guardKey11 != SplashScreen.keys[11]) return;
    g.drawImage(this.backgroundImage, 0, 0, 20);
    g.setColor(255, 255, 255);
  
    g.drawString("目前暂无存档", this.screenWidth / 2 - 6 * this.font.charWidth('啊') / 2, 
      this.screenHeight / 2 - this.font.charWidth('啊'), 20);

    g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
  }

  /**
   * The cursor numbers the six entries from the bottom: cursor 5 is the top row at y 139, where
   * the option image starts, and cursor 0 is the bottom row at y 239.
   */
  private void drawMainMenu(Graphics g) {
    if (guardKey9 != SplashScreen.keys[9]) return;
    g.drawImage(this.menuBackImage, 0, 0, 20);
    g.drawImage(this.optionChar1Image, 53, this.screenHeight - 181, 20);

    // Clipping the second option image to one 20-pixel row shows the highlighted look of the
    // selected entry only.
    g.setClip(53, 239 - this.cursor * 20, 97, 20);
    g.drawImage(this.optionChar2Image, 53, this.screenHeight - 181, 20);
  }

  /**
   * Draws the visible tiles, the merchants, the player, the area name, the tile coordinates, the
   * soft key labels and, when set, the NPC info ribbon. The offsets are zero or negative and shift
   * the map relative to the screen.
   */
  private void drawMap(Graphics g) {
    if (guardKey9 != SplashScreen.keys[9]) return;
    // Covers just the tile rows and columns on screen. Example: with offsetX -40 the columns run
    // from 40 >> 4 = 2 to (40 + 239) >> 4 = 17, and column 2 starts at x -8.
    for (int i = -this.map.offsetY >> 4; i <= (-this.map.offsetY + this.screenHeight - 1 >> 4); ++i) {
      for (int j = -this.map.offsetX >> 4; j <= (-this.map.offsetX + this.screenWidth - 1 >> 4); ++j) {
        g.setClip((j << 4) + this.map.offsetX, (i << 4) + this.map.offsetY, 
          16, 16);

        // each tile value picks a 16x16 cell of the tile sheet: low 3 bits column, rest row
        int sheetX = (j << 4) + this.map.offsetX - ((this.map.tiles[i][j] & 0x7) << 4);
        int sheetY = (i << 4) + this.map.offsetY - (this.map.tiles[i][j] >> 3 << 4);
        g.drawImage(this.map.tileSheet, sheetX, sheetY, 20);
      }
    }
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Merchants are drawn by the bottom centre of their sprite (anchor 33) and skipped when that
    // point is off screen.
    for (Merchant merchant = this.npcList; merchant != null; merchant = merchant.next) {
      int x = merchant.x + this.map.offsetX;
      int y = merchant.y + this.map.offsetY;
      if ((x > -12) && (x < 258) && (y > 0) && (y < 340)) {
        g.drawImage(merchant.sprite, x, y, 33);
      }
    }

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    int frame = 0;
    int action = currentDirection();
    int spriteX;
    int spriteY;
    // On foot the walking frame cycles 0 to 3 with frameCounter while a direction key is held on
    // the map. A ship keeps frame 0.
    if (this.player.kind == 0) {
      if ((this.scene == 3) && ((action == 2) || (action == 5) || (action == 1) || (action == 6))) {
        frame = this.frameCounter & 0x3;
      }
      // player.x and player.y mark the feet. The sprite is centred on x and ends 4 pixels below y
      // on foot, or 18 below on a ship.
      spriteX = this.player.x + this.map.offsetX - (this.player.width >> 1);
      spriteY = this.player.y + this.map.offsetY - this.player.height + 4;
    } else {
      spriteX = this.player.x + this.map.offsetX - (this.player.width >> 1);
      spriteY = this.player.y + this.map.offsetY - this.player.height + 18;
    }

    g.setClip(spriteX, spriteY, this.player.width, this.player.height);
    // The sprite sheet holds one row per facing direction (player.facing) and one column per
    // animation frame. The clip shows exactly one cell.
    g.drawImage(this.player.sprite, spriteX - this.player.width * frame, spriteY - 
      this.player.height * this.player.facing, 20);

    // The top right corner shows the name image of the area, chosen by mapId 1 to 6.
    g.setClip(this.screenWidth - 60, 0, 54, 17);
    switch (this.map.mapId) {
    case 1:
      g.drawImage(this.homeImage, this.screenWidth - 60, 0, 20);
      break;
    case 2:
      g.drawImage(this.palaceImage, this.screenWidth - 60, 0, 20);
      break;
    case 3:
      g.drawImage(this.townImage, this.screenWidth - 60, 0, 20);
      break;
    case 4:
      g.drawImage(this.pulindunImage, this.screenWidth - 60, 0, 20);
      break;
    case 5:
      g.drawImage(this.seaImage, this.screenWidth - 60, 0, 20);
      break;
    case 6:
      g.drawImage(this.islandImage, this.screenWidth - 60, 0, 20);
      break;
    default:
      break;
    }

    // The player's tile position for the coordinate display. drawNumber shows at most two digits.
    int tileX = this.player.x >> 4;
    int tileY = this.player.y >> 4;
    // The background behind the x and y readouts is drawn through two clips, 35 and then 78 pixels
    // wide.
    g.setClip(0, 0, 35, 17);
    g.drawImage(this.xyBackImage, 0, 0, 20);
    g.setClip(0, 0, 78, 17);
    g.drawImage(this.xyBackImage, 0, 0, 20);
    g.setClip(0, 0, 14, 14);
    g.drawImage(this.xImage, 0, 0, 20);
    drawNumber(g, tileX, 18, 2);
    g.setClip(34, 0, 14, 14);
    g.drawImage(this.yImage, 34, 0, 20);
    drawNumber(g, tileY, 52, 2);

    // On the map the left soft key opens the game menu and the right one the system menu, matching
    // handleMapKey.
    g.setClip(0, this.screenHeight - 20, 40, 20);
    g.drawImage(this.operateImage, 7, this.screenHeight - 20, 20);

    g.setClip(this.screenWidth - 40, this.screenHeight - 20, 
      40, 20);
    g.drawImage(this.menuImage, this.screenWidth - 40, this.screenHeight - 20, 
      20);

    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    // The ribbon stays until handleMapKey sees a fire or soft key press.
    if ((this.showingNpcInfo) && (this.selectedNpc != null)) {
      drawRibbon(g, 0, this.screenHeight - 50, this.screenWidth);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(255);
      g.drawString(this.selectedNpc.name, (this.screenWidth >> 1) - 28, this.screenHeight - 20, 36);
      g.setColor(16711680);
      // NPC positions are shown in tiles, the pixel position divided by 16, the same as the player's
      // coordinates at the top left.
      g.drawString("x:" + (this.selectedNpc.x >> 4) + "  y:" + (this.selectedNpc.y >> 4), (this.screenWidth >> 1) - 33, this.screenHeight - 5, 36);
    }
  }

  /**
   * Draws value as up to two digits from numbersImage, a strip of 6-pixel-wide digits, with the
   * tens digit at x and the units 7 pixels to its right.
   */
  public final void drawNumber(Graphics g, int value, int x, int y) {
    if (guardKey11 != SplashScreen.keys[11]) return;

    // Example: for 37 the tens clip shows the strip shifted left 18 pixels (digit 3), and the
    // units clip shifts it 42 pixels (digit 7). Values under 10 show only the units digit.
    if (value >= 10) {
      g.setClip(x, y, 6, 8);
      g.drawImage(this.numbersImage, x - 
        6 * (value / 10), y, 20);
    }

    g.setClip(x + 7, y, 6, 8);
    g.drawImage(this.numbersImage, x + 7 - 
      6 * (value % 10), y, 20);
  }

  /**
   * Shows one page of the current dialogue line over the map: up to maxChars characters on the
   * first row and maxChars - 2 on the second, with an arrow at the right.
   */
  private void drawDialog(Graphics g)
  {
    if (guardKey13 != SplashScreen.keys[13]) return;

    drawRibbon(g, 0, this.screenHeight - 50, this.screenWidth);
    int length = this.selectedNpc.dialogue[this.textLine].length();
    int start = this.textOffset;
  
    // Example: maxChars 19, a line of 50 characters and textOffset 0 give 19 characters here, then
    // 17 on the second row, starting at 19.
    int count = length - start > this.maxChars ? this.maxChars : length - start;
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(0);
    g.drawSubstring(this.selectedNpc.dialogue[this.textLine], start, count, 10, 
      this.screenHeight - 26, 36);

    // The second row is two characters shorter, which leaves room for the arrow.
    if (start + count < length) {
      start = this.textOffset + this.maxChars;
      count = length - start > this.maxChars - 2 ? this.maxChars - 2 : length - start;
      g.drawSubstring(this.selectedNpc.dialogue[this.textLine], start, count, 10, 
        this.screenHeight - 5, 36);
    }

    if (this.textLine >= 0) {
      // The arrow is anchored bottom right (40). Fire, select, down and left soft shift it 14
      // pixels right, to the pressed look of buttonImage.
      int arrowX = this.screenWidth - 24;
      g.setClip(arrowX, this.screenHeight - 15, 14, 8);
      arrowX += 14;
      switch (this.keyState) {
      case downKeyBit:
      case key8Bit:
      case key5Bit:
      case selectKeyBit:
      case leftSoftKeyBit:
        arrowX += 14;
        break;
      case rightSoftKeyBit:
        return;
      default:
        break;
      }

      g.drawImage(this.buttonImage, arrowX, this.screenHeight - 
        7, 40);
    }
  }

  /**
   * Trade popup above the selected merchant, over the map. Its four rows are picked by
   * handleTradeMenuKey: talk, buy, sell, leave.
   */
  private void drawTradeMenu(Graphics g)
  {
    if (guardKey10 != SplashScreen.keys[10]) return;
    drawMap(g);

    // Placed relative to the merchant's screen position, so the popup follows where the merchant
    // stands on the map.
    int x = this.selectedNpc.x + this.map.offsetX + 5;
    int y = this.selectedNpc.y + this.map.offsetY - 23;
    g.setClip(x - 8, y - 61, 35, 84);
    g.drawImage(this.back0Image, x - 8, y - 61, 20);
    g.drawImage(this.saleBack2Image, x, y - 55, 20);
    // Rows are 18 pixels apart; clipping saleBack1 to the cursor's row highlights it.
    g.setClip(x, y - 55 + 18 * this.cursor, 23, 18);
    g.drawImage(this.saleBack1Image, x, y - 55, 20);
    g.setClip(0, this.screenHeight - 20, 40, 20);
    g.drawImage(this.confirmImage, 7, this.screenHeight - 
      20, 20);

    g.setClip(this.screenWidth - 40, this.screenHeight - 
      20, 40, 20);

    g.drawImage(this.backImage, this.screenWidth - 40, 
      this.screenHeight - 20, 20);
  }

  /**
   * Buy screen: either the merchant's goods list with the details of the highlighted item, or,
   * while the quantity box is open, the box with quantity, total price and weight.
   */
  private void drawTradeBuy(Graphics g)
  {
    if (guardKey9 != SplashScreen.keys[9]) return;

    int boxX = 18;
    int boxY = 80;

    if (this.amountBoxOpen) {
      // The box has 8 by 5 cells of 16 pixels, a 128 by 80 fill.
      drawBox(g, boxX - 10, boxY - 10, 8, 5, 9626763);
      boxX += 7;
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      g.drawString("买进", boxX + 30, boxY - 7, 20);

      g.setColor(255);
      g.drawString("数量:" + this.quantity, boxX - 11, boxY + 10, 20);
      // Red (0xFF0000) marks a total price above the player's money. handleTradeKey refuses such a
      // purchase.
      if (this.quantity * goodsPrice(this.selectedGoods) > this.player.money) g.setColor(16711680);

      g.drawString("价格:" + this.quantity * 
        goodsPrice(this.selectedGoods) + "/" + this.player.money, boxX - 
        11, boxY + 28, 20);

      // Kind 4 merchants sell ships and show no weight row. handleTradeKey checks no weight for
      // category 4.
      if (this.selectedNpc.kind != 4) {
        // Red marks a load heavier than the free capacity (capacity - cargoWeight).
        if (this.quantity * this.selectedGoods.weight + this.player.cargoWeight > this.player.capacity)
          g.setColor(16711680);
        else {
          g.setColor(255);
        }
        g.drawString("重量:" + this.quantity * this.selectedGoods.weight + "/" + (
          this.player.capacity - this.player.cargoWeight), boxX - 
          11, boxY + 48, 20);
      }
    }
    else
    {
      g.drawImage(this.backgroundImage, 0, 0, 20);
      g.setColor(16777215);
      g.drawLine(14, this.screenHeight - 46, this.screenWidth - 
        14, this.screenHeight - 46);

      // Walks the merchant's goods list like drawNpcList: rows that scrolled out are skipped, and
      // the loop ends once the view is full and past the cursor.
      Item item = this.selectedNpc.goodsHead;
      int top = 8;
      int index = -1;

      Image cellImage;
      int cellWidth;
      int cellHeight;
      int rows;

      // Ships use 27 by 22 cells and five rows; other goods use 18 by 18 cells and six rows, with
      // 4 pixels between rows.
      if (this.selectedNpc.kind == 4) {
        cellImage = this.shipButtonImage;
        cellWidth = 27;
        cellHeight = 22;
        rows = 5;
      } else {
        cellImage = this.resButtonImage;
        cellWidth = 18;
        cellHeight = 18;
        rows = 6;
      }

      // Example: ship cells and cursor 6 shift top up 2 * 26 pixels, and the two skipped rows add
      // that back, so entry 2 is drawn as the first row.
      if (this.cursor > rows - 1) top -= (this.cursor - rows + 1) * (cellHeight + 4);

      while (item != null) {
        top += cellHeight + 4;
        ++index;
        if (index < this.cursor - rows + 1) {
          item = item.next;
        }
        else {
          if ((index > rows - 1) && (index > this.cursor))
            break;
          int left;
          if (this.cursor == index) {
            // The purchase in handleTradeKey uses this assignment, so the quantity box opens for
            // the item drawn here.
            this.selectedGoods = item;
            left = 35;
            g.setClip(left, top, cellWidth, cellHeight);
            // The cell image holds two cellWidth-wide frames. Shifting it left by cellWidth shows
            // the second, used for the highlight.
            g.drawImage(cellImage, left - cellWidth, top, 20);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);

            g.setColor(16777215);
            g.drawImage(this.backImage, this.screenWidth - 
              42, this.screenHeight - 27, 20);

            g.drawRect(59, this.screenHeight - 35, cellWidth, cellHeight);
            g.drawImage(this.selectedGoods.image, 60, this.screenHeight - 34, 
              20);

            g.setColor(65280);
            g.drawString("价格:" + 
              goodsPrice(item), 87, this.screenHeight - 44, 20);

            g.drawString("重量:" + item.weight, 87, this.screenHeight - 25, 20);
          }
          else {
            left = 41;
            g.setClip(left, top, cellWidth, cellHeight);
            g.drawImage(cellImage, left, top, 20);
          }
          g.drawImage(item.image, left + 1, top + 1, 20);

          g.setClip(0, 0, this.screenWidth, this.screenHeight);
          g.setColor(255);
          g.drawString(item.name, left + cellWidth + 3, top, 20);

          item = item.next;
        }
      }

      int arrowX = 142;
      int arrowY = 143;
      if (this.cursor == 0) g.setClip(arrowX, arrowY + 8, 14, 8);
      else if (this.cursor == this.selectedNpc.goodsCount - 1) { g.setClip(arrowX, arrowY, 14, 8); }
      else {
        g.setClip(arrowX, arrowY, 14, 16);
      }
      switch (this.keyState) {
      case upKeyBit:
      case key2Bit:
        if (this.cursor == 0) break;
        g.setClip(arrowX, arrowY, 14, 8); break;
 
      case downKeyBit:
      case key8Bit:

        if (this.cursor == this.selectedNpc.goodsCount - 1) break;
        g.setClip(arrowX, arrowY + 8, 14, 8);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Example: a category at 120 percent and a base price of 50 give 120 * 50 / 100 = 60. Integer
   * division drops fractions.
   */
  private final int goodsPrice(Item item) {
    if (guardKey12 != SplashScreen.keys[12]) return 0;
    // current market percentage for the goods category applied to its base price
    return this.prices[item.category] * item.basePrice / 100;
  }

  /**
   * Notice after a purchase. Left soft, select or right soft returns to the buy list.
   */
  private void drawBuyDone(Graphics g) {
    if (guardKey8 != SplashScreen.keys[8]) return;
    g.setClip(this.screenWidth / 2 - 21, this.screenHeight / 2 - 17, 42, 34);
    g.drawImage(this.finishBuyImage, this.screenWidth / 2 - 21, this.screenHeight / 2 - 17, 20);
    if (((this.keyState & this.leftSoftKeyBit) != 0) || ((this.keyState & this.selectKeyBit) != 0) || ((this.keyState & this.rightSoftKeyBit) != 0)) {
      this.scene = 13;
    }
  }

  /**
   * Notice after a sale. It returns to scene 14, the only scene where handleGoodsKey sells.
   */
  private void drawSellDone(Graphics g) {
    if (guardKey8 != SplashScreen.keys[8]) return;
    g.setClip(this.screenWidth / 2 - 21, this.screenHeight / 2 - 17, 42, 34);
    g.drawImage(this.finishSaleImage, this.screenWidth / 2 - 21, this.screenHeight / 2 - 17, 20);
    // Only the left soft key or the select key closes the sale notice.
    if (((this.keyState & this.leftSoftKeyBit) != 0) || ((this.keyState & this.selectKeyBit) != 0)) {
      this.scene = 14;
    }
  }

  /**
   * Grid of the player's goods: the sell screen (14), and the cargo (17) and ship (21) lists of
   * the game menu. The quantity box shows only while selling.
   */
  private void drawTradeSell(Graphics g)
  {
    if (guardKey8 != SplashScreen.keys[8]) return;

    int boxX = 38;
    int boxY = 80;

    if (this.amountBoxOpen) {
      // Same 8 by 5 cell box as the buy screen, in its own fill colour.
      drawBox(g, boxX - 10, boxY - 10, 8, 5, 15789789);
      boxX += 8;
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      g.drawString("卖出", boxX + 30, boxY - 7, 20);

      g.setColor(255);
      g.drawString("数量:" + this.quantity + " /" + this.selectedGoods.stock, boxX - 6, boxY + 10, 20);
      g.setColor(255);
      g.drawString("卖价:" + this.quantity * goodsPrice(this.selectedGoods), boxX - 6, boxY + 28, 20);

      if (this.selectedNpc.kind == 4) {
        if (this.quantity * this.selectedGoods.weight + this.player.cargoWeight > this.player.capacity)
          g.setColor(16711680);
        else {
          g.setColor(255);
        }
        g.drawString("重量:" + this.quantity * this.selectedGoods.weight + "/" + (
          this.player.capacity - this.player.cargoWeight), boxX - 6, boxY + 48, 20);
      }
      return;
    }

    g.drawImage(this.backgroundImage, 0, 0, 20);
    g.setColor(16777215);
    g.drawLine(14, this.screenHeight - 46, this.screenWidth - 
      14, this.screenHeight - 46);

    int top = 8;
    int left = 33;
    int index = -1;
    int cellWidth = 0;
    int cellHeight = 0;
    int rows = 0;
    int columns = 0;
    Image cellImage = null;
    Item item = null;

    // Scene 14 shows ships to a kind 4 merchant and cargo to the others. Ships use 2 columns of 27
    // by 22 cells in 5 rows, and cargo uses 4 columns of 18 by 18 cells in 6 rows.
    if (this.scene == 14) {
      if (this.selectedNpc.kind == 4) {
        item = this.player.shipHead;
        cellImage = this.shipButtonImage;
        cellWidth = 27;
        cellHeight = 22;
        rows = 5;
        columns = 2;
      } else {
        item = this.player.cargoHead;
        cellImage = this.resButtonImage;
        cellWidth = 18;
        cellHeight = 18;
        rows = 6;
        columns = 4;
      }
    } else if (this.scene == 17) {
      item = this.player.cargoHead;
      cellImage = this.resButtonImage;
      cellWidth = 18;
      cellHeight = 18;
      rows = 6;
      columns = 4;
    } else if (this.scene == 21) {
      item = this.player.shipHead;
      cellImage = this.shipButtonImage;
      cellWidth = 27;
      cellHeight = 22;
      rows = 5;
      columns = 2;
    }

    // Cleared first, so cells past the end of the list leave selectedGoods null. handleGoodsKey
    // then opens no quantity box.
    this.selectedGoods = null;
    if (item == null) {
      g.drawString("此栏目前暂无", this.screenWidth / 2 - 3 * this.font.charWidth('啊'), 
        this.screenHeight / 2 - this.font.charWidth('啊'), 20);
      g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
      return;
    }

    // The cursor counts cells row by row, so its row is cursor / columns. Example: cargo with
    // cursor 27 is on row 6; the first row (4 cells) is skipped, and the next row lands at y 30,
    // where the unscrolled first row would be.
    if (this.cursor / columns > rows - 1) top -= (this.cursor / columns - rows + 1) * (cellHeight + 4);

    int drawn = 0;
    // Always draws rows * columns cells. Cells beyond the end of the list show an empty frame,
    // because item stays null.
    while (drawn < rows * columns) {
      ++index;
      if (index % columns == 0) {
        left = 30;
        top += cellHeight + 4;
      } else {
        left += cellWidth + 4;
      }
      // skip the rows scrolled above the visible grid
      if (index < (this.cursor / columns - rows + 1) * columns) {
        item = item.next;
        continue;
      }
      // The selected cell shows its second frame and fills the detail area with the item's
      // picture, name and stock.
      if (this.cursor == index) {
        this.selectedGoods = item;
        g.setClip(left, top, cellWidth, cellHeight);
        g.drawImage(cellImage, left - cellWidth, top, 20);
        if (item != null) {
          g.drawImage(item.image, left + 1, top + 1, 20);
          g.setColor(16777215);
          g.setClip(0, 0, this.screenWidth, this.screenHeight);
          g.drawRect(60, this.screenHeight - 35, cellWidth, cellHeight);
          g.drawImage(this.selectedGoods.image, 61, this.screenHeight - 34, 20);
          g.setColor(65280);
          g.drawString(item.name, 95, this.screenHeight - 3 * this.font.charWidth('啊'), 20);
          g.drawString("数量： " + item.stock, 95, 
            this.screenHeight - 2 * this.font.charWidth('啊'), 20);
          g.drawImage(this.backImage, this.screenWidth - 42, this.screenHeight - 27, 20);
        }
      } else {
        g.setClip(left, top, cellWidth, cellHeight);
        g.drawImage(cellImage, left, top, 20);
        if (item != null) {
          g.drawImage(item.image, left + 1, top + 1, 20);
        }
      }
      ++drawn;
      if (item != null) {
        item = item.next;
      }
    }

    int arrowX = 142;
    int arrowY = 143;
    // The arrows use the count of the list shown: the ships in two columns, else the cargo.
    int count = columns == 2 ? this.player.shipCount : this.player.cargoCount;
    if (this.cursor == 0) g.setClip(arrowX, arrowY + 8, 14, 8);
    else if (this.cursor >= count - 1) { g.setClip(arrowX, arrowY, 14, 8); }
    else {
      g.setClip(arrowX, arrowY, 14, 16);
    }
    g.drawImage(this.buttonImage, arrowX, arrowY, 20);
    switch (this.keyState) {
    case upKeyBit:
    case key2Bit:
      if (this.cursor == 0) break;
      g.setClip(arrowX, arrowY, 14, 8);
      g.drawImage(this.buttonImage, arrowX - 14, arrowY, 20);
      break;
    case downKeyBit:
    case key8Bit:
      if (this.cursor == count - 1) break;
      g.setClip(arrowX, arrowY + 8, 14, 8);
      g.drawImage(this.buttonImage, arrowX - 14, arrowY, 20);
      break;
    default:
      break;
    }
  }

  /**
   * Moves the loading ship along the line in steps until progressDone passes progressTotal,
   * drawing and flushing each step itself. It blocks the caller while it runs.
   */
  private void animateLoading()
  {
    if (guardKey12 != SplashScreen.keys[12]) return;
    this.backGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    // The step is fixed when the call begins: gaps over 50 advance 10 pixels per pass, smaller
    // ones 4.
    int step = this.progressTotal - this.progressDone > 50 ? 10 : 4;

    // progressDone keeps its value between calls, so each call animates only the stretch added
    // since. Example: done 4 and total 10 run passes at 4 and 8 and end with done 12.
    while (this.progressDone <= this.progressTotal) {
      this.backGraphics.setColor(0);
      this.backGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight + 4);
      this.backGraphics.drawImage(this.loadingLineImage, (this.screenWidth >> 1) - 64, this.screenHeight - 21, 20);

      // The ship is anchored bottom centre (33) and sits progressDone pixels right of the line's
      // start.
      this.backGraphics.drawImage(this.loadingShipImage, (this.screenWidth >> 1) - 64 + this.progressDone, this.screenHeight - 18, 33);

      repaint();
      serviceRepaints();
      this.progressDone += step;
      try {
        Thread.sleep(10L);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  /**
   * Draws a frame from pieces of boxImage around columns by rows cells of 16 pixels and fills the
   * inside with color. The corners are not drawn.
   */
  public void drawBox(Graphics g, int x, int y, int columns, int rows, int color)
  {
    if (guardKey10 != SplashScreen.keys[10]) return;
    int pieceX = x + 5;
    int bottomY = y + 5 + (rows << 4);

    // Top edges come from the 16 by 5 strip at (5, 0) of boxImage, bottom edges from the strip at
    // (5, 21).
    for (int k = 0; k < columns; ++k) {
      g.setClip(pieceX, y, 16, 5);
      g.drawImage(this.boxImage, pieceX - 5, y, 20);
      g.setClip(pieceX, bottomY, 16, 5);
      g.drawImage(this.boxImage, pieceX - 5, bottomY - 21, 20);
      pieceX += 16;
    }

    int rightX = x + 5 + (columns << 4);
    int pieceY = y + 5;

    // Left edges come from the 5 by 16 strip at (0, 5), right edges from the strip at (21, 5).
    for (int n = 0; n < rows; ++n) {
      g.setClip(x, pieceY, 5, 16);
      g.drawImage(this.boxImage, x, pieceY - 5, 20);
      g.setClip(rightX, pieceY, 5, 16);
      g.drawImage(this.boxImage, rightX - 21, pieceY - 5, 20);
      pieceY += 16;
    }
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    g.setColor(color);
    // Example: 8 columns and 5 rows fill 128 by 80 pixels, starting 5 pixels inside the frame.
    g.fillRect(x + 5, y + 5, columns << 4, rows << 4);
  }

  /**
   * Builds a 50-pixel-high ribbon as wide as width from talkBackImage: a 24-pixel left end,
   * 16-pixel middle slices and a 24-pixel right end.
   */
  public void drawRibbon(Graphics g, int x, int y, int width) {
    if (guardKey11 != SplashScreen.keys[11]) return;
    int startX = x;
    // Each piece is drawn in two 25-pixel halves. The lower half shows image rows 18 to 42, so the
    // ribbon is taller than the image.
    g.setClip(x, y, 24, 25);
    g.drawImage(this.talkBackImage, x, y, 20);
    g.setClip(x, y + 25, 24, 25);
    g.drawImage(this.talkBackImage, x, y + 7, 20);

    // The loop compares x with width alone, which matches the callers that start at x 0.
    for (x += 24; x < width - 24; x += 16) {
      g.setClip(x, y, 16, 25);
      g.drawImage(this.talkBackImage, x - 24, y, 20);
      g.setClip(x, y + 25, 16, 25);
      g.drawImage(this.talkBackImage, x - 24, y + 7, 20);
    }

    // The right end comes from image column 40 on, since the image is drawn 64 pixels left of the
    // screen edge and the clip starts 24 pixels left of it.
    g.setClip(startX + width - 24, y, 24, 25);
    g.drawImage(this.talkBackImage, startX + width - 64, y, 20);
    g.setClip(startX + width - 24, y + 25, 24, 25);
    g.drawImage(this.talkBackImage, startX + width - 64, y + 7, 20);
  }

  /**
   * Frame loop of the game thread: sleep, update, draw into the back buffer, then show it with
   * repaint and serviceRepaints.
   */
  public void run() {
    if (guardKey11 != SplashScreen.keys[11]) return;
    // The loop runs until the main menu's exit entry sets exiting to true, and then it releases
    // the player and ends the application.
    this.exiting = false;
    while (!this.exiting) {
      try {
        // frameDelay starts at 0, so the first frame runs without waiting. paintScene then sets it
        // for each following frame.
        Thread.sleep(this.frameDelay);
      }
      catch (InterruptedException e) {
      }
      this.frameStart = System.currentTimeMillis();
      // The player is told to play on every frame while musicOn holds, and to rewind on every
      // frame while it does not.
      if (musicOn) {
        this.midiPlayer.play();
      }
      else {
        this.midiPlayer.rewind();
      }
      // Updating comes before drawing, so scene switches made by key events and updates show in
      // the same frame.
      updateScene();
      paintScene(this.backGraphics);
      repaint();
      serviceRepaints();
      ++this.frameCounter;
    }
    exitGame();
  }

  /**
   * Once per frame: resets state after a scene switch, repeats held direction keys in the list
   * scenes, and runs map movement or a new game.
   */
  private void updateScene()
  {
    if (guardKey9 != SplashScreen.keys[9]) return;

    // Zeroing keyState stops a key still held from the previous scene from acting in the new one.
    if (this.scene != this.lastScene) {
      this.keyState = 0;
      this.frameCounter = 0;
      if (this.scene == 2)
        this.cursor = 5;
      else {
        this.cursor = 0;
      }
      this.lastScene = this.scene;
    }

    // keyHeldFrames counts how many frames a key has been held. It drops back to zero as soon as no
    // key bit is set.
    if (this.keyState == 0)
      this.keyHeldFrames = 0;
    else {
      this.keyHeldFrames += 1;
    }
    // a key held for more than six frames repeats
    if (this.keyHeldFrames > 6) {
      // From the seventh frame a key is held, about half a second, the handlers get the direction
      // again on each frame, as if it were pressed repeatedly.
      int action = currentDirection();
      if (action != 0)
        switch (this.scene) {
        case 13:
          handleTradeKey(action);
          break;
        case 14:
          handleGoodsKey(action);
          break;
        case 18:
          // The NPC list repeats only on even frames, at half the rate of the other lists.
          if ((this.frameCounter & 0x1) == 0)
            handleNpcKey(action);
          break;
        default:
          break;
        }
    }
    // Scene 20 is set by the main menu. newGame switches away from it, so it runs once.
    switch (this.scene) {
    case 3:
      updatePlayer();
      break;
    case 20:
      newGame();
      break;
    default:
      break;
    }
  }

  /**
   * Starts a fresh game: a new player and map, the home area with NPC 1, 5000 money and 1000
   * capacity, then the map scene.
   */
  private void newGame() {
    if (guardKey9 != SplashScreen.keys[9]) return;
    // Scene 19 has no case in paintScene, so only animateLoading draws while the area loads.
    this.scene = 19;
    this.progressDone = 0;
    this.progressTotal = 0;

    this.questStage = 0;
    animateLoading();

    // Frees the main menu images for the game. loadImages loads them again when the game returns
    // to the menu.
    this.menuBackImage = null;
    this.optionChar1Image = null;
    this.optionChar2Image = null;
    this.optionChainImage = null;
    this.player = new Unit(0);
    this.player.setSpeed(5);
    this.map = new TileMap();
    // The player starts facing up (3) at the bottom middle of the screen.
    enterArea(1, this.screenWidth >> 1, this.screenHeight - 32, 3, 1, 1);

    // Money and capacity are set after enterArea, which moves and turns the player but does not
    // touch them.
    this.player.money = 5000;
    this.player.capacity = 1000;
    this.scene = 3;
  }

  /**
   * Map update for one frame: rolls market prices when due, moves the player one step for a single
   * held direction, and handles the cell the player lands on.
   */
  private void updatePlayer() {
    if (guardKey9 != SplashScreen.keys[9]) return;
    if (this.priceTimer <= 0) {
      // Every 1500 to 2499 frames on the map, all category prices are redrawn between 50 and 149
      // percent. The first call rolls them right away, because priceTimer starts at 0.
      this.priceTimer = randomInt(1500, 2500);
      for (int i = 0; i < this.prices.length; ++i)
        this.prices[i] = randomInt(50, 150);
    }
    else {
      --this.priceTimer;
    }
    // keyState is compared for equality, so two keys held together move nothing.
    switch (this.keyState) {
    case upKeyBit:
    case key2Bit:
      this.player.facing = 3;
      this.player.y -= this.player.speed;

      this.direction = 0;
      // A step that collides is undone. Otherwise the view scrolls only while it has at least one
      // step left before the top edge and the player is in the upper half of the screen. Example:
      // with speed 5 and offsetY -3 nothing scrolls, so the offset never goes above 0.
      if (collides()) {
        this.player.y += this.player.speed;
      }
      else if ((this.map.offsetY <= -this.player.speed) && 
        (this.player.y + this.map.offsetY <= this.screenHeight >> 1)) {
        this.map.offsetY += this.player.speed;
      }
      break;

    case downKeyBit:
    case key8Bit:

      this.player.facing = 0;
      this.player.y += this.player.speed;

      this.direction = 1;
      // Scrolls down only while -offsetY + speed stays within mapHeight - screenHeight. Example: a
      // 640-pixel map on a 320-pixel screen stops at offsetY -320, where the map's bottom meets
      // the screen's bottom.
      if (collides()) {
        this.player.y -= this.player.speed;
      }
      else if ((this.player.speed - this.map.offsetY <= this.map.mapHeight - 
        this.screenHeight) && 
        (this.player.y + this.map.offsetY >= this.screenHeight >> 1)) {
        this.map.offsetY -= this.player.speed;
      }
      break;

    case leftKeyBit:
    case key4Bit:
      this.direction = 2;
      this.player.facing = 1;
      this.player.x -= this.player.speed;

      if (collides()) {
        this.player.x += this.player.speed;
      }
      else if ((this.map.offsetX <= -this.player.speed) && 
        (this.player.x + this.map.offsetX <= this.screenWidth >> 1)) {
        this.map.offsetX += this.player.speed;
      }
      break;

    case rightKeyBit:
    case key6Bit:
      this.direction = 3;
      this.player.facing = 2;
      this.player.x += this.player.speed;

      if (collides()) {
        this.player.x -= this.player.speed;
      }
      else if ((this.player.speed - this.map.offsetX < this.map.mapWidth - 
        this.screenWidth) && 
        (this.player.x + this.map.offsetX >= this.screenWidth >> 1)) {
        this.map.offsetX -= this.player.speed;
      }
      break;

    default:
      break;
    }
    // Only cells whose tile value is 0 can change area or switch between ship and foot.
    if (this.map.tiles[(this.player.y >> 4)][(this.player.x >> 4)] != 0) return;
    // tile column in the high half, tile row in the low half
    int tile = this.player.x >> 4 << 16 | this.player.y >> 4;

    // Example: a player at (40, 100) stands in column 2, row 6, so tile = 2 << 16 | 6 = 131078,
    // and that value is matched in the cases below.
    switch (this.map.mapId) {
    case 1:
      switch (tile) {
      case 458771:
        enterArea(3, 144, 384, 2, 4, 13);
        break;
      default:
        break;
      }

      break;
    case 2:
      switch (tile) {
      case 458771:
        enterArea(3, 144, 384, 2, 4, 13);
        break;
      default:
        break;
      }

      break;
    case 3:
      switch (tile) {
      case 458775:
        enterArea(1, this.screenWidth >> 1, this.screenHeight - 32, 3, 1, 1);
        break;
      case 1048577:
        enterArea(5, 376, 612, 3, 0, 0);
        break;
      default:
        break;
      }

      break;
    case 4:
      switch (tile) {
      case 1048593:
      case 1048594:
        enterArea(2, this.screenWidth >> 1, this.screenHeight - 32, 3, 3, 3);
        break;
      case 1769523:
        enterArea(5, 72, 40, 0, 0, 0);
        break;
      default:
        break;
      }

      break;
    case 5:
      switch (tile) {
      case 196619:
      case 262155:
      case 327691:
        // At these harbour cells a walker with a ship boards it and is moved onto the water. A
        // ship is turned back into a walker and moved ashore.
        if (this.player.kind == 0) {
          if (this.player.shipCount < 1) {
            this.scene = 26;
            this.message = "没有船只不能出海";
            this.player.setPosition(72, 168);
            this.keyState = 0;
            // Returns so the end of the method does not replace scene 26 with the map. The walker
            // is pushed back from the harbour cell.
            return;
          }
          this.player.setShip();
          this.player.setPosition(72, 200);
          break;
        }

        this.player.setHero();
        this.player.setPosition(72, 168);
        break;
      case 262145:
        enterArea(4, 440, 808, 3, 14, 25);
        break;
      case 1441822:
      case 1507358:
        if (this.player.kind == 0) {
          if (this.player.shipCount < 1) {
            this.scene = 26;
            this.message = "没有船只不能出海";
            this.player.setPosition(368, 504);
            this.keyState = 0;
            return;
          }
          this.player.setShip();
          this.player.setPosition(368, 472);
          break;
        }

        this.player.setHero();
        this.player.setPosition(368, 504);
        break;
      case 1507367:
        enterArea(3, 264, 44, 0, 4, 13);
        break;
      case 2097163:
      case 2162699:
        if (this.player.kind == 0) {
          if (this.player.shipCount < 1) {
            this.scene = 26;
            this.message = "没有船只不能出海";
            this.player.setPosition(528, 168);
            this.keyState = 0;
            return;
          }
          this.player.setShip();
          this.player.setPosition(528, 200);
          break;
        }

        this.player.setHero();
        this.player.setPosition(528, 168);
        break;
      case 2228225:
        enterArea(6, 72, 392, 3, 2, 2);
        break;
      default:
        break;
      }

      break;
    case 6:
      switch (tile) {
      case 262169:
        enterArea(5, 552, 40, 0, 0, 0);
        break;
      default:
        break;
      }

      break;
    default:
      break;
    }

    // enterArea leaves scene 19 behind, so the map scene has to be set again after any area
    // change.
    this.scene = 3;
  }

  /**
   * Loads map mapId, places the player at (x, y) facing facing, centres the view, and creates NPCs
   * firstNpc to lastNpc, advancing the loading bar after each stage. A firstNpc of 0 means the
   * area has no NPCs.
   */
  public void enterArea(int mapId, int x, int y, int facing, int firstNpc, int lastNpc)
  {
    if (guardKey13 != SplashScreen.keys[13]) return;
    this.showingNpcInfo = false;
    this.scene = 19;
    this.progressDone = 0;
    this.progressTotal = 0;
    animateLoading();

    // Splits about 128 pixels of bar into lastNpc - firstNpc + 3 steps. Example: NPCs 4 to 13 give
    // 128 / 12 = 10, so the bar reaches 10 after the map, 20 after placement and 120 after ten
    // NPCs.
    int step = 128 / (lastNpc - firstNpc + 3);
    this.map.loadMap(mapId);

    this.progressTotal += step;
    animateLoading();
    this.player.setPosition(x, y);
    this.player.facing = facing;
    // The view is centred after the player is placed, since it uses the new position.
    this.map.centerView(this.player.x, this.player.y, this.screenWidth, this.screenHeight);

    // The previous area's merchants are released before this area's are added.
    clearNpcs();

    this.progressTotal += step;
    animateLoading();
    this.npcCount = 0;

    // Example: for area 5 the step is 128 / 3 = 42, and the bar stops at 84 with no NPCs.
    if (firstNpc == 0) {
      System.gc();
      return;
    }
    // addNpc puts each new NPC at the front, so the list ends up ordered from lastNpc down to
    // firstNpc.
    for (int j = firstNpc; j <= lastNpc; ++j) {
      addNpc(j);
      ++this.npcCount;
      this.progressTotal += step;
      animateLoading();
    }
    System.gc();
  }

  /**
   * Tells whether the player's current position is blocked by the map's edge, an NPC, or a tile
   * the player cannot enter on foot or by ship.
   */
  private boolean collides()
  {
    if (guardKey12 != SplashScreen.keys[12]) return false;
    // The edges keep 6 pixels on either side and 20 pixels at the top, and block any y at or past
    // mapHeight.
    if ((this.player.x <= 6) || (this.player.x >= this.map.mapWidth - 6) || (this.player.y <= 20) || (this.player.y >= this.map.mapHeight))
    {
      return true;
    }
    for (Merchant merchant = this.npcList; merchant != null; merchant = merchant.next) {
      // Example: an NPC at y 200 blocks a player whose x is within 11 pixels of its own and whose
      // y lies from 173 to 209.
      if ((merchant.x - this.player.x < 12) && (this.player.x - merchant.x < 12) && (merchant.y - this.player.y < 28) && (this.player.y - merchant.y < 10))
      {
        return true;
      }
    }

    if (this.player.kind == 0) {
      // on foot both side points must stand on walkable tiles
      if ((this.map.tiles[(this.player.y >> 4)][(this.player.x - 4 >> 4)] <= this.map.walkableLimit) && 
        (this.map.tiles[(this.player.y >> 4)][(this.player.x + 4 >> 4)] <= this.map.walkableLimit)) {
        return false;
      }
      return true;
    }

    // at sea only water tiles can be sailed
    switch (this.map.tiles[(this.player.y >> 4)][(this.player.x >> 4)]) {
    case 0:
    case 113:
    case 216:
    case 224:
    case 232:
      return false;
    default:
      return true;
    }
  }

  /**
   * Records the key's bit in keyState for the frame loop and passes the key's action to the
   * handler of the current scene.
   */
  public void keyPressed(int keyCode)
  {
    if (guardKey9 != SplashScreen.keys[9]) return;
    int action = getGameAction(keyCode);
    int bit = keyToMask(keyCode);
    // The bit is set before the handler runs, so a scene switch made there still sees the key held
    // until updateScene clears keyState.
    this.keyState |= bit;

    switch (this.scene) {
    case 2:
      handleMainMenu(action);
      break;
    case 3:
      handleMapKey(action);
      break;
    case 4:
    case 5:
    case 23:
      if (action == this.rightSoftAction)
        this.scene = 2;
      break;
    case 7:
      handleDialogKey(action);
      break;
    case 8:
      // Scene 8 needs two fire presses before returning to the map.
      if ((action == 8) && (this.menuConfirmed)) {
        this.scene = 3;
      }
      else
      {
        if (action == 8)
          this.menuConfirmed = true; 
      }
      break;
    case 9:
      handleMenuKey(action);
      break;
    case 10:
      handleSystemKey(action);
      break;
    case 11:
      // Fire or left soft toggles musicOn, and the frame loop plays or rewinds the music on the
      // next frame.
      if (action == this.rightSoftAction) {
        this.scene = 2;
      }
      else if ((action == 8) || (action == this.leftSoftAction)) musicOn = !musicOn;
      break;
    case 12:
      handleTradeMenuKey(action);
      break;
    case 13:
      handleTradeKey(action);
      break;
    case 14:
    case 17:
    case 21:
      handleGoodsKey(action);
      break;
    case 15:
    case 16:
      if ((action == 8) || (action == this.rightSoftAction))
        this.scene = 3;
      break;
    case 18:
      handleNpcKey(action);
      break;
    case 22:
      handleSaveKey(action);
      break;
    default:
      break;
    }
  }

  /**
   * Main menu. The cursor counts entries from the bottom, so up raises it and down lowers it, from
   * 0 to 5. Fire runs the entry.
   */
  private void handleMainMenu(int action)
  {
    if (guardKey10 != SplashScreen.keys[10]) return;
    switch (action) {
    // Action 1 is up and 6 is down, as returned by getGameAction.
    case 1:
      if (this.cursor < 5) ++this.cursor; break;
   
    case 6:

      if (this.cursor > 0) --this.cursor; break;
    
    case 8:
      switch (this.cursor) {
      case 0:
        this.exiting = true;
        break;
      case 1:
        this.scene = 23;
        break;
      case 2:
        this.scene = 4;
        break;
      case 3:
        this.scene = 11;
        break;
      case 4:
        this.scene = 20;
        break;
      case 5:
        // Loading needs a save, made in this session or found in the record store. Afterwards the
        // sprite is rebuilt from the saved kind, 0 meaning on foot.
        if (this.saved || RecordStore.listRecordStores() != null) {
          loadGame();
          if (this.player.kind == 0) {
            this.player.setHero();
          } else {
            this.player.setShip();
          }
          this.scene = 3;
          break;
        }
        this.scene = 5;
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Map input: fire talks to a nearby NPC, left soft opens the game menu, right soft opens the
   * system menu.
   */
  private void handleMapKey(int action) {
    if (guardKey11 != SplashScreen.keys[11]) return;
    // While the NPC info ribbon is shown, fire and the soft keys only close it.
    if (((action == 8) || (action == this.leftSoftAction) || (action == this.rightSoftAction)) && (this.showingNpcInfo)) { this.showingNpcInfo = false; return;
    }
    switch (action) {
    case 8:
      this.selectedNpc = findNpcNearby();
      if (this.selectedNpc != null) this.scene = 7;

      break;
    case leftSoftAction:
      this.scene = 9;
      break;
    case rightSoftAction:
      this.scene = 10;
      break;
    default:
      break;
    }
  }

  /**
   * Game menu: the cursor wraps from 3 to 0 going down and from 0 to 3 going up. Fire or left soft
   * opens stats, cargo list, ship list or quest.
   */
  private void handleMenuKey(int action)
  {
    if (guardKey13 != SplashScreen.keys[13]) return;
    switch (action) {
    case 6:
      if (this.cursor == 3) this.cursor = 0; else
        ++this.cursor; break;
    
    case 1:

      if (this.cursor == 0) this.cursor = 3; else
        --this.cursor; break;
    
    case 8:
    case leftSoftAction:
      switch (this.cursor) {
      case 0:
        this.scene = 15;
        break;
      case 1:
        this.scene = 17;
        break;
      case 2:
        this.scene = 21;
        break;
      case 3:
        this.scene = 16; break;
      default:
        break;
      }

      break;
    case rightSoftAction:
      this.scene = 3;
      break;
    default:
      break;
    }
  }

  /**
   * NPC list of the system menu: the cursor moves from 0 to npcCount - 1 without wrapping. Fire
   * marks the NPC under it for the info ribbon on the map.
   */
  private void handleNpcKey(int action)
  {
    if (guardKey8 != SplashScreen.keys[8]) return;
    switch (action) {
    case 6:
      if (this.cursor < this.npcCount - 1) ++this.cursor; break;
   
    case 1:

      if (this.cursor > 0) --this.cursor; break;
    
    case 8:
    case leftSoftAction:

      this.showingNpcInfo = true;
      // Indexes the list in its stored order, the same order drawNpcList draws.
      this.selectedNpc = npcAt(this.cursor);
      this.scene = 3;
      break;
    case rightSoftAction:
      this.scene = 3;
      break;
    default:
      break;
    }
  }

  /**
   * Save prompt: fire or left soft writes the save and returns to the map. Right soft returns
   * without saving.
   */
  private void handleSaveKey(int action) {
    if (guardKey11 != SplashScreen.keys[11]) return;
    switch (action) {
    case 8:
    case leftSoftAction:
      saveGame();
      System.out.println("随便写啥，");
      this.scene = 3;
      break;
    case rightSoftAction:
      this.scene = 3;
      break;
    default:
      break;
    }
  }

  /**
   * Buy screen input. With the quantity box open it edits quantity and buys; otherwise it moves
   * through the merchant's goods or opens the box.
   */
  private void handleTradeKey(int action)
  {
    if (guardKey12 != SplashScreen.keys[12]) return;
    if (this.amountBoxOpen) {
      switch (action) {
      // Up adds 1, left adds 10, right subtracts 10 and down subtracts 1, always within 0 to 100.
      case 1:
        if (this.quantity < 100) ++this.quantity;
        
        break;
      case 2:
        // Example: 95 plus 10 gives 105, which is clipped to 100.
        if (this.quantity < 100) this.quantity += 10;
        if (this.quantity <= 100) break;
        this.quantity = 100; break;
     
      case 5:
        if (this.quantity <= 0) break;
        this.quantity -= 10;
        if (this.quantity >= 0) break;
        this.quantity = 0; break;
     
      case 6:
        if (this.quantity > 0) --this.quantity; break;
     
      case 8:
      case leftSoftAction:
        // Confirming a quantity of 0 just closes the box.
        if (this.quantity == 0) {
          this.amountBoxOpen = false;
          break;
        }
        // Category 4 is bought without a weight check, matching drawTradeBuy, which hides the
        // weight row for merchant kind 4. Other goods need both enough money and free capacity
        // (capacity - cargoWeight).
        if ((this.selectedGoods.category == 4) && (this.player.money >= goodsPrice(this.selectedGoods) * this.quantity))
        {
          this.player.addItem(this.selectedGoods.category, this.selectedGoods.kind, this.quantity);
          this.player.money -= goodsPrice(this.selectedGoods) * this.quantity;
          this.amountBoxOpen = false;
          this.scene = 24;
          break;
        }if ((this.player.money < goodsPrice(this.selectedGoods) * this.quantity) || (this.player.capacity - this.player.cargoWeight < this.selectedGoods.weight * this.quantity))
          break;
        this.player.addItem(this.selectedGoods.category, this.selectedGoods.kind, this.quantity);
        this.player.money -= goodsPrice(this.selectedGoods) * this.quantity;
        this.amountBoxOpen = false;
        this.scene = 24;
        break;
      case rightSoftAction:
        this.amountBoxOpen = false; break;
      default: }
    }
    else
      switch (action) {
      case 1:
        if (this.cursor > 0) --this.cursor; break;
     
      case 6:
        if (this.cursor < this.selectedNpc.goodsCount - 1) ++this.cursor; break;
      
      case 8:
      case leftSoftAction:

        // The box opens at 0, so confirming at once closes it again with no purchase.
        this.quantity = 0;
        this.amountBoxOpen = true; break;
      case rightSoftAction:
        this.scene = 12;
        break;
      default:
        break;
      }
  }

  /**
   * Input for the goods grids. In scene 14 it also edits the sale quantity and sells. Scenes 17
   * and 21 only browse.
   */
  private void handleGoodsKey(int action)
  {
    if (guardKey13 != SplashScreen.keys[13]) return;
    // The number of grid columns and the number of entries for the list being shown. They must
    // match the columns drawTradeSell uses for the same scene.
    int columns = 4;
    int count = 24;
    switch (this.scene) {
    case 14:
      columns = this.selectedNpc.kind == 4 ? 2 : 4;

      count = this.selectedNpc.kind == 4 ? this.player.shipCount : this.player.cargoCount;

      break;
    case 17:
      columns = 4;
      count = this.player.cargoCount;
      break;
    case 21:
      columns = 2;
      count = this.player.shipCount;
      break;
    default:
      break;
    }

    // While the sale box is open: up adds 1 up to the stock, left adds 10 clipped to the stock,
    // right subtracts 10 clipped at 0, down subtracts 1.
    if (this.amountBoxOpen) {
      switch (action) {
      case 1:
        if (this.quantity < this.selectedGoods.stock) ++this.quantity;
        
        break;
      case 2:
        this.quantity += 10;
        if (this.quantity <= this.selectedGoods.stock) break;
        this.quantity = this.selectedGoods.stock; break;
     
      case 5:
        this.quantity -= 10;
        if (this.quantity >= 0) break;
        this.quantity = 0; break;
     
      case 6:
        if (this.quantity > 0) --this.quantity; break;
     
      case 8:
      case leftSoftAction:
        if (this.quantity == 0) {
          this.amountBoxOpen = false;
          break;
        }
        if ((this.selectedGoods.category == 4) && (this.selectedGoods.weight * this.quantity > this.player.capacity - this.player.cargoWeight))
        {
          break;
        }if ((this.quantity >= this.selectedGoods.stock) && (this.cursor == count - 1)) {
          --this.cursor; if (this.cursor < 0) this.cursor = 0;

        }

        // Money is credited at the current price of the goods times the quantity sold.
        this.player.removeItem(this.selectedGoods, this.quantity);
        this.player.money += goodsPrice(this.selectedGoods) * this.quantity;
        this.amountBoxOpen = false;
        this.scene = 25;
        break;
      case rightSoftAction:
        this.amountBoxOpen = false; break;
      default: }
    }
    else
      switch (action) {
      // Up and down move a whole row (columns cells) and left and right move one cell. The cursor
      // is clipped to 0 to count - 1.
      case 1:
        this.cursor -= columns;
        if (this.cursor >= 0) break;
        this.cursor = 0; break;
     
      case 5:
        if (this.cursor < count - 1) ++this.cursor; break;
      
      case 6:
        // Example: 4 columns, 10 entries and cursor 7 give 11 going down, clipped to 9. With no
        // entries the clip gives -1, which is then raised to 0.
        this.cursor += columns;
        if (this.cursor <= count - 1) break;
        this.cursor = (count - 1);
        if (this.cursor >= 0) break; this.cursor = 0; break;
      
      case 2:
        if (this.cursor > 0)
          --this.cursor;
        break;
      case 8:
      case leftSoftAction:

        // The sale box opens only on the sell screen and only when the cursor is on a drawn item,
        // starting at a quantity of 1.
        if ((this.selectedGoods == null) || (this.scene != 14)) break;
        this.quantity = 1;
        this.amountBoxOpen = true; break;
  
      case rightSoftAction:
        // From the sell screen the right soft key returns to the trade menu. From the game menu
        // lists it returns to the map.
        if (this.scene == 14) this.scene = 12; else
          this.scene = 3; break;
      default:
        break;
      }
  }

  /**
   * System menu with wrapping cursor 0 to 3: save, toggle music, NPC list, or quit to the main
   * menu. Right soft returns to the map.
   */
  private void handleSystemKey(int action)
  {
    if (guardKey11 != SplashScreen.keys[11]) return;
    switch (action) {
    case 6:
      if (this.cursor == 3) this.cursor = 0; else
        ++this.cursor; break;
    
    case 1:

      if (this.cursor == 0) this.cursor = 3; else
        --this.cursor; break;
    
    case 8:
    case leftSoftAction:
      switch (this.cursor) {
      case 0:
        this.scene = 22;
        break;
      case 1:
        musicOn = !musicOn;
        break;
      case 2:
        this.scene = 18;
        break;
      case 3:
        // Quitting drops the NPCs, player and map, and reloads the menu images that newGame freed,
        // before the main menu returns.
        clearNpcs();
        this.player = null;
        this.map = null;
        System.gc();
        loadImages();
        this.scene = 2;
        break;
      case 4:
        this.scene = 3; break;
      default:
        break;
      }
      break;
    case rightSoftAction:
      this.scene = 3;
      break;
    default:
      break;
    }
  }

  /**
   * Trade popup: the cursor wraps over 0 to 3 for talk, buy, sell and leave. Right soft closes it.
   */
  private void handleTradeMenuKey(int action) {
    if (guardKey9 != SplashScreen.keys[9]) return;

    switch (action) {
    case 6:
      if (this.cursor == 3) this.cursor = 0; else
        ++this.cursor; break;
    
    case 1:

      if (this.cursor == 0) this.cursor = 3; else
        --this.cursor; break;
    
    case 8:
    case leftSoftAction:

      switch (this.cursor) {
      case 0:
        this.scene = 7;
        break;
      case 1:
        this.scene = 13;
        break;
      case 2:
        this.scene = 14;
        break;
      case 3:
        this.scene = 3; break;
      default:
        break;
      }

      break;
    case rightSoftAction:
      this.scene = 3;
      break;
    default:
      break;
    }
  }

  /**
   * Pages through the selected NPC's dialogue. At the end it picks the next scene by NPC kind,
   * then advances the quest and rewrites dialogues for the stage reached.
   */
  private void handleDialogKey(int action) {
    if (guardKey9 != SplashScreen.keys[9]) return;
    switch (action)
    {
    case 6:
    case 8:
    case leftSoftAction:
      // Example: with maxChars 19 a page holds 36 characters. A 50-character line shows 0 to 35
      // first, then 36 to 49, and the next press moves to the next line.
      if (this.selectedNpc.dialogue[this.textLine].length() - this.textOffset > 2 * this.maxChars - 2) this.textOffset += 2 * this.maxChars - 2; else {
        this.textLine += 1;
        this.textOffset = 0;

        // After the last line, textLine goes back to 0, so the next talk with any NPC starts at
        // its first line.
        if (this.textLine >= this.selectedNpc.dialogue.length) {
          this.textLine = 0;
          // Kinds 1 and 4 open the trade popup; kinds 2 and 3 return to the map. Other kinds stay
          // in scene 7 and the dialogue starts over.
          switch (this.selectedNpc.kind) {
          case 1:
          case 4:
            this.scene = 12;
            break;
          case 2:
            this.scene = 3;
            break;
          case 3:
            this.scene = 3;
            break;
          default:
            break;
          }
          // Each stage step needs a different NPC type, so one conversation advances questStage by
          // at most one stage. A message set here replaces the scene chosen by kind.
          if ((this.questStage < 1) && (this.selectedNpc.typeId == 1)) {
            this.questStage = 1;
            this.scene = 26;
            this.message = "得到新任务：寻找亨利叔父";
            this.selectedNpc.dialogue = new String[] { "罗·贝拉：等你的好消息，亲爱的。" };
          }
          // The new dialogue shows on the next visit. The ship reward is added now, and the
          // completion message comes just below in this same call.
          if ((this.questStage == 1) && (this.selectedNpc.typeId == 6)) {
            this.selectedNpc.dialogue = new String[] { "阿尔方索：您好，我亲爱的亨利叔父。", 
              "亨利叔父：孩子，听说你要为了家族，出海远航了，我为你感到非常的高兴。你一定不会让你的父亲失望的。我曾经答应过你的父亲，替他照顾你，在你远航之前，我有件礼物要送给你。就是我特意为你准备的帆船，我做了一辈子的帆船，唯独这艘最为满意。", 
              "阿尔方索：亨利叔父，自从我父亲去世以后，您就像我的父亲一样，看着我长大。您的这件礼物对我帮助太大了", 
              "亨利叔父：我的孩子你说的没错，你就像我的儿子一样，快快出海吧，我等着你早日归来的好消息。", 
              "阿尔方索：谢谢您，我一定不会让您失望的。", 
              "亨利叔父：我猜你的目的地是繁华的普林顿吧，那里的总督是我的好朋友，找到他他会给你帮助的。" };
            this.player.addItem(4, 1, 1);
            this.taskOneActive = true;
            this.questStage = 2;
          }
          else if ((this.questStage != 1) && (this.selectedNpc.typeId == 6)) {
            this.selectedNpc.dialogue = new String[] { "亨利叔父:我是最专业的船商，我只买卖船只。" };
          }
          // The completion message and the next task message come on two separate conversation
          // endings. Example: the reward call shows completion and sets taskOneDone, and the next
          // finished talk at stage 2 announces the next task.
          if (this.taskOneActive) {
            this.scene = 26;
            this.message = "任务完成，得到一艘帆船";
            this.taskOneActive = false;
            this.taskOneDone = true;
          }
          else if ((!this.taskOneActive) && (this.questStage == 2) && 
            (this.taskOneDone)) {
            this.scene = 26;
            this.message = "得到新任务：寻找普林顿总督";
            this.taskOneDone = false;
          }

          // At stage 2 the type 3 NPC grants 10000 money and advances to stage 3.
          if ((this.questStage == 2) && (this.selectedNpc.typeId == 3)) {
            this.questStage = 3;
            this.selectedNpc.dialogue = new String[] { 
              "城堡总督：孩子，你继承了你家族的荣耀，并将其发扬光大。现在你完成了你家乡和这里的商路连接，所有的人都会敬仰和爱戴你的。", 
              "方索：谢谢您，尊敬的总督大人，多亏有了您的帮助，才使我顺利完成了我的使命。待我回家去，装载更多的礼物，来回亏您的慷慨。", 
              "城堡总督：方索，最近海上流传着一个巫妖王的传闻，他用诅咒把繁华的哈吉岛变成了一片废墟，这个消息搞得大家人心惶惶，听说尊贵的守灵圣女正在荒岛上调查这件事，你帮我找到她，问清真实的情况", 
              "方索：请您放心，我会调查清楚这件事的。" };
            this.player.money += 10000;
            this.taskTwoActive = true;
          }
          else if ((this.questStage != 2) && (this.selectedNpc.typeId == 3)) {
            this.selectedNpc.dialogue = new String[] { "城堡总督：加油干，我的孩子！" };
          }
          if (this.taskTwoActive) {
            this.scene = 26;
            this.message = "任务完成，得到10000金币";
            this.taskTwoActive = false;
            this.taskTwoDone = true;
          }
          else if ((!this.taskTwoActive) && (this.taskTwoDone) && 
            (this.questStage == 3)) {
            this.scene = 26;
            this.message = "得到新任务：寻找守灵圣女";
            this.taskTwoDone = false;
          }

          // At stage 3 the type 2 NPC gives an item and advances to the last stage, 4.
          if ((this.questStage == 3) && (this.selectedNpc.typeId == 2)) {
            this.questStage = 4;
            this.selectedNpc.dialogue = new String[] { 
              "守灵圣女：你从普林顿来？那里正处于极大的危险之中！", 
              "方索：莫非巫妖王的下一个目标就是普林顿？", 
              "守灵圣女：没错，你必须组织起一支强大的军队来抵抗他，这意味着需要大量的金币,最好快一点年轻人，事情比你想象的要严重！", 
              "方索：我明白了，我要赶快行动起来", 
              "守灵圣女：这枚宝石会给你带来好运，神与你同在。" };
            this.player.addItem(2, 2, 1);
            this.taskThreeActive = true;
          }
          else if ((this.questStage == 4) && (this.selectedNpc.typeId == 2)) {
            this.selectedNpc.dialogue = new String[] { 
              "守灵圣女：靠什么打败巫妖王？真正的智者会告诉你——靠金钱！这年头，啥不得靠钱啊！" };
          }
          if (this.taskThreeActive) {
            this.scene = 26;
            this.message = "任务完成，得到一枚宝石";
            this.taskThreeActive = false;
            this.taskThreeDone = true;
          }
          else if ((!this.taskThreeActive) && (this.taskThreeDone) && 
            (this.questStage == 4)) {
            this.scene = 26;
            this.message = "得到新任务：筹集1000万金币";
            this.taskThreeDone = false;
          }

          // At stage 4 with at least 10,000,000 money, the type 2 NPC gets its closing dialogue.
          if ((this.questStage == 4) && 
            (this.selectedNpc.typeId == 2) && (this.player.money >= 10000000))
          {
            this.selectedNpc.dialogue = new String[] { 
              "守灵圣女：你真的筹集到了1000万金币？", 
              "方索：我们可以用这些钱建立一支强大的部队来对抗巫妖王！", 
              "守灵圣女：没错，但这个游戏是个经营类的rpg游戏，没有设计对战场面啊！", 
              "方索：汗，那你还让我筹集100万……", 
              "守灵圣女：谁能想到你真能赚这么多，我就是随口一说你还真当真了，年轻人就是太冲动啊……", 
              "方索：我@#￥！~&*^" };
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Maps key codes, with the sign dropped, to the MIDP game action values UP 1, LEFT 2, RIGHT 5,
   * DOWN 6 and FIRE 8, or to the two soft key actions. Other keys give -1.
   */
  public int getGameAction(int keyCode) {
    if (guardKey9 != SplashScreen.keys[9]) return 0;
    // Number keys arrive as their character codes, so 50, 52, 53, 54 and 56 are the keys 2, 4, 5,
    // 6 and 8.
    switch (Math.abs(keyCode)) {
    case 1:
    case 50:
      return 1;
    case 2:
    case 56:
      return 6;
    case 3:
    case 52:
      return 2;
    case 4:
    case 54:
      return 5;
    case 5:
    case 53:
      return 8;
    case 6:
      return this.leftSoftAction;
    case 7:
      return this.rightSoftAction;
    default:
      return -1;
    }
  }

  /**
   * Turns keyState into a direction action using the same values as getGameAction. Any combination
   * of keys gives 0.
   */
  private int currentDirection()
  {
    if (guardKey11 != SplashScreen.keys[11]) return 0;
    switch (this.keyState) {
    case upKeyBit:
    case key2Bit:
      return 1;
    case downKeyBit:
    case key8Bit:
      return 6;
    case leftKeyBit:
    case key4Bit:
      return 2;
    case rightKeyBit:
    case key6Bit:
      return 5;
    default:
      return 0;
    }
  }

  /**
   * Clears only this key's bit, so other keys still held keep theirs.
   */
  public void keyReleased(int keyCode) {
    if (guardKey8 != SplashScreen.keys[8]) return;
    int bit = keyToMask(keyCode);
    this.keyState &= ~bit;
  }

  private int keyToMask(int keyCode) {
    if (guardKey11 != SplashScreen.keys[11]) return 0;
    // Maps each physical key to its own bit. Arrow keys and numeric keys get separate bits, which
    // is why the direction switches accept pairs such as upKeyBit/key2Bit.
    switch (Math.abs(keyCode)) {
    case 1:
      return this.upKeyBit;
    case 2:
      return this.downKeyBit;
    case 3:
      return this.leftKeyBit;
    case 4:
      return this.rightKeyBit;
    case 5:
      return this.selectKeyBit;
    case 6:
      return this.leftSoftKeyBit;
    case 7:
      return this.rightSoftKeyBit;
    case 50:
      return this.key2Bit;
    case 52:
      return this.key4Bit;
    case 53:
      return this.key5Bit;
    case 54:
      return this.key6Bit;
    case 56:
      return this.key8Bit;
    default:
      return 0;
    }
  }

  /**
   * Creates the merchant for typeId and puts it at the front of the list.
   */
  public void addNpc(int typeId) {
    if (guardKey13 != SplashScreen.keys[13]) return;
    Merchant merchant = new Merchant(typeId);
    merchant.next = this.npcList;
    this.npcList = merchant;
  }

  /**
   * Detaches the whole list first, then empties each merchant's goods and unlinks it.
   */
  public void clearNpcs() {
    if (guardKey12 != SplashScreen.keys[12]) return;
    Merchant merchant = this.npcList;
    // The list field is emptied before the walk, so no part of the old list stays reachable from
    // it.
    this.npcList = null;
    while (merchant != null) {
      Merchant nextMerchant = merchant.next;
      merchant.clearGoods();
      merchant.next = null;
      merchant = nextMerchant;
    }
  }

  /**
   * Returns the first NPC in list order that is near the player and not behind the direction of
   * the last step, or null.
   */
  public Merchant findNpcNearby() {
    if (guardKey11 != SplashScreen.keys[11]) return null;
    for (Merchant merchant = this.npcList; merchant != null; merchant = merchant.next) {
      System.out.println(this.direction);
      // Example: a player at (100, 100) facing right finds an NPC at (110, 120): it is not above,
      // not to the left, and within 23 pixels across, 30 below and 26 above. An NPC at (90, 120)
      // is left behind.
      if ((((merchant.y < this.player.y) && (this.direction != 1)) || 
        ((merchant.y >= this.player.y) && (this.direction != 0))) && 
        (((merchant.x >= this.player.x) && (this.direction != 2)) || 
        ((merchant.x < this.player.x) && (this.direction != 3))) && 
        (merchant.x - this.player.x < 23) && (this.player.x - merchant.x < 23) && (merchant.y - this.player.y < 30) && (this.player.y - merchant.y < 26))
      {
        return merchant;
      }
    }
    return null;
  }

  /**
   * Returns the NPC at position index in list order, or null past the end.
   */
  public Merchant npcAt(int index) {
    if (guardKey13 != SplashScreen.keys[13]) return null;
    int i = 0;
    for (Merchant merchant = this.npcList; merchant != null; ++i) {
      if (index == i) return merchant;
      merchant = merchant.next;
    }

    return null;
  }

  /**
   * Writes the game state as one record in the store "seafaring", replacing the earlier save if
   * there is one.
   */
  private void saveGame() {
    if (guardKey13 != SplashScreen.keys[13]) return;

    try
    {
      // The true argument creates the store on the first save.
      this.store = RecordStore.openRecordStore("seafaring", true);
    }
    catch (RecordStoreException e)
    {
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try
    {
      // Layout, all 4-byte big-endian ints: x, y, kind, money, cargo count, 3 ints per cargo item,
      // ship count, 3 ints per ship, mapId, questStage. loadGame reads them in this exact order.
      out.writeInt(this.player.x);
      out.writeInt(this.player.y);
      out.writeInt(this.player.kind);
      out.writeInt(this.player.money);
      // The counts must match the list lengths, because loadGame reads exactly that many entries.
      // Example: 2 cargo items and 1 ship make 17 ints, 68 bytes.
      out.writeInt(this.player.cargoCount);
      Item item = this.player.cargoHead;
      while (item != null) {
        out.writeInt(item.category);
        out.writeInt(item.kind);
        out.writeInt(item.stock);
        item = item.next;
      }
      out.writeInt(this.player.shipCount);
      item = this.player.shipHead;
      while (item != null) {
        out.writeInt(item.category);
        out.writeInt(item.kind);
        out.writeInt(item.stock);
        item = item.next;
      }
      out.writeInt(this.map.mapId);
      out.writeInt(this.questStage);
    }
    catch (IOException e)
    {
    }
    byte[] data = bytes.toByteArray();
    try
    {
      bytes.close();
      out.close();
    }
    catch (IOException e)
    {
    }
    try
    {
      // Record IDs in MIDP start at 1, so the first save creates record 1 and later saves
      // overwrite it.
      if (this.store.getNumRecords() == 0)
        this.store.addRecord(data, 0, data.length);
      else
        this.store.setRecord(1, data, 0, data.length);
    }
    catch (RecordStoreNotOpenException e)
    {
    }
    catch (RecordStoreException e)
    {
    }

    try
    {
      this.store.closeRecordStore();
    }
    catch (RecordStoreNotOpenException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
    // Set even if a step above failed, since every exception there is caught.
    this.saved = true;
  }

  /**
   * Rebuilds the player from record 1 and enters the saved area with the NPCs that area has. If
   * any read fails, it starts in the home area.
   */
  private void loadGame()
  {
    if (guardKey12 != SplashScreen.keys[12]) return;

    // Fresh defaults. The record's money replaces 5000; capacity keeps 1000 and speed keeps 5.
    this.player = new Unit(0);
    this.player.setSpeed(5);
    this.map = new TileMap();
    this.player.money = 5000;
    this.player.capacity = 1000;
    try
    {
      this.store = RecordStore.openRecordStore("seafaring", true);
    }
    catch (RecordStoreException e)
    {
    }
    byte[] data = null;
    try
    {
      // With no save record, data stays null and the stream below fails. The catch-all then
      // puts the fresh unit where a new game starts.
      data = this.store.getRecord(1);
    }
    catch (InvalidRecordIDException e)
    {
    }
    catch (RecordStoreNotOpenException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
    try
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      this.player.x = in.readInt();
      this.player.y = in.readInt();
      this.player.kind = in.readInt();
      this.player.money = in.readInt();

      int i;
      // Each entry is re-added through addItem with its category, kind and stock, as in saveGame:
      // first cargo, then ships.
      for (i = in.readInt(); i > 0; --i) {
        this.player.addItem(in.readInt(), in.readInt(), in.readInt());
      }
      for (i = in.readInt(); i > 0; --i) {
        this.player.addItem(in.readInt(), in.readInt(), in.readInt());
      }
      // Gives each area the same NPC range the area changes in updatePlayer and newGame use. Area
      // 5 has none.
      int mapId = in.readInt();
      int firstNpc = 0;
      int lastNpc = 0;
      switch (mapId) {
      case 1:
        firstNpc = 1;
        lastNpc = 1;
        break;
      case 2:
        firstNpc = 3;
        lastNpc = 3;
        break;
      case 3:
        firstNpc = 4;
        lastNpc = 13;
        break;
      case 4:
        firstNpc = 14;
        lastNpc = 25;
        break;
      case 5:
        firstNpc = 0;
        lastNpc = 0;
        break;
      case 6:
        firstNpc = 2;
        lastNpc = 2;
        break;
      default:
        break;
      }

      // The saved position is used as is, and the player faces down (0).
      enterArea(mapId, this.player.x, this.player.y, 0, firstNpc, lastNpc);
      // questStage is the last value of the record, so it is read after the area has loaded.
      this.questStage = in.readInt();

      in.close();
      bytes.close();
      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
      // Falls back to the start position of a new game, the home area with NPC 1.
      enterArea(1, this.screenWidth >> 1, this.screenHeight - 32, 3, 1, 1);
    }
  }

  /**
   * Called once the frame loop ends. It releases the music player and tells the MIDlet it is
   * destroyed.
   */
  public void exitGame() {
    if (guardKey12 != SplashScreen.keys[12]) return;
    this.midiPlayer.release();
    this.gameThread = null;
    this.midlet.notifyDestroyed();
  }

  /**
   * Example: randomInt(50, 150) gives 50 to 149, and randomInt(1500, 2500) gives 1500 to 2499.
   */
  public static final int randomInt(int min, int max) {
    if (guardKey11 != SplashScreen.keys[11]) return 0;
    // Shifting right by one without sign clears the sign bit, so the remainder is never negative.
    // The result is in [min, max), so the upper bound is never returned. Equal bounds
    // would divide by zero.
    return (random.nextInt() >>> 1) % (max - min) + min;
  }
}
