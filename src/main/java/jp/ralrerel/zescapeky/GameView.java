/*
 * Runs a room-escape game on a SurfaceView, with all game logic and drawing done on its own game
 * thread. surfaceCreated fits a 240x240 game area and a button panel into one off-screen bitmap,
 * wraps it in a ScreenCanvas and starts the thread on run(). run() loads saves and lays out
 * buttons, then loops: it turns pending buttonDown and buttonReleased entries into dispatchEvent
 * calls, fires seven countdown timers and serves redraw requests. dispatchEvent passes events to
 * onEvent and handleKey, which move screenState (title, help, confirm, play, memo, ending,
 * ranking, pause) and phase (the wall or close-up shown in play), and drawScreen paints the
 * current state. Key, touch and trackball callbacks on the UI thread record input as bits in
 * heldKeyMask and in the button arrays; touches also redraw pressed buttons and drag the cursor,
 * guarded by LockHolder.lock and the canvas busy checks. Save data and settings go to SaveStore as
 * fixed-order streams that their readers must mirror.
 */
package jp.ralrerel.zescapeky;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;


final class GameView extends SurfaceView implements
	SurfaceHolder.Callback, Runnable {

	/** コンテキスト */
	static Context appContext;

	BitmapHolder scene0Sprite;
	BitmapHolder scene1Sprite;
	BitmapHolder partYukata;
	/**
	 * From here to zoomRNingyoImage, except partYukata, the fields are close-up backgrounds that
	 * prepareZoomView loads only when their phase needs them and releaseSprites drops again, so
	 * each may be null at any time during play.
	 */
	BitmapHolder scene5Background;
	BitmapHolder zoomHikidashiImage;
	BitmapHolder closedBackground;
	BitmapHolder scene12Background;
	BitmapHolder scene17Background;
	BitmapHolder scene14Background;
	BitmapHolder scene22Background;
	BitmapHolder scene22AltBackground;
	BitmapHolder scene23Background;
	BitmapHolder scene24Background;
	BitmapHolder scene27Background;
	BitmapHolder scene28Background;
	BitmapHolder scene29Background;
	BitmapHolder zoomRHebiImage;
	BitmapHolder scene25Background;
	BitmapHolder scene13Background;
	BitmapHolder scene30Background;
	BitmapHolder zoomRNingyoImage;
	/**
	 * Created in the boot step of drawScreen; stopSound checks it for null, so it can be called
	 * before boot has reached that point.
	 */
	SoundPlayer soundPlayer;
	BitmapHolder alphaImage;
	/**
	 * Created in run() before the first drawScreen; randomInt draws every random value from it.
	 */
	Random random;
	/**
	 * True only while the memo popup draws its text; wrapText then keeps a space the player typed
	 * at the start of a line instead of dropping it.
	 */
	private boolean inPopup;
	/** セーブデータ項目(最後に読んだ値が残る) */
	private int escapeScore;
	private int volumeLevel;
	private boolean canContinue;
	private boolean enabled;
	/**
	 * run() copies this value aside before a corrupt save is wiped and puts it back afterwards, so
	 * the difficulty read from the old file survives the reset.
	 */
	private byte difficulty;
	/**
	 * The first four bytes of save slot 0. run() treats a loadFlag, progressFlag or continues
	 * value other than 1 as a sign that the data must be reset or resuming disabled.
	 */
	private byte loadFlag;
	private byte progressFlag;
	private byte lives;
	private byte continues;
	private int rankStatus;
	private int rankPlace;
	private boolean rankReply2;
	private int escapeOrder;
	private int rankReply4;
	private int rankReply5;
	private int rankReply6;
	private int rankReply8;
	/**
	 * Input lockout counted in timer-0 ticks: handleKey drops every key while it is above 0, and
	 * ensureInputCountdown raises it to 3 after fades and messages, about 300 ms at the 100 ms
	 * period.
	 */
	private int countdown;
	/**
	 * Counts timer-0 ticks outside the repeat screens. The title ignores keys until it reaches 2
	 * after boot, and every fifth tick toggles blinkOn.
	 */
	private int frameCount;
	/**
	 * Set per event to ask for a drawScreen at the end of onEvent; handlers clear it to skip the
	 * redraw, as updateCursor does when nothing moved.
	 */
	private boolean dirty;
	/**
	 * Added to each raw random int in randomInt before it is scaled down.
	 */
	private int seed;
	BitmapHolder numImage;
	BitmapHolder okImage;
	BitmapHolder titleImage;
	BitmapHolder closeIcon;
	BitmapHolder backgroundSprite;
	BitmapHolder cursorSprite;
	BitmapHolder rightArrowImage;
	BitmapHolder leftArrowImage;
	BitmapHolder goHikuImage;
	BitmapHolder usedItemImage;
	/** 画面スリープ設定(0:端末設定) */
	public int screenSleepMode;
	private int value11;
	/**
	 * Highlighted title entry, 0 to 3. Entry 1 (continue) can only be reached while canContinue is
	 * true.
	 */
	private int menuIndex;
	private boolean confirmYes;
	private int helpPage;
	/**
	 * Which question state 14 asks: 1 about overwriting the saved game, 2 about erasing the
	 * existing memo.
	 */
	private int confirmKind;
	/**
	 * The last key pressed and the number of 100 ms ticks it has been held, used by onEvent to
	 * auto-repeat direction and confirm keys.
	 */
	private int pendingKey;
	private int holdCount;
	/**
	 * Set when memo writing is chosen. The next key release draws the keyboard hint and sets
	 * inputRequested, so the following touch opens the text dialog.
	 */
	private boolean memoInputPending;
	private boolean blinkOn;
	private boolean countdownLow;
	BitmapHolder part9Keta;
	/**
	 * Number of rows used in the event tables filled by queueEvent.
	 */
	private int eventCount;
	/**
	 * True while a scripted message chain is pending; the next key in play resolves it through the
	 * item and event tables.
	 */
	private boolean inMessage;
	/**
	 * True while the cursor is in the inventory strip below pixel 210, where hoverSlot names the
	 * slot under it.
	 */
	private boolean cursorOnItemBar;
	/**
	 * True while the item in dragSlot is being examined: its detail panel is shown and key 1 tests
	 * the cursor against hitBoxes.
	 */
	private boolean usingItem;
	/**
	 * True while the turn arrows are shown; left and right then change walls instead of acting on
	 * the cursor.
	 */
	private boolean turnMode;
	/**
	 * Set by updateEdgeArrows when the cursor is near the left or right edge of a wall, or near
	 * the bottom of a close-up; key 1 then turns or backs out.
	 */
	private boolean actionLeft;
	private boolean actionRight;
	private boolean actionUp;
	private boolean infoBarShown;
	/**
	 * Support for pressing a slot's digit twice: the cursor jumps onto the slot, and a third press
	 * returns it to jumpReturnX and jumpReturnY. Turning clears jumpReturnValid.
	 */
	private boolean jumpReturnValid;
	private boolean cursorJumped;
	private int mapRow;
	private int progressCount;
	private int cellSize;
	private int jumpReturnX;
	private int jumpReturnY;
	private int eventTarget;
	private int choiceIndex;
	private int doorTouchFlag;
	/**
	 * Consecutive cursor steps, capped at 30; updateCursor squares it to accelerate the cursor
	 * while a direction stays held.
	 */
	private int moveStreak;
	/**
	 * Inventory slot 0 to 7 under the cursor while cursorOnItemBar is true.
	 */
	private int hoverSlot;
	/**
	 * Slot whose item is being examined, copied from selectedSlot when use starts.
	 */
	private int dragSlot;
	/**
	 * Cursor position in hundredths of a pixel (POINT units per pixel), kept by updateCursor
	 * within 0 to 23200 across and 0 to 22000 down.
	 */
	private int cursorX;
	private int cursorY;
	private int scrollLock;
	private int hitCount;
	private int itemCount;
	private int overrideCount;
	BitmapHolder partBaketsu;
	private int offsetY;
	/**
	 * 0 in portrait and 100 in landscape. In landscape button positions are stored 100 units right
	 * of game coordinates: findKeyAt adds it and panel drawing subtracts it, so a button at 4 sits
	 * 96 units left of the game area.
	 */
	private int scrollOffset;
	private float surfaceWidth;
	private float surfaceHeight;
	/**
	 * Screen pixels per game unit, applied to both axes by the touch mapping.
	 */
	private float scaleX;
	/**
	 * Filled by computeDiagonal; loadConfig uses it to force landscape on screens larger than 17
	 * cm.
	 */
	private float screenDiagonalCm;
	private boolean portrait;
	private boolean flipped;
	private boolean tenKeyLayout;
	/**
	 * True only after run() builds the landscape layout. drawEntry then places ids 0 to 3 around
	 * baseX and baseY, and selectButtonImage gives ids 0 to 4 the landscape images.
	 */
	private boolean hasPanel;
	private int baseX;
	private int baseY;
	private int panelWidth;
	private int panelHeight;
	/**
	 * lastMoveTime limits trackball key taps to one per 100 ms; lastMoveStamp is the time of the
	 * last move of any kind, used to speed up quick repeated cursor moves.
	 */
	private long lastMoveTime;
	private long lastMoveStamp;
	/**
	 * Bit n is set while internal key code n is held. The UI-thread callbacks write it and the
	 * game thread reads it through pollHeldKeyMask.
	 */
	private int heldKeyMask;
	/**
	 * Loop passes during which key presses are dropped, set to 3 when calibration ends.
	 */
	private int keyBlockFrames;
	/**
	 * Page of the intro (state 100) or ending (state 104); reaching 2 leaves that state.
	 */
	private int storyPage;
	private String titleText;
	/**
	 * Digits entered at the number lock in phase 29, at most four.
	 */
	private String codeText;
	/**
	 * Text for the info bar. null means no message, and drawHud then switches the bar off.
	 */
	private String messageText;
	private boolean hasNotice;
	/**
	 * View shown during play. 0 to 3 are the four walls that turning cycles through; higher values
	 * are close-ups and the item or event detail views named in the item, event and hit tables.
	 */
	private int phase;
	/**
	 * Inventory slot 0 to 7 outlined in red, or -1 when none is selected.
	 */
	private int selectedSlot;
	private int lastSelectedSlot;
	private int memoScroll;
	private String memoText;
	private int menuSelection;
	/**
	 * Set by the cursor timer so that drawScene clips its repaint to the box the cursor left;
	 * drawScene clears it again.
	 */
	private boolean cursorOnlyRedraw;
	private int prevCursorX;
	private int prevCursorY;
	/**
	 * True while beginHeldFrame has a back-buffer frame open that endHeldFrame or sleepFrame must
	 * close.
	 */
	private boolean frameHeld;
	/**
	 * surfaceCreated assigns one ScreenCanvas to both backBuffer and canvasB, so both names draw
	 * into screenBitmap and share colour and font state.
	 */
	private ScreenCanvas backBuffer;
	private ScreenCanvas canvasB;
	private BitmapHolder screenBitmap;
	private ZEscapeKy owner;
	/**
	 * Screen pixel offset of the game area's left edge, computed in surfaceCreated.
	 */
	private int offsetX;
	BitmapHolder partBin;
	/**
	 * The button*LabelChanged flags mark soft buttons whose text or enabled state changed and
	 * still need redrawing by flushPendingDrawsA (5, 6) or flushPendingDrawsB (7 to 10).
	 */
	private boolean button8LabelChanged;
	private boolean button9LabelChanged;
	private boolean button10LabelChanged;
	/**
	 * When one of these is false, drawEntry neither draws nor erases a disabled button 4, 14 to
	 * 23, or 11 and 12 respectively.
	 */
	private boolean allowItemA;
	private boolean numberPadShown;
	private boolean allowItemC;
	private boolean hintSetting;
	private boolean dragging;
	private boolean buttonHeld;
	/**
	 * Optional raw key codes. When above 0 they map to internal codes 6 and 7 ahead of the normal
	 * table in mapKeyCode.
	 */
	private int customMenuKey;
	private int customBackKey;
	private long hintStartTime;
	private boolean hintShown;
	/**
	 * Last raw key code pressed; onKeyDown ignores further downs of it until onKeyUp resets it to
	 * -1, so held keys do not auto-repeat.
	 */
	private int lastKeyCode;
	/**
	 * Minute of the day last drawn by the landscape clock; -1 forces the next loop pass to draw
	 * it.
	 */
	private int lastMinute;
	private boolean backHeld;
	private boolean menuHeld;
	private boolean volumeUpHeld;
	private boolean volumeDownHeld;
	private float trackballX;
	private float trackballY;
	private boolean trackballPressed;
	/** 画面の向き設定 */
	private int displayMode;
	/** 時計(横画面)設定 */
	private int clockMode;
	/** 起動回数 */
	private int launchCount;
	/**
	 * lastLaunchDay is the day number since the epoch at the last launch; launchStreak is derived
	 * in loadConfig from the gaps between launches and picks the notice shown.
	 */
	private int lastLaunchDay;
	private int launchStreak;
	/**
	 * Highest display mode the settings dialog cycles to: 3 normally, 4 when a 12-key keyboard
	 * allows the ten-key layout.
	 */
	private int inputModeCount;
	/**
	 * Screen state seen on the previous loop pass; a change asks the canvas for a full redraw.
	 */
	private int lastScene;
	/**
	 * Makes checkUpdateInfo fetch even when it already fetched this month; set by loadConfig.
	 */
	private boolean forceUpdate;
	private boolean hasHardwareKeys;
	/**
	 * True while runExitDialog is running; the settings choices 7 to 10 only react then.
	 */
	private boolean optionsOpen;
	/**
	 * Set by the back key on the title; the game loop then runs the exit dialog on its own thread.
	 */
	private boolean exitRequested;
	/**
	 * Deferred redraw requests from either thread, served by dispatchEvent(3, 0) in the game loop
	 * or the exit dialog loop.
	 */
	private boolean needsRedraw;
	private boolean forceRedraw;
	/** 描画スレッド以外から再描画を要求された */
	private boolean layoutDirty;
	/**
	 * When true, mapKeyCode treats the back key as menu and the menu key as back.
	 */
	private boolean swapBackAndMenu;
	/**
	 * Makes the game loop redraw buttons 4 to 6 unpressed under the lock.
	 */
	private boolean clearRequested;
	/**
	 * True while the game loop is dispatching a key event or a timer event respectively.
	 */
	private boolean handlingInput;
	private boolean handlingTimer;
	private boolean showHint;
	private boolean button5LabelChanged;
	private boolean button6LabelChanged;
	private boolean button7LabelChanged;
	BitmapHolder scene27Item;
	/**
	 * Button images picked by selectButtonImage. Each holds the normal state in its top half and
	 * the pressed state in its bottom half, as drawEntry reads it.
	 */
	private BitmapHolder landscapeMode0Image;
	private BitmapHolder landscapeMode1Image;
	private BitmapHolder landscapeMode2Image;
	private BitmapHolder landscapeMode3Image;
	private BitmapHolder landscapeMode5Image;
	private BitmapHolder mode11Image;
	private BitmapHolder mode14Image;
	/**
	 * Rows used in the button tables; addButton reuses the row of an id that is already present.
	 */
	private int buttonCount;
	/**
	 * Menu row under pointer 0, or -1.
	 */
	private int hitIndex;
	/**
	 * Pointer index holding a direction button while directionHeld is true.
	 */
	private int directionHeldValue;
	private boolean directionHeld;
	private boolean flag53;
	/**
	 * Menu rows registered by setupDialog answer findGridCell only while screenState equals
	 * menuScreen. entryCount is set to -1 after a row tap so no row matches until the menu is
	 * drawn again.
	 */
	private int menuScreen;
	private int entryCount;
	/**
	 * Left edge, top, width and height of one menu row; row i spans y from dialogY + i *
	 * dialogHeight.
	 */
	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	private int dialogHeight;
	/**
	 * touchInside records whether pointer 0 went down inside the game area, and touchConsumed
	 * whether that down became a confirm tap, which makes the matching up skip the room logic.
	 */
	private boolean touchInside;
	private boolean touchConsumed;
	/**
	 * Last sample of pointer 0 and the velocity that updateFling derives from it.
	 */
	private int lastTouchX;
	private int lastTouchY;
	private int flingVelX;
	private int flingVelY;
	/**
	 * True while waitForConfirm blocks the game thread; touches then only act as confirm taps.
	 */
	private boolean messageShown;
	/**
	 * When set, taps are not turned into confirm presses and the room touch paths are skipped.
	 */
	private boolean inputLocked;
	private long lastEventTime;
	/**
	 * Portrait panel background, drawn at y 240 below the game area.
	 */
	private BitmapHolder baseImage;
	private BitmapHolder portraitMode0Image;
	private BitmapHolder portraitMode1Image;
	private BitmapHolder portraitMode2Image;
	private BitmapHolder portraitMode3Image;
	private BitmapHolder portraitMode5Image;
	private BitmapHolder mode7Image;
	private BitmapHolder portraitMode4Image;
	/**
	 * Two halves of the landscape panel background: the first covers logical x below 240, the
	 * second the rest, as drawBackground reads them.
	 */
	private BitmapHolder yBase1Image;
	private BitmapHolder yBase2Image;
	BitmapHolder partDai;
	/** お知らせ枠の位置と大きさ */
	private int noticeBoxX;
	private int noticeBoxY;
	private int noticeBoxWidth;
	private int noticeBoxHeight;
	/**
	 * While set, a tap inside the notice box is not taken as a confirm press.
	 */
	private boolean popupVisible;
	/**
	 * Boot stops on the failed-fetch notice only when this is set; otherwise a failed update check
	 * is ignored.
	 */
	private boolean inputChanged;
	EditText inputField;
	/**
	 * Hand-off from the game thread to the UI thread: the memo text to edit, a request that the
	 * next touch open the dialog, and whether the dialog is open.
	 */
	private String pendingText;
	private boolean inputRequested;
	boolean inputDialogOpen;
	/**
	 * Set when a drag starts above the item bar; the cursor is then kept 35 px above the finger
	 * for the rest of the touch.
	 */
	private boolean cursorOffsetActive;
	/**
	 * Year times 100 plus month of the last successful update fetch; infoVersion is the number the
	 * server sent in field 1 of that reply.
	 */
	private int lastInfoMonth;
	private int infoVersion;
	/** 表示中のお知らせ番号 */
	private int letterIndex;
	private boolean flag59;
	/**
	 * Choice id under pointer 0, or -1.
	 */
	private int hitButton;
	/**
	 * Choice buttons registered in the btn tables answer findChoice only while screenState equals
	 * choiceScreen.
	 */
	private int choiceCount;
	private int choiceScreen;
	/**
	 * Selects the grey rather than blue gradient in drawButton; set by resetMenu.
	 */
	private boolean monochromeButtons;
	/**
	 * Start time, in ms, of the notice popup or of the wait on a notice screen.
	 */
	private long noticeTime;
	/**
	 * Notice and ad gating in the game loop: adsAllowed after one untouched second on a notice
	 * screen, noticeDone once the popup is drawn, noticeBlocked once it has been retired after 8
	 * s.
	 */
	private boolean adsAllowed;
	private boolean noticePending;
	private boolean noticeStarted;
	private boolean noticeDone;
	private boolean noticeBlocked;
	/**
	 * What runExitDialog keeps when calibration starts, so dispatchEvent can restore the screen
	 * state, soft-key labels and pixels when calibration ends.
	 */
	private int savedScreenState;
	private String savedFirstText;
	private String savedSecondText;
	private BitmapHolder savedScreen;
	/**
	 * Written by the touch handler on the UI thread and read by runExitDialog's loop on the game
	 * thread, which is why it is volatile.
	 */
	private volatile boolean calibrationRequested;
	/** 「初期化しました」を表示する */
	private boolean calibrationCleared;
	/** タッチ済みの調整点の数 */
	private int calibrationCount;
	BitmapHolder partFurin;
	/**
	 * Drawn over a side of the number lock in phase 29 once that side is open.
	 */
	BitmapHolder solvedMark;
	BitmapHolder partHarigane;
	BitmapHolder partHint;
	BitmapHolder partIshi;
	BitmapHolder partKeyTana;
	BitmapHolder partKeyTansu;
	BitmapHolder partKoshi;
	BitmapHolder scene2ObjectAlt;
	BitmapHolder partHimo;
	BitmapHolder partLighter;
	BitmapHolder partMemo;
	BitmapHolder partNihonto;
	BitmapHolder scene5Overlay;
	BitmapHolder scene14ClosedBackground;
	BitmapHolder partOmamori;
	BitmapHolder scene0Item;
	BitmapHolder scene0ItemAlt;
	BitmapHolder partSio;
	BitmapHolder partTakara;
	/**
	 * Current screen: -2 boot, 0 title, 12 help, 14 confirm, 100 intro, 101 play, 102 memo input,
	 * 103 memo view, 104 ending, 105 and 106 ranking, 107 pause, -4 exit dialog, -3 exit after a
	 * failed fetch, -10340 touch calibration. The initial value is none of these.
	 */
	private int screenState = -10341;
	/**
	 * Two rows of ten ints saved with the game; run() sets them to 200 and 300 when the save is
	 * reset, like animValues below.
	 */
	private int[][] grid = new int[2][10];
	private int[] animValues = new int[2];
	/**
	 * Ranking ids per ending: index 0 for the normal ending, index 1 for the flags[32] ending. 0
	 * means no report has been stored yet.
	 */
	private int[] rankIds = new int[2];
	/**
	 * Story flags saved with the game. Item ids double as flag indices, set when the item is
	 * collected.
	 */
	private boolean[] flags = new boolean[33];
	/**
	 * choices[1] holds how many times the wind chime rang (1 to 3), kept only while flags[27] is
	 * set; placing the bin in handleKey case 34 needs it to be 2.
	 */
	private int[] choices = new int[2];
	private int[] valueTable = new int[5];
	/** 命中ボックス */
	final int[][] hitBoxes = { {102, 70, 25, 15, 0}, {80, 70, 80, 80, 4}, {90, 70, 60, 80, 2}, {196, 144, 20, 20, 15}};
	/**
	 * Hit-region tables with one slot per addHitRegion call at boot, 37 in all: rect as x, y,
	 * width, height in game pixels, hitScreen the phase the region belongs to, hitNextPhase the
	 * phase it leads to (-1 none) and hitFlag a flag that hides it once set (-1 none).
	 */
	private int[][] hitRects = new int[37][4];
	private int[] hitScreen = new int[37];
	private int[] hitNextPhase = new int[37];
	private int[] hitFlag = new int[37];
	private BitmapHolder[] hitSprite = new BitmapHolder[37];
	private String[] hitLabel = new String[37];
	/**
	 * Item tables filled by addItem: itemPhases is the phase that shows the item when found,
	 * itemNextPhases where play continues afterwards, and itemCells the inventory slot it lands
	 * in.
	 */
	private int[] itemIds = new int[14];
	private int[] itemPhases = new int[14];
	private int[] itemNextPhases = new int[14];
	private int[] itemCells = new int[14];
	private String[] itemLabels = new String[14];
	private String[] itemDescriptions = new String[14];
	private BitmapHolder[] itemImages = new BitmapHolder[14];
	private BitmapHolder[] detailImages = new BitmapHolder[14];
	/**
	 * Alternate item images and texts, used in place of the item table when flag overrideFlags[i]
	 * is set; only the first overrideCount rows are searched.
	 */
	private int[] overrideItemIds = new int[8];
	private int[] overrideFlags = new int[8];
	private String[] overrideLabels = new String[8];
	private String[] overrideDescriptions = new String[8];
	private BitmapHolder[] overrideImages = new BitmapHolder[8];
	private BitmapHolder[] overrideDetailImages = new BitmapHolder[8];
	/**
	 * Event tables from queueEvent: when a message ends in phase eventPhases[i], item
	 * eventItemIds[i] goes into slot eventCells[i].
	 */
	private int[] eventPhases = new int[8];
	private int[] eventItemIds = new int[8];
	private int[] eventCells = new int[8];
	/**
	 * Inventory slots 0 to 7, each an item id, -1 for empty or 16 for the used-up marker; drawHud
	 * also leaves 15 blank.
	 */
	private int[] cellContents = new int[8];
	/**
	 * Order fixes the pause actions in handleKey state 107: 0 save and resume, 1 save and go to
	 * the title, 2 write memo, 3 view memo, 4 save and open the exit dialog.
	 */
	private String[] pauseMenuLabels = {"保存して継続", "保存してタイトル", "メモを書く(9)", "メモを見る(#)",
			"保存して終了"};
	/**
	 * Entry order matches handleKey state 0: 0 new game, 1 continue, 2 help, 3 site.
	 */
	private final String[] titleMenuLabels = {"新規ゲーム", "続きから", "遊び方", "サイト"};
	private int sdkVersion = Build.VERSION.SDK_INT;
	private Thread gameThread = null;
	/**
	 * Seven countdown timers served by run(): timerRemaining in ms, timerPeriods the reload value,
	 * timerRepeats for repeating ones. Expiry sends dispatchEvent(2, index). Only timers 0 (100
	 * ms) and 2 (50 ms) are ever given a period and started.
	 */
	private boolean[] timerRunning = new boolean[7];
	private boolean[] timerRepeats = new boolean[7];
	private int[] timerPeriods = new int[7];
	private int[] timerRemaining = new int[7];
	private int lastTrackballDirection = 0;
	/**
	 * Indexed by internal key code: buttonDown is set on press and buttonReleased on release, and
	 * the game loop consumes one of each per pass. releaseTimes holds holdKey's automatic release
	 * times, 0 meaning none.
	 */
	private boolean[] buttonDown = new boolean[26];
	private boolean[] buttonReleased = new boolean[26];
	private long[] releaseTimes = new long[26];
	/**
	 * Calibration offsets for the left, middle and right columns (X) and the top, middle and
	 * bottom rows (Y), kept within plus or minus 16 and saved in the config file.
	 */
	private int[] touchOffsetX = new int[3];
	private int[] touchOffsetY = new int[3];
	/**
	 * Current labels of soft buttons 5 and 6; setFieldText compares against them so unchanged text
	 * is not redrawn.
	 */
	private String field1Text = "";
	private String field2Text = "";
	/**
	 * Per-pointer state for up to four touches: active (tracking buttons, rows and choices),
	 * moved, movedFar (over 12 px from pressX, pressY), down, the button id and key it holds (-1
	 * none), and its position in game units.
	 */
	private boolean[] pointerActive = new boolean[4];
	private boolean[] pointerMoved = new boolean[4];
	private boolean[] movedFar = new boolean[4];
	private boolean[] pointerDown = new boolean[4];
	private int[] pointerButton = new int[4];
	private int[] pointerKey = new int[4];
	private int[] pointerPosX = new int[4];
	private int[] pointerPosY = new int[4];
	private int[] pressX = new int[4];
	private int[] pressY = new int[4];
	/**
	 * On-screen button table filled by addButton, in logical units before scrollOffset is
	 * subtracted. buttonDrawnPressed remembers the last drawn state so redrawButton can repeat it.
	 */
	private int[] buttonLeft = new int[28];
	private int[] buttonTop = new int[28];
	private int[] buttonWidthBase = new int[28];
	private int[] buttonHeightBase = new int[28];
	private int[] buttonIds = new int[28];
	private boolean[] buttonEnabled = new boolean[28];
	private boolean[] buttonDrawnPressed = new boolean[28];
	private String[] entryText = new String[28];
	private boolean[] menuRowEnabled = new boolean[16];
	/**
	 * Choice table: position, size, font size and labels of each choice, and btnReturn, the id
	 * findChoice reports for it.
	 */
	private int[] btnX = new int[16];
	private int[] btnY = new int[16];
	private int[] btnW = new int[16];
	private int[] btnH = new int[16];
	private int[] btnReturn = new int[16];
	private int[] btnFontSize = new int[16];
	private String[] btnText = new String[16];
	private String[] btnSecondary = new String[16];
	/**
	 * Offset of each of the nine calibration taps from its target point.
	 */
	private int[] calibrationX = new int[9];
	private int[] calibrationY = new int[9];
	/** タッチ位置調整の9点(240x240座標) */
	final int[][] positionTable = { {40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200},
			{120, 200}, {200, 200}};
	final int constantValue = 6;
	/** ミニお知らせの文面 */
	private String[] messages = new String[20];
	/**
	 * Digit that key 20 enters at the number lock in phase 29; key 21 steps it through 0 to 9.
	 */
	private int digitIndex = 1;
	private SurfaceHolder surfaceHolder;
	private TouchTracker touchTracker;
	private int animIndex;
	/**
	 * Region found by the last key-1 search in play: -1 none, -2 once a case has written its own
	 * message.
	 */
	private int hitTarget;
	private int returnPhase;
	/**
	 * Cursor units per pixel; cursor values are divided by it for drawing and hit tests.
	 */
	private static final int POINT = 100;
	private boolean dragActive;

	/**
	 * Registers for surface callbacks so surfaceCreated can build the canvas and start the game
	 * thread, and takes focus so key events reach onKeyDown. appContext is kept for the EditText
	 * of the memo dialog.
	 */
	public GameView(Context context) {
		super(context);
		appContext = context;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		setFocusable(true);
		setFocusableInTouchMode(true);

		// TouchTracker is only created on SDK 5 and later; on older versions touchTracker stays
		// null.
		if (sdkVersion >= Build.VERSION_CODES.ECLAIR)
			touchTracker = new TouchTracker();
	}

	/**
	 * 期限切れのキーを離してから、押下中キーのビットマスクを返す
	 */
	private int pollHeldKeyMask() {
		// releaseExpiredKeys receives the wall clock and is expected to update heldKeyMask, which is
		// then returned.
		releaseExpiredKeys(System.currentTimeMillis());
		return heldKeyMask;
	}

	/**
	 * 変更のあった表示(5, 6)を描き直す
	 */
	private void flushPendingDrawsA() {
		// Buttons 5 and 6 show the labels set through setFieldText; nothing happens until one of
		// their change flags is set.
		if (!button5LabelChanged && !button6LabelChanged)
			return;
		// The lock serialises this with button drawing done by touches on the UI thread; inside it
		// the branch depends on which frame, if any, the shared canvas already has open.
		synchronized (LockHolder.lock) {
			// When canvas B is already in a frame, the buttons are drawn straight into it without
			// opening or closing a frame.
			if (ScreenCanvas.getCanvasBusyB()) {
				if (button6LabelChanged)
					redrawButton(6);
				if (button5LabelChanged)
					redrawButton(5);
			} else if (ScreenCanvas.getCanvasBusyA()) {
				// 描画スレッド以外からは後で描き直す
				if (Thread.currentThread().getId() != gameThread.getId()) {
					layoutDirty = true;
					return;
				}
				// Clipping is lifted around the redraw so buttons 5 and 6 can be drawn outside the
				// region of the frame in progress.
				canvasB.suspendClip();
				if (button6LabelChanged)
					redrawButton(6);
				if (button5LabelChanged)
					redrawButton(5);
				canvasB.resumeClip();
			} else {
				// With no frame open at all, the method opens and closes its own canvas-B frame
				// around the redraws.
				canvasB.beginFrameB();
				if (button6LabelChanged)
					redrawButton(6);
				if (button5LabelChanged)
					redrawButton(5);
				canvasB.endFrameB();
			}
			// The flags are cleared only after a redraw has actually happened; the early return
			// above keeps them set.
			button5LabelChanged = false;
			button6LabelChanged = false;
		}
	}

	/**
	 * 変更のあった表示(7～10)を描き直す
	 */
	private void flushPendingDrawsB() {
		// Same three-way handling as flushPendingDrawsA, for buttons 7 to 10 driven by
		// button7LabelChanged to button10LabelChanged.
		if (!button7LabelChanged && !button8LabelChanged && !button9LabelChanged && !button10LabelChanged)
			return;
		// Like flushPendingDrawsA, a frame-A draw on another thread leaves the flags set and
		// raises layoutDirty, and run() checks that flag every pass and calls both flush methods
		// again.
		synchronized (LockHolder.lock) {
			if (ScreenCanvas.getCanvasBusyB()) {
				if (button7LabelChanged)
					redrawButton(7);
				if (button8LabelChanged)
					redrawButton(8);
				if (button9LabelChanged)
					redrawButton(9);
				if (button10LabelChanged)
					redrawButton(10);
			} else if (ScreenCanvas.getCanvasBusyA()) {
				// 描画スレッド以外からは後で描き直す
				if (Thread.currentThread().getId() != gameThread.getId()) {
					layoutDirty = true;
					return;
				}
				canvasB.suspendClip();
				if (button7LabelChanged)
					redrawButton(7);
				if (button8LabelChanged)
					redrawButton(8);
				if (button9LabelChanged)
					redrawButton(9);
				if (button10LabelChanged)
					redrawButton(10);
				canvasB.resumeClip();
			} else {
				canvasB.beginFrameB();
				if (button7LabelChanged)
					redrawButton(7);
				if (button8LabelChanged)
					redrawButton(8);
				if (button9LabelChanged)
					redrawButton(9);
				if (button10LabelChanged)
					redrawButton(10);
				canvasB.endFrameB();
			}
			// Clearing happens inside the lock, so a label changed after this point sets its flag
			// again for the next flush.
			button7LabelChanged = button8LabelChanged = button9LabelChanged = button10LabelChanged = false;
		}
	}

	/**
	 * 全テキストを空にする
	 */
	private void clearAllText() {
		// setOptions compares each empty label with the button's state, so only buttons that were
		// enabled get marked and erased.
		setOptions("", "", "", "");
	}

	/**
	 * 待ちタッチ
	 */
	private int getPendingTouchSlot() {
		// Returns -1 while pointer 0 is not active, so callers can tell no touch is waiting.
		return pointerActive[0] ? hitIndex : -1;
	}

	/**
	 * タッチ状態をリセット
	 */
	private void resetTouchState() {
		// Clears both the menu-row and the choice registration, so findGridCell and findChoice
		// match nothing until the next screen registers its own.
		entryCount = 0;
		menuScreen = -1;
		choiceCount = 0;
		// choiceScreen and hitButton use -1 for none, while choiceCount uses 0.
		choiceScreen = -1;
		hitButton = -1;
	}

	/**
	 * 起動3回目以降、左上にミニお知らせを表示する
	 */
	private void showNoticePopup() {
		// Called from the title's draw; from the third launch on it draws the mini notice on every
		// title redraw until the game loop sets noticeBlocked.
		if (noticeBlocked || launchCount < 3)
			return;
		if (!noticeStarted) {
			noticeStarted = true;
			// Only the last decimal digit of launchStreak is used, made non-negative; e.g. -37
			// gives 7, so letterIndex is 14. The index is always even and at most 18, within the
			// 20 messages.
			int daysTag = launchStreak % 10;
			letterIndex = (daysTag > 0 ? daysTag : -daysTag) * 2;
			noticeTime = System.currentTimeMillis();
		}
		// The notice uses a 12 px font; the caller's size is put back at the end.
		int oldFontSize = canvasB.getFontSize();
		canvasB.setFontSize(12);
		String text = messages[letterIndex];
		int lines = 0;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == '\n')
				++lines;
		}
		int boxW = maxLineWidth(text) + 24;
		// Allows fontSize + 2 px per line plus 32 px for the heading. backBuffer and canvasB are
		// one canvas, so the size set above applies: two lines at size 12 give 2 * 14 + 32 = 60.
		int boxH = (lines + 1) * (backBuffer.getFontSize() + 2) + 32;
		int boxX = 4;
		int boxY = 4;
		int bgColor = Color.argb(176, 0, 0, 0);
		fillRect(boxX, boxY, boxW, boxH, bgColor);
		// The box position and size are kept in noticeBoxX through noticeBoxHeight after drawing.
		noticeBoxX = boxX;
		noticeBoxY = boxY;
		noticeBoxWidth = boxW;
		noticeBoxHeight = boxH;
		drawColoredTextB("ミニお知らせ", boxX + 8, boxY + 6, Color.rgb(255, 255, 0));
		drawColoredTextB(messages[letterIndex], boxX + 12, boxY + 24,
				Color.rgb(255, 255, 255));
		canvasB.setFontSize(oldFontSize);
		// noticeDone starts the 8 s timeout in run() after which the popup is retired, and
		// meanwhile lets a touch on the box open the notice's link.
		noticeDone = true;
	}

	/**
	 * 画面の向き設定の表示名
	 */
	private String getDisplayModeLabel() {
		// Labels follow the display mode values cycled in onTouchEvent (1 up to inputModeCount);
		// any other value, 0 included, gets the automatic label.
		String modeLabel;
		switch (displayMode) {
		case 1:
			modeLabel = "横向き";
			break;
		case 2:
			modeLabel = "縦向き";
			break;
		case 3:
			modeLabel = "縦反転";
			break;
		case 4:
			modeLabel = "10キー用";
			break;
		default:
			modeLabel = "自動";
			break;
		}
		return modeLabel;
	}

	/**
	 * 時計(横画面)設定の表示名
	 */
	private String getClockLabel() {
		return clockMode == 1 ? "有り" : "無し";
	}

	/**
	 * 画面スリープ設定の表示名
	 */
	private String getSleepLabel() {
		// Mode 0 follows the device's sleep setting; any other value shows the label for keeping
		// the screen on.
		return screenSleepMode == 0 ? "端末設定" : "しない";
	}

	/**
	 * 終了確認と設定のダイアログの表示
	 */
	private void showExitDialog() {
		// Draws straight into canvas B: yes and no buttons (choice ids 0 and 1) and four settings
		// rows whose choices report ids 7 to 10 through addTextChoice. onTouchEvent acts on those
		// ids only while runExitDialog has optionsOpen set.
		canvasB.clearScreen();
		drawGradientRect(10, 40, 220, 188);
		drawCenteredText("本当にアプリを終了しますか？", 48, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		// resetMenu(false) ties the choices registered next to state -4 and selects the blue
		// button style.
		resetMenu(false);
		addChoiceButton(80, 70, 0);
		addChoiceButton(132, 70, 1);
		drawShadowText("画面の向き", 34, 106, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		addTextChoice(102, 0, getDisplayModeLabel());
		drawShadowText("時計(横画面)", 34, 128, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		addTextChoice(124, 1, getClockLabel());
		drawShadowText("画面スリープ", 34, 150, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		addTextChoice(146, 2, getSleepLabel());
		drawShadowText("タッチ位置", 34, 172, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		addTextChoice(168, 3, "調整する");
		drawShadowText("※設定変更は項目タップ", 32, 196, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		drawShadowText("　向き/スリープは再起動後有効", 32, 209, Color.rgb(255, 255, 255),
				Color.rgb(0, 0, 0));
		canvasB.endFrameA();
	}

	/**
	 * タッチ位置調整画面の表示
	 */
	private void showCalibrationScreen() {
		// Button 5's label mirrors what key 6 does in dispatchEvent: with no taps it resets the
		// offsets, with all nine it applies them, and in between it is blank, which disables the
		// button.
		backBuffer.setFontSize(12);
		setFieldText(1, calibrationCount >= 9 ? "設定" : (calibrationCount == 0 ? "初期化" : ""));
		setFieldText(2, "戻る");
		flushPendingDrawsA();
		// The whole 240x240 game area is overwritten, so dispatchEvent has to put the saved screen
		// back when calibration ends.
		fillRect(0, 0, 240, 240, Color.rgb(64, 64, 64));
		drawCenteredTextB("9つの□の中心を左上から順にタップ。", 12,
				Color.rgb(255, 255, 255));
		if (calibrationCleared)
			fillRect(40, 152, 160, 28, Color.rgb(0, 0, 0));
		if (calibrationCleared)
			drawCenteredTextB("初期化しました。", 160, Color.rgb(255, 255, 255));
		else if (calibrationCount >= 9) {
			fillRect(10, 144, 220, 44, Color.rgb(0, 0, 0));
			drawCenteredTextB("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。", 152,
					Color.rgb(255, 255, 255));
		}
		// Targets already tapped are filled orange and the rest outlined, each a 10 px square
		// centred on its positionTable point with its number drawn below.
		for (int i = 0; i < 9; ++i) {
			int px = positionTable[i][0];
			int py = positionTable[i][1];
			if (i >= calibrationCount)
				drawRect(px - 5, py - 5, 10, 10, Color.rgb(255, 255, 255));
			else
				fillRect(px - 5, py - 5, 10, 10, Color.rgb(255, 128, 0));
			drawColoredTextB("" + (i + 1), px - 3, py + 8, Color.rgb(255, 255, 255));
		}
	}

	/**
	 * 設定の保存
	 */
	private void saveConfig() {
		// Any write failure is ignored, so the file may keep older settings than those in memory.
		try {
			// The write order is displayMode, clockMode, screenSleepMode, launchCount, lastLaunchDay,
			// launchStreak, then three pairs of touchOffsetX and touchOffsetY; the reader of
			// "config" must follow the same order.
			DataOutputStream dos = SaveStore.startWrite("config");
			dos.writeInt(displayMode);
			dos.writeInt(clockMode);
			dos.writeInt(screenSleepMode);
			dos.writeInt(launchCount);
			dos.writeInt(lastLaunchDay);
			dos.writeInt(launchStreak);
			for (int i = 0; i < 3; ++i) {
				dos.writeInt(touchOffsetX[i]);
				dos.writeInt(touchOffsetY[i]);
			}
			// The stream is closed before SaveStore.flushToFile persists what was written.
			dos.close();
			SaveStore.flushToFile();
		} catch (Exception e) {
		}
	}

	/**
	 * 動作の停止
	 */
	private void stopGameThread() {
		// Clearing gameThread ends both the run() loop and runExitDialog's loop, which test it on
		// every pass.
		owner.exit();
		gameThread = null;
	}

	/**
	 * セーブデータの読み込み
	 */
	private void loadSaveData() {
		// Fields must be read in exactly the order saveGame writes them. loadFlag, the first byte,
		// is what run() checks to decide whether the file holds a valid save.
		DataInputStream dis = null;
		try {
			dis = SaveStore.readFile("0");
			loadFlag = dis.readByte();
			progressFlag = dis.readByte();
			lives = dis.readByte();
			continues = dis.readByte();
			animValues[0] = dis.readInt();
			animValues[1] = dis.readInt();
			for (int i = 0; i < 10; ++i)
				grid[0][i] = dis.readInt();
			for (int i = 0; i < 10; ++i)
				grid[1][i] = dis.readInt();
			volumeLevel = dis.readInt();
			// Three consecutive ints occupy these slots in the file; all three must be read to
			// stay aligned, and only the last one is kept in escapeScore.
			escapeScore = dis.readInt();
			escapeScore = dis.readInt();
			escapeScore = dis.readInt();
			phase = dis.readInt();
			selectedSlot = dis.readInt();
			lastSelectedSlot = dis.readInt();
			for (int i = 0; i < 8; ++i)
				cellContents[i] = dis.readInt();
			for (int i = 0; i < 33; ++i)
				flags[i] = dis.readBoolean();
			for (int i = 0; i < 2; ++i)
				choices[i] = dis.readInt();
			// Several booleans share enabled so the stream advances past each slot; only the value
			// read last remains.
			enabled = dis.readBoolean();
			enabled = dis.readBoolean();
			enabled = dis.readBoolean();
			canContinue = dis.readBoolean();
			difficulty = dis.readByte();
			enabled = dis.readBoolean();
			enabled = dis.readBoolean();
			memoScroll = dis.readInt();
			memoText = dis.readUTF();
			rankIds[0] = dis.readInt();
			rankIds[1] = dis.readInt();
			lastInfoMonth = dis.readInt();
			infoVersion = dis.readInt();
			for (int i = 0; i < 20; ++i)
				messages[i] = dis.readUTF();
			dis.close();
		} catch (Exception e) {
			// A save that can't be read whole counts as not valid, so run() resets it.
			loadFlag = 0;
			try {
				dis.close();
			} catch (Exception ignored) {
			}
		}
	}



    /** 進行状況を保存する。 */
    private void saveGame() {
        // Writes save slot 0 in the field order loadSaveData reads. The first four bytes are the
        // constants 1, 1, 8 and 1, so every file written here passes run()'s checks of loadFlag,
        // progressFlag and continues at the next start.
        int index = 0;
        DataOutputStream stream = null;
        try {
            stream = SaveStore.startWrite("0");
            stream.writeByte(1);
            stream.writeByte(1);
            stream.writeByte(8);
            stream.writeByte(1);
            stream.writeInt(animValues[0]);
            stream.writeInt(animValues[1]);
            for (int i = 0; i < 10; i++) {
                stream.writeInt(grid[0][i]);
            }
            for (int i = 0; i < 10; i++) {
                stream.writeInt(grid[1][i]);
            }
            stream.writeInt(volumeLevel);
            stream.writeInt(escapeScore);
            // escapeScore is written three times in a row; each copy holds its own slot in the
            // format, so all three writes must stay.
            stream.writeInt(escapeScore);
            stream.writeInt(escapeScore);
            stream.writeInt(phase);
            stream.writeInt(selectedSlot);
            stream.writeInt(lastSelectedSlot);
            for (int i = 0; i < 8; i++) {
                stream.writeInt(cellContents[i]);
            }
            for (int i = 0; i < 33; i++) {
                stream.writeBoolean(flags[i]);
            }
            for (int i = 0; i < 2; i++) {
                stream.writeInt(choices[i]);
            }
            // enabled fills several separate boolean slots here and below; each slot must be
            // kept so later fields stay aligned.
            stream.writeBoolean(enabled);
            stream.writeBoolean(enabled);
            stream.writeBoolean(enabled);
            stream.writeBoolean(canContinue);
            stream.writeByte(difficulty);
            stream.writeBoolean(enabled);
            stream.writeBoolean(enabled);
            stream.writeInt(memoScroll);
            // writeUTF throws on a null string, so memoText and every messages entry must be
            // non-null, or the save aborts partway into the catch.
            stream.writeUTF(memoText);
            stream.writeInt(rankIds[0]);
            stream.writeInt(rankIds[1]);
            stream.writeInt(lastInfoMonth);
            stream.writeInt(infoVersion);
            for (; index < 20; index++) {
                stream.writeUTF(messages[index]);
            }
            stream.close();
            SaveStore.flushToFile();
        } catch (Exception e1) {
            try {
                stream.close();
                SaveStore.flushToFile();
            } catch (Exception e2) {}
        }
    }


    /**
     * True only in play state 101.
     */
    private boolean isInMainState() {
        boolean result;
        switch (screenState) {
            case 101:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }


    /** 改行で区切った各行のうち最大の表示幅を返す。 */
    private int maxLineWidth(String s) {
        // Splits on character code 10 ('\n') and measures each line with backBuffer's current
        // font. For "ab\ncde" the widths of "ab" and "cde" are compared and the larger returned;
        // text without a newline is measured whole.
        int start = 0;
        int widest = 0;
        while (true) {
            int newline = s.indexOf(10, start);
            if (newline == -1) {
                break;
            }
            int width = backBuffer.measureText(s.substring(start, newline));
            if (width >= widest) {
                widest = width;
            }
            start = newline + 1;
        }
        int width = backBuffer.measureText(s.substring(start));
        return width >= widest ? width : widest;
    }


    /**
     * load が true なら場面に必要なズーム画像を読み込んで -1 を返し、
     * false なら場面の部屋番号を返す。
     */
    private int prepareZoomView(boolean load) {
        // Case labels are phases. The value returned maps a close-up back to the view it was
        // entered from, normally a wall 0 to 3; restoreWall assigns it to phase, and -1 keeps the
        // current phase.
        int room = 0;
        try {
            switch (phase) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // On a wall (phases 0 to 3) every close-up bitmap is recycled, whatever load
                    // says. handleKey calls this after every play key, so turning away frees them
                    // and they are loaded again when next needed.
                    releaseSprites(false);
                    break;
                case 5:
                    if (load) {
                        if (scene5Background == null) {
                            scene5Background = ImageLoader.loadImage("ZoomNihonto.gif").frame;
                        }
                        break;
                    }
                    return room;
                case 6:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.loadImage("ZoomHikidashi.gif").frame;
                        }
                        break;
                    }
                    return room;
                case 7:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.loadImage("ZoomHikidashi.gif").frame;
                        }
                        if (closedBackground == null) {
                            closedBackground = ImageLoader.loadImage("ZoomHikidashiH.gif").frame;
                        }
                        if (zoomRHebiImage == null) {
                            zoomRHebiImage = ImageLoader.loadImage("ZoomRHebi.gif").frame;
                        }
                        break;
                    }
                    return room;
                case 8:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.loadImage("ZoomHikidashi.gif").frame;
                        }
                        break;
                    }
                    return room;
                case 12:
                    if (load) {
                        if (scene12Background == null) {
                            scene12Background = ImageLoader.loadImage("Zoom9Keta.gif").frame;
                        }
                        break;
                    }
                    return 1;
                case 13:
                    if (load) {
                        if (scene13Background == null) {
                            scene13Background = ImageLoader.loadImage("ZoomRMukade.gif").frame;
                        }
                        break;
                    }
                    return 1;
                case 14:
                    if (load) {
                        if (scene14Background == null) {
                            scene14Background = ImageLoader.loadImage("ZoomNingyo.gif").frame;
                        }
                        if (zoomRNingyoImage == null) {
                            zoomRNingyoImage = ImageLoader.loadImage("ZoomRNingyo.gif").frame;
                        }
                        break;
                    }
                    return 1;
                case 15:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.loadImage("ZoomHikidashi.gif").frame;
                        }
                        break;
                    }
                    return 1;
                case 16:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.loadImage("ZoomHikidashi.gif").frame;
                        }
                        if (closedBackground == null) {
                            closedBackground = ImageLoader.loadImage("ZoomHikidashiH.gif").frame;
                        }
                        if (zoomRHebiImage == null) {
                            zoomRHebiImage = ImageLoader.loadImage("ZoomRHebi.gif").frame;
                        }
                        break;
                    }
                    return 1;
                case 17:
                    if (load) {
                        if (scene17Background == null) {
                            scene17Background = ImageLoader.loadImage("ZoomTansuUra.gif").frame;
                        }
                        break;
                    }
                    return 1;
                case 22:
                    if (load) {
                        if (scene22Background == null) {
                            scene22Background = ImageLoader.loadImage("ZoomKoshi.gif").frame;
                        }
                        if (scene22AltBackground == null) {
                            scene22AltBackground = ImageLoader.loadImage("ZoomKoshiW.gif").frame;
                        }
                        break;
                    }
                    return 2;
                case 23:
                    if (load) {
                        if (scene23Background == null) {
                            scene23Background = ImageLoader.loadImage("ZoomHint.gif").frame;
                        }
                        break;
                    }
                    return 2;
                case 24:
                    if (load) {
                        if (scene24Background == null) {
                            scene24Background = ImageLoader.loadImage("ZoomAkuma.gif").frame;
                        }
                        break;
                    }
                    // Phase 24 is opened from close-up 22, so backing out lands in 22 first and a
                    // second restore reaches wall 2.
                    return 22;
                case 25:
                    if (load) {
                        if (scene25Background == null) {
                            scene25Background = ImageLoader.loadImage("ZoomRKaiko.gif").frame;
                        }
                        break;
                    }
                    return 2;
                case 27:
                    if (load) {
                        if (scene27Background == null) {
                            scene27Background = ImageLoader.loadImage("ZoomDai.gif").frame;
                        }
                        break;
                    }
                    return 3;
                case 28:
                    if (load) {
                        if (scene28Background == null) {
                            scene28Background = ImageLoader.loadImage("ZoomDaiDown.gif").frame;
                        }
                        break;
                    }
                    return 3;
                case 29:
                    if (load) {
                        if (scene29Background == null) {
                            scene29Background = ImageLoader.loadImage("ZoomTakara.gif").frame;
                        }
                        break;
                    }
                    return 3;
                case 30:
                    if (load) {
                        if (scene30Background == null) {
                            scene30Background = ImageLoader.loadImage("ZoomRHachi.gif").frame;
                        }
                        break;
                    }
                    return 3;
                default:
                    break;
            }
        } catch (Exception e1) {}
        return -1;
    }


    /** 文字列配列のうち最大の表示幅を返す。 */
    private int maxWidth(String[] lines) {
        // Returns 0 for an empty array. Each entry is measured with backBuffer's current font.
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            if (widest <= backBuffer.measureText(lines[i])) {
                widest = backBuffer.measureText(lines[i]);
            }
        }
        return widest;
    }


    /**
     * 表示幅 limit に収まるよう改行を挿入する。
     * 句読点・濁点は行頭に置かず、数字の途中では改行しない。
     */
    private String wrapText(String s, int limit) {
        // Builds the wrapped text line by line: pos marks where the current line starts, and end
        // scans forward to the first character that would make the line wider than limit, or to an
        // existing newline when the text before it fits.
        int pos = 0;
        String result = "";
        int end = 0;
        while (end < s.length()) {
            // With inPopup false, one space at the start of each new line is skipped.
            // Only one is skipped, so a second space still starts the line.
            if (!inPopup && s.charAt(pos) == ' ') {
                pos++;
                end++;
            }
            // An existing newline ends the line if everything before it fits; otherwise characters
            // are added while the text still fits, and newline is reset to -1 so the break counts
            // as an inserted one.
            int newline = s.indexOf(10, pos);
            if (newline != -1 && backBuffer.measureText(s.substring(pos, newline)) <= limit) {
                end = newline;
            } else {
                for (; end < s.length() && backBuffer.measureText(s.substring(pos, end + 1)) <= limit; end++) {}
                newline = -1;
            }
            // If the break falls on one of the four listed marks, that mark is kept on the current
            // line even though it overflows, so it never starts a line.
            if (end < s.length()) {
                char ch = s.charAt(end);
                switch (ch) {
                    case '\u3001':
                    case '\u3002':
                    case '\uff9e':
                    case '\uff9f':
                        end++;
                        break;
                    default:
                        // A break inside a number moves back to the start of the digit run, at
                        // most five places. For "xy123" breaking before "2", end steps back over
                        // "1", stops at "y", and the line becomes "xy" with "123" moved down.
                        if (Character.isDigit(ch)) {
                            int remaining = 5;
                            while (true) {
                                end--;
                                char prev = s.charAt(end);
                                if (remaining == 0 || !Character.isDigit(prev)) {
                                    break;
                                }
                                remaining = remaining - 1;
                            }
                            end++;
                        }
                        break;
                }
            }
            // When the line ended at an existing newline, pos and end step past it so it is not
            // copied twice.
            result = result + s.substring(pos, end);
            if (newline != -1) {
                pos = end + 1;
                end++;
            } else {
                pos = end;
            }
            // A newline is appended after each emitted line while text remains, unless the
            // character after end is already one.
            if (end < s.length() && (end + 1 == s.length() || s.charAt(end + 1) != '\n')) {
                result = result + "\n";
            }
        }
        return result;
    }


    /** s 中の target をすべて replacement に置き換える。 */
    private String replaceText(String s, String target, String replacement) {
        int index = s.indexOf(target);
        if (index != -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(s.substring(0, index) + replacement);
            if (target.length() + index < s.length()) {
                buffer.append(replaceText(s.substring(index + target.length(), s.length()), target, replacement));
            }
            s = buffer.toString();
        }
        return s;
    }


    private void handleKey(int key) {
        if (countdown > 0) {
            dirty = false;
        } else {
            countdownLow = true;
            if (animValues[animIndex] >= grid[animIndex][0]) {
                countdownLow = false;
            }
            switch (screenState) {
                case -4 :
                    switch (key) {
                        case 1 :
                            stopGameThread();
                            break;
                        case 6 :
                            openUrl(messages[1 + letterIndex]);
                            break;
                    }
                    break;
                case -3 :
                    stopGameThread();
                    break;
                case 0 :
                    if (frameCount >= 2) {
                        switch (key) {
                            case 2 :
                                // 続きからはセーブがあるときだけ選べる
                                do {
                                    // Wraps upward from 0 to the last entry. Entry 1 is skipped
                                    // while canContinue is false. This loop ends only if some entry
                                    // other than 1 exists.
                                    menuIndex = menuIndex <= 0 ? titleMenuLabels.length - 1 : menuIndex - 1;
                                } while (menuIndex == 1 && !canContinue);
                                break;
                            case 3 :
                                do {
                                    menuIndex = menuIndex >= titleMenuLabels.length - 1 ? 0 : menuIndex + 1;
                                } while (menuIndex == 1 && !canContinue);
                                break;
                            case 6 :
                                // volumeLevel cycles through 0 to 5 on each press of key 6.
                                volumeLevel++;
                                if (volumeLevel >= 6) {
                                    volumeLevel = 0;
                                }
                                break;
                            case 7 :
                                runExitDialog();
                                break;
                            case 1 :
                                switch (menuIndex) {
                                    case 0 :
                                        // Entry 0 goes to the confirm screen (state 14) with
                                        // confirmKind 1 when a saved game exists. It goes to the
                                        // same screen with confirmKind 2 when memoText is
                                        // non-empty. Otherwise it starts a new game at once.
                                        if (canContinue) {
                                            screenState = 14;
                                            confirmKind = 1;
                                        } else if (memoText.equals("")) {
                                            fadeOut();
                                            reset();
                                        } else {
                                            screenState = 14;
                                            confirmKind = 2;
                                            confirmYes = false;
                                        }
                                        break;
                                    case 1 :
                                        // Entry 1 resumes straight into play state 101. The menu
                                        // only lets it be chosen while canContinue is true.
                                        fadeOut();
                                        screenState = 101;
                                        resetState();
                                        updateStatusText();
                                        prepareZoomView(true);
                                        ensureInputCountdown();
                                        break;
                                    case 2 :
                                        screenState = 12;
                                        helpPage = 1;
                                        break;
                                    case 3 :
                                        openUrl("http://developer.example/");
                                        break;
                                }
                                break;
                        }
                    }
                    break;
                case 12 :
                    switch (key) {
                        case 4 :
                            helpPage = helpPage <= 1 ? 6 : helpPage - 1;
                            break;
                        case 1 :
                        case 5 :
                            helpPage++;
                            if (helpPage >= 7) {
                                helpPage = 1;
                            }
                            break;
                        case 6 :
                            if (helpPage == 6) {
                                openUrl("http://developer.example/app/Escape.phtml");
                            }
                            break;
                        case 7 :
                            screenState = 0;
                            break;
                    }
                    break;
                case 14 :
                    switch (key) {
                        case 4 :
                        case 5 :
                            // Keys 4 and 5 flip confirmYes between the two answers of the confirm
                            // dialog.
                            confirmYes = !confirmYes;
                            break;
                        case 1 :
                            // confirmKind selects which dialog state 14 is showing. With value 1,
                            // confirming with confirmYes false returns to the title. With true,
                            // it moves on to the second dialog when memoText is set, or starts a
                            // new game when it is not.
                            switch (confirmKind) {
                                case 1 :
                                    if (!confirmYes) {
                                        screenState = 0;
                                    } else if (!memoText.equals("")) {
                                        screenState = 14;
                                        confirmKind = 2;
                                        confirmYes = false;
                                    } else {
                                        fadeOut();
                                        reset();
                                    }
                                    break;
                                case 2 :
                                    // In the second dialog a true confirmYes clears memoText
                                    // before a new game starts, so the earlier memo is dropped.
                                    if (confirmYes) {
                                        memoText = "";
                                    }
                                    fadeOut();
                                    reset();
                                    break;
                            }
                            break;
                        case 7 :
                            switch (confirmKind) {
                                case 1 :
                                case 2 :
                                    screenState = 0;
                                    break;
                            }
                            break;
                    }
                    break;
                case 100 :
                    switch (key) {
                        case 1 :
                            beginHeldFrame();
                            showIntroText(true);
                            sleepFrame(300);
                            // Each confirm advances one story page. Play starts (state 101) on the
                            // second confirm, because storyPage has to reach 2.
                            storyPage++;
                            if (storyPage >= 2) {
                                screenState = 101;
                                updateStatusText();
                            }
                            break;
                        default :
                            dirty = false;
                            break;
                    }
                    break;
                case 101 : {
                    // keyUnhandled decides whether the general game-key handling below still runs. Each
                    // branch that has fully consumed the key clears it.
                    boolean keyUnhandled = true;
                    // While a message chain is pending, any key advances it. The key itself is not
                    // otherwise used, because keyUnhandled is cleared.
                    if (inMessage) {
                        // イベントの続きで場面を進める
                        keyUnhandled = false;
                        inMessage = false;
                        infoBarShown = false;
                        int nextPhase = phase;
                        // The first item entry whose itemPhases matches the phase is applied. It
                        // sets its flag, places the item into the cell given by itemCells, and
                        // continues to the phase in itemNextPhases. A next phase of -1 means return to the
                        // phase saved in returnPhase.
                        for (int k1 = 0; k1 < itemCount; k1++) {
                            if (itemPhases[k1] == nextPhase) {
                                int itemId = itemIds[k1];
                                int itemNext = itemNextPhases[k1];
                                int itemSlot = itemCells[k1];

                                flags[itemId] = true;
                                cellContents[itemSlot] = itemId;
                                nextPhase = itemNext;
                                if (nextPhase == -1) {
                                    nextPhase = returnPhase;
                                }
                                break;
                            }
                        }
                        // After the item step, the first event whose eventPhases matches the new
                        // phase is applied. An eventCells value of -1 skips placing anything, but
                        // the phase still returns to returnPhase.
                        for (int k1 = 0; k1 < eventCount; k1++) {
                            if (eventPhases[k1] == nextPhase) {
                                int eventItem = eventItemIds[k1];
                                int eventCell = eventCells[k1];
                                if (eventCell != -1) {
                                    flags[eventItem] = true;
                                    cellContents[eventCell] = eventItem;
                                }
                                nextPhase = returnPhase;
                                break;
                            }
                        }
                        phase = nextPhase;
                        updateStatusText();
                    } else if (usingItem) {
                        // アイテム使用モード
                        switch (key) {
                            case 6 :
                                infoBarShown = false;
                                usingItem = false;
                                updateEdgeArrows();
                                updateStatusText();
                                keyUnhandled = false;
                                break;
                            case 1 :
                                // The cursor values are kept at 100 times pixel resolution.
                                // Dividing by 100 gives pixel coordinates, for example 12345
                                // becomes 123.
                                int dropX = cursorX / POINT;
                                int dropY = cursorY / POINT;
                                int dropBox = -1;
                                for (int k2 = 0; k2 < 4; k2++) {
                                    if ((hitBoxes[k2][4] != cellContents[dragSlot])
                                            && (hitBoxes[k2][4] != 15)) {
                                        continue;
                                    }
                                    if ((hitBoxes[k2][0] <= dropX)
                                            && (dropX <= hitBoxes[k2][0]
                                            + hitBoxes[k2][2])
                                            && (hitBoxes[k2][1] <= dropY)
                                            && (dropY <= hitBoxes[k2][1]
                                            + hitBoxes[k2][3])) {
                                        dropBox = k2;
                                        break;
                                    }
                                }
                                switch (dropBox) {
                                    case 0 :
                                        if (isSlotSelected(6)) {
                                            showMessage("ライターを掃除しよう…", true);
                                            resetSlot(6);
                                            inMessage = true;
                                            usingItem = false;
                                            infoBarShown = true;
                                            messageText = "ライターの性能が、きっと上がっただろう！";
                                            // returnPhase stores the phase to return to once the
                                            // scripted sequence starting at phase 36 finishes.
                                            returnPhase = phase;
                                            phase = 34 + 2;
                                            flags[15] = true;
                                            setSoundPlaying(true);
                                        }
                                        break;
                                    case 1 :
                                        if (isSlotSelected(11)) {
                                            showMessage("紐を石にくくりつけよう…", true);
                                            resetSlot(11);
                                            inMessage = true;
                                            usingItem = false;
                                            infoBarShown = true;
                                            messageText = "無事紐をくくりつけることが出来た！";
                                            returnPhase = phase;
                                            phase = 34 + 3;
                                            setSoundPlaying(true);
                                        }
                                        break;
                                    case 2 :
                                        if (isSlotSelected(7)) {
                                            showMessage("塩を入れるとしよう…", true);
                                            resetSlot(7);
                                            inMessage = true;
                                            usingItem = false;
                                            infoBarShown = true;
                                            messageText = "塩を入れた！";
                                            returnPhase = phase;
                                            phase = 34 + 4;
                                            flags[27] = true;
                                            setSoundPlaying(true);
                                        }
                                        break;
                                    case 3 :
                                        // キャンセル
                                        usingItem = false;
                                        updateStatusText();
                                        keyUnhandled = false;
                                        break;
                                }
                                // Without cursorOnItemBar the key is consumed here even when
                                // nothing matched.
                                if (!cursorOnItemBar) {
                                    keyUnhandled = false;
                                }
                                break;
                            case 7 :
                                keyUnhandled = false;
                                break;
                        }
                    }

                    if (keyUnhandled) {
                        // 8〜17 のキーは数字 0〜9 にもなる
                        int candidate;
                        if (key == 1) {
                            candidate = -1;
                        } else {
                            switch (key) {
                                case 8 :
                                    candidate = 0;
                                    break;
                                case 9 :
                                    candidate = 1;
                                    break;
                                case 10 :
                                    candidate = 2;
                                    break;
                                case 11 :
                                    candidate = 3;
                                    break;
                                case 12 :
                                    candidate = 4;
                                    break;
                                case 13 :
                                    candidate = 5;
                                    break;
                                case 14 :
                                    candidate = 6;
                                    break;
                                case 15 :
                                    candidate = 7;
                                    break;
                                case 16 :
                                    candidate = 8;
                                    break;
                                case 17 :
                                    candidate = 9;
                                    break;
                                default :
                                    candidate = -1;
                                    break;
                            }
                            // 数字入力の場面では数字として扱う
                            if (candidate != -1 && phase == 29) {
                                key = -1;
                            }
                            infoBarShown = false;
                        }
                        switch (key) {
                            case 7 :
                                if (!isLateGame()) {
                                    turnMode = !turnMode;
                                    updateStatusText();
                                } else {
                                    restoreWall();
                                }
                                break;
                            case 18 :
                                if (selectedSlot != -1) {
                                    turnMode = false;
                                    if ((cellContents[selectedSlot] != -1)
                                            && (cellContents[selectedSlot] != 16)) {
                                        returnPhase = phase;
                                        dragSlot = selectedSlot;
                                        actionLeft = false;
                                        actionRight = false;
                                        actionUp = false;
                                        usingItem = true;
                                        updateStatusText();
                                        break;
                                    }
                                }
                                break;
                            case 17 :
                                screenState = 102;
                                memoInputPending = true;
                                break;
                            case 19 :
                                screenState = 103;
                                break;
                            case 2 :
                            case 3 :
                                if (turnMode) {
                                    turnMode = false;
                                    updateStatusText();
                                }
                                break;
                            case 4 :
                                if (turnMode) {
                                    turnLeft();
                                }
                                break;
                            case 5 :
                                if (turnMode) {
                                    turnRight();
                                }
                                break;
                            case 6 :
                                // Screen state is always 101 inside this case, so the check
                                // reduces to tenKeyLayout. Either missing condition opens the pause
                                // menu (state 107) instead of the item drag.
                                if ((screenState == 101) && !tenKeyLayout) {
                                    screenState = 107;
                                    break;
                                }
                                if (!cursorOnItemBar) {
                                    screenState = 107;
                                    break;
                                }
                                if (selectedSlot != -1) {
                                    turnMode = false;
                                    if ((cellContents[selectedSlot] != -1)
                                            && (cellContents[selectedSlot] != 16)) {
                                        returnPhase = phase;
                                        dragSlot = selectedSlot;
                                        usingItem = true;
                                        updateStatusText();
                                        break;
                                    }
                                }
                                break;
                            case 8 : {
                                // 空でない次の枠へ
                                int nextSlot = selectedSlot;
                                boolean emptySlot;
                                do {
                                    if (nextSlot >= 7) {
                                        nextSlot = -1;
                                    } else {
                                        nextSlot++;
                                    }
                                    emptySlot = (nextSlot != -1)
                                            && ((cellContents[nextSlot] == -1)
                                            || (cellContents[nextSlot] == 16));
                                } while (emptySlot && selectedSlot != nextSlot);
                                selectedSlot = nextSlot;
                                if (nextSlot != -1) {
                                    // lastSelectedSlot only records real cells, so after a -1 selection it
                                    // still holds the last one.
                                    lastSelectedSlot = nextSlot;
                                }
                                break;
                            }
                            case 1 :
                                if (turnMode) {
                                    turnMode = false;
                                    updateStatusText();
                                } else if (infoBarShown) {
                                    infoBarShown = false;
                                } else if (actionLeft) {
                                    turnLeft();
                                } else if (actionRight) {
                                    turnRight();
                                } else if (actionUp) {
                                    restoreWall();
                                } else if (cursorOnItemBar) {
                                    switch (cellContents[hoverSlot]) {
                                        case -1 :
                                        case 16 :
                                            break;
                                        default :
                                            if (selectedSlot == hoverSlot) {
                                                selectedSlot = -1;
                                            } else {
                                                selectedSlot = hoverSlot;
                                                lastSelectedSlot = hoverSlot;
                                            }
                                            updateStatusText();
                                            break;
                                    }
                                } else {
                                    int tx = cursorX / POINT;
                                    int ty = cursorY / POINT;

                                    // 当たりがなければ周囲を探す
                                    int hitRegion = findHitRegion(tx, ty);
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            hitRegion = findHitRegion(tx,
                                                    ty - i1);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            hitRegion = findHitRegion(tx,
                                                    ty + i1);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            hitRegion = findHitRegion(tx - i1,
                                                    ty);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            hitRegion = findHitRegion(tx + i1,
                                                    ty);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    // 斜め
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            hitRegion = findHitRegion(tx + i1,
                                                    ty - i1);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            hitRegion = findHitRegion(tx - i1,
                                                    ty - i1);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            hitRegion = findHitRegion(tx + i1,
                                                    ty + i1);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    if (hitRegion == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            hitRegion = findHitRegion(tx - i1,
                                                    ty + i1);
                                            if (hitRegion != -1)
                                                break;
                                        }
                                    }
                                    hitTarget = hitRegion;
                                    messageText = null;
                                    switch (hitTarget) {
                                        case 2 :
                                            if (flags[16] == false) {
                                                phase = 7;
                                                prepareZoomView(true);
                                                // beginHeldFrame() and endHeldFrame() wrap the
                                                // direct backBuffer drawing, so the zoomed scene and
                                                // the sprite are shown together before the message
                                                // appears.
                                                beginHeldFrame();
                                                drawScene(7);
                                                backBuffer.drawBitmap(
                                                        zoomRHebiImage, 0, 0);
                                                endHeldFrame();
                                                showMessage("うっ！\n蛇だ！", false);
                                            }
                                            break;
                                        case 3 :
                                            if (flags[19] == false) {
                                                if (isSlotSelected(9)) {
                                                    releaseSlot(9);
                                                    hitTarget = -2;
                                                    messageText = "鍵を開けた！";
                                                    flags[19] = true;
                                                    setSoundPlaying(true);
                                                } else if (isSlotSelected(8)) {
                                                    hitTarget = -2;
                                                    messageText = "鍵が合わない…";
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "鍵がかかっているようだ…";
                                                }
                                            }
                                            break;
                                        case 4 :
                                            if ((cellContents[7] == 13)
                                                    && isSlotSelected(1)) {
                                                hitTarget = -2;
                                                messageText = "バケツの水を入れてみた！";
                                                inMessage = true;
                                                phase = 8 + 3;
                                                setSoundPlaying(true);
                                            }
                                            break;
                                        case 5 :
                                            if (flags[16]) {
                                                hitTarget = -2;
                                                messageText = "蚊取り線香はついている。";
                                            } else if (isSlotSelected(0)) {
                                                showMessage("蚊取り線香をつけるとするか…", false);
                                                if (flags[15]) {
                                                    resetSlot(0);
                                                    hitTarget = -2;
                                                    messageText = "良し！\n無事火はついた！";
                                                    flags[16] = true;
                                                    setSoundPlaying(true);
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "駄目だ！\nなぜかライターがつかない！";
                                                }
                                            }
                                            break;
                                        case 6 :
                                            if (!flags[18]) {
                                                if (isSlotSelected(10)) {
                                                    releaseSlot(10);
                                                    showMessage(
                                                            "血を浴衣で拭いてみるとするか…", false);
                                                    hitTarget = -2;
                                                    messageText = "何か書かれている！";
                                                    flags[18] = true;
                                                    setSoundPlaying(true);
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "血が痛々しい…";
                                                }
                                            }
                                            break;
                                        case 11 :
                                            if (flags[20]) {
                                                if (!flags[24]) {
                                                    phase = 14;
                                                    prepareZoomView(true);
                                                    beginHeldFrame();
                                                    drawScene(14);
                                                    backBuffer.drawBitmap(
                                                            zoomRNingyoImage, 0, 0);
                                                    endHeldFrame();
                                                    showMessage("！！！", false);
                                                }
                                            } else {
                                                if (isSlotSelected(4)) {
                                                    flags[20] = true;
                                                    flags[17] = true;
                                                    hitTarget = -2;
                                                    messageText = "石で扉を叩いてみた！";
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "鍵はかかってないようだが、\n堅くて扉が開かない…";
                                                }
                                            }
                                            break;
                                        case 12 :
                                            if (flags[28] && (cellContents[1] == 3)) {
                                                flags[31] = true;
                                                showMessage("「化け物には悪魔の数字」",
                                                        false);
                                            } else if (flags[24] == true) {
                                                showMessage("「ありがとう！」",
                                                        false);
                                                showMessage("「東南 北 南 南西」",
                                                        false);
                                                showMessage("驚きだ！！！\n人形がしゃべった！！！",
                                                        false);
                                                showMessage(
                                                        "しかし、何のことだろう…？",
                                                        false);
                                            } else if (isSlotSelected(12)) {
                                                showMessage("お守りでもつけて見るか…",
                                                        false);
                                                resetSlot(12);
                                                hitTarget = -2;
                                                messageText = "人形の表情が変わった！";
                                                flags[24] = true;
                                                setSoundPlaying(true);
                                            } else {
                                                codeText = "";
                                                hitTarget = -2;
                                                messageText = "恐い顔をした日本人形だ…";
                                            }
                                            break;
                                        case 14 :
                                            if (flags[21]) {
                                                if (!flags[17]) {
                                                    phase = 16;
                                                    prepareZoomView(true);
                                                    beginHeldFrame();
                                                    drawScene(16);
                                                    backBuffer.drawBitmap(
                                                            zoomRHebiImage, 0, 0);
                                                    endHeldFrame();
                                                    showMessage("くそっ！\n蛇だ！", false);
                                                }
                                            } else {
                                                if (isSlotSelected(8)) {
                                                    releaseSlot(8);
                                                    hitTarget = -2;
                                                    messageText = "鍵を開けた！";
                                                    flags[21] = true;
                                                    setSoundPlaying(true);
                                                } else if (isSlotSelected(9)) {
                                                    hitTarget = -2;
                                                    messageText = "鍵が合わない…";
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "鍵がかかっているようだ…";
                                                }
                                            }
                                            break;
                                        case 22 :
                                            if (flags[26]) {
                                                flags[28] = true;
                                                messageText = "うっ！";
                                            } else if (isSlotSelected(5)) {
                                                showMessage(
                                                        "遠心力で石に勢いをつけて\n窓にぶつけてみよう！", false);
                                                showMessage("………", false);
                                                showMessage("………", false);
                                                hitTarget = -2;
                                                resetSlot(5);
                                                messageText = "やった！\n見事、窓が割れたぞ！";
                                                flags[26] = true;
                                                setSoundPlaying(true);
                                            } else if (isSlotSelected(4)) {
                                                showMessage("石で窓を叩いて、\n割ってみよう！",
                                                        false);
                                                showMessage("………", false);
                                                showMessage("………", false);
                                                hitTarget = -2;
                                                messageText = "駄目だ… 窓は割れなかった…\n思ったより頑丈なようだ。";
                                            } else {
                                                hitTarget = -2;
                                                messageText = "窓を割れば、ここから\n外に出れそうだが…";
                                            }
                                            break;
                                        case 30 :
                                            if (randomInt(5) == 1) {
                                                messageText = "蜂だ！！\nびっくりした…";
                                            } else {
                                                choices[1] = randomInt(3)+1;

                                                switch (choices[1]) {
                                                    case 1 :
                                                        showMessage("リーン", false);
                                                        break;
                                                    case 2 :
                                                        showMessage(
                                                                "リーン リーン",
                                                                false);
                                                        break;
                                                    case 3 :
                                                        showMessage(
                                                                "リーン リーン リーン",
                                                                false);
                                                        break;
                                                }
                                                showMessage("風鈴の音が虚しい…",
                                                        false);
                                                if (!flags[27]) {
                                                    choices[1] = 0;
                                                }
                                                hitTarget = -2;
                                            }
                                            break;
                                        case 31 :
                                            if (codeText.equals("5298")
                                                    && flags[18]) {
                                                codeText = "";
                                                hitTarget = -2;
                                                messageText = "左側が開いた！";
                                                flags[22] = true;
                                                setSoundPlaying(true);
                                            } else if (codeText.equals("1546")
                                                    && flags[24]) {
                                                codeText = "";
                                                hitTarget = -2;
                                                messageText = "右側が開いた！";
                                                flags[23] = true;
                                                setSoundPlaying(true);
                                            } else {
                                                if (flags[28]
                                                        && (cellContents[1] == 3)
                                                        && flags[31]
                                                        && (flags[32] == false)
                                                        && (codeText
                                                        .equals("666") || codeText
                                                        .equals("0666"))) {
                                                    codeText = "";
                                                    hitTarget = -2;
                                                    messageText = "！！！";
                                                    flags[32] = true;
                                                } else {
                                                    codeText = "";
                                                    hitTarget = -2;
                                                    messageText = "数字が正しくないようだ…";
                                                }
                                            }
                                            break;
                                        case 34 :
                                            if (isSlotSelected(2)) {
                                                if (flags[27]) {
                                                    showMessage("この台に置くとしよう…",
                                                            false);
                                                    timerRunning[0] = false;
                                                    flags[25] = true;
                                                    beginHeldFrame();
                                                    drawHud();
                                                    sleepFrame(3000);
                                                    flags[25] = false;
                                                    if (choices[1] == 2) {
                                                        hitTarget = -2;
                                                        messageText = "心なしか、瓶の液体の雰囲気が\n変わった！";
                                                        inMessage = true;
                                                        phase = 34 + 1;
                                                        setSoundPlaying(true);
                                                    } else {
                                                        hitTarget = -2;
                                                        messageText = "この行為に意味はあったのか\n疑問だ…";
                                                    }
                                                    ensureInputCountdown();
                                                    timerRunning[0] = false;
                                                    startTimer(0);
                                                }
                                            }
                                            break;
                                        case 24 :
                                            if (isSlotSelected(3)) {
                                                resetSlot(3);
                                                hitTarget = -2;
                                                // Using item 3 here ends the game. canContinue is cleared
                                                // before saving, so the title cannot offer resume,
                                                // and the ending (state 104) starts on its first
                                                // page.
                                                canContinue = false;
                                                saveGame();
                                                menuIndex = 0;
                                                screenState = 104;
                                                storyPage = 0;
                                                break;
                                            }
                                            // 選んでいなければ case 25 と同じ処理
                                        case 25 :
                                            beginHeldFrame();
                                            fillRect(0, 0, 240, 240,
                                                    Color.rgb(170, 0, 0));
                                            sleepFrame(200);
                                            beginHeldFrame();
                                            drawHud();
                                            sleepFrame(30);
                                            beginHeldFrame();
                                            fillRect(0, 0, 240, 240,
                                                    Color.rgb(170, 0, 0));
                                            sleepFrame(1000);
                                            beginHeldFrame();
                                            showMessage("意識が薄れていく…", false);
                                            canContinue = true;
                                            saveGame();
                                            menuIndex = 1;
                                            screenState = 0;
                                            break;
                                    }

                                    // For generic objects the label becomes the message unless a
                                    // case has already set one. When the object's hitFlag flag is
                                    // set, the message is blanked. When it is not set, the
                                    // object's hitNextPhase phase starts a message chain.
                                    if (hitTarget >= 0) {
                                        if (messageText == null) {
                                            messageText = hitLabel[hitTarget];
                                        }
                                        if (hitFlag[hitTarget] != -1) {
                                            if (flags[hitFlag[hitTarget]]) {
                                                messageText = "";
                                            } else if (hitNextPhase[hitTarget] != -1) {
                                                inMessage = true;
                                                phase = hitNextPhase[hitTarget];
                                            }
                                        } else {
                                            if (hitNextPhase[hitTarget] != -1) {
                                                phase = hitNextPhase[hitTarget];
                                            }
                                        }
                                    } else if (hitTarget == -1) {
                                        messageText = "";
                                    }
                                    infoBarShown = true;

                                    updateStatusText();
                                }
                                break;
                            default :
                                if (candidate != -1) {
                                    switch (phase) {
                                        case 29 : // 数字入力
                                            if (codeText.length() >= 4) {
                                                codeText = ("" + candidate);
                                            } else {
                                                codeText = codeText + candidate;
                                            }
                                            break;
                                        default :
                                            if ((candidate > 0)
                                                    && (candidate <= 8)) {
                                                if (((cellContents[candidate - 1] == -1) || (cellContents[candidate - 1] == 16))) {
                                                    break;
                                                }
                                                if (selectedSlot != candidate - 1) {
                                                    cursorJumped = false;
                                                    selectedSlot = candidate - 1;
                                                    lastSelectedSlot = candidate - 1;
                                                } else if ((cursorJumped == false)) {
                                                    turnMode = false;
                                                    jumpReturnValid = true;
                                                    cursorJumped = true;
                                                    jumpReturnX = cursorX;
                                                    jumpReturnY = cursorY;
                                                    cursorX = (selectedSlot * 30 + 16) * POINT;
                                                    cursorY = 220 * POINT;
                                                } else if (jumpReturnValid) {
                                                    cursorJumped = false;
                                                    cursorX = jumpReturnX;
                                                    cursorY = jumpReturnY;
                                                }
                                                updateCursor();
                                                dirty = true;
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                        if (inMessage) {
                            setSoundPlaying(true);
                        }
                    }

                    prepareZoomView(true);
                    break;
                }
                case 103 :
                    switch (key) {
                        case 6 :
                        case 1 :
                            screenState = 101;
                            updateStatusText();
                            break;
                        case 2 :
                            // memoScroll moves in steps of 14 within about 0 to 210. The bound is
                            // checked before stepping, so its value stays between 0 and 210 only
                            // when it starts on a multiple of 14.
                            memoScroll = memoScroll < 210 ? memoScroll + 14
                                    : memoScroll;
                            break;
                        case 3 :
                            memoScroll = memoScroll > 0 ? memoScroll - 14 : memoScroll;
                            break;
                        default :
                            dirty = false;
                            break;
                    }
                    break;
                case 104 :
                    switch (key) {
                        case 1 :
                            beginHeldFrame();
                            showEndingText(true);
                            sleepFrame(300);
                            storyPage++;
                            if (storyPage >= 2) {
                                screenState = (((rankIds[0] == 0) && (!flags[32])) || ((rankIds[1] == 0) && flags[32])) ? 105
                                        : 0;
                            }
                            break;
                        default :
                            dirty = false;
                            break;
                    }
                    break;
                case 105 :
                    switch (key) {
                        case 6 : {
                            backBuffer.beginFrameA();
                            drawCenteredText("通信中…", 160, Color.rgb(255, 255, 255));
                            backBuffer.endFrameA();
                            screenState = 106;
                            rankStatus = -1;
                            timerRunning[0] = false;
                            // id is 1 for the normal ending and 2 for the flags[32] ending. It
                            // picks both the ranking board and the rankIds entry sent and updated.
                            int id = (flags[32] ? 1 : 0) + 1;
                            String url = "http://developer.example/app/ZEscapeKy/rankingreg.php?app=ZEscapeKy_"
                                    + id
                                    + "&score="
                                    + makeScoreText()
                                    + "&id="
                                    + rankIds[id - 1];

                            String[] result = null;
                            url += "&ver=1";
                            checkUpdateInfo(false);
                            result = splitPipeFields(fetchText(url));

                            // The reply is split on pipes. Field 0 is the status, and fields 1 to
                            // 8 hold ranking values, with field 7 the assigned id. Missing fields
                            // are padded by splitPipeFields and read as 0.
                            rankPlace = parseLeadingInt(result[1]);
                            rankReply2 = parseLeadingInt(result[2]) == 1;
                            escapeOrder = parseLeadingInt(result[3]);
                            rankReply4 = parseLeadingInt(result[4]);
                            rankReply5 = parseLeadingInt(result[5]);
                            rankReply6 = parseLeadingInt(result[6]);
                            rankIds[id - 1] = parseLeadingInt(result[7]);
                            rankReply8 = parseLeadingInt(result[8]);
                            if (rankIds[id - 1] == 0)
                                rankIds[id - 1] = -randomInt(1073741823);
                            if (result[0].equals("OK")) {
                                rankStatus = 1;
                                saveGame();
                            }
                            startTimer(0);
                            }
                            break;
                        default :
                            owner.showInterstitial();
                            screenState = 0;
                            break;
                    }
                    break;
                case 106 :
                    owner.showInterstitial();
                    screenState = 0;
                    break;
                case 107 : {
                    // ポーズ画面
                    boolean resumePlay = false;
                    switch (key) {
                        case 6 :
                        case 19 :
                            updateStatusText();
                            screenState = 101;
                            break;
                        case 2 :
                            // The pause menu wraps in both directions across pauseMenuLabels.
                            menuSelection = menuSelection <= 0 ? pauseMenuLabels.length - 1 : menuSelection - 1;
                            break;
                        case 3 :
                            menuSelection = menuSelection < pauseMenuLabels.length - 1 ? menuSelection + 1 : 0;
                            break;
                        case 1 :
                            switch (menuSelection) {
                                case 0 :
                                    // Save and continue stays in play by setting resumePlay. The
                                    // confirmation message is shown through infoBarShown.
                                    canContinue = true;
                                    saveGame();
                                    resumePlay = true;
                                    messageText = "保存しました";
                                    infoBarShown = true;
                                    break;
                                case 1 :
                                    canContinue = true;
                                    saveGame();
                                    menuIndex = 1;
                                    screenState = 0;
                                    break;
                                case 2 :
                                    screenState = 102;
                                    memoInputPending = true;
                                    break;
                                case 3 :
                                    screenState = 103;
                                    break;
                                case 4 :
                                    canContinue = true;
                                    saveGame();
                                    runExitDialog();
                                    break;
                            }
                            break;
                    }
                    if (resumePlay) {
                        updateStatusText();
                        screenState = 101;
                    }
                    break;
                }
            }
        }
    }


	private void onEvent(int type, int key) {
		dirty = false;
		switch (type) {
			case 0:
				dirty = true;
				holdCount = 0;
				this.pendingKey = key;
				handleKey(key);
				break;
			case 1:
				// show the keyboard hint once, keeping the text entered so far
				if (memoInputPending) {
					memoInputPending = false;
					String text = this.memoText;
					canvasB.beginFrameB();
					canvasB.setFontSize(12);
					drawGradientRect(60, 100, 120, 40);
					drawOutlinedText("\u30b9\u30af\u30ea\u30fc\u30f3\u30bf\u30c3\u30c1\u3067\n\u30ad\u30fc\u30dc\u30fc\u30c9\u8868\u793a",
							66, 108, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
					canvasB.endFrameB();
					pendingText = text;
					inputRequested = true;
				}
				break;
			case 2:
				switch (key) {
					case 0:
						{
							if (countdown > 0) {
								countdown--;
							}
							int repeatScreen;
							switch (screenState) {
								case 101:
								case 103:
								case 107:
									repeatScreen = 1;
									break;
								default:
									repeatScreen = 0;
									break;
							}
							if (repeatScreen != 0) {
								// repeat a held key on the 3rd tick and from the 5th tick on
								switch (pendingKey) {
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
										if ((pollHeldKeyMask() & 1 << pendingKey) != 0) {
											holdCount++;
											if (holdCount != 3 && holdCount < 5) {
												break;
											}
											handleKey(pendingKey);
											dirty = true;
											break;
										}
										holdCount = 0;
										break;
									default:
										break;
								}
								break;
							}
							if (frameCount++ % 5 == 0) {
								blinkOn ^= true;
								switch (screenState) {
									case 5:
									case 7:
										dirty = true;
										break;
									default:
										break;
								}
							}
							break;
						}
					default:
						switch (key) {
							case 2:
								switch (screenState) {
									case 101:
										{
											dirty = true;
											// The old cursor position in pixels is kept from
											// before updateCursor, which works in units of 100; for
											// example, cursorX 12345 gives 123.
											prevCursorX = cursorX / POINT;
											prevCursorY = cursorY / POINT;
											boolean wasOnItemBar = this.cursorOnItemBar;
											boolean wasActionUp = this.actionUp;
											updateCursor();
											if (dirty) {
												cursorOnlyRedraw = true;
												// A move that first sets cursorOnItemBar, or that
												// clears actionUp, is not a cursor-only redraw:
												// the whole screen redraws.
												if (!wasOnItemBar && this.cursorOnItemBar || wasActionUp && !this.actionUp) {
													cursorOnlyRedraw = false;
												}
											}
											break;
										}
									default:
										break;
								}
								break;
							default:
								break;
						}
						break;
				}
				break;
			case 3:
				dirty = true;
				break;
			default:
				break;
		}
		// At most one redraw happens per event, and it clears needsRedraw so a later deferred draw
		// is skipped.
		if (dirty) {
			drawScreen();
			needsRedraw = false;
		}
	}


	private void drawFramedBox(int x, int y, int width, int height) {
		fillRect(x, y, width, height, Color.rgb(126, 0, 126));
		fillRect(x + 1, y + 1, width - 2, height - 2, Color.rgb(255, 255, 255));
	}


	private void fillRect(int x, int y, int width, int height, int color) {
		backBuffer.setColor(color);
		backBuffer.fillRect(x, y, width, height);
	}


	private void drawLine(int x, int y, int length, int direction, int color, int count) {
		backBuffer.setColor(color);
		while (true) {
			int remaining = count - 1;
			if (count <= 0) {
				return;
			}
			if (direction == 0) {
				backBuffer.drawLine(x, y, x, y + length - 1);
				count = remaining;
				continue;
			}
			backBuffer.drawLine(x, y, x + length - 1, y);
			count = remaining;
		}
	}


	private void addHitRegion(int x, int y, int width, int height, int shownPhase, int nextPhase, int flagIndex, BitmapHolder sprite,
			String label) {
		// a sprite's own size overrides the given size
		if (sprite != null) {
			width = sprite.getDisplayWidth();
			height = sprite.getDisplayHeight();
		}
		hitRects[hitCount][0] = x;
		hitRects[hitCount][1] = y;
		hitRects[hitCount][2] = width;
		hitRects[hitCount][3] = height;
		hitScreen[hitCount] = shownPhase;
		hitNextPhase[hitCount] = nextPhase;
		hitFlag[hitCount] = flagIndex;
		hitSprite[hitCount] = sprite;
		hitLabel[hitCount] = label;
		hitCount++;
	}


	private void setupDialog(int x, int y, int width, int height, int rowCount, boolean secondEnabled) {
		menuScreen = screenState;
		this.dialogX = x;
		this.dialogY = y;
		this.dialogWidth = width;
		this.dialogHeight = height;
		this.entryCount = rowCount;
		for (int i = 0; i < rowCount; i++) {
			menuRowEnabled[i] = true;
		}
		if (rowCount > 0) {
			menuRowEnabled[0] = true;
		}
		if (1 < rowCount) {
			menuRowEnabled[1] = secondEnabled;
		}
		if (2 < rowCount) {
			menuRowEnabled[2] = true;
		}
	}


	private void addButton(int id, int x, int y, int width, int height, boolean enabled, String label) {
		int isNew = 1;
		int[] offset = getButtonOffset(id, x);
		int left = offset[0] + x;
		int top = y + offset[1];
		// mirrored layout: swap left and right buttons and flip the x position
		if (portrait && flipped) {
			int imageWidth = selectButtonImage(id).getDisplayWidth();
			switch (id) {
				case 2:
					id = 3;
					break;
				case 3:
					id = 2;
					break;
				case 7:
					id = 8;
					break;
				case 8:
					id = 7;
					break;
				case 9:
					id = 10;
					break;
				case 10:
					id = 9;
					break;
				case 11:
					id = 12;
					break;
				case 12:
					id = 11;
					break;
				case 15:
					id = 17;
					label = "3";
					break;
				case 17:
					id = 15;
					label = "1";
					break;
				case 18:
					id = 20;
					label = "6";
					break;
				case 20:
					id = 18;
					label = "4";
					break;
				case 21:
					id = 23;
					label = "9";
					break;
				case 23:
					id = 21;
					label = "7";
					break;
				default:
					break;
			}
			left = 240 - (left + imageWidth);
			if (hasPanel) {
				switch (id) {
					case 0:
					case 1:
						left += 12;
						break;
					default:
						break;
				}
			}
		}
		int index = findButtonIndex(id);
		if (index == -1) {
			index = buttonCount;
		} else {
			isNew = 0;
		}
		buttonLeft[index] = left;
		buttonTop[index] = top;
		buttonWidthBase[index] = width;
		buttonHeightBase[index] = height;
		buttonIds[index] = id;
		buttonEnabled[index] = enabled;
		entryText[index] = label;
		if (isNew != 0) {
			buttonCount++;
		}
	}


	private void addItem(int id, int foundPhase, int nextPhase, int cellIndex, String label, String description) {
		itemIds[itemCount] = id;
		itemPhases[itemCount] = foundPhase;
		itemNextPhases[itemCount] = nextPhase;
		itemCells[itemCount] = cellIndex;
		itemLabels[itemCount] = label;
		itemDescriptions[itemCount] = description;
		itemCount++;
	}


	private void addTextChoice(int y, int index, String text) {
		int id = index + 7;
		btnX[choiceCount] = 120;
		btnY[choiceCount] = y;
		btnText[choiceCount] = text;
		btnSecondary[choiceCount] = null;
		btnW[choiceCount] = 80;
		btnFontSize[choiceCount] = canvasB.getFontSize();
		btnH[choiceCount] = 18;
		btnReturn[choiceCount] = id;
		choiceCount++;
		drawChoice(id, findChoice(pointerPosX[0], pointerPosY[0], false) == id);
	}


	private void setDirectionHeld(int id, int value, boolean held) {
		if (held) {
			switch (id) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 24:
				case 25:
				case 26:
				case 27:
					directionHeld = true;
					this.directionHeldValue = value;
					break;
				default:
					break;
			}
		} else {
			directionHeld = false;
		}
	}


	private void drawItemDetail(int id, boolean showClose) {
		int itemIndex = 0;
		fillRect(20, 36, 200, 140, Color.rgb(0, 0, 0));
		drawRect(20, 36, 200, 140, Color.rgb(255, 255, 255));
		int overrideIndex = 0;
		BitmapHolder image;
		// an unlocked override image wins over the item's own detail image
		while (true) {
			if (overrideIndex >= overrideCount) {
				while (true) {
					if (itemIndex >= itemCount) {
						image = null;
						break;
					}
					if (id == itemIds[itemIndex]) {
						image = detailImages[itemIndex];
						break;
					}
					itemIndex++;
				}
				break;
			}
			if (id == overrideItemIds[overrideIndex] && flags[overrideFlags[overrideIndex]] && overrideDetailImages[overrideIndex] != null) {
				image = overrideDetailImages[overrideIndex];
				break;
			}
			overrideIndex++;
		}
		// image is null when the id matches neither an unlocked override nor an item, and
		// getDisplayWidth is then called on null, so callers must pass an id that exists.
		backBuffer.drawBitmap(image, (240 - image.getDisplayWidth()) / 2, (140 - image.getDisplayHeight()) / 2 + 36);
		if (showClose) {
			backBuffer.drawBitmap(closeIcon, 200, 148);
		}
	}


	private void releaseExpiredKeys(long now) {
		// At most one expired key is released per call, starting from index 1, and its bit is
		// cleared from heldKeyMask; index 0 is never touched.
		for (int i = 1; i < 26; i++) {
			if (releaseTimes[i] != 0L && releaseTimes[i] <= now) {
				buttonReleased[i] = true;
				releaseTimes[i] = 0L;
				heldKeyMask = ~(1 << i) & heldKeyMask;
				break;
			}
		}
	}


	private void drawTextBlock(String text, int x, int y) {
		int baseline = y + (backBuffer.getFontSize() - backBuffer.getFontDescent());
		int start = 0;
		while (true) {
			int newline = text.indexOf(10, start);
			if (newline == -1) {
				backBuffer.drawText(text.substring(start), x, baseline);
				return;
			}
			backBuffer.drawText(text.substring(start, newline), x, baseline);
			start = newline + 1;
			baseline += backBuffer.getFontSize() + 2;
		}
	}


	private void drawColoredText(String text, int x, int y, int color) {
		backBuffer.setColor(color);
		drawTextBlock(text, x, y);
	}


	private void drawTextWithBackground(String text, int x, int y, int color, int backgroundColor) {
		backBuffer.setColor(backgroundColor);
		backBuffer.fillRect(x, y, maxLineWidth(text), backBuffer.getFontSize());
		backBuffer.setColor(color);
		drawTextBlock(text, x, y);
	}


	private void fadeText(String text, int y, boolean fadeIn) {
		int step;
		if (fadeIn) {
			step = 0;
		} else {
			step = 10;
		}
		for (int i = 0; i < 10; i++) {
			if (fadeIn) {
				step++;
			} else {
				step--;
			}
			fillRect((240 - maxLineWidth(text)) / 2 - 2, y - 2, maxLineWidth(text) + 4, (countLines(text) + 1) * 14, Color.rgb(0, 0, 0));
			drawCenteredText(text, y, Color.rgb((10 - step) * 255 / 10, (10 - step) * 255 / 10, (10 - step) * 255 / 10));
			backBuffer.endFrameA();
			try {
				Thread.sleep(30L);
			} catch (Exception e1) {}
			backBuffer.beginFrameA();
		}
	}


	private void drawButton(String label, String subLabel, int x, int y, int width, int height, int fontSize,
			boolean selected) {
		int savedFontSize = canvasB.getFontSize();
		canvasB.setFontSize(fontSize);
		int labelWidth = measureTextWidth(label);
		if (monochromeButtons) {
			if (selected) {
				fillRect(x, y, width, height, Color.rgb(255, 128, 0));
			} else {
				fillRect(x, y, width, height, Color.rgb(0, 0, 0));
				int innerWidth = width - 1;
				int innerHeight = height - 1;
				// vertical gray gradient
				for (int row = 0; row < innerHeight; row++) {
					fillRect(x, y + row, innerWidth, 1,
							Color.rgb(11900 / (row * 15 / (innerHeight - 1) + 50), 11900 / (row * 15 / (innerHeight - 1) + 50),
							11900 / (row * 15 / (innerHeight - 1) + 50)));
				}
			}
		} else if (selected) {
			fillRect(x, y, width, height, Color.rgb(255, 128, 0));
		} else {
			fillRect(x, y, width, height, Color.rgb(0, 0, 0));
			int innerWidth = width - 1;
			int innerHeight = height - 1;
			// vertical blue gradient
			for (int row = 0; row < innerHeight; row++) {
				fillRect(x, y + row, innerWidth, 1,
						Color.rgb(4000 / (row * 35 / (innerHeight - 1) + 50), 8000 / (row * 35 / (innerHeight - 1) + 50),
						12750 / (row * 35 / (innerHeight - 1) + 50)));
			}
		}
		if (subLabel == null) {
			if (selected) {
				drawColoredText(label, (width - labelWidth) / 2 + x, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText(label, x + (width - labelWidth) / 2, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		} else {
			int subWidth = measureTextWidth(subLabel);
			if (selected) {
				drawColoredText(label, x + 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
				drawColoredText(subLabel, x + width - subWidth - 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText(label, x + 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				drawOutlinedText(subLabel, x + width - subWidth - 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		}
		canvasB.setFontSize(savedFontSize);
	}


	private void setOptions(String label7, String label8, String label9, String label10) {
		button7LabelChanged = setButtonLabel(7, label7);
		button8LabelChanged = setButtonLabel(8, label8);
		button9LabelChanged = setButtonLabel(9, label9);
		button10LabelChanged = setButtonLabel(10, label10);
		flushPendingDrawsB();
	}


	private void drawConfirmDialog(String message, boolean yesSelected) {
		int messageWidth = maxLineWidth(message);
		int left = (240 - messageWidth) / 2;
		int textHeight = (countLines(wrapText(message, messageWidth)) + 1) * 14;
		drawFramedBox(left - 8, 96, messageWidth + 16, textHeight + 28);
		drawCenteredAt(message, 100, Color.rgb(0, 0, 0), messageWidth);
		drawTextWithBackground("\u306f\u3044", 80, textHeight + 108, Color.rgb(0, 0, 0), yesSelected ? Color.rgb(80, 128, 255) : Color.rgb(255, 255, 255));
		drawTextWithBackground("\u3044\u3044\u3048", 134, textHeight + 108, Color.rgb(0, 0, 0),
				yesSelected ? Color.rgb(255, 255, 255) : Color.rgb(80, 128, 255));
		resetMenu(false);
		addChoiceButton(80, textHeight + 108, 0);
		addChoiceButton(134, textHeight + 108, 1);
	}


	private void drawStatusText(boolean show, String text) {
		for (int id = 14; id <= 23; id++) {
			drawEntry(id, false);
		}
		// Status text is drawn only in landscape, below button 22; findButtonIndex returning -1 here
		// would index out of bounds.
		if (!text.equals("") && !portrait) {
			int index = findButtonIndex(22);
			int top = buttonTop[index];
			int y = buttonHeightBase[index] + top + 4;
			if (show) {
				int x = (100 - canvasB.measureText(text)) / 2 - scrollOffset;
				y += 2;
				int rgb = Color.rgb(255, 255, 255);
				drawColoredTextB(text, x + 1, y + 1, Color.rgb(0, 0, 0));
				drawColoredTextB(text, x, y, rgb);
			} else {
				drawBackground(0, y, 100, 16);
			}
		}
	}


	private void drawMenu(String[] entries, int selected) {
		int length = entries.length;
		drawFramedBox(55, 64, 130, length * 14 + 1 + 8);
		setupDialog(75, 71, maxWidth(entries), 14, length, true);
		for (int i = 0; i < length; i++) {
			if (selected == i) {
				drawArrow(61, i * 14 + 68 + 8, Color.rgb(0, 0, 255));
			}
			drawColoredText(entries[i], 75, i * 14 + 68 + 3, Color.rgb(0, 0, 0));
			if (getPendingTouchSlot() == i) {
				fillRect(73, i * 14 + 68 + 3 - 1, maxWidth(entries) + 4, backBuffer.getFontSize() + 2, Color.rgb(255, 128, 0));
				drawColoredText(entries[i], 75, i * 14 + 68 + 3, Color.rgb(0, 0, 0));
			}
		}
	}


	private static byte[] readAll(InputStream stream) throws IOException {
		byte[] buffer = new byte[20480];
		int length = 0;
		while (true) {
			int read = stream.read(buffer, length, buffer.length - length);
			if (read <= 0) {
				break;
			}
			length += read;
		}
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}


	private int randomInt(int bound) {
		int value = (random.nextInt() + seed) / 100;
		return (value < 0 ? value * -1 : value) % bound;
	}


	private int findHitRegion(int x, int y) {
		int i;
		// some regions only react while certain flags are set or cleared
		for (i = 0; i < hitCount; i++) {
			if (hitScreen[i] == phase && hitRects[i][0] <= x && x <= hitRects[i][0] + hitRects[i][2] && hitRects[i][1] <= y
					&& y <= hitRects[i][1] + hitRects[i][3] && (i != 10 || !flags[16]) && (i != 16 || flags[16])
					&& (i != 7 || flags[16]) && (i != 35 || flags[22]) && (i != 36 || flags[23]) && (i != 19 || flags[17])) {
				return i;
			}
		}
		i = -1;
		return i;
	}


	private int findChoice(int x, int y, boolean loose) {
		int i = 0;
		// Choices only respond while the choice screen is showing and pointer 0 is active;
		// otherwise this returns -1.
		if (screenState == choiceScreen && pointerActive[0]) {
			for (int j = 0; j < choiceCount; j++) {
				if (btnX[j] - 4 <= x && x <= btnX[j] + btnW[j] + 4 && btnY[j] <= y && y <= btnY[j] + btnH[j] + 2) {
					return btnReturn[j];
				}
			}
			// retry with a wider margin around each choice
			if (loose) {
				for (; i < choiceCount; i++) {
					if (btnX[i] - 12 <= x && x <= btnX[i] + btnW[i] + 12 && btnY[i] - 4 <= y && y <= btnY[i] + btnH[i] + 6) {
						return btnReturn[i];
					}
				}
				return -1;
			}
			return -1;
		}
		return -1;
	}


	private static int countLines(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}


	private void drawArrow(int x, int y, int color) {
		fillRect(x, y - 5, 2, 10, color);
		int x2 = x + 2;
		fillRect(x2, y - 4, 2, 8, color);
		int x3 = x2 + 2;
		fillRect(x3, y - 3, 2, 6, color);
		int x4 = x3 + 2;
		fillRect(x4, y - 2, 2, 4, color);
		fillRect(x4 + 2, y - 1, 2, 2, color);
	}


	private void drawBackground(int x, int y, int width, int height) {
		if (portrait) {
			canvasB.drawBitmapRegion(baseImage, x - scrollOffset, y, x, y - 240, width, height);
		} else if (x >= 240) {
			canvasB.drawBitmapRegion(yBase2Image, x - scrollOffset, y, x - scrollOffset - 240, y, width, height);
		} else {
			canvasB.drawBitmapRegion(yBase1Image, x - scrollOffset, y, x, y, width, height);
		}
	}


	private void drawRect(int x, int y, int width, int height, int color) {
		backBuffer.setColor(color);
		backBuffer.strokeRect(x, y, width, height);
	}


	private void setFieldText(int field, String text) {
		switch (screenState) {
			case 101:
				// On screen 101, outside the ten-key layout, field 2 is forced to empty, which disables
				// button 6.
				if (field == 2 && !tenKeyLayout) {
					text = "";
				}
				break;
			default:
				break;
		}
		switch (field) {
			case 1:
				if (!this.field1Text.equals(text)) {
					this.field1Text = text;
					button5LabelChanged = true;
					if (findButtonIndex(5) >= 0) {
						if (!text.equals("")) {
							setButtonEnabled(5, true);
							setButtonLabel(5, text);
							break;
						}
						setButtonEnabled(5, false);
					}
				}
				break;
			case 2:
				if (!field2Text.equals(text)) {
					field2Text = text;
					button6LabelChanged = true;
					if (findButtonIndex(6) >= 0) {
						if (!text.equals("")) {
							setButtonEnabled(6, true);
							setButtonLabel(6, text);
							break;
						}
						setButtonEnabled(6, false);
					}
				}
				break;
			default:
				break;
		}
	}


	private void setButtonEnabled(int id, boolean enabled) {
		int index = findButtonIndex(id);
		if (index >= 0) {
			buttonEnabled[index] = enabled;
		}
	}

	//タイトル帯を描画するメソッド
	private void drawTitle(String title, int y)  {
		if (title == null)
			return;
		if (title.compareTo("") == 0)
			return;
		
		fillRect(0, y, 240, 33, Color.rgb(0x44, 0x44, 0x44));
		fillRect(1, y + 1, 238, 31, Color.rgb(0x22, 0x22, 0x22));

		drawColoredText(wrapText(title, 224), 8, y + 4, Color.rgb(255, 255, 255));
	}

	//文字を横中央に表示するメソッド
	private void drawCenteredText(String str, int y, int color) {
		int x = (240 - maxLineWidth(str)) / 2;
		drawColoredText(str, x, y, color);
	}

	//テキスト表示のメソッド
	private void drawText(String text, int x, int y, int width) {
		drawTextBlock(wrapText(text, width), x, y);
	}

	//色アウトラインでテキスト表示のメソッド
	private void drawOutlinedText(String text, int x, int y, int color, int outlineColor) {
		drawColoredText(text, x, y + 1, outlineColor);
		
		drawColoredText(text, x + 1, y, outlineColor);

		drawColoredText(text, x, y - 1, outlineColor);

		drawColoredText(text, x - 1, y, outlineColor);

		drawColoredText(text, x, y, color);
	}

	private void drawStrings(final String label7, final String label8, final String label9, final String label10) {
		setOptions(label7, label8, label9, label10);
	}

	
	private void showMessage(String message, boolean raised) {
		int y;
		if (raised) {
			y = 177;
		} else {
			y = 240 - 44;
		}
		flushPendingDrawsA();
		
		// The trailing spaces pad the message before it is wrapped. raised picks y = 177 instead of
		// 196.
		drawTitle(message + "   ", y);
		endHeldFrame();
		waitForConfirm();
	}

	//画像を解放するメソッド（trueなら参照を外すだけ）
	private void releaseSprites(boolean dropOnly) {
		// With dropOnly true, references are only dropped and the bitmaps are not recycled, for cases
		// where the bitmap may still be in use elsewhere. With dropOnly false, each bitmap is recycled
		// before the reference is cleared, and null fields are skipped.
		if (dropOnly) scene5Background = null; else { if (scene5Background != null) scene5Background.bitmap.recycle(); scene5Background = null; }
		if (dropOnly) zoomHikidashiImage = null; else { if (zoomHikidashiImage != null) zoomHikidashiImage.bitmap.recycle(); zoomHikidashiImage = null; }
		if (dropOnly) closedBackground = null; else { if (closedBackground != null) closedBackground.bitmap.recycle(); closedBackground = null; }
		if (dropOnly) scene12Background = null; else { if (scene12Background != null) scene12Background.bitmap.recycle(); scene12Background = null; }
		if (dropOnly) scene17Background = null; else { if (scene17Background != null) scene17Background.bitmap.recycle(); scene17Background = null; }
		if (dropOnly) scene14Background = null; else { if (scene14Background != null) scene14Background.bitmap.recycle(); scene14Background = null; }
		if (dropOnly) scene22Background = null; else { if (scene22Background != null) scene22Background.bitmap.recycle(); scene22Background = null; }
		if (dropOnly) scene22AltBackground = null; else { if (scene22AltBackground != null) scene22AltBackground.bitmap.recycle(); scene22AltBackground = null; }
		if (dropOnly) scene23Background = null; else { if (scene23Background != null) scene23Background.bitmap.recycle(); scene23Background = null; }
		if (dropOnly) scene24Background = null; else { if (scene24Background != null) scene24Background.bitmap.recycle(); scene24Background = null; }
		if (dropOnly) scene27Background = null; else { if (scene27Background != null) scene27Background.bitmap.recycle(); scene27Background = null; }
		if (dropOnly) scene28Background = null; else { if (scene28Background != null) scene28Background.bitmap.recycle(); scene28Background = null; }
		if (dropOnly) scene29Background = null; else { if (scene29Background != null) scene29Background.bitmap.recycle(); scene29Background = null; }
		if (dropOnly) zoomRHebiImage = null; else { if (zoomRHebiImage != null) zoomRHebiImage.bitmap.recycle(); zoomRHebiImage = null; }
		if (dropOnly) scene25Background = null; else { if (scene25Background != null) scene25Background.bitmap.recycle(); scene25Background = null; }
		if (dropOnly) scene13Background = null; else { if (scene13Background != null) scene13Background.bitmap.recycle(); scene13Background = null; }
		if (dropOnly) scene30Background = null; else { if (scene30Background != null) scene30Background.bitmap.recycle(); scene30Background = null; }
		if (dropOnly) zoomRNingyoImage = null; else { if (zoomRNingyoImage != null) zoomRNingyoImage.bitmap.recycle(); zoomRNingyoImage = null; }
	}

	//メニュー項目を描画するメソッド
	private void drawTitleMenu(String[] menus, int selected) {
		int count = menus.length;
		// Row 1 (続きから) is enabled (last argument) whenever another screen state is active or a
		// saved game can be continued.
		setupDialog(96, 131, maxWidth(menus), 16, count, screenState != 0 || canContinue);
		for (int i = 0; i < count; i++) {
			
			drawOutlinedText(menus[i], 96, 16*i + 128 + 3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			if (selected == i) {
				
				drawArrow(96 - 16, 16*i + 128 + 8, Color.rgb(255, 255, 0));
				drawOutlinedText(menus[i], 96, 16*i + 128 + 3, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
			}
			if (getPendingTouchSlot() == i) {
				fillRect(94, 16*i + 128 + 3 - 1, maxWidth(menus) + 4, backBuffer.getFontSize() + 2, Color.rgb(255, 255, 0));
				drawColoredText(menus[i], 96, 16*i + 128 + 3, Color.rgb(0, 0, 0));
			}
		}
	}

	//点(x, y)が矩形の範囲内にあるかを判定するメソッド
	private static boolean isInside(int left, int right, int top, int bottom, int x, int y) {
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	//ゲーム画面の画像表示のメソッド
	private void drawScene(int scene) {
		int hiddenFlag = -1;
		int otherHiddenFlag = -1;
		if (cursorOnlyRedraw) {
			backBuffer.setClipRect(prevCursorX - 1, prevCursorY - 1, 13, 21);
		}
		switch (scene) {
		case 0:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
			backBuffer.drawBitmap(scene0Sprite, 130, 90);

			backBuffer.drawBitmap( (flags[0x10] ) ?scene0ItemAlt : scene0Item, 150, 74);
			break;

		case 1:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
			backBuffer.drawBitmap(scene1Sprite, 45, 60);

			break;
		case 2:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
			backBuffer.drawBitmap( (flags[0x1a] ) ?scene2ObjectAlt : partKoshi, hitRects[20][0],hitRects[20][1]);
			break;

			
		case 3:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
				break;
			
		case 5:
			backBuffer.drawBitmap(scene5Background, 0, 0);

			if (!flags[0x12]) {
				backBuffer.drawBitmap(scene5Overlay, 0, 0);
			}
			break;
		case 6:
			backBuffer.drawBitmap(zoomHikidashiImage, 0, 0);

				break;
		case 7:
			backBuffer.drawBitmap((flags[0x10] ) ?zoomHikidashiImage : closedBackground, 0, 0);

			// With flag 0x10 off the closed background is shown, and hiddenFlag reserves flag 8 so its
			// hit sprite is not drawn.
			if (!flags[0x10]) hiddenFlag = 8;
			break;
		

		case 8:
			backBuffer.drawBitmap(zoomHikidashiImage, 0, 0);

				break;

		case 12:
			backBuffer.drawBitmap(scene12Background, 0, 0);

			break;
		case 13:
			backBuffer.drawBitmap(scene13Background, 0, 0);
			
					break;
		case 14:
			backBuffer.drawBitmap( (flags[0x18] ) ?scene14Background : scene14ClosedBackground, 0, 0);

			if (flags[0x18]) {
				backBuffer.drawBitmap(partOmamori, 70, 100);
			}
			break;
		case 15:

			backBuffer.drawBitmap(zoomHikidashiImage, 0, 0);

					break;
		case 16:
			backBuffer.drawBitmap( (flags[0x11] ) ?zoomHikidashiImage : closedBackground, 0, 0);
			if (!flags[0x11]) hiddenFlag = 11;
			break;
		case 17:
			backBuffer.drawBitmap(scene17Background, 0, 0);
				break;
		case 22:
			backBuffer.drawBitmap((flags[0x1a] ) ?scene22AltBackground : scene22Background, 0, 0);
			
				break;
		case 23:
			backBuffer.drawBitmap(scene23Background, 0, 0);
			
				break;
		case 24:
			backBuffer.drawBitmap(scene24Background, 0, 0);
			
				break;
		case 25:
			backBuffer.drawBitmap(scene25Background, 0, 0);

					break;
		case 27:
			backBuffer.drawBitmap(scene27Background, 0, 0);

			if (flags[0x19]) {
				backBuffer.drawBitmap(scene27Item, 103, 20);
			}
			
					break;
		case 28:
			backBuffer.drawBitmap(scene28Background, 0, 0);
				break;
		case 29:

			int length = codeText.length();
			backBuffer.drawBitmap(scene29Background, 0, 0);

			for (int i = 0; i < length; i++) {
				int x = 24*i + 68;
				String glyph = "";
				int digit = codeText.charAt(i) - '0';
				switch (digit) {
				case 0: glyph = "\uff2f"; break;
				case 1: glyph = "\u4e00"; break;
				case 2: glyph = "\u4e8c"; break;
				case 3: glyph = "\u4e09"; break;
				case 4: glyph = "\u56db"; break;
				case 5: glyph = "\u4e94"; break;
				case 6: glyph = "\u516d"; break;
				case 7: glyph = "\u4e03"; break;
				case 8: glyph = "\u516b"; break;
				case 9: glyph = "\u4e5d"; break;
				default: break;
				}
				drawColoredText(glyph, x, 152, Color.rgb(0,0,0));
			}

			if (flags[0x16]) {
				backBuffer.drawBitmap(solvedMark, 21, -30);
			}

			if (flags[0x17]) {
				backBuffer.drawBitmap(solvedMark, 105, -30);
			}


			if (!flags[0x16]) hiddenFlag = 9;
			if (!flags[0x17]) otherHiddenFlag = 1;
			break;
				
		case 30:
			backBuffer.drawBitmap(scene30Background, 0, 0);
				break;
		}

		// Hit sprites are drawn only for buttons on the current hand position phase. Button 10 is
		// shown only while flag 0x10 is off, button 16 only while it is on, and button 20 never,
		// because scene 2 draws that slot itself.
		for (int i = 0; i < hitCount; i++) {
            if (phase == hitScreen[i]) {
            	if (i == 10 && flags[0x10]) continue;
            	if (i == 16 && !flags[0x10]) continue;
	            if (i == 20) continue;
	            if (hitFlag[i] != -1) {
        			// A button tied to a flag is hidden once its flag is set, and also when this
        			// scene has reserved that flag number through hiddenFlag or otherHiddenFlag.
        			if (hiddenFlag != hitFlag[i]
   				    &&  otherHiddenFlag != hitFlag[i]
   				    &&  -1 != hitFlag[i]
   				    && !flags[hitFlag[i]]) {
	            		backBuffer.drawBitmap(hitSprite[i], hitRects[i][0], hitRects[i][1]);
   				    }
   				} else if (phase == hitScreen[i]) {
	                if (hitSprite[i] != null) {
	            		backBuffer.drawBitmap(hitSprite[i], hitRects[i][0], hitRects[i][1]);
	            	}
   				}
            }
        }
        
		if (cursorOnlyRedraw) {
			cursorOnlyRedraw = false;
			backBuffer.setClipRect(0, 0, 240, 240);
		}
	}

	//イベントを処理するメソッド
	private void dispatchEvent(int type, int key) {
		boolean handled = false; 
		
		switch (type) {
		case 0:
			
			if(screenState==-10340 ){
			calibrationCleared = false;
			boolean leaveCalibration = false;
			switch (key) {
				
				case 6:
					
					// With no taps recorded, this key resets all three offsets to zero and saves
					// them, and the screen stays on calibration because leaveCalibration stays false.
					if (calibrationCount == 0) {
						calibrationCleared = true;
						for (int i = 0; i < 3; i++) {
							touchOffsetX[i] = 0;
							touchOffsetY[i] = 0;
						}
						saveConfig();
						break;
					}
					if (calibrationCount < 9) {
						break;
					}
					// 平均を算出する
                    touchOffsetX[0] = (calibrationX[0] + calibrationX[3] + calibrationX[6]) / 3; 
                    touchOffsetY[0] = (calibrationY[0] + calibrationY[1] + calibrationY[2]) / 3;
                    touchOffsetX[1] = (calibrationX[1] + calibrationX[4] + calibrationX[7]) / 3; 
                    touchOffsetY[1] = (calibrationY[3] + calibrationY[4] + calibrationY[5]) / 3;
                    touchOffsetX[2] = (calibrationX[2] + calibrationX[5] + calibrationX[8]) / 3;
                    touchOffsetY[2] = (calibrationY[6] + calibrationY[7] + calibrationY[8]) / 3;

                    for (int i = 0; i < 3; i++) {
                    	touchOffsetX[i] = touchOffsetX[i] < 16 ? touchOffsetX[i] : 16;
                    	touchOffsetY[i] = touchOffsetY[i] < 16 ? touchOffsetY[i] : 16;
                    	touchOffsetX[i] = touchOffsetX[i] > -16 ? touchOffsetX[i] : -16;
                    	touchOffsetY[i] = touchOffsetY[i] > -16 ? touchOffsetY[i] : -16;

	                    Log.i("MyTrace", "i = " + i + " andConfigTouchX[i] = " + touchOffsetX[i] + " andConfigTouchY[i] = " + touchOffsetY[i]);
        	        }
					saveConfig();
					leaveCalibration = true;
					break;
				
				case 7: //元の画面に戻る
					
					leaveCalibration = true;
					break;
					
				}
				if (leaveCalibration) {
					screenState = savedScreenState;
					clearKeyStates(); 
					keyBlockFrames = 3;
					new ScreenCanvas(screenBitmap).drawBitmap(savedScreen, 0, 0);

					canvasB.requestFullRedraw(3);
					setFieldText(1, savedFirstText);
					setFieldText(2, savedSecondText);
					refreshScreen();
				}
				
				handled = true;
		}
			// This runs after the switch above, so when screenState is still -10340 (not left, or
			// key 6 with too few taps) the calibration screen is redrawn. When leaving restored another
			// state, this block is skipped.
			if(screenState==-10340 ){
				backBuffer.beginFrameA();
				showCalibrationScreen();
				backBuffer.endFrameA();
				handled = true;
		}
		break;
		case 3:
			if(screenState==-10340 ){
				backBuffer.beginFrameA();
				showCalibrationScreen();
				backBuffer.endFrameA();
				handled = true;
		}
		break;
		
		}
		if (!handled)
			onEvent(type, key);
	}

	//イベントをキューに積むメソッド
	private void queueEvent(int eventPhase, int itemId, int cellIndex) {
		eventPhases[eventCount] = eventPhase;
		eventItemIds[eventCount] = itemId;
		eventCells[eventCount] = cellIndex;
		eventCount++;
	}

	//グラデーションの四角を描画するメソッド
	private void drawGradientRect(int x, int y, int width, int height) {
		int brightness;
		paintRect(x, y, width, height, Color.rgb(0, 0, 0));
		width -= 1;
		height -= 1;
		for (int i = 0; i < height; i++) {
			brightness = (50 + i * 35 / (height - 1));
			paintRect(x, y + i, width, 1,
					Color.rgb(3200 / brightness, 3200 / brightness, 3200 / brightness));
		}
	}

	
	private void drawFrame(int x, int y, int width, int height, int color) {
		fillRect(x + 4, y, width - 10, 1, color);
		fillRect(x + 2, y + 1, width - 6, 1, color);
		fillRect(x + 1, y + 2, width - 4, 1, color);
		fillRect(x + 1, y + 3, width - 4, 1, color);
		fillRect(x, y + 4, width - 2, 1, color);
		fillRect(x, y + 5, width - 2, 1, color);
		fillRect(x, y + 6, width - 2, height - 12, color);
		fillRect(x, y + 6 + height - 12, width - 2, 1, color);
		fillRect(x, y + 6 + height - 12 + 1, width - 2, 1, color);
		fillRect(x + 1, y + 6 + height - 12 + 2, width - 4, 1, color);
		fillRect(x + 1, y + 6 + height - 12 + 3, width - 4, 1, color);
		fillRect(x + 2, y + 6 + height - 12 + 4, width - 6, 1, color);
		fillRect(x + 3, y + 6 + height - 12 + 5, width - 8, 1, color);
	}

	private void setEntryText(int id, String label) {
		// An id with no button entry (negative result) is ignored.
		int i = findButtonIndex(id);
		if (i >= 0)
			entryText[i] = label;
	}

	//ボタンとその文字を描画するメソッド
	private void drawEntry(int id, boolean pressed) {
		int i = findButtonIndex(id);
		if (i >= 0) {
			if (buttonEnabled[i]) {
				String text  = entryText[i];
				int x = buttonLeft[i] - scrollOffset;
				int y = buttonTop[i];
				int w = buttonWidthBase[i];
				int h = buttonHeightBase[i];
				int textWidth = measureTextWidth(text);
				BitmapHolder img = selectButtonImage(id);
				
				if (hasPanel) {
					switch (id) {
					case 0:
						
						x = 14 + baseX - scrollOffset;
						y = 4 + baseY;
						break;
					case 1:
						
						x = 14 + baseX - scrollOffset;
						y = 51 + baseY;
						break;
					case 2:
						
						x = 4 + baseX - scrollOffset;
						y = 13 + baseY;
						break;
					case 3:

						x = 51 + baseX - scrollOffset;
						y = 13 + baseY;
						break;

					default:
						break;
					}
				}
				canvasB.drawBitmapRegion(
					img, x, y, 0, (pressed) ? img.getDisplayHeight() / 2 : 0,
					img.getDisplayWidth(), img.getDisplayHeight() / 2
				);

				y += 1;
				
				if (text.indexOf("\n") >= 0) {
					int newline = text.indexOf("\n");
					String text1 = text.substring(0, newline);
					String text2 = text.substring(newline + 1);
					drawShadowText(text1, x + (w - textWidth) / 2,
						      (h - 25) / 2 + y - 1,
							Color.rgb(255, 255, 255), Color.rgb(0,0,0)
						);
					drawShadowText(text2, x + (w - textWidth) / 2,
							(h - 25) / 2 + y + 12,
							Color.rgb(255, 255, 255), Color.rgb(0,0,0)
						);
	            } else {
	            	drawShadowText(text, x + (w - textWidth) / 2,
				        (h - 12) / 2 + y - 2,
				        Color.rgb(255, 255, 255), Color.rgb(0,0,0)
				    );
	            }
				buttonDrawnPressed[i] = pressed;
			} else {
				if ((id == 4 &&   !allowItemA)
				||  (14 <= id && id <= 23 && !numberPadShown)
				||  (11 <= id && id <= 12 && !allowItemC)
				) {
					return;
				}
				drawBackground( buttonLeft[i]- 1, buttonTop[i] - 1, buttonWidthBase[i] + 2, buttonHeightBase[i] + 2);
				buttonDrawnPressed[i] = false;
			}
		}
	}

	private void showInfoBar(String message) {
		// The info bar sits at y = 196 normally and moves up to 177 while a message is shown or an
		// item is in use.
		drawTitle(message, (!inMessage && !usingItem) ? 196 : 177);
	}


	private void drawMultilineText(String text, int x, int y) {
		// y is moved from the top down by the ascent to the baseline, and each newline advances it
		// 16 px.
		y += (canvasB.getFontSize() - canvasB.getFontDescent());

		int lineStart = 0;
		int i;
		while ((i = text.indexOf(10, lineStart)) != -1) {
			canvasB.drawText(text.substring(lineStart, i), x, y);
			lineStart = i + 1;
			y += 16;
		}
		canvasB.drawText(text.substring(lineStart), x, y);
	}

	//指定した幅の領域を横中央に置いて表示をするメソッド
	private void drawCenteredAt(String str, int y, int color, int width) {
		int x = (240 - width) / 2;
		backBuffer.setColor(color);
		drawText(str, x, y, width);
	}

	//影や縁取りが必要な文言をまとめたメソッド
	private void drawShadowText(String text, int x, int y, int color, int shadowColor) {
		drawColoredTextB(text, x, y + 1, shadowColor);
		drawColoredTextB(text, x + 1, y, shadowColor);
		drawColoredTextB(text, x, y - 1, shadowColor);
		drawColoredTextB(text, x - 1, y, shadowColor);
		drawColoredTextB(text, x, y, color);
	}


    /**
     * storyPage picks the page: 0 for the opening notice, 1 for the story text. Any other
     * value fades an empty message at y=40.
     */
    private void showIntroText(boolean clear) {
        String msg = "";
        int y;
        switch (storyPage) {
            case 0:
                msg = new StringBuilder()
                        .append("\u5bc6\u5ba4\u304b\u3089\u8131\u51fa\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\u82e5\u5e72\u6016\u3044\u6f14\u51fa\u304c\u3042\u308b\u306e\u3067\u3001\u6016\u3044\u306e\u304c\n\u6975\u7aef\u306b\u82e6\u624b\u306a\u65b9\u306f\u6ce8\u610f\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\n")
                        .append("\n\u3000\u30af\u30ea\u30c3\u30af\u30dd\u30a4\u30f3\u30c8\u5fae\u8abf\u6574\u306f\u3001\n\u3000\u30bf\u30c3\u30c1\u3057\u3066\u753b\u9762\u30c9\u30e9\u30c3\u30b0\u3059\u308b\u304b\u3001\n\u3000\u5341\u5b57\u30ad\u30fc\u3092\u4f7f\u3046\u306e\u304c\u4fbf\u5229\u3067\u3059\u3002\n")
                        .toString();
                y = 40;
                break;
            case 1:
                if (clear) {
                    fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                }
                msg = "\u76ee\u304c\u899a\u3081\u305f\u3089\u3001\u3053\u306e\u8584\u6697\u3044\u90e8\u5c4b\u306b\u9589\u3058\n\u8fbc\u3081\u3089\u308c\u3066\u3044\u305f\u2026\n\n\u82e5\u5e72\u306e\u6050\u6016\u3092\u611f\u3058\u308b\u306e\u306f\u3001\u6c17\u306e\u305b\u3044\n\u3060\u308d\u3046\u304b\u2026\n\n\u3068\u306b\u304b\u304f\u3053\u3053\u304b\u3089\u51fa\u306a\u3044\u3068\u2026\n\n";
                y = 64;
                break;
            default:
                y = 40;
                break;
        }
        fadeText(msg, y, clear);
    }


    private void setRepeatingTimer(int timer, int periodMs) {
        timerPeriods[timer] = periodMs;
        timerRepeats[timer] = true;
    }


    /**
     * Tracks one pointer's motion. When portrait is set, x is clamped to 0..239 before it is stored,
     * and y is never clamped. A move counts as a drag once the pointer is more than 12 px from its
     * press point on either axis. Once set, the drag flag is not cleared here.
     */
    private void onPointerMove(int x, int y, int pointer) {
        int clampedX = 239;
        if (portrait) {
            if (x < 239) {
                clampedX = x;
            }
            if (clampedX <= 0) {
                clampedX = 0;
            }
        } else {
            clampedX = x;
        }
        pointerPosX[pointer] = clampedX;
        pointerPosY[pointer] = y;
        // Moving more than 12 px away from the press point counts as a drag
        if (Math.abs(pressX[pointer] - pointerPosX[pointer]) > 12
                || Math.abs(pressY[pointer] - pointerPosY[pointer]) > 12) {
            movedFar[pointer] = true;
        }
        if (pointer == 0) {
            updateFling();
        }
        if (!messageShown && !inputLocked && pointer == 0) {
            int px = pointerPosX[pointer];
            int py = pointerPosY[pointer];
            int consumed;
            if (touchInside) {
                switch (screenState) {
                    case 101:
                        if (!turnMode && movedFar[0]) {
                            if (py >= 210 && !cursorOffsetActive) {
                                cursorX = px * POINT;
                                cursorY = py * POINT;
                            } else {
                                // Keep the cursor above the finger
                                cursorOffsetActive = true;
                                cursorX = px * POINT;
                                cursorY = (py - 35) * POINT;
                            }
                            updateCursor();
                            needsRedraw = true;
                        }
                        consumed = 1;
                        break;
                    default:
                        consumed = 0;
                        break;
                }
            } else {
                consumed = 0;
            }
            if (consumed != 0 && pointerButton[pointer] == -1) {
                return;
            }
        }
        pointerMoved[pointer] = true;
        int px = pointerPosX[pointer];
        int py = pointerPosY[pointer];
        if (pointerActive[pointer]) {
            int key = findKeyAt(px, py, pointer);
            if (key != -1) {
                if (key != pointerButton[pointer]) {
                    if (pointerButton[pointer] != -1) {
                        canvasB.beginFrameB();
                        drawButtonState(pointerButton[pointer], false);
                        canvasB.endFrameB();
                        releaseDiagonalSideKey(pointerButton[pointer]);
                        releaseKey(pointerKey[pointer]);
                    }
                    onTouchDown(px, py, pointer);
                }
            } else if (pointerButton[pointer] != -1) {
                canvasB.beginFrameB();
                drawButtonState(pointerButton[pointer], false);
                canvasB.endFrameB();
                releaseDiagonalSideKey(pointerButton[pointer]);
                releaseKey(pointerKey[pointer]);
                // Sliding off every key releases the held key, so pointerButton goes back to -1.
                pointerButton[pointer] = -1;
            }
            if (pointer == 0) {
                int cell = findGridCell(px, py);
                if (cell != -1) {
                    if (cell != hitIndex) {
                        onTouchDown(px, py, 0);
                    }
                } else if (hitIndex != -1) {
                    needsRedraw = true;
                    hitIndex = -1;
                }
                int button = findChoice(px, py, true);
                if (button != -1) {
                    if (button != hitButton) {
                        if (hitButton != -1) {
                            canvasB.beginFrameB();
                            drawChoice(hitButton, false);
                            canvasB.endFrameB();
                        }
                        onTouchDown(px, py, 0);
                    }
                } else if (hitButton != -1) {
                    canvasB.beginFrameB();
                    drawChoice(hitButton, false);
                    canvasB.endFrameB();
                    hitButton = -1;
                }
            }
        }
    }


    private void paintRect(int x, int y, int width, int height, int color) {
        canvasB.setColor(color);
        canvasB.fillRect(x, y, width, height);
    }


    // Diagonal keys light up both of their direction keys
    private void drawButtonState(int cellId, boolean select) {
        switch (cellId) {
            case 24:
                drawEntry(0, select);
                drawEntry(2, select);
                break;
            case 25:
                drawEntry(0, select);
                drawEntry(3, select);
                break;
            case 26:
                drawEntry(1, select);
                drawEntry(2, select);
                break;
            case 27:
                drawEntry(1, select);
                drawEntry(3, select);
                break;
            default:
                drawEntry(cellId, select);
                break;
        }
    }


    private void showHint(String text) {
        if (!infoBarShown) {
            showInfoBar(text);
        }
    }


    private void drawCenteredTextB(String text, int y, int color) {
        canvasB.setColor(color);
        drawMultilineText(text, (240 - measureTextWidth(text)) / 2, y);
    }


    private void drawColoredTextB(String text, int x, int y, int color) {
        canvasB.setColor(color);
        drawMultilineText(text, x, y);
    }


    /**
     * Clears both text fields and flushes the pending draws before blanking the screen, so old
     * text is not drawn over the ending. flags[32] chooses which ending text is shown, and
     * storyPage chooses the page: 0 for the story text, 1 for the closing text, anything else
     * for no text.
     */
    private void showEndingText(boolean clearAll) {
        setFieldText(1, "");
        setFieldText(2, "");
        flushPendingDrawsA();
        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
        String msg;
        if (flags[32]) {
            switch (storyPage) {
                case 0:
                    if (clearAll) {
                        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                    }
                    msg = "\u5316\u3051\u7269\u306e\u5de6\u76ee\u306b\u8056\u6c34\u3092\u632f\u308a\u639b\u3051\u308b\u3068\n\u5316\u3051\u7269\u306f\u6d88\u3048\u53bb\u3063\u305f\u2026\n\n\u3082\u3046\u3053\u308c\u3067\u3001\u3053\u306e\u5316\u3051\u7269\u304c\u5fa9\u6d3b\u3059\u308b\n\u3053\u3068\u306f\u306a\u3044\u3060\u308d\u3046\u2026\n";
                    break;
                case 1:
                    msg = "\u8131\u51fa\u307e\u3067\u30d7\u30ec\u30fc\u3057\u3066\u3044\u305f\u3060\u304d\n\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\n\u4eca\u56de\u306f\u30cf\u30c3\u30d4\u30fc\u30a8\u30f3\u30c9\u3067\u3057\u305f\uff01";
                    break;
                default:
                    msg = "";
                    break;
            }
        } else {
            switch (storyPage) {
                case 0:
                    if (clearAll) {
                        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                    }
                    msg = "\u5316\u3051\u7269\u306f\u8056\u6c34\u3092\u632f\u308a\u639b\u3051\u308b\u3068\n\u9003\u3052\u53bb\u3063\u305f\u2026\n\n\u3057\u304b\u3057\u3001\u3044\u3064\u306e\u65e5\u306b\u304b\u307e\u305f\n\u3053\u306e\u5316\u3051\u7269\u304c\u8105\u5a01\u3068\u306a\u308b\u3053\u3068\u304c\n\u3042\u308b\u304b\u3082\u77e5\u308c\u306a\u3044\u2026\n";
                    break;
                case 1:
                    msg = "\u8131\u51fa\u307e\u3067\u30d7\u30ec\u30fc\u3057\u3066\u3044\u305f\u3060\u304d\n\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\n\n\u4eca\u56de\u306f\u30ce\u30fc\u30de\u30eb\u30a8\u30f3\u30c9\u3067\u3057\u305f\uff01\n";
                    break;
                default:
                    msg = "";
                    break;
            }
        }
        fadeText(msg, 64, clearAll);
    }


    /**
     * Sleeps for ms milliseconds. If a frame was held, the flag is cleared and the back buffer
     * is refreshed before sleeping. Returns true only in that case. An interrupt during the sleep
     * is swallowed, so the wait may end early.
     */
    private boolean sleepFrame(int ms) {
        boolean woke = false;
        if (frameHeld) {
            frameHeld = false;
            backBuffer.endFrameA();
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
            }
            woke = true;
        } else {
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
            }
        }
        return woke;
    }


    private boolean setButtonLabel(int idx, String label) {
        boolean changed = false;
        int i = findButtonIndex(idx);
        if (!label.equals("")) {
            if (!buttonEnabled[i] || !label.equals(entryText[i])) {
                changed = true;
            }
            setButtonEnabled(idx, true);
            setEntryText(idx, label);
        } else {
            changed = buttonEnabled[i];
            setButtonEnabled(idx, false);
        }
        return changed;
    }


    // Width of the widest line of a multi-line text
    private int measureTextWidth(String s) {
        int pos = 0;
        int max = 0;
        while (true) {
            int q = s.indexOf('\n', pos);
            if (q == -1) {
                break;
            }
            int w = canvasB.measureText(s.substring(pos, q));
            if (w >= max) {
                max = w;
            }
            pos = q + 1;
        }
        int w2 = canvasB.measureText(s.substring(pos));
        return w2 >= max ? w2 : max;
    }


    private void drawScreen()
    {
        backBuffer.beginFrameA();

        backBuffer.setFontSize( 12 );
        switch ( screenState ) {
            case -2: {
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                if ( !checkUpdateInfo( true ) && inputChanged ) {
                    fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                    drawColoredText( "通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。", 15, 76, Color.rgb( 255, 255, 255 ) );
                    screenState = -3;
                    break;
                }
                
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                drawCenteredText( portrait ? "縦向き起動中..." : "横向き起動中...", 110, Color.rgb( 255, 255, 255 ) );
                frameCount = 0;
                backBuffer.endFrameA();
                backBuffer.beginFrameA();
                
                // Initial load: items, images, sound and hotspots
                addItem( 0, 26, 2, 0, "Lighter", "見たところ、普通のライターだ。" );
                addItem( 1, 34, 29, 1, "Bin", "普通の瓶だ。" );
                addItem( 2, 11, 0, 1, "BinM", "水が入っている…" );
                addItem( 3, 35, 27, 1, "BinM", "聖なる雰囲気が漂う…\n聖水が完成したようだ！" );
                addItem( 4, 18, 1, 2, "Ishi", "そこそこ大きな石だが…" );
                addItem( 6, 31, 28, 3, "Harigane", "細い針金だ。\n何に使えるだろうか…" );
                addItem( 7, 32, 27, 4, "Sio", "どうやら、これは塩のようだ…" );
                addItem( 8, 9, 7, 5, "KeyTansu", "どこの鍵だろう…？" );
                addItem( 11, 21, 16, 5, "Himo", "頑丈な紐だ。" );
                addItem( 10, 19, 15, 6, "Yukata", "ぼろぼろだが、浴衣のようだ…" );
                addItem( 9, 33, 29, 6, "KeyTana", "どこの鍵だろう…？" );
                addItem( 12, 10, 8, 6, "Omamori", "神秘的な感じのするお守りだ。" );
                addItem( 13, 20, 17, 7, "Memo", "一体何を意味しているのだろう？" );
                // This entry passes -1 for its numeric arguments, unlike every other call to
                // addItem.
                addItem( 5, -1, -1, -1, "IshiH", "石に紐をくくりつけたが…" );

                queueEvent( 36,  0,0 );
                queueEvent( 37, 5,2 );
                queueEvent( 38, 2,1 );
                try {
                    titleImage = ImageLoader.loadImage( "Title.gif" ).frame;
                    closeIcon = ImageLoader.loadImage( "Close.gif" ).frame;
                    backgroundSprite = ImageLoader.loadImage( "RoomBase.gif" ).frame;
                    cursorSprite = ImageLoader.loadImage( "Cursor.gif" ).frame;
                    rightArrowImage = ImageLoader.loadImage( "GoRight.gif" ).frame;
                    leftArrowImage = ImageLoader.loadImage( "GoLeft.gif" ).frame;
                    goHikuImage = ImageLoader.loadImage( "GoHiku.gif" ).frame;
                    usedItemImage = ImageLoader.loadImage( "UsedItem.gif" ).frame;
                    alphaImage = ImageLoader.loadImage( "Alpha.gif" ).frame;
                    numImage = ImageLoader.loadImage( "Num.gif" ).frame;
                    okImage = ImageLoader.loadImage( "Ok.gif" ).frame;
                    part9Keta = ImageLoader.loadImage( "Part9Keta.gif" ).frame;
                    partBaketsu = ImageLoader.loadImage( "PartBaketsu.gif" ).frame;
                    partBin = ImageLoader.loadImage( "PartBin.gif" ).frame;
                    scene27Item = ImageLoader.loadImage( "PartBinPut.gif" ).frame;
                    partDai = ImageLoader.loadImage( "PartDai.gif" ).frame;
                    partFurin = ImageLoader.loadImage( "PartFurin.gif" ).frame;
                    solvedMark = ImageLoader.loadImage( "PartFuta.gif" ).frame;
                    partHarigane = ImageLoader.loadImage( "PartHarigane.gif" ).frame;
                    partHint = ImageLoader.loadImage( "PartHint.gif" ).frame;
                    partIshi = ImageLoader.loadImage( "PartIshi.gif" ).frame;
                    partKeyTana = ImageLoader.loadImage( "PartKeyTana.gif" ).frame;
                    partKeyTansu = ImageLoader.loadImage( "PartKeyTansu.gif" ).frame;
                    partKoshi = ImageLoader.loadImage( "PartKoshi.gif" ).frame;
                    scene2ObjectAlt = ImageLoader.loadImage( "PartKoshiW.gif" ).frame;
                    partHimo = ImageLoader.loadImage( "PartHimo.gif" ).frame;
                    partLighter = ImageLoader.loadImage( "PartLighter.gif" ).frame;
                    partMemo = ImageLoader.loadImage( "PartMemo.gif" ).frame;
                    partNihonto = ImageLoader.loadImage( "PartNihonto.gif" ).frame;
                    scene5Overlay = ImageLoader.loadImage( "PartNihontoChi.gif" ).frame;
                    scene14ClosedBackground = ImageLoader.loadImage( "PartNingyoI.gif" ).frame;
                    partOmamori = ImageLoader.loadImage( "PartOmamori.gif" ).frame;
                    scene0Item = ImageLoader.loadImage( "PartSenko.gif" ).frame;
                    scene0ItemAlt = ImageLoader.loadImage( "PartSenkoF.gif" ).frame;
                    partSio = ImageLoader.loadImage( "PartSio.gif" ).frame;
                    partTakara = ImageLoader.loadImage( "PartTakara.gif" ).frame;
                    scene0Sprite = ImageLoader.loadImage( "PartTana.gif" ).frame;
                    scene1Sprite = ImageLoader.loadImage( "PartTansu.gif" ).frame;
                    partYukata = ImageLoader.loadImage( "PartYukata.gif" ).frame;

                    for ( int i = 0; i < itemCount; i++ ) {
                        FrameHolder fh = ImageLoader.loadImage( "Item" + itemLabels[ i ] + ".gif" );
                        itemImages[ i ] = fh.frame;
                        fh = ImageLoader.loadImage( "Detail" + itemLabels[ i ] + ".gif" );
                        detailImages[ i ] = fh.frame;
                    }

                    for ( int i = 0; i < overrideCount; i++ ) {
                        // Slots in overrideLabels may be null, and those slots are skipped.
                        // overrideImages and overrideDetailImages stay unset at those indices.
                        if ( overrideLabels[ i ] == null ) continue;
                        FrameHolder fh = ImageLoader.loadImage( "Item" + overrideLabels[ i ] + ".gif" );
                        overrideImages[ i ] = fh.frame;
                        fh = ImageLoader.loadImage( "Detail" + overrideLabels[ i ] + ".gif" );
                        overrideDetailImages[ i ] = fh.frame;
                    }
                    releaseSprites( true );
                    int seId = DrawableResolver.findResourceId( "Hakken.mld" );
                    IntBox seBox = new IntBox();
                    seBox.value = seId;
                    soundPlayer = SoundPlayer.create();
                    soundPlayer.load( seBox );
                } catch ( Exception e ) {}
                addHitRegion( 45,65, -1,-1, 0, 5, -1,  partNihonto, null );
                addHitRegion( 134,104, 59,18, 0, 6, -1,  null, null );
                addHitRegion( 134,125, 59,18, 0, 7, -1,  null, null );
                addHitRegion( 134,146, 59,18, 0, 8, -1,  null, null );

                addHitRegion( 50,140, -1,-1, 0, -1, -1,  partBaketsu, "バケツに水が入っている…" );
                addHitRegion( 150,74, 25,25, 0, -1, -1,  null, "蚊取り線香のようだ…" );
                addHitRegion( 115,80, 120,45, 5, -1, -1, null, "これはどういう意味だ…？" );
                addHitRegion( 80,128, -1,-1, 7, 9, 8,  partKeyTansu, null );
                addHitRegion( 70,58, -1,-1, 8, 10, 12,  partOmamori, "お守りだ、貰っておこう…" );
                addHitRegion( 170,83, -1,-1, 1, 12, -1,  part9Keta, null );
                addHitRegion( 160,158, -1,-1, 1, 13, -1,  partIshi, "ムカデだ！！" );
                addHitRegion( 48,74, 77,60, 1, 14, -1,  null, null );
                addHitRegion( 80,40, 80,140, 14, -1, -1,  null, null );
                addHitRegion( 48,137, 77,18, 1, 15, -1,  null, null );
                addHitRegion( 48,158, 77,18, 1, 16, -1,  null, null );
                addHitRegion( 128,120, 11,52, 1, 17, -1,  null, null );
                addHitRegion( 160,158, -1,-1, 1, 18, 4,  partIshi, "石だ…" );
                addHitRegion( 60,58, -1,-1, 15, 19, 10,  partYukata, "浴衣のようだ…" );
                addHitRegion( 190,98, -1,-1, 17, 20, 13,  partMemo, null );
                addHitRegion( 60,78, -1,-1, 16, 21, 11,  partHimo, "紐を手に入れた！" );
                addHitRegion( 105,48, -1,-1, 2, 22, -1,  partKoshi, null );
                addHitRegion( 45,78, -1,-1, 2, 23, -1,  partHint, null );
                addHitRegion( 15,20, 210,140, 22, 24, -1,  null, null );
                addHitRegion( 165,148, 60,25, 2, 25, -1,  null, "うっ！\nどうやら蚕のようだ…" );
                addHitRegion( 138,54, 48,26, 24, -1, -1,  null, null );
                addHitRegion( 20,0, 200,210, 24, -1, -1,  null, null );

                addHitRegion( 45,168, -1,-1, 2, 26, 0,  partLighter, "ライターを手に入れた！" );
                addHitRegion( 90,152, 24,30, 3, 28, -1,  null, null );
                addHitRegion( 45,118, -1,-1, 3, 27, -1,  partDai, null );
                addHitRegion( 155,142, -1,-1, 3, 29, -1,  partTakara, null );
                addHitRegion( 195,25, -1,-1, 3, 30, -1,  partFurin, null );
                addHitRegion( 95,96, 20,20, 29, -1, -1,  null, null );
                addHitRegion( 34,138, 140,38, 29, -1, -1,  null, "数字を入力するようだ。" );
                addHitRegion( 185,152, -1,-1, 28, 31, 6,  partHarigane, "細い針金を手に入れた！" );
                addHitRegion( 76,48, -1,-1, 27, 32, 7,  partSio, "白い粒状のものだが…" );
                addHitRegion( 58,54, -1,-1, 29, 33, 9,  partKeyTana, null );
                addHitRegion( 142,50, -1,-1, 29, 34, 1,  partBin, "これは瓶だ！" );

                startTimer( 0 );

                startTimer( 2 );

                screenState = 0;
            }
            case 0: {
                // The soft key shows "♪" followed by volumeLevel, the volume setting. For example, a
                // value of 3 shows "♪3".
                setFieldText( 1, "♪" + volumeLevel );
                setFieldText( 2, "終了" );
                flushPendingDrawsA();
                backBuffer.setFontSize( 12 );
                backBuffer.drawBitmap( titleImage,0, 0 );
                drawTitleMenu( titleMenuLabels, menuIndex );
                int textColor = Color.rgb( 255, 255, 255 );
                int outlineColor = Color.rgb( 0, 0, 0 );
                String s = "(C)Example-Soft Ver.1.3";
                drawOutlinedText( s, ( 240 - maxLineWidth( s ) ) / 2, 224, textColor, outlineColor );


                showNoticePopup();
                break;
            }
            case 12: {
                setFieldText( 1, helpPage == 6 ? "ｱｸｾｽ" : "" );
                setFieldText( 2, "戻る" );
                flushPendingDrawsA();

                backBuffer.setFontSize( 12 );
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                resetMenu( true );
                addPageButton( 40, 0 );
                addPageButton( 200, 1 );

                String s = "遊び方" + helpPage + "/6";



                int b = Color.rgb( 255, 255, 255 );
                drawCenteredText( s, 12, b );
                String helpText = "";
                switch ( helpPage ) {
                    case 1: {
                        helpText = helpText + "■ゲームの目的\n";
                        helpText = helpText
                                        + "閉じ込められた部屋から、ヒントや時々見つかるアイテムなどを駆使して脱出してください。\n\n";
                        helpText = helpText + "■操作方法 - 基本\n";
                        helpText = helpText
                                        + "画面タッチ＆ドラッグでカーソル位置を制御し、タッチ終了した場所を調べます。微調整を行いたい場合、仮想十字キーで可能です。\n\n";
                        helpText = helpText
                                        + "アイテム欄にタップすると、そのアイテムを選択(赤枠状態)します(選択状態だった場合は解除)。\n\n";
                        break;
                    }
                    case 2: {
                        helpText = helpText + "■操作方法 - アイテム\n";
                        helpText = helpText
                                        + "アイテム選択中ｱｲﾃﾑ調査ボタンで、そのアイテム自身を調べます。\n\n";
                        helpText = helpText
                                        + "アイテム自身を調べている時(アイテムが拡大表示されている)に、違うアイテムを選択し、さらに拡大状態のアイテムに対して用いたい場所にタッチ＆ドラッグすることより、アイテムに対してアイテムを使用可能です。\n\n";
                        break;
                    }
                    case 3: {
                        helpText = helpText
                                        + "キーの使える端末の場合、アイテム操作に関しては、以下の便利なショートカット操作も利用可能です。\n\n";
                        helpText = helpText
                                        + "●数字キーによる直接選択 - 数字の１〜８キーでアイテムを直接選択します。\n\n";
                        helpText = helpText
                                        + "●０キーによる順選択 - ０キーで、持っているアイテムを順番に選択します。\n\n";
                        helpText = helpText
                                        + "●＊キーによる調査 - アイテム選択中に＊キーで、そのアイテム自身を調べることが可能です。\n\n";
                        break;
                    }
                    case 4: {
                        helpText = helpText + "■操作方法 - 移動\n";
                        helpText = helpText + "矢印ボタンにより行います。画面に矢印が出ている時にその矢印付近にタップすると、その方向へ向きを変更または移動します。\n\n";

                        helpText = helpText + "■操作方法 - メモ\n";
                        helpText = helpText + "メニューよりメモ機能が可能です。\n\n";
                        helpText = helpText
                                        + "また、メモを見ているときに上下キーで、メモの見る範囲を変更可能です。\n\n";
                        break;
                    }
                    case 5: {
                        helpText = helpText + "■音量について\n";
                        helpText = helpText
                                        + "タイトル画面での音量の設定は、効果音量の設定になります。\n\n";
                        helpText = helpText + "■その他\n";
                        helpText = helpText
                                        + "金庫などのパスワードは、例えあっていてもそれに関するヒントを見ていない場合は、正解になりません。\n\n";
                        break;
                    }
                    case 6: {
                        helpText = helpText + "■脱出ゲームシリーズ\n";
                        helpText = helpText
                                        + "Example-Softでは他にも多くの脱出ゲームを公開中(予定含む)です。\n\nアクセスキーで脱出ゲームのページにアクセス可能です。\n\n";
                        break;
                    }
                }
                drawText( helpText, 12, 36, 216 );
                break;
            }
            case 14: {
                setFieldText( 1, "" );
                setFieldText( 2, "戻る" );
                flushPendingDrawsA();

                switch ( confirmKind ) {
                    case 1: {
                        drawConfirmDialog( "保存中データが消えますが良いですか？", confirmYes );
                        break;
                    }

                    case 2: {
                        drawConfirmDialog( "既にあるメモの内容を消去しますか？　", confirmYes );
                        break;
                    }
                }
                break;
            }
            case 100: {
                showIntroText( false );

                break;
            }
            case 101: {



                drawHud();
                break;
            }
            case 103: {

                setFieldText( 1, " 閉 " );
                setFieldText( 2, "" );
                flushPendingDrawsA();
                drawHud();
                backBuffer.setClip( 0,0, 240,240 );

                // memoScroll shifts the popup up as it grows. At memoScroll 0 the box top is at y
                // 210; at memoScroll 210 it is at y 0. The memo text at 218 - memoScroll moves with
                // it.
                int boxTop = 210 - memoScroll;
                int lightColor = Color.rgb( 221, 221, 221 );
                int panelColor = Color.rgb( 255, 255, 255 );
                int darkColor = Color.rgb( 136, 136, 136 );

                fillRect( 41, boxTop+1, 158, 238, panelColor );
                drawLine( 40, boxTop, 160, 1, lightColor, 1 );
                drawLine( 40, boxTop+1, 159, 1, lightColor, 1 );
                drawLine( 40, boxTop, 240, 0, lightColor, 1 );
                drawLine( 41, boxTop, 239, 0, lightColor, 1 );

                drawLine( 42, boxTop+240-2, 158, 1, darkColor, 1 );
                drawLine( 41, boxTop+240-1, 159, 1, darkColor, 1 );
                drawLine( 198, boxTop+2, 238, 0, darkColor, 1 );
                drawLine( 199, boxTop+1, 239, 0, darkColor, 1 );

                // inPopup is true only while the memo text is drawn, presumably so that text
                // helpers lay it out for the popup. It is cleared again before the next frame.
                inPopup = true;

                // Text width limit for the memo text, 144 pixels, inside the 158-pixel panel.
                drawCenteredAt( memoText, 218-memoScroll, Color.rgb( 0, 0, 0 ), 144 );


                inPopup = false;
                break;
            }
            case 104: {
                showEndingText( false );
                break;
            }

            case 105: {


                setFieldText( 1, "報告" );
                setFieldText( 2, "" );
                flushPendingDrawsA();
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );

                drawCenteredText( "脱出報告をしますか？\n"
                                + "する場合は、報告キーを\n押して下さい。(通信します)\n\n" + "決定キーでタイトルに戻ります。",
                                80, Color.rgb( 255, 255, 255 ) );





                break;
            }
            case 106: {
                setFieldText( 1, "" );
                setFieldText( 2, "" );
                flushPendingDrawsA();
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                String s = "あなたは、" + escapeOrder + "人目の\n";
                if ( flags[ 32 ] ) {
                    s += "ハッピーエンドでの";
                } else {
                    s += "ノーマルエンドでの";
                }
                s += "\n脱出者でした！";

                drawCenteredText( s, 90, Color.rgb( 255, 255, 255 ) );

                break;
            }
            case 107: {
                setFieldText( 1, " 閉 " );
                setFieldText( 2, "" );
                flushPendingDrawsA();
                drawMenu( pauseMenuLabels, menuSelection );

                break;
            }
        }


        backBuffer.endFrameA();

    }


    private void setNumberPadShown(boolean shown) {
    // Has no effect while tenKeyLayout is true, or when the state is unchanged.
    if( ( numberPadShown != shown ) && ( tenKeyLayout == false ) ) {
      dragActive = pointerActive[ 0 ];

      for( int i = 14; i <= 23; i++ ) {
        setButtonEnabled( i, shown );
      }

      synchronized( LockHolder.lock ) {
        if( canvasB.getCanvasBusyB() ) {
          drawStatusText( shown, "" );
        } else {
          if( canvasB.getCanvasBusyA() == false ) {
            canvasB.beginFrameB();
            drawStatusText( shown, "" );
            canvasB.endFrameB();
          } else {
            if( Thread.currentThread().getId() == gameThread.getId() ) {
              canvasB.suspendClip();
              drawStatusText( shown, "" );
              canvasB.resumeClip();
            }
          }
        }
      }

      numberPadShown = shown;
    }
  }


  private static byte[] fetchBytes(String url) {
    byte data[] = null;

    if( url.indexOf( "?" ) >= 0 ) {
      url += "&android=on";
    }

    try {
      HttpURLConnection con = (HttpURLConnection)new URL( url ).openConnection();

      con.setRequestMethod( "GET" );
      con.connect();

      InputStream input = con.getInputStream();

      try {
        data = readAll( input );
      } finally {
        input.close();

        con.disconnect();
      }
    } catch( SecurityException e ) {
      data = null;
    } catch( Exception e ) {
      data = null;
    }

    return data;
  }


  private static String fetchText(String url) {
    String data = null;

    // fetchBytes appends the flag.
    byte raw[] = fetchBytes( url );

    if( raw != null ) {
      try {
        data = new String( raw, 0, raw.length, "SJIS" );
      } catch( Exception e ) {
        data = null;
      }
    }

    return data;
  }


  private void drawHud() {
    final int py = 210;
    int itemId;

    fillRect( 0, py, 240, 30, Color.rgb( 16, 16, 16 ) );

    if( cursorOnItemBar ) {
      fillRect( 30 * hoverSlot, py, 30, 30, Color.rgb( 86, 86, 86 ) );
    }

    for( int a = 0; a < 8; a++ ) {
      switch( cellContents[ a ] ) {
        case -1:
        case 15:
          break;

        case 16:
          backBuffer.drawBitmap( usedItemImage, 30 * a, py );
          break;

        default:
          itemId = cellContents[ a ];

          BitmapHolder image = null;
          for( int i = 0; i < overrideCount; i++ ) {
            if( ( itemId == overrideItemIds[ i ] ) && flags[ overrideFlags[ i ] ] ) {
              if( overrideImages[ i ] != null ) {
                image = overrideImages[ i ];
                break;
              }
            }
          }
          if( image == null ) {
            for( int i = 0; i < itemCount; i++ ) {
              if( itemId == itemIds[ i ] ) {
                image = itemImages[ i ];
                break;
              }
            }
          }

          // If an id has no image in either table, image stays null here.
          backBuffer.drawBitmap( image,
            30 * a + ( 30 - image.getDisplayWidth() ) / 2,
            ( ( 30 - image.getDisplayHeight() ) / 2 ) + py );
          break;
      }

      if( selectedSlot == a ) {
        drawRect( 30 * selectedSlot, py, 29, 29, Color.rgb( 255, 0, 0 ) );
      }
    }

    boolean skipscene = false;
    for( int i = 0; i < itemCount; i++ ) {
      if( itemPhases[ i ] == phase ) {
        drawItemDetail( itemIds[ i ], false );
        skipscene = true;
        break;
      }
    }
    if( skipscene == false ) {
      for( int i = 0; i < eventCount; i++ ) {
        if( eventPhases[ i ] == phase ) {
          drawItemDetail( eventItemIds[ i ], false );
          skipscene = true;
          break;
        }
      }
    }
    if( skipscene == false ) {
      drawScene( phase );
    }

    if( usingItem ) {
      skipscene = false;
      for( int i = 0; i < itemCount; i++ ) {
        if( itemIds[ i ] == cellContents[ dragSlot ] ) {
          for( int a = 0; a < overrideCount; a++ ) {
            if( ( itemIds[ i ] == overrideItemIds[ a ] ) && flags[ overrideFlags[ a ] ] ) {
              if( overrideImages[ a ] != null ) {
                drawItemDetail( itemIds[ i ], true );
                showHint( overrideDescriptions[ a ] );
                skipscene = true;
                break;
              }
            }
          }
          if( skipscene == false ) {
            drawItemDetail( itemIds[ i ], true );
            showHint( itemDescriptions[ i ] );
          }
          break;
        }
      }
    }

    if( infoBarShown ) {
      if( messageText == null ) {
        infoBarShown = false;
      } else {
        showInfoBar( messageText );
      }
    }

    if( turnMode ) {
      backBuffer.drawBitmap( leftArrowImage, 2, 86 );
      backBuffer.drawBitmap( rightArrowImage, 220, 86 );
    } else {
      if( actionLeft ) {
        backBuffer.drawBitmap( leftArrowImage, 2, 86 );
      }

      if( actionRight ) {
        backBuffer.drawBitmap( rightArrowImage, 220, 86 );
      }

      if( actionUp ) {
        backBuffer.drawBitmap( goHikuImage, 110, 200 );
      }

      if( inMessage == false ) {
        backBuffer.drawBitmap( cursorSprite, cursorX / POINT, cursorY / POINT );
      }
    }

  }


  private void startTimer(int id) {
    timerRunning[ id ] = true;
    timerRemaining[ id ] = timerPeriods[ id ];
  }


  private void addPageButton(int x, int side) {
    switch( side ) {
      case 0:
        addDiagEntry( x - 20, 3 );
        break;

      case 1:
        addDiagEntry( x, 4 );
        break;
    }
  }


  private void addChoiceButton(int x, int y, int choiceId) {
    String txt;

    if( choiceId == 0 ) {
      txt = "はい";
    } else {
      txt = "いいえ";
    }

    btnX[ choiceCount ] = x - 4;
    btnY[ choiceCount ] = y - 4;
    btnText[ choiceCount ] = txt;
    btnSecondary[ choiceCount ] = null;
    btnW[ choiceCount ] = canvasB.measureText( txt ) + 8;
    btnFontSize[ choiceCount ] = canvasB.getFontSize();
    btnH[ choiceCount ] = btnFontSize[ choiceCount ] + 4;

    btnReturn[ choiceCount ] = choiceId;

    if( ( confirmYes && ( choiceId == 0 ) ) || ( confirmYes == false && ( choiceId == 1 ) ) ) {
      drawRect( x - 5, y - 5, btnW[ choiceCount ] + 1, btnH[ choiceCount ] + 1,
        Color.rgb( 255, 128, 0 ) );
      drawRect( x - 6, y - 6, btnW[ choiceCount ] + 3, btnH[ choiceCount ] + 3,
        Color.rgb( 255, 128, 0 ) );
    }

    choiceCount++;

    drawChoice( choiceId, findChoice( pointerPosX[ 0 ], pointerPosY[ 0 ], false ) == choiceId );
  }


  private void resetMenu(boolean isMenu) {
    entryCount = 0;
    menuScreen = -1;

    choiceCount = 0;

    choiceScreen = screenState;

    monochromeButtons = isMenu;
  }


  private int mapKeyCode(int key) {
    int k = key;
    int ret = 1;

    // Optionally swap the back and menu keys
    if( swapBackAndMenu ) {
      if( k == KeyEvent.KEYCODE_BACK ) {
        k = KeyEvent.KEYCODE_MENU;
      } else if( k == KeyEvent.KEYCODE_MENU ) {
        k = KeyEvent.KEYCODE_BACK;
      }
    }

    switch( k ) {
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_BUTTON_X:
      case KeyEvent.KEYCODE_BUTTON_Y:
      case KeyEvent.KEYCODE_BUTTON_START:
      case KeyEvent.KEYCODE_BUTTON_SELECT:
        // Deliberate fall-through: D-pad and gamepad keys set hasHardwareKeys and are then mapped by
        // the default branch.
        hasHardwareKeys = true;
      default:
        if( ( customMenuKey > 0 ) && ( k == customMenuKey ) ) {
          ret = 6;
        } else if( ( customBackKey > 0 ) && ( k == customBackKey ) ) {
          ret = 7;
        } else if( ( KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BUTTON_START ) == false ) || ( k != KeyEvent.KEYCODE_BACK ) ) {
          switch( k ) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_A:
            case KeyEvent.KEYCODE_ENVELOPE:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_PICTSYMBOLS:
            case KeyEvent.KEYCODE_BUTTON_Y:
              ret = 6;
              break;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_SWITCH_CHARSET:
            case KeyEvent.KEYCODE_BUTTON_X:
              ret = 7;
              break;
            case KeyEvent.KEYCODE_0:
              ret = 8;
              break;
            case KeyEvent.KEYCODE_1:
              ret = 9;
              break;
            case KeyEvent.KEYCODE_2:
              ret = 10;
              break;
            case KeyEvent.KEYCODE_3:
              ret = 11;
              break;
            case KeyEvent.KEYCODE_4:
              ret = 12;
              break;
            case KeyEvent.KEYCODE_5:
              ret = 13;
              break;
            case KeyEvent.KEYCODE_6:
              ret = 14;
              break;
            case KeyEvent.KEYCODE_7:
              ret = 15;
              break;
            case KeyEvent.KEYCODE_8:
              ret = 16;
              break;
            case KeyEvent.KEYCODE_9:
              ret = 17;
              break;
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_V:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
              ret = 18;
              break;
            case KeyEvent.KEYCODE_POUND:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_BUTTON_START:
              ret = 19;
              break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_I:
              ret = 2;
              break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_M:
              ret = 3;
              break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_Q:
            case KeyEvent.KEYCODE_BUTTON_L1:
              ret = 4;
              break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_BUTTON_R1:
              ret = 5;
              break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
              break;
            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_BUTTON_A:
              ret = 20;
              break;
            case KeyEvent.KEYCODE_F:
            case KeyEvent.KEYCODE_BUTTON_B:
              ret = 21;
              break;
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_BUTTON_Z:
              ret = 23;
              break;
            case KeyEvent.KEYCODE_Z:
            case KeyEvent.KEYCODE_BUTTON_C:
              ret = 22;
              break;
            default:
              ret = -1;
              break;
          }
        }
        break;
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        ret = -1;
        break;
    }

    return ret;
  }


  private static int parseLeadingInt(String s) {
    int res = 0;

    if( s.length() == 0 ) {
      res = 0;
    } else {
      int i;

      for( i = 0; i < s.length(); i++ ) {
        if( ( '0' <= s.charAt( i ) ) && ( s.charAt( i ) <= '9' ) ) {
        } else if( s.charAt( i ) == '-' ) {
        } else if( s.charAt( i ) == '+' ) {
        } else {
          break;
        }
      }

      if( i > 0 ) {
        res = Integer.parseInt( s.substring( 0, i ) );
      } else {
        res = 0;
      }
    }

    return res;
  }


  /**
   * Volume scales as 20 per level, and a level of zero or less always pauses.
   */
  private void setSoundPlaying(boolean play) {
    if( volumeLevel > 0 ) {
      if( play ) {
        soundPlayer.setVolume( volumeLevel * 20 );
        soundPlayer.play();
      } else {
        soundPlayer.pause();
      }
    } else {
      soundPlayer.pause();
    }
  }


  /**
   * beginHeldFrame and endHeldFrame pair beginFrameA and endFrameA through frameHeld, so nested
   * calls open only one frame. The return value tells whether this call changed the state.
   */
  private boolean beginHeldFrame() {
    boolean changed = true;

    if( frameHeld == false ) {
      frameHeld = true;
      backBuffer.beginFrameA();
    } else {
      changed = false;
    }

    return changed;
  }


  private int remapKey(int rawKey) {
    int key = rawKey;

    if( screenState == -4 ) {
      switch( key ) {
        case 7:
          key = 1;
          break;
        case 20:
          key = 6;
          break;
      }
    }

    return key;
  }


  private boolean endHeldFrame() {
    boolean ret = false;

    if( frameHeld ) {
      frameHeld = false;
      backBuffer.endFrameA();
      ret = true;
    }

    return ret;
  }


  private boolean checkUpdateInfo(boolean atBoot) {
    boolean res = false;
    Calendar date = Calendar.getInstance();
    final int yyyymm = ( date.get( Calendar.YEAR ) * 100 ) + date.get( Calendar.MONTH ) + 1;

    // At most one fetch per calendar month unless forceUpdate is set; a month earlier than
    // infoVersion also skips the fetch when atBoot is true.
    if( ( yyyymm == lastInfoMonth ) && ( forceUpdate == false ) ) {
      res = true;
    } else if( ( yyyymm < infoVersion ) && ( infoVersion != 0 ) && atBoot && ( forceUpdate == false ) ) {
      res = true;
    } else {
      if( atBoot ) {
        backBuffer.setFontSize( 12 );
        fillRect( 0, 0, 240, 240, Color.rgb( 0, 0, 0 ) );
        drawCenteredText( "サイト更新情報取得(通信)中...", 110, Color.rgb( 255, 255, 255 ) );
        backBuffer.endFrameA();
      }

      final String str = fetchText( "http://updates.example/common/getinfo.php?last=" + lastInfoMonth
        + "&app=" + "YOUR_APP_ID" + "&type=2" );
      final String[] s = splitPipeFields( str );
      if( s[ 0 ].equals( "OK" ) ) {
        for( int i = 0; i < 20; i++ ) {
          messages[ i ] = s[ i + 2 ];
        }

        // lastInfoMonth is advanced and saved only after an "OK" reply, so a failed fetch is tried
        // again on the next call.
        lastInfoMonth = yyyymm;
        infoVersion = parseLeadingInt( s[ 1 ] );

        saveGame();
        res = true;
      }
    }

    return res;
  }


  /**
   * Splits on '|' after appending 22 extra pipes, so the result always has at least 22 fields and
   * s[0]..s[21] can be indexed without bounds checks. Example: "OK|5" becomes "OK", "5" and 21
   * empty strings (23 pipes give 23 fields; the text after the last pipe is dropped).
   */
  private static String[] splitPipeFields(String line) {
    String pad = line;
    for( int x = 0; x < ( 20 + 2 ); x++ ) {
      pad += '|';
    }

    int idx = pad.indexOf( '|' );
    int c = 0;
    while( idx >= 0 ) {
      c++;
      idx = pad.indexOf( '|', idx + 1 );
    }

    int o = 0;
    final String s[] = new String[ c ];

    int d = pad.indexOf( '|' );
    c = 0;
    while( d >= 0 ) {
      s[ c ] = pad.substring( o, d );
      o = d + 1;
      c++;
      d = pad.indexOf( '|', o );
    }

    return s;
  }


  private void resetState() {
    cursorX = 12000;
    cursorY = 10000;
    moveStreak = 0;

    cursorOnItemBar = false;
    inMessage = false;
    usingItem = false;

    turnMode = false;
    actionLeft = false;
    actionRight = false;
    actionUp = false;

    infoBarShown = false;
    jumpReturnValid = false;
    cursorJumped = false;

    hoverSlot = 0;
    doorTouchFlag = -1;
    messageText = null;

    mapRow = 0;

    hasNotice = false;
    progressCount = 0;
    cellSize = -1;
    eventTarget = -1;
    titleText = "";
    codeText = "";
    choiceIndex = -1;
    scrollLock = 0;
  }


  /**
   * The mapped code is used as a bit shift and an array index, so every code from mapKeyCode must
   * stay below 32 and inside the buttonDown and buttonReleased arrays.
   */
  private void pressKey(int index) {
    final int key = remapKey( index );
    if( key != -1 ) {
      heldKeyMask |= 1 << key;
      buttonDown[ key ] = true;
    }
  }


  private void reset() {
    canContinue = false;
    memoScroll = 0;

    saveGame();

    storyPage = 0;
    screenState = 100;

    resetState();

    phase = 0;

    for( int i = 0; i < 33; i++ ) {
      flags[ i ] = false;
    }
    for( int i = 0; i < 2; i++ ) {
      choices[ i ] = 0;
    }

    selectedSlot = -1;

    for( int a = 0; a < 8; a++ ) {
      cellContents[ a ] = -1;
    }

    lastSelectedSlot = -1;

    ensureInputCountdown();
  }


  private void releaseKey(int index) {
    final int key = remapKey( index );
    if( key != -1 ) {
      heldKeyMask &= ~( 1 << key );
      buttonReleased[ key ] = true;
    }
  }


  private void holdKey(int key) {
    pressKey( key );
    releaseTimes[ remapKey( key ) ] = System.currentTimeMillis() + 100;
  }


  private boolean isLateGame() {
    return phase > 4;
  }


  private void updateStatusText() {
    String rightLabel;

    if( inMessage ) {
      setFieldText( 1, "" );
      rightLabel = "";
    } else if( usingItem ) {
      setFieldText( 1, " 閉 " );
      rightLabel = "";
    } else if( tenKeyLayout == false ) {
      setFieldText( 1, "ﾒﾆｭｰ" );
      rightLabel = "";
    } else if( cursorOnItemBar ) {
      if( isLateGame() ) {
        setFieldText( 1, selectedSlot == -1 ? "" : "調査" );
        rightLabel = "引く";
      } else {
        setFieldText( 1, selectedSlot == -1 ? "" : "調査" );
        setFieldText( 2, turnMode ? "解除" : "向き" );
        flushPendingDrawsA();
        return;
      }
    } else {
      if( isLateGame() ) {
        setFieldText( 1, "ﾒﾆｭｰ" );
        rightLabel = "引く";
      } else {
        setFieldText( 1, "ﾒﾆｭｰ" );
        rightLabel = turnMode ? "解除" : "向き";
      }
    }
    setFieldText( 2, rightLabel );
    flushPendingDrawsA();
  }


  private void releaseDiagonalSideKey(int buttonId) {
    switch( buttonId ) {
      case 24:
        releaseKey( 4 );
        break;
      case 25:
        releaseKey( 5 );
        break;
      case 26:
        releaseKey( 4 );
        break;
      case 27:
        releaseKey( 5 );
        break;
    }
  }


  private int findButtonIndex(int id) {
    int idx = -1;
    for( int i = 0; i < buttonCount; i++ ) {
      if( buttonIds[ i ] == id ) {
        idx = i;
        break;
      }
    }

    return idx;
  }


  private void updateEdgeArrows() {
    if( ( phase < 4 ) && ( inMessage == false ) && ( usingItem == false ) && ( cursorOnItemBar == false ) ) {
      actionLeft = ( cursorX / POINT ) < 16;
      actionRight = ( cursorX / POINT ) > ( 256 - 32 );
    }

    if( isLateGame() && ( usingItem == false ) && ( inMessage == false ) ) {
      actionUp = ( cursorY / POINT ) > ( 208 - 14 );
    }
  }


  private BitmapHolder selectButtonImage(int mode) {
    BitmapHolder buttonImage = null;

    if( portrait ) {
      switch( mode ) {
        case 0:
          buttonImage = portraitMode0Image;
          break;

        case 1:
          buttonImage = portraitMode1Image;
          break;

        case 2:
          buttonImage = portraitMode2Image;
          break;

        case 3:
          buttonImage = portraitMode3Image;
          break;

        case 4:
          buttonImage = portraitMode4Image;
          break;

        case 5:
        case 6:
          buttonImage = portraitMode5Image;
          break;

        case 11:
        case 12:
          buttonImage = mode11Image;
          break;

        case 7:
        case 8:
        case 9:
        case 10:
          buttonImage = mode7Image;
          break;

        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
          buttonImage = mode14Image;
          break;
      }
    } else {
      switch( mode ) {
        case 0:
          buttonImage = landscapeMode0Image;
          break;

        case 1:
          buttonImage = landscapeMode1Image;
          break;

        case 2:
          buttonImage = landscapeMode2Image;
          break;

        case 3:
          buttonImage = landscapeMode3Image;
          break;

        case 4:
        case 11:
        case 12:
          buttonImage = mode11Image;
          break;

        case 5:
        case 6:
          buttonImage = landscapeMode5Image;
          break;

        case 7:
        case 8:
        case 9:
        case 10:
          buttonImage = mode7Image;
          break;

        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
          buttonImage = mode14Image;
          break;
      }
    }

    if( hasPanel ) {
      switch( mode ) {
        case 0:
          buttonImage = landscapeMode0Image;
          break;

        case 1:
          buttonImage = landscapeMode1Image;
          break;

        case 2:
          buttonImage = landscapeMode2Image;
          break;

        case 3:
          buttonImage = landscapeMode3Image;
          break;

        case 4:
          buttonImage = mode11Image;
          break;
      }
    }

    return buttonImage;
  }


  private void updateCursor() {
    if( turnMode == false ) {
      int vel = 100 + ( moveStreak * moveStreak );

      if( moveStreak > 2 ) {
        vel += 150;
      }

      if( moveStreak > 4 ) {
        vel += 250;
      }

      if( moveStreak > 10 ) {
        vel += 300;
      }

      boolean moved = false;

      if( ( pollHeldKeyMask() & 32 ) != 0 ) {
        cursorX += vel;
        moved = true;
        moveStreak++;
      }

      if( ( pollHeldKeyMask() & 16 ) != 0 ) {
        cursorX -= vel;
        moved = true;
        moveStreak++;
      }

      if( ( pollHeldKeyMask() & 4 ) != 0 ) {
        cursorY -= vel;
        moved = true;
        moveStreak++;
      }

      if( ( pollHeldKeyMask() & 8 ) != 0 ) {
        cursorY += vel;
        moved = true;
        moveStreak++;
      }

      if( moved == false ) {
        moveStreak = 0;
        dirty = false;
      } else {
        cursorJumped = false;
      }

      cursorX = ( cursorX > 0 ) ? cursorX : 0;
      cursorX = ( cursorX < 23200 ) ? cursorX : 23200;
      cursorY = ( cursorY > 0 ) ? cursorY : 0;
      cursorY = ( cursorY < 22000 ) ? cursorY : 22000;

      moveStreak = ( moveStreak < 30 ) ? moveStreak : 30;

      final boolean wasOnItemBar = cursorOnItemBar;
      cursorOnItemBar = cursorY > 21000;

      actionLeft = false;
      actionRight = false;
      actionUp = false;

      if( cursorOnItemBar ) {
        hoverSlot = ( ( cursorX / POINT ) / 30 );
      } else {
        updateEdgeArrows();
      }

      if( ( wasOnItemBar != cursorOnItemBar ) && ( usingItem == false ) ) {
        updateStatusText();
      }
    }
  }


  private void waitForConfirm() {
    messageShown = true;
    timerRunning[ 0 ] = false;

    // Waits for the bits of mask 2 and 8192 to be released, then for a fresh press of either, so a
    // key already held cannot count as the confirm press.
    while( ( ( pollHeldKeyMask() & 2 ) != 0 )
        || ( ( pollHeldKeyMask() & 8192 ) != 0 ) ) {
      try {
        Thread.sleep( 15 );
      } catch( Exception e ) {
      }
    }

    while( ( ( pollHeldKeyMask() & 2 ) == 0 )
        && ( ( pollHeldKeyMask() & 8192 ) == 0 ) ) {
      try {
        Thread.sleep( 15 );
      } catch( Exception e ) {
      }
    }

    ensureInputCountdown();

    timerRunning[ 0 ] = false;
    startTimer( 0 );

    resetTouchState();
    resetTouchState();

    messageShown = false;
  }


  private void redrawButton(int id) {
    // If id is not a registered button id, findButtonIndex returns -1 and the array index throws.
    drawEntry( id, buttonDrawnPressed[ findButtonIndex( id ) ] );
  }


    private void turnRight() {
        jumpReturnValid = false;
        switch (phase) {
            case 0:
                phase = 1;
                break;
            case 1:
                phase = 2;
                break;
            case 2:
                phase = 3;
                break;
            case 3:
                phase = 0;
                break;
            default:
                break;
        }
    }


    private void turnLeft() {
        jumpReturnValid = false;
        switch (phase) {
            case 0:
                phase = 3;
                break;
            case 1:
                phase = 0;
                break;
            case 2:
                phase = 1;
                break;
            case 3:
                phase = 2;
                break;
            default:
                break;
        }
    }


    private void restoreWall() {
        actionUp = false;
        jumpReturnValid = false;
        // -1 from prepareZoomView(false) means nothing was saved, so the current wall is kept.
        int savedWall = prepareZoomView(false);
        if (savedWall != -1) {
            phase = savedWall;
        }
        updateStatusText();
    }


    private void fadeOut() {
        setFieldText(1, "");
        setFieldText(2, "");
        flushPendingDrawsA();
        timerRunning[0] = false;
        int height = 0;
        do {
            backBuffer.beginFrameA();
            // black stripes growing every 20 pixels
            for (int row = 0; row < 20; row++) {
                fillRect(0, row * 20, 240, height < 20 ? height : 20, Color.rgb(0, 0, 0));
            }
            backBuffer.endFrameA();
            try {
                Thread.sleep(40L);
            } catch (Exception e1) {}
            height += 4;
        } while (height < 38);
        // The input countdown is raised to at least 3 once the fade completes.
        ensureInputCountdown();
        timerRunning[0] = false;
        startTimer(0);
    }


    private void ensureInputCountdown() {
        // An input countdown below 3 is raised to 3; higher values are kept.
        if (countdown <= 3) {
            countdown = 3;
        }
    }


    private int firstPressedKey() {
        int index;
        for (index = 1; index < 26; index++) {
            if (buttonDown[index]) {
                return index;
            }
        }
        index = -1;
        return index;
    }


    private int firstReleasedKey() {
        int index;
        for (index = 1; index < 26; index++) {
            if (buttonReleased[index]) {
                return index;
            }
        }
        index = -1;
        return index;
    }


    private void clearKeyStates() {
        for (int index = 1; index < 26; index++) {
            buttonDown[index] = false;
            buttonReleased[index] = false;
        }
    }


    private void updateFling() {
        long elapsed;
        if (1L > System.currentTimeMillis() - lastEventTime) {
            elapsed = 1L;
        } else {
            elapsed = System.currentTimeMillis() - lastEventTime;
        }
        if (elapsed < 100L) {
            if ((pointerPosX[0] - lastTouchX > 0 ? pointerPosX[0] - lastTouchX : -(pointerPosX[0] - lastTouchX)) > 2
                    || (pointerPosY[0] - lastTouchY > 0 ? pointerPosY[0] - lastTouchY : -(pointerPosY[0] - lastTouchY)) > 2) {
                flingVelX = (pointerPosX[0] - lastTouchX) * (100 - (int) elapsed);
                flingVelY = (pointerPosY[0] - lastTouchY) * (100 - (int) elapsed);
            }
        } else {
            flingVelX = 0;
            flingVelY = 0;
        }
        lastTouchX = pointerPosX[0];
        lastTouchY = pointerPosY[0];
        lastEventTime = System.currentTimeMillis();
    }


    /** Screen diagonal in centimetres from the density and the pixel size. */
    public final float computeDiagonal(float xdpi, float ydpi, int width, int height) {
        float widthInches = width / xdpi;
        float heightInches = height / ydpi;
        screenDiagonalCm = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches) * 2.54F;
        return screenDiagonalCm;
    }


    public final void resetInput() {
        if (timerRunning[0]) {
            canvasB.requestFullRedraw(3);
            timerRunning[0] = false;
            startTimer(0);
            timerRunning[2] = false;
            startTimer(2);
        }
        heldKeyMask = 0;
        showHint = hintSetting;
    }


    public final void setLayout(int layout, int width, int height) {
        // Layout 1 is landscape; layout 3 is flipped portrait and layout 4 the ten-key layout.
        portrait = layout != 1;
        flipped = layout == 3;
        tenKeyLayout = layout == 4;
        surfaceWidth = width;
        surfaceHeight = height;
    }


    /** Result of the text input dialog: 2 is OK, 1 is cancel. */
    public final void onInputResult(int result, String text) {
        if (result == 2 || result == 1) {
            if (result == 2) {
                memoText = text.length() > 500 ? text.substring(0, 500) : text;
            }
            screenState = 101;
            updateStatusText();
            applyScreen();
        }
    }


    public final void setOwner(ZEscapeKy owner) {
        this.owner = owner;
    }


    public final void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.pause();
        }
    }


    public final boolean isIdleScreen() {
        boolean idle;
        switch (screenState) {
            case -4:
            case 0:
                idle = true;
                break;
            default:
                idle = false;
                break;
        }
        return idle;
    }


    public final int loadConfig() {
        int keypadMode = 4;
        try {
            DataInputStream stream = SaveStore.readFile("config");
            displayMode = stream.readInt();
            clockMode = stream.readInt();
            screenSleepMode = stream.readInt();
            launchCount = stream.readInt();
            lastLaunchDay = stream.readInt();
            launchStreak = stream.readInt();
            for (int i = 0; i < 3; i++) {
                touchOffsetX[i] = stream.readInt();
                touchOffsetY[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception e1) {}
        for (int i = 0; i < 3; i++) {
            Log.i("MyTrace", "andConfigTouchX[i] = " + touchOffsetX[i] + " andConfigTouchY[i] = " + touchOffsetY[i]);
            if ((touchOffsetX[i] > 0 ? touchOffsetX[i] : -touchOffsetX[i]) > 16) {
                touchOffsetX[i] = 0;
            }
            if ((touchOffsetY[i] > 0 ? touchOffsetY[i] : -touchOffsetY[i]) > 16) {
                touchOffsetY[i] = 0;
            }
        }
        int day = (int) (System.currentTimeMillis() / 86400000L);
        launchCount++;
        // The streak counter is -2, -1 and 0 for the first three launches and counts up afterwards. A
        // gap of 5 or more days resets it and forces the update-info fetch. The first launch, with a
        // stored day of 0, also forces it.
        if (launchCount > 3) {
            launchStreak++;
            if (day - lastLaunchDay >= 5) {
                launchStreak = 0;
                forceUpdate = true;
            }
        } else {
            launchStreak = launchCount - 3;
        }
        if (lastLaunchDay == 0) {
            forceUpdate = true;
        }
        lastLaunchDay = day;
        saveConfig();
        inputModeCount = 3;
        Configuration configuration = getResources().getConfiguration();
        // Screens over 17 cm diagonal with an Android ID present are forced from mode 0 or 4 to mode
        // 1.
        if (screenDiagonalCm > 17.0F && ZEscapeKy.androidId != null && (displayMode == 0 || displayMode == 4)) {
            displayMode = 1;
        }
        if (!Build.MODEL.equals("L-04C") && !Build.MODEL.equals("Ally")) {
            if (configuration.keyboard != Configuration.KEYBOARD_QWERTY && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BUTTON_START)) {
                if (configuration.keyboard == Configuration.KEYBOARD_12KEY) {
                    hasHardwareKeys = true;
                    inputModeCount = 4;
                    if (displayMode == 0) {
                        displayMode = configuration.navigation != Configuration.NAVIGATION_DPAD ? 1 : keypadMode;
                    }
                } else if (displayMode == 0 || displayMode == 4) {
                    displayMode = 1;
                }
            } else {
                hasHardwareKeys = true;
                if (displayMode == 0 || displayMode == 4) {
                    displayMode = 1;
                }
            }
        } else {
            hasHardwareKeys = true;
            if (displayMode == 0 || displayMode == 4) {
                displayMode = 1;
            }
        }
        return displayMode;
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backHeld = true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuHeld = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpHeld = true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownHeld = true;
        }
        switch (screenState) {
            case 0:
                if (keyCode == KeyEvent.KEYCODE_BACK && !optionsOpen) {
                    exitRequested = true;
                }
                break;
            default:
                break;
        }
        if (!exitRequested && lastKeyCode != keyCode) {
            lastKeyCode = keyCode;
            pressKey(mapKeyCode(keyCode));
        }
        return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyDown(keyCode, event) : true;
    }


    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backHeld = false;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menuHeld = false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpHeld = false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownHeld = false;
        }
        lastKeyCode = -1;
        releaseKey(mapKeyCode(keyCode));
        hitIndex = -1;
        hitButton = -1;
        return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU ? super.onKeyUp(keyCode, event) : true;
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int handled;
        if (inputDialogOpen) {
            inputDialogOpen = false;
            onInputResult(1, "");
            handled = 1;
        } else if (inputRequested) {
            inputRequested = false;
            String text = pendingText;
            if (!inputDialogOpen) {
                inputDialogOpen = true;
                inputField = new EditText(appContext);
                inputField.setText(text);
                AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                builder.setTitle("\u5185\u5bb9\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044");
                builder.setPositiveButton("OK", new ConfirmClickListener(this));
                builder.setNegativeButton("Cancel", new CancelClickListener(this));
                builder.setView(inputField);
                builder.create();
                builder.show();
            }
            handled = 1;
        } else {
            handled = 0;
        }
        if (handled == 0 && canvasB != null) {
            float[] xs = new float[4];
            float[] ys = new float[4];
            int action = event.getAction();
            int pointer = 0;
            int pointerCount = 1;
            xs[0] = event.getX();
            ys[0] = event.getY();
            if (sdkVersion >= Build.VERSION_CODES.ECLAIR) {
                action = touchTracker.onTouchEvent(event);
                if (action == MotionEvent.ACTION_CANCEL) {
                    return true;
                }
                pointerCount = touchTracker.getPointerCount();
                pointer = touchTracker.findSlot();
                touchTracker.readPositions(xs, ys);
            }
            // map screen pixels to the 240-wide game area and apply the calibration offsets
            for (int p = 0; p < pointerCount; p++) {
                xs[p] = (xs[p] - offsetX - scrollOffset * scaleX) / scaleX;
                ys[p] = (ys[p] - offsetY) / scaleX - 2.0F;
                if (screenState != -10340) {
                    int ix = (int) xs[p];
                    // X calibration is piecewise: the stored offset 0 applies below 40, offset 2
                    // from 200 up, and between them two offsets are blended linearly over 80
                    // units. At ix = 80, for example, the shift is (touchOffsetX[1]*40 + touchOffsetX[0]*40) /
                    // 80, which is their average.
                    xs[p] = ix < 40 ? ix - touchOffsetX[0]
                            : ix < 120 ? ix - (touchOffsetX[1] * (ix - 40) + touchOffsetX[0] * (120 - ix)) / 80
                            : ix < 200 ? ix - (touchOffsetX[1] * (200 - ix) + touchOffsetX[2] * (ix - 120)) / 80 : ix - touchOffsetX[2];
                    int iy = (int) ys[p];
                    ys[p] = iy < 40 ? iy - touchOffsetY[0]
                            : iy < 120 ? iy - (touchOffsetY[1] * (iy - 40) + touchOffsetY[0] * (120 - iy)) / 80
                            : iy < 200 ? iy - (touchOffsetY[1] * (200 - iy) + touchOffsetY[2] * (iy - 120)) / 80 : iy - touchOffsetY[2];
                }
            }
            // wait for the drawing thread, forcing the frame to finish after a while
            int waits = 0;
            while (ScreenCanvas.getCanvasBusyA()) {
                try {
                    Thread.sleep(5L);
                } catch (Exception e1) {}
                if (waits++ > 180) {
                    canvasB.endFrameA();
                }
            }
            synchronized (LockHolder.lock) {
                if (ScreenCanvas.getCanvasBusyA()) {
                    return true;
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        {
                            int x = (int) xs[pointer];
                            int y = (int) ys[pointer];
                            if (portrait) {
                                if (x >= 239) {
                                    x = 239;
                                }
                                x = x <= 0 ? 0 : x;
                            }
                            pointerPosX[pointer] = x;
                            pointerPosY[pointer] = y;
                            boolean inside;
                            if (x >= 0 && x <= 240 && (!portrait || y >= 0 && y <= 240)) {
                                inside = true;
                            } else {
                                inside = false;
                            }
                            if (!pointerDown[pointer]) {
                                pointerDown[pointer] = true;
                                pressX[pointer] = pointerPosX[pointer];
                                pressY[pointer] = pointerPosY[pointer];
                                movedFar[pointer] = false;
                                touchInside = false;
                                touchConsumed = false;
                                if (pointer == 0) {
                                    lastTouchX = pointerPosX[pointer];
                                    lastTouchY = pointerPosY[pointer];
                                    lastEventTime = System.currentTimeMillis();
                                    flingVelX = 0;
                                    flingVelY = 0;
                                    touchInside = inside;
                                }
                                int downX = pointerPosX[pointer];
                                int downY = pointerPosY[pointer];
                                int calibrated;
                                if (inside) {
                                    switch (screenState) {
                                        case -10340:
                                            calibrationCleared = false;
                                            if (calibrationCount < 9) {
                                                int dx = downX - positionTable[calibrationCount][0];
                                                int dy = downY - positionTable[calibrationCount][1];
                                                Log.i("MyTrace",
                                                        "andSetTPosTimes = " + calibrationCount + " xzure = " + dx + " yzure = "
                                                        + dy);
                                                if ((dx > 0 ? dx : -dx) <= 32 && (dy > 0 ? dy : -dy) <= 32) {
                                                    calibrationX[calibrationCount] = dx;
                                                    calibrationY[calibrationCount] = dy;
                                                    calibrationCount++;
                                                    forceRedraw = true;
                                                    calibrated = 1;
                                                    break;
                                                }
                                            }
                                            calibrated = 0;
                                            break;
                                        default:
                                            calibrated = 0;
                                            break;
                                    }
                                } else {
                                    calibrated = 0;
                                }
                                if (calibrated == 0) {
                                    // On the room screen (101), a primary-pointer down only
                                    // records whether it was above the inventory bar (y < 210) and
                                    // dismisses a shown info-bar message. The break then leaves the
                                    // switch, so button handling is skipped.
                                    if (!messageShown && !inputLocked && pointer == 0) {
                                        int pointerY = pointerPosY[pointer];
                                        int consumed;
                                        if (inside) {
                                            switch (screenState) {
                                                case 101:
                                                    if (infoBarShown) {
                                                        infoBarShown = false;
                                                        needsRedraw = true;
                                                    }
                                                    cursorOffsetActive = pointerY < 210;
                                                    consumed = 1;
                                                    break;
                                                default:
                                                    consumed = 0;
                                                    break;
                                            }
                                        } else {
                                            consumed = 0;
                                        }
                                        if (consumed != 0) {
                                            break;
                                        }
                                    }
                                    // While a message is shown, or when the screen has no menu rows
                                    // or choice buttons and the point is not on the notice box, a tap
                                    // inside the area is sent as the confirm key and marks the touch
                                    // consumed. That blocks the matching up from acting. An input
                                    // lock suppresses the confirm tap and lets the touch reach
                                    // onTouchDown.
                                    int tapAsConfirm;
                                    if (inputLocked) {
                                        tapAsConfirm = 0;
                                    } else if (!messageShown) {
                                        if (entryCount > 0 && menuScreen == screenState) {
                                            tapAsConfirm = 0;
                                        } else if (choiceCount > 0 && choiceScreen == screenState) {
                                            tapAsConfirm = 0;
                                        } else if (popupVisible && isInside(noticeBoxX, noticeBoxX + noticeBoxWidth, noticeBoxY, noticeBoxY + noticeBoxHeight, x, y)) {
                                            tapAsConfirm = 0;
                                        } else {
                                            tapAsConfirm = 1;
                                        }
                                    } else {
                                        tapAsConfirm = 1;
                                    }
                                    if (tapAsConfirm != 0 && inside) {
                                        holdKey(1);
                                        touchConsumed = true;
                                        break;
                                    }
                                    pointerMoved[pointer] = false;
                                    pointerActive[pointer] = true;
                                    onTouchDown(pointerPosX[pointer], pointerPosY[pointer], pointer);
                                }
                            }
                            break;
                        }
                    case MotionEvent.ACTION_UP:
                        {
                            int x = (int) xs[pointer];
                            int y = (int) ys[pointer];
                            if (portrait) {
                                if (x >= 239) {
                                    x = 239;
                                }
                                if (x <= 0) {
                                    x = 0;
                                }
                            }
                            pointerPosX[pointer] = x;
                            pointerPosY[pointer] = y;
                            pointerDown[pointer] = false;
                            dragging = false;
                            if (pointer == 0) {
                                updateFling();
                            }
                            // Room taps act on the up event, and only when the down began inside
                            // and was not consumed by the confirm-tap path.
                            if (!messageShown && !inputLocked && !touchConsumed && pointer == 0) {
                                int upX = pointerPosX[pointer];
                                int upY = pointerPosY[pointer];
                                int handledTap;
                                if (touchInside) {
                                    switch (screenState) {
                                        case 101:
                                            if (turnMode) {
                                                // While turning (向き), the side strips below 210 (x <
                                                // 40 or x > 200) turn left or right and the rest ends
                                                // turning; no cursor or hit test is involved.
                                                if (upX < 40 && upY < 210) {
                                                    holdKey(4);
                                                } else if (200 < upX && upY < 210) {
                                                    holdKey(5);
                                                } else {
                                                    holdKey(7);
                                                }
                                            } else {
                                                boolean wasActionLeft = actionLeft;
                                                boolean wasActionRight = actionRight;
                                                boolean wasActionUp = actionUp;
                                                int oldCursorX = cursorX;
                                                int oldCursorY = cursorY;
                                                if (movedFar[0]) {
                                                    if (cursorOffsetActive) {
                                                        cursorX = upX * 100;
                                                        cursorY = (upY - 35) * 100;
                                                    } else {
                                                        cursorX = upX * 100;
                                                        cursorY = upY * 100;
                                                    }
                                                } else {
                                                    cursorX = upX * 100;
                                                    cursorY = upY * 100;
                                                }
                                                updateCursor();
                                                // Tapping the same edge arrow again (left, right
                                                // or the bottom 引く arrow) restores the previous cursor
                                                // rather than moving it.
                                                if (actionLeft && wasActionLeft || actionRight && wasActionRight || actionUp && wasActionUp) {
                                                    cursorX = oldCursorX;
                                                    cursorY = oldCursorY;
                                                    holdKey(1);
                                                }
                                                infoBarShown = false;
                                                if (!actionLeft && !actionRight && !actionUp && !cursorOnItemBar) {
                                                    holdKey(1);
                                                }
                                                // a tap on the inventory bar toggles the selected item
                                                if (upY >= 210) {
                                                    switch (cellContents[hoverSlot]) {
                                                        case -1:
                                                        case 16:
                                                            break;
                                                        default:
                                                            if (selectedSlot == hoverSlot) {
                                                                selectedSlot = -1;
                                                            } else {
                                                                selectedSlot = hoverSlot;
                                                            }
                                                            updateStatusText();
                                                            break;
                                                    }
                                                }
                                                needsRedraw = true;
                                            }
                                            handledTap = 1;
                                            break;
                                        default:
                                            handledTap = 0;
                                            break;
                                    }
                                } else {
                                    handledTap = 0;
                                }
                                if (handledTap != 0 && pointerButton[pointer] == -1) {
                                    break;
                                }
                            }
                            if (pointerActive[pointer]) {
                                if (pointerButton[pointer] != -1) {
                                    setDirectionHeld(pointerButton[pointer], pointer, false);
                                    canvasB.beginFrameB();
                                    drawButtonState(pointerButton[pointer], false);
                                    canvasB.endFrameB();
                                    releaseDiagonalSideKey(pointerButton[pointer]);
                                    pointerButton[pointer] = -1;
                                    releaseKey(pointerKey[pointer]);
                                    if (heldKeyMask == 0) {
                                        buttonHeld = false;
                                    }
                                }
                                if (pointer == 0) {
                                    if (hitIndex != -1) {
                                        hitIndex = -1;
                                        entryCount = -1;
                                        holdKey(1);
                                    }
                                    if (hitButton != -1) {
                                        switch (hitButton) {
                                            case 7:
                                                if (optionsOpen) {
                                                    displayMode = displayMode >= inputModeCount ? 1 : displayMode + 1;
                                                    btnText[2] = getDisplayModeLabel();
                                                }
                                                break;
                                            case 8:
                                                if (optionsOpen) {
                                                    clockMode ^= 1;
                                                    btnText[3] = getClockLabel();
                                                    setClockEnabled(clockMode == 1);
                                                }
                                                break;
                                            case 9:
                                                if (optionsOpen) {
                                                    screenSleepMode ^= 1;
                                                    btnText[4] = getSleepLabel();
                                                }
                                                break;
                                            case 10:
                                                if (optionsOpen) {
                                                    calibrationRequested = true;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        canvasB.beginFrameB();
                                        drawChoice(hitButton, false);
                                        canvasB.endFrameB();
                                        // The option id also picks the release key. For options
                                        // 7 to 10 with the panel open, key 0 means no key,
                                        // since those options change settings; with the panel
                                        // closed they fall through to key 1.
                                        int key = 1;
                                        switch (hitButton) {
                                            case 0:
                                                confirmYes = true;
                                                break;
                                            case 1:
                                                confirmYes = false;
                                                break;
                                            case 3:
                                                key = 4;
                                                break;
                                            case 4:
                                                key = 5;
                                                break;
                                            case 5:
                                                key = 2;
                                                break;
                                            case 6:
                                                key = 3;
                                                break;
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                                if (optionsOpen) {
                                                    key = 0;
                                                    break;
                                                }
                                            case 11:
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15:
                                                key = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        // The option is cleared before the key is tapped, so a later
                                        // event cannot act on it twice.
                                        hitButton = -1;
                                        if (key != 0) {
                                            holdKey(key);
                                        }
                                    }
                                }
                            }
                            pointerMoved[pointer] = false;
                            pointerActive[pointer] = false;
                            directionHeld = false;
                            break;
                        }
                    case MotionEvent.ACTION_MOVE:
                        for (int p = 0; p < pointerCount; p++) {
                            onPointerMove((int) xs[p], (int) ys[p], p);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return true;
    }


	@Override
	public final boolean onTrackballEvent(MotionEvent event) {
		trackballX = event.getX();
		trackballY = event.getY();
		switch(event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			trackballPressed = true;
			pressKey(1);
			break;

		case MotionEvent.ACTION_UP:
			trackballPressed = false;
			releaseKey(1);
			break;

		case MotionEvent.ACTION_MOVE:
			float absX = trackballX > 0 ? trackballX : -trackballX;
			float absY = trackballY > 0 ? trackballY : -trackballY;
			int direction = !(absX > absY) ? ((!(trackballY > 0) ? (!(trackballY < 0) ? 0 : 2) : 3)) : ((!(trackballX > 0) ? (!(trackballX < 0) ? 0 : 4) : 5));
			long now = System.currentTimeMillis();
			int interval = direction == lastTrackballDirection ? (int)(now - lastMoveStamp) : 1000;
			if(interval <= 25) interval = 25;
			// Faster repeats move the cursor further: a 25 ms gap gives 100/25+1 = 5, a 50 ms gap gives 3,
			// and anything over 100 ms gives 1.
			int step = 100 / interval + 1;

			boolean cursorMoved = false;
			float sx = trackballX;
			float sy = trackballY;
			switch(screenState) {
			case 101:
				switch(direction) {
				case 2:
					cursorY -= step * 100;
					cursorX += (int)(step * 100.0F * sx / (sy > 0 ? sy : -sy));
					break;
				case 3:
					cursorY += step * 100;
					cursorX += (int)(step * 100.0F * sx / (!(sy > 0) ? -sy : sy));
					break;
				case 4:
					cursorX -= step * 100;
					// Scaled the same way by sy over the major offset sx, which is nonzero here
					// because direction 4 requires trackballX < 0.
					cursorY += (int)(step * 100.0F * sy / (!(sx > 0) ? -sx : sx));
					break;
				case 5:
					cursorX += step * 100;
					cursorY += (int)(step * 100.0F * sy / (!(sx > 0) ? -sx : sx));
					break;
				default:
					break;
				}
				updateCursor();
				needsRedraw = true;
				cursorMoved = true;
				break;

			default:
				break;
			}
			// While the cursor moves, every move is applied with no rate limit; key repeats below
			// are throttled instead.
			if(cursorMoved) {
				lastTrackballDirection = direction;
				lastMoveStamp = now;
				break;
			}
			lastMoveStamp = now;
			if(now - lastMoveTime > 100L) {
				holdKey(direction);
				lastTrackballDirection = direction;
				lastMoveTime = now;
			}
			break;

		default:
			break;

		}
		return true;
	}


	@Override
	public final void run() {

		while(gameThread == null) {
			try {
				Thread.sleep(50L);
			} catch(Exception ex) { }
		}

		final int mem = 3500;
		SaveStore.createFile("0", mem);
		loadSaveData();
		final byte savedDifficulty = difficulty;

		if(loadFlag != 1) {
			// save data is not valid: clear it and store the defaults
			try {
				DataOutputStream dataoutputstream = SaveStore.startWrite("0");
				for(int remaining = mem; remaining-- > 0; )
					dataoutputstream.writeByte(0);
				dataoutputstream.close();
				SaveStore.flushToFile();
			} catch(Exception ex) { }
			loadSaveData();
			volumeLevel = 5;
			difficulty = savedDifficulty;
			animValues[0] = 200;
			animValues[1] = 300;
			for(int k = 0; k < 10; k++) {
				grid[0][k] = 200;
				grid[1][k] = 300;
			}
			saveGame();
		}

		if(progressFlag != 1) {
			animValues[0] = 200;
			animValues[1] = 300;
			for(int j = 0; j < 10; j++) {
				grid[0][j] = 200;
				grid[1][j] = 300;
			}
			saveGame();
		}

		if(continues != 1) {
			canContinue = false;
			saveGame();
		}
		if(canContinue) menuIndex = 1;

		setRepeatingTimer(0, 100);
		setRepeatingTimer(2, 50);
		random = new Random();
		screenState = -2;

		baseImage = ImageLoader.loadImage("AndBase.png").frame;
		portraitMode0Image = ImageLoader.loadImage("AndUp.png").frame;
		portraitMode1Image = ImageLoader.loadImage("AndDown.png").frame;
		portraitMode2Image = ImageLoader.loadImage("AndLeft.png").frame;
		portraitMode3Image = ImageLoader.loadImage("AndRight.png").frame;
		portraitMode5Image = ImageLoader.loadImage("AndLabel2.png").frame;
		mode7Image = ImageLoader.loadImage("AndLabel4.png").frame;
		portraitMode4Image = ImageLoader.loadImage("AndEnter.png").frame;

		yBase1Image = ImageLoader.loadImage("AndYBase1.png").frame;
		yBase2Image = ImageLoader.loadImage("AndYBase2.png").frame;
		landscapeMode0Image = ImageLoader.loadImage("AndYUp.png").frame;
		landscapeMode1Image = ImageLoader.loadImage("AndYDown.png").frame;
		landscapeMode2Image = ImageLoader.loadImage("AndYLeft.png").frame;
		landscapeMode3Image = ImageLoader.loadImage("AndYRight.png").frame;
		landscapeMode5Image = ImageLoader.loadImage("AndYLabel2.png").frame;
		mode11Image = ImageLoader.loadImage("AndYEnter.png").frame;
		mode14Image = ImageLoader.loadImage("AndYMini.png").frame;

		canvasB.beginFrameB();
		if(tenKeyLayout) {
			int padLeft = 8;
			addButton(5, padLeft, 248, 64, 40, false, "");
			addButton(6, padLeft + 160, 248, 64, 40, false, "");
			addButton(7, padLeft + 66, 251, 46, 34, false, "");
			addButton(8, padLeft + 112, 251, 46, 34, false, "");
			addButton(9, padLeft + 66, 292, 46, 34, false, "");
			addButton(10, padLeft + 112, 292, 46, 34, false, "");
			canvasB.drawBitmap(baseImage, -scrollOffset, 240);
			if(launchCount <= 3) showHintText(true);
		} else if(portrait) {
			addButton(0, 56, 248, 48, 33, true, "");
			addButton(1, 56, 328, 48, 33, true, "");
			addButton(2, 4, 288, 48, 33, true, "");
			addButton(3, 108, 288, 48, 33, true, "");
			addButton(4, 56, 288, 48, 33, true, "");
			addButton(7, 4, 248, 46, 34, false, "");
			addButton(8, 108, 248, 46, 34, false, "");
			addButton(9, 4, 288 + 40, 46, 34, false, "");
			addButton(10, 108, 288 + 40, 46, 34, false, "");
			addButton(11, 26, 284, 44, 54, false, "");
			addButton(12, 108, 284, 44, 54, false, "");
			addButton(5, 172, 248 + 10, 64, 40, false, "");
			addButton(6, 172, 248 + 68, 64, 40, false, "");
			addButton(15, 10, 248, 30, 26, false, "1");
			addButton(16, 10 + 40, 248, 30, 26, false, "2");
			addButton(17, 10 + 80, 248, 30, 26, false, "3");
			addButton(18, 10, 248 + 40, 30, 26, false, "4");
			addButton(19, 10 + 40, 248 + 40, 30, 26, false, "5");
			addButton(20, 10 + 80, 248 + 40, 30, 26, false, "6");
			addButton(21, 10, 248 + 80, 30, 26, false, "7");
			addButton(22, 10 + 40, 248 + 80, 30, 26, false, "8");
			addButton(23, 10 + 80, 248 + 80, 30, 26, false, "9");
			addButton(14, 10 + 120, 248 + 80, 30, 26, false, "0");
			canvasB.drawBitmap(baseImage, -scrollOffset, 240);
		} else {
			int offsets[] = getButtonOffset(-1, 4);
			hasPanel = true;
			baseX = offsets[0] + 4;
			baseY = offsets[1] + 132;
			panelWidth = 88;
			panelHeight = 88;
			if(portrait && flipped) {
				baseX = 240 - (baseX + panelWidth + 6);
			}
			addButton(0, 38, 132, 20, 38, true, "");
			addButton(1, 38, 132 + 50, 20, 38, true, "");
			addButton(2, 4, 132 + 34, 38, 26, true, "");
			addButton(3, 38 + 16, 132 + 34, 38, 26, true, "");
			addButton(7, 4, 28, 46, 34, false, "");
			addButton(8, 52, 28, 46, 34, false, "");
			addButton(9, 4, 66, 46, 34, false, "");
			addButton(10, 52, 66, 46, 34, false, "");
			addButton(5, 348, 54, 44, 40, false, "");
			addButton(6, 348, 104, 44, 40, false, "");
			addButton(4, 348, 164, 44, 54, true, "");
			addButton(11, 9, 164, 44, 54, false, "");
			addButton(12, 348, 164, 44, 54, false, "");
			addButton(15, 2, 14, 30, 26, false, "1");
			addButton(16, 34, 14, 30, 26, false, "2");
			addButton(17, 66, 14, 30, 26, false, "3");
			addButton(18, 2, 28 + 14, 30, 26, false, "4");
			addButton(19, 34, 28 + 14, 30, 26, false, "5");
			addButton(20, 66, 28 + 14, 30, 26, false, "6");
			addButton(21, 2, 70, 30, 26, false, "7");
			addButton(22, 34, 70, 30, 26, false, "8");
			addButton(23, 66, 70, 30, 26, false, "9");
			addButton(14, 34, 98, 30, 26, false, "0");
			canvasB.drawBitmap(yBase1Image, -scrollOffset, 0);
			canvasB.drawBitmap(yBase2Image, 240, 0);
		}
		if(!portrait) {
			addButton(7, 28, 70, 46, 34, false, "");
			addButton(10, 28, 32, 46, 34, false, "");
			addButton(8, 347, 70, 46, 34, false, "");
			addButton(9, 347, 108, 46, 34, false, "");
			addButton(5, 348, 14, 44, 40, false, "");
			addButton(6, 348, 64, 44, 40, false, "");
			addButton(4, 348, 164, 44, 54, true, "");
		}
		allowItemA = true;
		numberPadShown = false;
		allowItemC = false;
		drawButtonState(0, false);
		drawButtonState(1, false);
		drawButtonState(2, false);
		drawButtonState(3, false);
		drawButtonState(4, false);
		// Passing -1,-1 places no point inside any button, so this call finds nothing.
		findKeyAt(-1, -1, 0);
		canvasB.requestFullRedraw(3);
		canvasB.endFrameB();
		drawScreen();

		int sleepTime = 35;
		while(gameThread != null) {
			long frameStart = System.currentTimeMillis();
			try { Thread.sleep(sleepTime); } catch(Exception ex) { }

			owner.waitThenExit();

			if(lastScene != screenState) {
				lastScene = screenState;
				canvasB.requestFullRedraw(1);
			}

			boolean showClock = clockMode == 1;
			if(!portrait && showClock) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minuteOfDay = calendar.get(Calendar.MINUTE) + hour * 60;
				if(lastMinute != minuteOfDay) {
					lastMinute = minuteOfDay;
					drawClock(true);
				}
			}
			if(hintShown && System.currentTimeMillis() - hintStartTime > 5000L)
				showHintText(false);
			if(	screenState != -4 && !noticeDone && launchCount >= 3	) {
				boolean noticeScreen;
				switch(screenState) {
				case 0:
				case 5:
					noticeScreen = true;
					break;

				default:
					noticeScreen = false;
					break;
				}
				if(noticeScreen) {
					if(!noticePending) {
						noticePending = true;
						noticeTime = System.currentTimeMillis();
					}
				} else {
					adsAllowed = noticePending = false;
				}
				if(	pointerActive[0]	) adsAllowed = noticePending = false;
				if(	noticePending && System.currentTimeMillis() - noticeTime >= 1000L ) adsAllowed = true; else adsAllowed = false;
				owner.setAdsAllowed(adsAllowed);
			}

			if(!noticeBlocked) {
				if(	noticeDone && System.currentTimeMillis() - noticeTime >= 8000L )
				{
					noticeDone = false;
					noticeBlocked = true;
					needsRedraw = true;
				}
				switch(screenState) {
				case 0:
					if(pointerActive[0] && noticeDone) {
						int touchX = pointerPosX[0];
						int touchY = pointerPosY[0];
						if(	isInside(noticeBoxX, noticeBoxX + noticeBoxWidth, noticeBoxY, noticeBoxY + noticeBoxHeight, touchX, touchY) )
						{
							openUrl(messages[letterIndex + 1]);
						}
					}
					break;

				default:
					break;
				}
			}
			switch(screenState) {
			default:
				setNumberPadShown(false);
				clearAllText();
				break;

			case 101:
				if(usingItem || inMessage) {
					setNumberPadShown(false);
					clearAllText();
				} else if(isLateGame()) {
					if(portrait) {
						if(phase == 29)
							drawStrings((new StringBuilder()).append(digitIndex).append("\u5165\u529b").toString(), "\u6570\u5b57\u5909", "\u2193", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
						else
							drawStrings("", "", "\u2193", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
					} else if(phase == 29) {
						drawStrings("", "", "\u2193", "");
						setNumberPadShown(true);
					} else {
						setNumberPadShown(false);
						drawStrings("", "", "\u2193", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
					}
				} else {
					setNumberPadShown(false);
					drawStrings("\u2190", "\u2192", "", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
				}
				break;
			}
			// While keyBlockFrames is above zero, pressed keys are dropped (see the check on code
			// below), but release events still go through.
			if(keyBlockFrames > 0) keyBlockFrames--;
			int pressed = firstPressedKey();
			if(	pressed != -1	) { 			// btn pressed
				int code = pressed;
				switch(screenState) {
				case 101:
					if(phase == 29 && (pressed == 20 || pressed == 21)) {
						if(pressed == 20) {
							code = digitIndex + 8;
						} else {
							digitIndex = digitIndex >= 9 ? 0 : digitIndex + 1;
							code = -1;
						}
						break;
					}
					switch(pressed) {
					case 7:
						if(!tenKeyLayout) code = -1;
						break;

					case 20:
						turnLeft();
						break;

					case 21:
						turnRight();
						break;

					case 22:
						code = 7;
						break;

					case 23:
						code = 18;
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
				buttonDown[pressed] = false;
				if(code != -1 && keyBlockFrames == 0) {
					handlingInput = true;
					dispatchEvent(0, code);
					handlingInput = false;
				}
			}
			int released = firstReleasedKey();
			if(released != -1) { 				// btn released
				buttonReleased[released] = false;
				handlingInput = true;
				dispatchEvent(1, released);
				handlingInput = false;
			}

			if(exitRequested) {
				exitRequested = false;
				runExitDialog();
				needsRedraw = true;
			}

			if(needsRedraw || forceRedraw) {
				needsRedraw = forceRedraw = false;
				dispatchEvent(3, 0);
			}

			if(layoutDirty) {
				layoutDirty = false;
				flushPendingDrawsA();
				flushPendingDrawsB();
			}

			synchronized(LockHolder.lock) {
				if(clearRequested) {
					clearRequested = false;
					canvasB.beginFrameB();
					drawButtonState(4, false);
					drawButtonState(5, false);
					drawButtonState(6, false);
					canvasB.endFrameB();
				}
			}
			long workEnd = System.currentTimeMillis();
			long elapsed = workEnd - frameStart;

			// seven countdown timers; an expired one fires dispatchEvent(2, index)
			sleepTime = 35;
			// A repeating timer (timerRepeats set) reloads its period. Lateness is capped at -100 ms
			// so a long stall cannot cause a burst of catch-up fires. A one-shot timer is disarmed
			// instead.
			for(int t = 0; t < 7; t++) {
				if(timerRunning[t]) {
					timerRemaining[t] -= elapsed;
					if( timerRemaining[t] < 15	) {
						if(timerRepeats[t]) {
							if(timerRemaining[t] < -100) {
								timerRemaining[t] = -100;
							}
							timerRemaining[t] += timerPeriods[t];
						} else {
							timerRunning[t] = false;
						}
						handlingTimer = true;
						dispatchEvent(2, t);
						handlingTimer = false;
					}
					if(sleepTime > timerRemaining[t]) sleepTime = timerRemaining[t];
				}
			}

			if(sleepTime < 15) sleepTime = 15;
			long timersEnd = System.currentTimeMillis();
			long timersElapsed = timersEnd - workEnd;
			for(int t = 0; t < 7; t++) {
				if(timerRunning[t]) timerRemaining[t] -= timersElapsed;
			}
			releaseExpiredKeys(timersEnd);
		}
	}


	@Override
	public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) { }


	@Override
	public final void surfaceCreated(SurfaceHolder surfaceholder) {
		if(gameThread == null) {
			int width = getWidth();
			int height = getHeight();
			// On this model, getWidth and getHeight are replaced by the values already held in
			// surfaceWidth and surfaceHeight.
			if(Build.MODEL.indexOf("Kindle Fire") >= 0) {
				width = (int)surfaceWidth;
				height = (int)surfaceHeight;
			}
			int bufferWidth;
			int length;
			if(portrait && width > height || !portrait && width < height) {
				bufferWidth = height;
				length = width;
			} else {
				bufferWidth = width;
				length = height;
			}
			int y;
			float scale;
			int x;
			int bufferHeight;
			if(bufferWidth < length) {
				int adSpace;
				if(ZEscapeKy.tabletMode) {
					adSpace = ZEscapeKy.adHeight + length / 50;
					length -= adSpace;
					y = bufferWidth * 50 / 320;
				} else {
					adSpace = 0;
					y = 0;
				}
				if(bufferWidth * 3 / 2 <= length) {
					scale = bufferWidth / 240.0F;
					x = 0;
				} else {
					int fitWidth = length * 2 / 3;
					x = (bufferWidth - fitWidth) / 2;
					scale = fitWidth / 240.0F;
				}
				bufferHeight = adSpace + length;
				scrollOffset = 0;
			} else {
				if(Build.MODEL.indexOf("Kindle Fire") >= 0) {
					length -= 20;
				}
				int adSpace;
				if(ZEscapeKy.tabletMode) {
					if(ZEscapeKy.adHeight <= 50)
						adSpace = ZEscapeKy.adHeight - 18;
					else
						adSpace = ZEscapeKy.adHeight - 2;
					length -= adSpace;
				} else {
					adSpace = 0;
				}
				int margin;
				if(length * 5 / 3 <= bufferWidth) {
					x = (bufferWidth - length * 5 / 3) / 2;
					margin = 0;
					scale = length / 240.0F;
				} else {
					int fitLength = bufferWidth * 3 / 5;
					margin = (length - fitLength) / 2;
					x = 0;
					scale = fitLength / 240.0F;
				}
				y = margin + adSpace;
				bufferHeight = adSpace + length;
				scrollOffset = 100;
			}
			Log.i("MyTrace", "ZEscapeKy.adWidth = " + ZEscapeKy.adWidth + " ZEscapeKy.adHeight = " + ZEscapeKy.adHeight);
			Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + bufferWidth + " height = " + bufferHeight);
			Log.i("MyTrace", "scale = " + scale);

			offsetX = x;
			offsetY = y;
			scaleX = scale;
			surfaceWidth = bufferWidth;
			surfaceHeight = bufferHeight;
			screenBitmap = BitmapHolder.createBitmap(bufferWidth, bufferHeight);
			backBuffer = canvasB = new ScreenCanvas(screenBitmap, surfaceHolder, owner);
			canvasB.setScale(offsetX, offsetY, scrollOffset, scaleX);
			gameThread = new Thread(new ThreadGroup("main"), this, "name", 0x100000L);
			gameThread.start();
		} else {
			if(!ScreenCanvas.getCanvasBusyA()) {
				if(!ScreenCanvas.getCanvasBusyB()) {
					canvasB.endFrameB();
				}
			}
		}
	}


	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceholder) { }

	/**
	 * 選択中の枠のアイテムかどうか
	 */
	private boolean isSlotSelected(int itemId) {
		return selectedSlot != -1 && cellContents[selectedSlot] == itemId;
	}

	/**
	 * 使い切ったアイテムの枠を使用済み(16)にして選択を外す
	 */
	private void resetSlot(int itemId) {
		if (isSlotSelected(itemId))
			cellContents[selectedSlot] = 16;
		selectedSlot = -1;
	}

	/**
	 * 使ったアイテムの枠を空(-1)に戻して選択を外す
	 */
	private void releaseSlot(int itemId) {
		if (isSlotSelected(itemId))
			cellContents[selectedSlot] = -1;
		selectedSlot = -1;
	}

	/**
	 * ブラウザでページを開く
	 */
	private void openUrl(String url) {
		try {
			owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
		}
	}

	/**
	 * 脱出報告のスコア(保存されたプレイ時間)
	 */
	private String makeScoreText() {
		return "" + escapeScore;
	}

	/**
	 * 終了確認と設定のダイアログ(-4)を、答えが出るまでゲームスレッドで回す
	 */
	private void runExitDialog() {
		int returnState = screenState;
		// 呼び出し元のゲーム画面(240x240)を覚えておく
		int left = offsetX + (int) (scrollOffset * scaleX);
		int size = (int) (240 * scaleX) + 1;
		BitmapHolder behind = BitmapHolder.createBitmap(size, size);
		new ScreenCanvas(behind).drawBitmapRegion(screenBitmap, 0, 0, left, offsetY, size, size);
		screenState = -4;
		optionsOpen = true;
		confirmYes = false;
		clearKeyStates();
		backBuffer.setFontSize(12);
		showExitDialog();
		while (gameThread != null) {
			try {
				Thread.sleep(35L);
			} catch (Exception e) {
			}
			// タッチ位置調整へ
			if (calibrationRequested) {
				calibrationRequested = false;
				savedScreenState = screenState;
				savedFirstText = field1Text;
				savedSecondText = field2Text;
				savedScreen = BitmapHolder.createBitmap(screenBitmap.bitmap.getWidth(), screenBitmap.bitmap.getHeight());
				new ScreenCanvas(savedScreen).drawBitmap(screenBitmap, 0, 0);
				calibrationCount = 0;
				calibrationCleared = false;
				screenState = -10340;
				backBuffer.beginFrameA();
				showCalibrationScreen();
				backBuffer.endFrameA();
			}
			int pressed = firstPressedKey();
			if (pressed != -1) {
				buttonDown[pressed] = false;
				// いいえ(戻る)なら呼び出し元へ戻る
				if (screenState == -4 && pressed == 1 && !confirmYes)
					break;
				dispatchEvent(0, pressed);
			}
			int released = firstReleasedKey();
			if (released != -1) {
				buttonReleased[released] = false;
				dispatchEvent(1, released);
			}
			if (needsRedraw || forceRedraw) {
				needsRedraw = forceRedraw = false;
				dispatchEvent(3, 0);
			}
		}
		optionsOpen = false;
		saveConfig();
		screenState = returnState;
		clearKeyStates();
		// 呼び出し元の画面を戻して描き直す
		new ScreenCanvas(screenBitmap).drawBitmap(behind, left, offsetY);
		canvasB.requestFullRedraw(3);
		needsRedraw = true;
	}

	/**
	 * 横画面の右側に時計を描く(false なら消す)
	 */
	private void drawClock(boolean show) {
		Calendar calendar = Calendar.getInstance();
		String time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		synchronized (LockHolder.lock) {
			canvasB.beginFrameB();
			drawBackground(344, 222, 52, 16);
			if (show)
				drawColoredTextB(time, 344 - scrollOffset, 224, Color.rgb(255, 255, 255));
			canvasB.endFrameB();
		}
	}

	/**
	 * 時計(横画面)設定をすぐに反映する
	 */
	private void setClockEnabled(boolean enabled) {
		if (portrait)
			return;
		lastMinute = -1;
		if (!enabled)
			drawClock(false);
	}

	/**
	 * 10キー配置のヒントを表示(false なら消去)する
	 */
	private void showHintText(boolean show) {
		hintShown = show;
		hintStartTime = System.currentTimeMillis();
		synchronized (LockHolder.lock) {
			boolean inFrame = ScreenCanvas.getCanvasBusyB();
			if (!inFrame)
				canvasB.beginFrameB();
			drawBackground(0, 330, 240, 30);
			if (show)
				drawColoredTextB("数字キーでも操作できます", 8, 336, Color.rgb(255, 255, 255));
			if (!inFrame)
				canvasB.endFrameB();
		}
	}

	/**
	 * 縁取りした文字を横中央に表示する
	 */
	private void drawCenteredText(String text, int y, int color, int outlineColor) {
		drawOutlinedText(text, (240 - maxLineWidth(text)) / 2, y, color, outlineColor);
	}

	/**
	 * 選択肢 id のボタンを描く
	 */
	private void drawChoice(int id, boolean selected) {
		for (int j = 0; j < choiceCount; j++) {
			if (btnReturn[j] == id) {
				drawButton(btnText[j], btnSecondary[j], btnX[j], btnY[j], btnW[j], btnH[j], btnFontSize[j], selected);
				return;
			}
		}
	}

	/**
	 * ボタン位置のずれ {dx, dy}(配置どおりなら 0)
	 */
	private int[] getButtonOffset(int id, int x) {
		return new int[] {0, 0};
	}

	/**
	 * 押した場所のボタン・メニュー行・選択肢を押下状態にする
	 */
	private void onTouchDown(int x, int y, int pointer) {
		int id = findKeyAt(x, y, pointer);
		if (id != -1) {
			int key;
			switch (id) {
			case 0:
			case 24:
			case 25:
				key = 2;
				break;
			case 1:
			case 26:
			case 27:
				key = 3;
				break;
			case 2:
				key = 4;
				break;
			case 3:
				key = 5;
				break;
			case 4:
				key = 1;
				break;
			case 5:
				key = 6;
				break;
			case 6:
				key = 7;
				break;
			default:
				// 7〜10 はキー20〜23、14〜23 は数字キー0〜9(8〜17)
				key = id <= 10 ? id + 13 : id - 6;
				break;
			}
			pointerButton[pointer] = id;
			pointerKey[pointer] = key;
			setDirectionHeld(id, pointer, true);
			canvasB.beginFrameB();
			drawButtonState(id, true);
			canvasB.endFrameB();
			pressKey(key);
			// 斜めは左右のキーも押す
			if (id >= 24)
				pressKey(id == 24 || id == 26 ? 4 : 5);
		}
		if (pointer == 0) {
			hitIndex = findGridCell(x, y);
			if (hitIndex != -1) {
				if (menuScreen == 0)
					menuIndex = hitIndex;
				else
					menuSelection = hitIndex;
				needsRedraw = true;
			}
			hitButton = findChoice(x, y, true);
			if (hitButton != -1) {
				canvasB.beginFrameB();
				drawChoice(hitButton, true);
				canvasB.endFrameB();
			}
		}
	}

	/**
	 * (x, y) にある有効なボタンの id。十字キーの間は斜め(24〜27)
	 */
	private int findKeyAt(int x, int y, int pointer) {
		int px = x + scrollOffset;
		for (int i = 0; i < buttonCount; i++) {
			if (buttonEnabled[i] && buttonLeft[i] <= px && px < buttonLeft[i] + buttonWidthBase[i] && buttonTop[i] <= y
					&& y < buttonTop[i] + buttonHeightBase[i])
				return buttonIds[i];
		}
		int up = findButtonIndex(0);
		int down = findButtonIndex(1);
		int left = findButtonIndex(2);
		int right = findButtonIndex(3);
		if (up < 0 || down < 0 || left < 0 || right < 0 || px < buttonLeft[left]
				|| px >= buttonLeft[right] + buttonWidthBase[right] || y < buttonTop[up]
				|| y >= buttonTop[down] + buttonHeightBase[down])
			return -1;
		boolean above = y < buttonTop[left];
		boolean below = y >= buttonTop[left] + buttonHeightBase[left];
		if (px < buttonLeft[up])
			return above ? 24 : below ? 26 : -1;
		if (px >= buttonLeft[up] + buttonWidthBase[up])
			return above ? 25 : below ? 27 : -1;
		return -1;
	}

	/**
	 * (x, y) にあるメニュー行の番号
	 */
	private int findGridCell(int x, int y) {
		if (screenState != menuScreen)
			return -1;
		for (int i = 0; i < entryCount; i++) {
			if (menuRowEnabled[i] && dialogX - 4 <= x && x <= dialogX + dialogWidth + 4 && dialogY + i * dialogHeight <= y
					&& y < dialogY + (i + 1) * dialogHeight)
				return i;
		}
		return -1;
	}

	/**
	 * 遊び方のページ送りの選択肢(3:前, 4:次)を登録して描く
	 */
	private void addDiagEntry(int x, int id) {
		btnX[choiceCount] = x;
		btnY[choiceCount] = 8;
		btnW[choiceCount] = 20;
		btnH[choiceCount] = 16;
		btnText[choiceCount] = id == 3 ? "<" : ">";
		btnSecondary[choiceCount] = null;
		btnFontSize[choiceCount] = canvasB.getFontSize();
		btnReturn[choiceCount] = id;
		choiceCount++;
		drawChoice(id, false);
	}

	/**
	 * 入力ダイアログから戻った部屋の画面を描き直させる
	 */
	private void applyScreen() {
		needsRedraw = true;
	}

	/**
	 * 復元した画面全体を表示し直す
	 */
	private void refreshScreen() {
		canvasB.beginFrameB();
		flushPendingDrawsA();
		canvasB.endFrameB();
	}

	/**
	 * 入力ダイアログを閉じた(NONE)ことを記録する
	 */
	final void setTool(Tool tool) {
		inputDialogOpen = tool != Tool.NONE;
	}
}
