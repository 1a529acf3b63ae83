package jp.ralrerel.zescapeky;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

final class GameView extends SurfaceView implements
	SurfaceHolder.Callback, Runnable {

	/** コンテキスト */
	static Context appContext;

	BitmapHolder image01;
	BitmapHolder image02;
	BitmapHolder image03;
	BitmapHolder image04;
	BitmapHolder image05;
	BitmapHolder image06;
	BitmapHolder image07;
	BitmapHolder image08;
	BitmapHolder image09;
	BitmapHolder image10;
	BitmapHolder image11;
	BitmapHolder image12;
	BitmapHolder image13;
	BitmapHolder image14;
	BitmapHolder image15;
	BitmapHolder image16;
	BitmapHolder image17;
	BitmapHolder image18;
	BitmapHolder image19;
	BitmapHolder image20;
	BitmapHolder image21;
	SoundPlayer soundPlayer;
	BitmapHolder image22;
	Random random;
	private boolean flag01;
	/** セーブデータ項目:limit(最後に読んだ値が残る) */
	private int limit;
	private int cellCount;
	private boolean paused;
	private boolean enabled;
	private byte difficulty;
	private byte loadFlag;
	private byte progressFlag;
	private byte lives;
	private byte continues;
	private int value01;
	private int value02;
	private boolean flag02;
	private int value03;
	private int value04;
	private int value05;
	private int value06;
	private int value07;
	private int value08;
	private int value09;
	private boolean flag03;
	private int value10;
	BitmapHolder image23;
	BitmapHolder image24;
	BitmapHolder image25;
	BitmapHolder image26;
	BitmapHolder image27;
	BitmapHolder image28;
	BitmapHolder image29;
	BitmapHolder image30;
	BitmapHolder image31;
	BitmapHolder image32;
	/** 画面スリープ設定(0:端末設定) */
	public int orientationMode;
	private int value11;
	private int value12;
	private boolean flag04;
	private int value13;
	private int value14;
	private int value15;
	private int value16;
	private boolean flag05;
	private boolean flag06;
	private boolean flag07;
	BitmapHolder image33;
	private int value17;
	private boolean flag08;
	private boolean flag09;
	private boolean flag10;
	private boolean flag11;
	private boolean flag12;
	private boolean flag13;
	private boolean flag14;
	private boolean flag15;
	private boolean flag16;
	private boolean flag17;
	private int value18;
	private int value19;
	private int value20;
	private int value21;
	private int value22;
	private int value23;
	private int value24;
	private int value25;
	private int value26;
	private int value27;
	private int value28;
	private int value29;
	private int value30;
	private int value31;
	private int value32;
	private int value33;
	private int value34;
	BitmapHolder image34;
	private int value35;
	private int value36;
	private float floatValue01;
	private float floatValue02;
	private float floatValue03;
	private float floatValue04;
	private boolean flag18;
	private boolean flag19;
	private boolean flag20;
	private boolean flag21;
	private int value37;
	private int value38;
	private int value39;
	private int value40;
	private long time01;
	private long time02;
	private int currentTime;
	private int value41;
	private int value42;
	private String text01;
	private String text02;
	private String text03;
	private boolean flag22;
	private int phase;
	private int selectedSlot;
	private int configValue;
	private int frameTick;
	private String saveName;
	private int value43;
	private boolean flag23;
	private int value44;
	private int value45;
	private boolean flag24;
	private ScreenCanvas backBuffer;
	private ScreenCanvas canvasB;
	private BitmapHolder image58;
	private ZEscapeKy owner;
	private int value46;
	BitmapHolder image35;
	private boolean option2;
	private boolean option3;
	private boolean option4;
	private boolean flag25;
	private boolean flag26;
	private boolean flag27;
	private boolean flag28;
	private boolean flag29;
	private boolean flag30;
	private int value47;
	private int value48;
	private long time03;
	private boolean flag31;
	private int value49;
	private int value50;
	private boolean flag32;
	private boolean flag33;
	private boolean flag34;
	private boolean flag35;
	private float floatValue05;
	private float floatValue06;
	private boolean flag36;
	/** 画面の向き設定 */
	private int displayMode;
	/** 時計(横画面)設定 */
	private int clockMode;
	/** 起動回数 */
	private int launchCount;
	private int clearCount;
	private int daysSinceRate;
	private int value51;
	private int value52;
	private boolean flag37;
	private boolean flag38;
	private boolean flag39;
	private boolean flag40;
	private boolean flag41;
	private boolean flag42;
	/** 描画スレッド以外から再描画を要求された */
	private boolean layoutDirty;
	private boolean flag43;
	private boolean flag44;
	private boolean flag45;
	private boolean flag46;
	private boolean flag47;
	private boolean field1Changed;
	private boolean field2Changed;
	private boolean option1;
	BitmapHolder image36;
	private BitmapHolder image59;
	private BitmapHolder image60;
	private BitmapHolder image61;
	private BitmapHolder image62;
	private BitmapHolder image63;
	private BitmapHolder image64;
	private BitmapHolder image65;
	private int value53;
	private int hitIndex;
	private int value54;
	private boolean flag52;
	private boolean flag53;
	private int selectedEntry;
	private int entryCount;
	private int value55;
	private int value56;
	private int value57;
	private int value58;
	private boolean flag48;
	private boolean flag49;
	private int value59;
	private int value60;
	private int value61;
	private int value62;
	private boolean flag50;
	private boolean flag51;
	private long time04;
	private BitmapHolder image66;
	private BitmapHolder image67;
	private BitmapHolder image68;
	private BitmapHolder image69;
	private BitmapHolder image70;
	private BitmapHolder image71;
	private BitmapHolder image72;
	private BitmapHolder image73;
	private BitmapHolder image74;
	private BitmapHolder image75;
	BitmapHolder image37;
	/** お知らせ枠の位置と大きさ */
	private int gridLeft;
	private int gridTop;
	private int gridWidth2;
	private int gridHeight;
	private boolean flag54;
	private boolean flag55;
	EditText inputField;
	private String text04;
	private boolean flag56;
	boolean flag57;
	private boolean flag58;
	private int savedValue1;
	private int savedValue2;
	/** 表示中のお知らせ番号 */
	private int letterIndex;
	private boolean flag59;
	private int hitButton;
	private int lockedScene;
	private int bonusScene;
	private boolean flag60;
	private long noticeTime;
	private boolean flag61;
	private boolean flag62;
	private boolean noticeStarted;
	private boolean noticeDone;
	private boolean noticeBlocked;
	private int value63;
	private String text05;
	private String text06;
	private BitmapHolder image76;
	private volatile boolean flag63;
	/** 「初期化しました」を表示する */
	private boolean calibrating;
	/** タッチ済みの調整点の数 */
	private int calibrationCount;
	BitmapHolder image38;
	BitmapHolder image39;
	BitmapHolder image40;
	BitmapHolder image41;
	BitmapHolder image42;
	BitmapHolder image43;
	BitmapHolder image44;
	BitmapHolder image45;
	BitmapHolder image46;
	BitmapHolder image47;
	BitmapHolder image48;
	BitmapHolder image49;
	BitmapHolder image50;
	BitmapHolder image51;
	BitmapHolder image52;
	BitmapHolder image53;
	BitmapHolder image54;
	BitmapHolder image55;
	BitmapHolder image56;
	BitmapHolder image57;
	/**
	 * screenState starts at this fixed value before any screen has been set up.
	 */
	private int screenState = -10341;
	private int[][] grid = new int[2][10];
	private int[] animValues = new int[2];
	private int[] bounds = new int[2];
	private boolean[] flags = new boolean[33];
	private int[] choices = new int[2];
	private int[] valueTable = new int[5];
	/** 命中ボックス */
	final int[][] hitBoxes = { {102, 70, 25, 15, 0}, {80, 70, 80, 80, 4}, {90, 70, 60, 80, 2}, {196, 144, 20, 20, 15}};
	/**
	 * The hit-region arrays share the index 0 to 36 and must stay the same length.
	 */
	private int[][] hitBoxes2 = new int[37][4];
	private int[] hitScreen = new int[37];
	private int[] hitGroup = new int[37];
	private int[] hitKey = new int[37];
	private BitmapHolder[] hitSprite = new BitmapHolder[37];
	private String[] hitLabel = new String[37];
	private int[] itemIds = new int[14];
	private int[] itemSlots = new int[14];
	private int[] itemW = new int[14];
	private int[] itemH = new int[14];
	private String[] itemLabels = new String[14];
	private String[] itemNames = new String[14];
	private BitmapHolder[] itemImages = new BitmapHolder[14];
	private BitmapHolder[] detailImages = new BitmapHolder[14];
	private int[] actionIds = new int[8];
	private int[] actionSlots = new int[8];
	private String[] menuTitles = new String[8];
	private String[] actionNames = new String[8];
	private BitmapHolder[] actionImages = new BitmapHolder[8];
	private BitmapHolder[] menuIcons = new BitmapHolder[8];
	private int[] altStates = new int[8];
	private int[] altFlags = new int[8];
	private int[] altCells = new int[8];
	private int[] cellContents = new int[8];
	private String[] pauseMenuLabels = {"保存して継続", "保存してタイトル", "メモを書く(9)", "メモを見る(#)",
			"保存して終了"};
	private final String[] titleMenuLabels = {"新規ゲーム", "続きから", "遊び方", "サイト"};
	private int sdkVersion = Build.VERSION.SDK_INT;
	private Thread gameThread = null;
	private boolean[] doorClosed = new boolean[7];
	private boolean[] dirtyFlags = new boolean[7];
	private int[] stateValues = new int[7];
	private int[] stateCounters = new int[7];
	private int counterValue = 0;
	private boolean[] buttonDown = new boolean[26];
	private boolean[] dirDown = new boolean[26];
	private long[] pressTimes = new long[26];
	private int[] configFirst = new int[3];
	private int[] configSecond = new int[3];
	private String text07 = "";
	private String text08 = "";
	private boolean[] fieldEnabled = new boolean[4];
	private boolean[] slotPressed = new boolean[4];
	private boolean[] movedFar = new boolean[4];
	private boolean[] movedFar2 = new boolean[4];
	private int[] buttonX = new int[4];
	private int[] buttonY = new int[4];
	private int[] slotIndex = new int[4];
	private int[] anchorX = new int[4];
	private int[] anchorY = new int[4];
	private int[] currentIndex = new int[4];
	private int[] buttonLeft = new int[28];
	private int[] buttonTop = new int[28];
	private int[] buttonWidthBase = new int[28];
	private int[] buttonHeightBase = new int[28];
	private int[] buttonIds = new int[28];
	private boolean[] buttonEnabled = new boolean[28];
	private boolean[] entryDrawn = new boolean[28];
	private String[] entryText = new String[28];
	private boolean[] gridEnabled2 = new boolean[16];
	private int[] btnX = new int[16];
	private int[] btnY = new int[16];
	private int[] btnW = new int[16];
	private int[] btnH = new int[16];
	private int[] btnReturn = new int[16];
	private int[] btnSprite = new int[16];
	private String[] btnText = new String[16];
	private String[] btnSecondary = new String[16];
	private int[] calibrationX = new int[9];
	private int[] calibrationY = new int[9];
	/** タッチ位置調整の9点(240x240座標) */
	final int[][] positionTable = { {40, 40}, {120, 40}, {200, 40}, {40, 120}, {120, 120}, {200, 120}, {40, 200},
			{120, 200}, {200, 200}};
	final int constantValue = 6;
	/** ミニお知らせの文面 */
	private String[] messages = new String[20];
	private int value64 = 1;
	private SurfaceHolder surfaceHolder;
	private TouchTracker deviceHelper;

	public GameView(Context context) {
		super(context);
		appContext = context;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		setFocusable(true);
		setFocusableInTouchMode(true);

		// TouchTracker is only created on SDK 5 and later; on older versions deviceHelper stays
		// null.
		if (sdkVersion >= 5)
			deviceHelper = new TouchTracker();
	}

	/**
	 * 現在時刻を反映した時間値を返す
	 */
	private int currentTimeMillis() {
		// releaseTimers receives the wall clock and is expected to update currentTime, which is
		// then returned.
		releaseTimers(System.currentTimeMillis());
		return currentTime;
	}

	/**
	 * 変更のあった表示(5, 6)を描き直す
	 */
	private void flushPendingDrawsA() {
		if (!field1Changed && !field2Changed)
			return;
		// All three branches run under LockHolder.lock so the redraw does not interleave with
		// another frame being built on the shared canvas.
		synchronized (LockHolder.lock) {
			// When canvas B is already in a frame, the tracks are drawn straight into it without
			// opening or closing a frame.
			if (ScreenCanvas.getCanvasBusyB()) {
				if (field2Changed)
					restoreTrack(6);
				if (field1Changed)
					restoreTrack(5);
			} else if (ScreenCanvas.getCanvasBusyA()) {
				// 描画スレッド以外からは後で描き直す
				if (Thread.currentThread().getId() != gameThread.getId()) {
					layoutDirty = true;
					return;
				}
				// Clipping is lifted around the redraw so tracks 5 and 6 can be drawn outside the
				// region of the frame in progress.
				canvasB.suspendClip();
				if (field2Changed)
					restoreTrack(6);
				if (field1Changed)
					restoreTrack(5);
				canvasB.resumeClip();
			} else {
				canvasB.beginFrameB();
				if (field2Changed)
					restoreTrack(6);
				if (field1Changed)
					restoreTrack(5);
				canvasB.endFrameB();
			}
			// The flags are cleared only after a redraw has actually happened; the early return at
			// 428 keeps them set.
			field1Changed = false;
			field2Changed = false;
		}
	}

	/**
	 * 変更のあった表示(7～10)を描き直す
	 */
	private void flushPendingDrawsB() {
		// Same three-way handling as flushPendingDrawsA, for tracks 7 to 10 driven by option1 to
		// option4.
		if (!option1 && !option2 && !option3 && !option4)
			return;
		synchronized (LockHolder.lock) {
			if (ScreenCanvas.getCanvasBusyB()) {
				if (option1)
					restoreTrack(7);
				if (option2)
					restoreTrack(8);
				if (option3)
					restoreTrack(9);
				if (option4)
					restoreTrack(10);
			} else if (ScreenCanvas.getCanvasBusyA()) {
				// 描画スレッド以外からは後で描き直す
				if (Thread.currentThread().getId() != gameThread.getId()) {
					layoutDirty = true;
					return;
				}
				canvasB.suspendClip();
				if (option1)
					restoreTrack(7);
				if (option2)
					restoreTrack(8);
				if (option3)
					restoreTrack(9);
				if (option4)
					restoreTrack(10);
				canvasB.resumeClip();
			} else {
				canvasB.beginFrameB();
				if (option1)
					restoreTrack(7);
				if (option2)
					restoreTrack(8);
				if (option3)
					restoreTrack(9);
				if (option4)
					restoreTrack(10);
				canvasB.endFrameB();
			}
			option1 = option2 = option3 = option4 = false;
		}
	}

	/**
	 * 全テキストを空にする:clearAllText
	 */
	private void clearAllText() {
		setTexts("", "", "", "");
	}

	/**
	 * 待ちタッチ：getPendingTouchSlot
	 */
	private int getPendingTouchSlot() {
		// Returns -1 when the first field is disabled, so callers can tell no touch is waiting.
		return fieldEnabled[0] ? hitIndex : -1;
	}

	/**
	 * タッチ状態をリセット：resetTouchState
	 */
	private void resetTouchState() {
		entryCount = 0;
		selectedEntry = -1;
		lockedScene = 0;
		// bonusScene and hitButton use -1 for none, while lockedScene uses 0.
		bonusScene = -1;
		hitButton = -1;
	}

	/**
	 * 起動3回目以降、左上にミニお知らせを表示する:showNoticePopup
	 */
	private void showNoticePopup() {
		// The notice is shown from the third launch onward, and never once noticeBlocked is set.
		if (noticeBlocked || launchCount < 3)
			return;
		// The message index and start time are fixed on the first call only, so later redraws show
		// the same message.
		if (!noticeStarted) {
			noticeStarted = true;
			// Only the last decimal digit of daysSinceRate is used, made non-negative; e.g. -37
			// gives 7, so letterIndex is 14. The index is always even and at most 18, within the
			// 20 messages.
			int daysTag = daysSinceRate % 10;
			letterIndex = (daysTag > 0 ? daysTag : -daysTag) * 2;
			noticeTime = System.currentTimeMillis();
		}
		int oldFontSize = canvasB.getFontSize();
		canvasB.setFontSize(12);
		String text = messages[letterIndex];
		int lines = 0;
		// Counts newline characters to size the box; a text with two newlines needs three lines of
		// height.
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == '\n')
				++lines;
		}
		int boxW = measureMaxLineWidth(text) + 24;
		// Height uses the back buffer's font size while the text is drawn with canvas B set to 12;
		// e.g. 2 newlines and a font size of 12 give 3 * 14 + 32 = 74.
		int boxH = (lines + 1) * (backBuffer.getFontSize() + 2) + 32;
		int boxX = 4;
		int boxY = 4;
		int bgColor = android.graphics.Color.argb(176, 0, 0, 0);
		fillRect(boxX, boxY, boxW, boxH, bgColor);
		// The box position and size are kept in gridLeft through gridHeight after drawing.
		gridLeft = boxX;
		gridTop = boxY;
		gridWidth2 = boxW;
		gridHeight = boxH;
		drawText2("ミニお知らせ", boxX + 8, boxY + 6, android.graphics.Color.rgb(255, 255, 0));
		drawText2(messages[letterIndex], boxX + 12, boxY + 24,
				android.graphics.Color.rgb(255, 255, 255));
		// Restores canvas B's font size so the 12 set above does not leak into later drawing.
		canvasB.setFontSize(oldFontSize);
		noticeDone = true;
	}

	/**
	 * 画面の向き設定の表示名:getDisplayModeLabel
	 */
	private String getDisplayModeLabel() {
		String z;
		switch (displayMode) {
		case 1:
			z = "横向き";
			break;
		case 2:
			z = "縦向き";
			break;
		case 3:
			z = "縦反転";
			break;
		case 4:
			z = "10キー用";
			break;
		default:
			z = "自動";
			break;
		}
		return z;
	}

	/**
	 * 時計(横画面)設定の表示名:getSoundLabel
	 */
	private String getSoundLabel() {
		return clockMode == 1 ? "有り" : "無し";
	}

	/**
	 * 画面スリープ設定の表示名:getOrientationLabel
	 */
	private String getOrientationLabel() {
		return orientationMode == 0 ? "端末設定" : "しない";
	}

	/**
	 * 終了確認と設定のダイアログの表示:showExitDialog
	 */
	private void showExitDialog() {
		canvasB.clearScreen();
		drawGradientRect(10, 40, 220, 188);
		drawCenteredText("本当にアプリを終了しますか？", 48, android.graphics.Color.rgb(255, 255, 255),
				android.graphics.Color.rgb(0, 0, 0));
		resetMenu(false);
		addChoiceButton(80, 70, 0);
		addChoiceButton(132, 70, 1);
		drawShadowText("画面の向き", 34, 106, android.graphics.Color.rgb(255, 255, 255),
				android.graphics.Color.rgb(0, 0, 0));
		addLabel(102, 0, getDisplayModeLabel());
		drawShadowText("時計(横画面)", 34, 128, android.graphics.Color.rgb(255, 255, 255),
				android.graphics.Color.rgb(0, 0, 0));
		addLabel(124, 1, getSoundLabel());
		drawShadowText("画面スリープ", 34, 150, android.graphics.Color.rgb(255, 255, 255),
				android.graphics.Color.rgb(0, 0, 0));
		addLabel(146, 2, getOrientationLabel());
		drawShadowText("タッチ位置", 34, 172, android.graphics.Color.rgb(255, 255, 255),
				android.graphics.Color.rgb(0, 0, 0));
		addLabel(168, 3, "調整する");
		drawShadowText("※設定変更は項目タップ", 32, 196, android.graphics.Color.rgb(255, 255, 255),
				android.graphics.Color.rgb(0, 0, 0));
		drawShadowText("　向き/スリープは再起動後有効", 32, 209, android.graphics.Color.rgb(255, 255, 255),
				android.graphics.Color.rgb(0, 0, 0));
		canvasB.endFrameA();
	}

	/**
	 * タッチ位置調整画面の表示:showInitMenu
	 */
	private void showInitMenu() {
		backBuffer.setFontSize(12);
		// The first button reads 設定 once all 9 points are tapped, 初期化 before any tap, and is blank
		// while calibration is partway.
		setTextField(1, calibrationCount >= 9 ? "設定" : (calibrationCount == 0 ? "初期化" : ""));
		setTextField(2, "戻る");
		flushPendingDrawsA();
		// Coordinates here are in the 240x240 space used by positionTable.
		fillRect(0, 0, 240, 240, android.graphics.Color.rgb(64, 64, 64));
		drawCenteredText2("9つの□の中心を左上から順にタップ。", 12,
				android.graphics.Color.rgb(255, 255, 255));
		if (calibrating)
			fillRect(40, 152, 160, 28, android.graphics.Color.rgb(0, 0, 0));
		if (calibrating)
			drawCenteredText2("初期化しました。", 160, android.graphics.Color.rgb(255, 255, 255));
		else if (calibrationCount >= 9) {
			fillRect(10, 144, 220, 44, android.graphics.Color.rgb(0, 0, 0));
			drawCenteredText2("完全な調整をしたい場合、画面の向き\nを変えた際には再実行してください。", 152,
					android.graphics.Color.rgb(255, 255, 255));
		}
		for (int i = 0; i < 9; ++i) {
			int px = positionTable[i][0];
			int py = positionTable[i][1];
			// Points not yet tapped are drawn as white outlines; tapped ones are filled orange, so
			// progress shows in order from the top left.
			if (i >= calibrationCount)
				drawRectOutline(px - 5, py - 5, 10, 10, android.graphics.Color.rgb(255, 255, 255));
			else
				fillRect(px - 5, py - 5, 10, 10, android.graphics.Color.rgb(255, 128, 0));
			// Labels are 1-based; the label for point 0 reads 1.
			drawText2("" + (i + 1), px - 3, py + 8, android.graphics.Color.rgb(255, 255, 255));
		}
	}

	/**
	 * 設定の保存:saveConfig
	 */
	private void saveConfig() {
		try {
			// The write order is displayMode, clockMode, orientationMode, launchCount, clearCount,
			// daysSinceRate, then three pairs of configFirst and configSecond; the reader of
			// "config" must follow the same order.
			DataOutputStream dos = SaveStore.startWrite("config");
			dos.writeInt(displayMode);
			dos.writeInt(clockMode);
			dos.writeInt(orientationMode);
			dos.writeInt(launchCount);
			dos.writeInt(clearCount);
			dos.writeInt(daysSinceRate);
			for (int i = 0; i < 3; ++i) {
				dos.writeInt(configFirst[i]);
				dos.writeInt(configSecond[i]);
			}
			// The stream is closed before flushToFile so the buffered ints are complete when they
			// reach the file; any exception skips the flush and is silently ignored.
			dos.close();
			SaveStore.flushToFile();
		} catch (Exception e) {
		}
	}

	/**
	 * 動作の停止:stopGameThread
	 */
	private void stopGameThread() {
		// gameThread is set to null after exit, so code that compares against gameThread.getId()
		// must not run afterward.
		owner.exit();
		gameThread = null;
	}

	/**
	 * セーブデータの読み込み:loadSaveData
	 */
	private void loadSaveData() {
		DataInputStream dis = null;
		try {
			// The field order below is the save file layout; reading in any other order, or
			// skipping a read, shifts every later value.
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
			cellCount = dis.readInt();
			// Three consecutive ints occupy these slots in the file; all three must be read to
			// stay aligned, and only the last one is kept in limit.
			limit = dis.readInt();
			limit = dis.readInt();
			limit = dis.readInt();
			phase = dis.readInt();
			selectedSlot = dis.readInt();
			configValue = dis.readInt();
			for (int i = 0; i < 8; ++i)
				cellContents[i] = dis.readInt();
			for (int i = 0; i < 33; ++i)
				flags[i] = dis.readBoolean();
			for (int i = 0; i < 2; ++i)
				choices[i] = dis.readInt();
			// Several booleans share enabled so the stream advances past each slot; only the value
			// read last at 725 remains.
			enabled = dis.readBoolean();
			enabled = dis.readBoolean();
			enabled = dis.readBoolean();
			paused = dis.readBoolean();
			difficulty = dis.readByte();
			enabled = dis.readBoolean();
			enabled = dis.readBoolean();
			frameTick = dis.readInt();
			saveName = dis.readUTF();
			bounds[0] = dis.readInt();
			bounds[1] = dis.readInt();
			savedValue1 = dis.readInt();
			savedValue2 = dis.readInt();
			for (int i = 0; i < 20; ++i)
				messages[i] = dis.readUTF();
			dis.close();
		} catch (Exception e) {
			try {
				// dis is still null here when readFile itself fails, so this close throws and is
				// swallowed by the inner catch.
				dis.close();
			} catch (Exception ignored) {
			}
		}
	}

}
