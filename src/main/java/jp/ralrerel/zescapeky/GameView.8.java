package jp.ralrerel.zescapeky;
import android.graphics.Color;
import android.view.KeyCharacterMap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final int POINT = 100;

    BitmapHolder backgroundImage;
    BitmapHolder frameImage;
    BitmapHolder panelImage;
    BitmapHolder iconImage;
    SoundPlayer frameCallback;
    private int cellCount;
    private boolean paused;
    private boolean dirty;
    BitmapHolder cursorSprite;
    BitmapHolder rightArrowImage;
    BitmapHolder leftArrowImage;
    BitmapHolder downArrowImage;
    BitmapHolder slotMarkerImage;
    private boolean acceptMode;
    private int eventCount;
    private boolean inMessage;
    private boolean bonusCollected;
    private boolean busyFlag;
    private boolean doorOpen;
    private boolean actionLeft;
    private boolean actionRight;
    private boolean actionUp;
    private boolean exitReached;
    private boolean touchPending;
    private boolean pointerIdle;
    private int mapRow;
    private int progressCount;
    private int cellSize;
    private int eventTarget;
    private int choiceIndex;
    private int doorTouchFlag;
    private int hoverSlot;
    private int dragSlot;
    private int scrollX;
    private int scrollY;
    private int moveStreak;
    private int itemCount;
    private int overrideCount;
    BitmapHolder logoImage;
    private boolean portrait;
    private boolean hasPassword;
    private boolean hasPanel;
    private int keyStates;
    private int menuSelection;
    private String titleText;
    private String codeText;
    private String messageText;
    private boolean hasNotice;
    private int phase;
    private int selectedSlot;
    private int configSlot;
    private int currentTime;
    private int scrollLock;
    private boolean paused2;
    private ScreenCanvas backBuffer;
    private ScreenCanvas frontCanvas;
    BitmapHolder overlayImage;
    private boolean inputSuspended;
    private boolean dragActive;
    private int customMenuKey;
    private int customBackKey;
    private boolean forceUpdate;
    private boolean hardKeyUsed;
    private boolean swapBackAndMenu;
    BitmapHolder markerImage;
    private BitmapHolder landscapeMode0Image;
    private BitmapHolder landscapeMode1Image;
    private BitmapHolder landscapeMode2Image;
    private BitmapHolder landscapeMode3Image;
    private BitmapHolder landscapeMode5Image;
    private BitmapHolder mode11Image;
    private BitmapHolder mode14Image;
    private int buttonCount2;
    private int lockedScene;
    private int entryCount;
    private boolean busy;
    private BitmapHolder portraitMode0Image;
    private BitmapHolder portraitMode1Image;
    private BitmapHolder portraitMode2Image;
    private BitmapHolder portraitMode3Image;
    private BitmapHolder portraitMode5Image;
    private BitmapHolder mode7Image;
    private BitmapHolder portraitMode4Image;
    private int lastUpdateKey;
    private int latestVersion;
    private int buttonCount;
    private int bonusScene;
    private boolean menuMode;
    BitmapHolder itemFrameImage;
    BitmapHolder tileImage;
    BitmapHolder borderImage;
    BitmapHolder hintImage;
    BitmapHolder buttonImage;
    BitmapHolder labelImage;
    BitmapHolder spriteImage;
    BitmapHolder extraImage;
    private int screenState = -10341;
    private boolean flags[];
    private int choices[];
    private int itemIds[];
    private int itemSlots[];
    private String itemNames[];
    private BitmapHolder itemImages[];
    private int actionIds[];
    private int actionSlots[];
    private String actionNames[];
    private BitmapHolder actionImages[];
    private int eventSlots[];
    private int eventIds[];
    private int cellContents[];
    private Thread gameThread;
    private boolean doorClosed[];
    private int cellValues[];
    private int doorClosedArr[];
    private boolean buttonDown[];
    private boolean dirDown[];
    private long keyHoldUntil[];
    private boolean keyEdge[];
    private int buttonX[];
    private int buttonY[];
    private int buttonIds[];
    private boolean entryDrawn[];
    private int btnX[];
    private int btnY[];
    private int btnW[];
    private int btnH[];
    private int btnReturn[];
    private int btnSprite[];
    private String btnText[];
    private String btnSecondary[];
    private String messages[];

    private void setSuspended(boolean suspended) {
    // Has no effect while hasPassword is true, or when the state is unchanged.
    if( ( inputSuspended != suspended ) && ( hasPassword == false ) ) {
      dragActive = keyEdge[ 0 ];

      for( int i = 14; i <= 23; i++ ) {
        setEnabledFlag( i, suspended );
      }

      // Redraws through whichever frame is open: the open B frame is reused, a new one is started
      // when the canvas is idle, and only the game thread may break into a busy A frame by
      // suspending the clip. Any other thread skips the redraw but still records the state.
      synchronized( LockHolder.lock ) {
        if( frontCanvas.getCanvasBusyB() ) {
          drawInput( suspended, "" );
        } else {
          if( frontCanvas.getCanvasBusyA() == false ) {
            frontCanvas.beginFrameB();
            drawInput( suspended, "" );
            frontCanvas.endFrameB();
          } else {
            if( Thread.currentThread().getId() == gameThread.getId() ) {
              frontCanvas.suspendClip();
              drawInput( suspended, "" );
              frontCanvas.resumeClip();
            }
          }
        }
      }

      inputSuspended = suspended;
    }
  }

  /**
   * Appends "&android=on" only to URLs that already carry a query. Any failure, including
   * SecurityException, returns null.
   */
  private static byte[] fetchBytes(String url) {
    byte data[] = null;

    if( url.indexOf( "?" ) >= 0 ) {
      url += "&android=on";
    }

    try {
      HttpURLConnection con = (HttpURLConnection)new URL( url ).openConnection();

      con.setRequestMethod( "GET" );
      con.connect();

      InputStream i = con.getInputStream();

      data = readAll( i );
      i.close();

      con.disconnect();
    } catch( SecurityException e ) {
      data = null;
    } catch( Exception e ) {
      data = null;
    }

    return data;
  }

  private static String fetchText(String u) {
    String data = null;

    // Appended here and again in fetchBytes, so the flag is sent twice.
    if( u.indexOf( "?" ) >= 0 ) {
      u += "&android=on";
    }

    byte raw[] = fetchBytes( u );

    if( raw != null ) {
      try {
        // The reply is decoded as Shift_JIS.
        data = new String( raw, 0, raw.length, "SJIS" );
      } catch( Exception e ) {
        data = null;
      }
    }

    return data;
  }

  /**
   * The item bar is 8 cells of 30 px at y 210. An action image whose flag is set takes precedence
   * over the plain item image; cell codes -1 and 15 are left empty.
   */
  private void drawHud() {
    final int py = 210;
    int o;

    fillRect( 0, py, 240, 30, Color.rgb( 16, 16, 16 ) );

    if( bonusCollected ) {
      fillRect( 30 * hoverSlot, py, 30, 30, Color.rgb( 86, 86, 86 ) );
    }

    for( int a = 0; a < 8; a++ ) {
      switch( cellContents[ a ] ) {
        case -1:
        case 15:
          break;

        case 16:
          backBuffer.drawBitmap( slotMarkerImage, 30 * a, py );
          break;

        default:
          o = cellContents[ a ];

          BitmapHolder tmp = null;
          for( int i = 0; i < overrideCount; i++ ) {
            if( ( o == actionIds[ i ] ) && flags[ actionSlots[ i ] ] ) {
              if( actionImages[ i ] != null ) {
                tmp = actionImages[ i ];
                break;
              }
            }
          }
          if( tmp == null ) {
            for( int i = 0; i < itemCount; i++ ) {
              if( o == itemIds[ i ] ) {
                tmp = itemImages[ i ];
                break;
              }
            }
          }

          // If an id has no image in either table, tmp stays null here.
          backBuffer.drawBitmap( tmp,
            30 * a + ( 30 - tmp.getDisplayWidth() ) / 2,
            ( ( 30 - tmp.getDisplayHeight() ) / 2 ) + py );
          break;
      }

      if( selectedSlot == a ) {
        drawRectOutline( 30 * selectedSlot, py, 29, 29, Color.rgb( 255, 0, 0 ) );
      }
    }

    o = phase;

    // An item dialog tied to the current phase takes precedence over an event dialog, and the
    // plain scene is drawn only when neither applies.
    boolean skipscene = false;
    for( int i = 0; i < itemCount; i++ ) {
      if( itemSlots[ i ] == phase ) {
        drawDialog( itemIds[ i ], false );
        skipscene = true;
        break;
      }
    }
    if( skipscene == false ) {
      for( int i = 0; i < eventCount; i++ ) {
        if( eventSlots[ i ] == phase ) {
          drawDialog( eventIds[ i ], false );
          skipscene = true;
          break;
        }
      }
    }
    if( skipscene == false ) {
      drawScene( phase );
    }

    if( busyFlag ) {
      skipscene = false;
      for( int i = 0; i < itemCount; i++ ) {
        if( itemIds[ i ] == cellContents[ dragSlot ] ) {
          for( int a = 0; a < overrideCount; a++ ) {
            if( ( itemIds[ i ] == actionIds[ a ] ) && flags[ actionSlots[ a ] ] ) {
              if( actionImages[ a ] != null ) {
                drawDialog( itemIds[ i ], true );
                showHint( actionNames[ a ] );
                skipscene = true;
                break;
              }
            }
          }
          if( skipscene == false ) {
            drawDialog( itemIds[ i ], true );
            showHint( itemNames[ i ] );
          }
          break;
        }
      }
    }

    if( exitReached ) {
      if( messageText == null ) {
        exitReached = false;
      } else {
        showInfo( messageText );
      }
    }

    if( doorOpen ) {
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
        backBuffer.drawBitmap( downArrowImage, 110, 200 );
      }

      if( inMessage == false ) {
        backBuffer.drawBitmap( cursorSprite, scrollX / POINT, scrollY / POINT );
      }
    }

  }

  private void latchInput(int id) {
    doorClosed[ id ] = true;
    doorClosedArr[ id ] = cellValues[ id ];
  }

  private void onTouchAction(int x, int y) {
    switch( y ) {
      case 0:
        addDiagEntry( x - 20 + 0, 3 );
        break;

      case 1:
        addDiagEntry( x + 0, 4 );
        break;
    }
  }

  private void addChoiceButton(int x, int y, int a) {
    String txt;

    if( a == 0 ) {
      txt = "はい";
    } else {
      txt = "いいえ";
    }

    btnX[ buttonCount ] = x - 4;
    btnY[ buttonCount ] = y - 4;
    btnText[ buttonCount ] = txt;
    btnSecondary[ buttonCount ] = null;
    // The button box has 4 px padding on each side of the text.
    btnW[ buttonCount ] = frontCanvas.measureText( txt ) + 8;
    btnSprite[ buttonCount ] = frontCanvas.getFontSize();
    btnH[ buttonCount ] = btnSprite[ buttonCount ] + 4;

    btnReturn[ buttonCount ] = a;

    // Highlights "yes" in accept mode and "no" otherwise.
    if( ( acceptMode && ( a == 0 ) ) || ( acceptMode == false && ( a == 1 ) ) ) {
      drawRectOutline( x - 5, y - 5, btnW[ buttonCount ] + 1, btnH[ buttonCount ] + 1,
        Color.rgb( 255, 128, 0 ) );
      drawRectOutline( x - 6, y - 6, btnW[ buttonCount ] + 3, btnH[ buttonCount ] + 3,
        Color.rgb( 255, 128, 0 ) );
    }

    buttonCount++;

    drawEntryById( a, hitTestSlot( buttonX[ 0 ], buttonY[ 0 ], false ) == a );
  }

  private void resetMenu(boolean isMenu) {
    entryCount = 0;
    lockedScene = -1;

    buttonCount = 0;

    bonusScene = screenState;

    menuMode = isMenu;
  }

  /**
   * Returns -1 for ignored keys, or the 1 default for select-type keys (23, 62, 66). The menu/back
   * swap is applied before everything else, so the custom keys match against the swapped code.
   */
  private int mapKeyCode(int key) {
    int k = key;
    int ret = 1;

    // Optionally swap the back and menu keys
    if( swapBackAndMenu ) {
      if( k == 4 ) {
        k = 82;
      } else if( k == 82 ) {
        k = 4;
      }
    }

    switch( k ) {
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 99:
      case 100:
      case 108:
      case 109:
        // Deliberate fall-through: D-pad and gamepad keys set hardKeyUsed and are then mapped by
        // the default branch.
        hardKeyUsed = true;
      default:
        if( ( customMenuKey > 0 ) && ( k == customMenuKey ) ) {
          ret = 6;
        } else if( ( customBackKey > 0 ) && ( k == customBackKey ) ) {
          ret = 7;
        } else if( ( KeyCharacterMap.deviceHasKey( 108 ) == false ) || ( k != 4 ) ) {
          switch( k ) {
            case 1:
            case 29:
            case 65:
            case 82:
            case 94:
            case 100:
              ret = 6;
              break;
            case 2:
            case 4:
            case 47:
            case 95:
            case 99:
              ret = 7;
              break;
            case 7:
              ret = 8;
              break;
            case 8:
              ret = 9;
              break;
            case 9:
              ret = 10;
              break;
            case 10:
              ret = 11;
              break;
            case 11:
              ret = 12;
              break;
            case 12:
              ret = 13;
              break;
            case 13:
              ret = 14;
              break;
            case 14:
              ret = 15;
              break;
            case 15:
              ret = 16;
              break;
            case 16:
              ret = 17;
              break;
            case 17:
            case 50:
            case 109:
              ret = 18;
              break;
            case 18:
            case 30:
            case 108:
              ret = 19;
              break;
            case 19:
            case 37:
              ret = 2;
              break;
            case 20:
            case 41:
              ret = 3;
              break;
            case 21:
            case 38:
            case 45:
            case 102:
              ret = 4;
              break;
            case 22:
            case 39:
            case 40:
            case 44:
            case 103:
              ret = 5;
              break;
            case 23:
            case 62:
            case 66:
              break;
            case 32:
            case 96:
              ret = 20;
              break;
            case 34:
            case 97:
              ret = 21;
              break;
            case 52:
            case 101:
              ret = 23;
              break;
            case 54:
            case 98:
              ret = 22;
              break;
            default:
              ret = -1;
              break;
          }
        }
        break;
      // Keys 24 and 25 are always ignored, even if set as custom keys.
      case 24:
      case 25:
        ret = -1;
        break;
    }

    return ret;
  }

  /**
   * Reads leading digits and sign characters, so "12ab" gives 12, and "" or "ab" gives 0. Signs
   * inside the run, as in "1-2", reach Integer.parseInt and throw.
   */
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
   * Volume scales as 20 per cell, and a count of zero or less always pauses.
   */
  private void setVibrate(boolean a) {
    if( cellCount > 0 ) {
      if( a ) {
        frameCallback.setVolume( cellCount * 20 );
        frameCallback.play();
      } else {
        frameCallback.pause();
      }
    } else {
      frameCallback.pause();
    }
  }

  /**
   * pause and resume pair beginFrameA and endFrameA through paused2, so nested calls open only one
   * frame. The return value tells whether this call changed the state.
   */
  private boolean pause() {
    boolean changed = true;

    if( paused2 == false ) {
      paused2 = true;
      backBuffer.beginFrameA();
    } else {
      changed = false;
    }

    return changed;
  }

  private int remapKey(int a) {
    int key = a;

    // Only in screenState -4 are codes 7 and 20 folded onto 1 and 6.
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

  private boolean resume() {
    boolean ret = false;

    if( paused2 ) {
      paused2 = false;
      backBuffer.endFrameA();
      ret = true;
    }

    return ret;
  }

  private boolean checkUpdateInfo(boolean a) {
    boolean res = false;
    Calendar date = Calendar.getInstance();
    // Month key as yyyymm, with Calendar.MONTH being zero-based. Example: March 2024 gives
    // 2024*100 + 2 + 1 = 202403.
    final int yyyymm = ( date.get( Calendar.YEAR ) * 100 ) + date.get( Calendar.MONTH ) + 1;

    // At most one fetch per calendar month unless forceUpdate is set; a month earlier than
    // latestVersion also skips the fetch when a is true.
    if( ( yyyymm == lastUpdateKey ) && ( forceUpdate == false ) ) {
      res = true;
    } else if( ( yyyymm < latestVersion ) && ( latestVersion != 0 ) && a && ( forceUpdate == false ) ) {
      res = true;
    } else {
      if( a ) {
        backBuffer.setFontSize( 12 );
        fillRect( 0, 0, 240, 240, Color.rgb( 0, 0, 0 ) );
        drawCenteredText( "サイト更新情報取得(通信)中...", 110, Color.rgb( 255, 255, 255 ) );
        backBuffer.endFrameA();
      }

      final String str = fetchText( "http://updates.example/common/getinfo.php?last=" + lastUpdateKey
        + "&app=" + "YOUR_APP_ID" + "&type=2" );
      // The reply is laid out as status|version|20 messages. A null reply from a failed fetch is
      // turned into "null" by the padding concatenation, so s[0] is not "OK" and nothing is
      // stored.
      final String[] s = splitPipeFields( str );
      if( s[ 0 ].equals( "OK" ) ) {
        for( int i = 0; i < 20; i++ ) {
          messages[ i ] = s[ i + 2 ];
        }

        // lastUpdateKey is advanced and saved only after an "OK" reply, so a failed fetch is tried
        // again on the next call.
        lastUpdateKey = yyyymm;
        latestVersion = parseLeadingInt( s[ 1 ] );

        saveState();
        res = true;
      }
    }

    return res;
  }

  /**
   * Splits on '|' after appending 22 extra pipes, so the result always has at least 22 fields and
   * s[0]..s[21] can be indexed without bounds checks. Example: "OK|5" becomes "OK", "5" and 20
   * empty strings (24 pipes gives 24 fields; the text after the last pipe is dropped).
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
    // The cursor starts at (120, 100) px, since positions are stored in hundredths of a pixel
    // (POINT).
    scrollX = 12000;
    scrollY = 10000;
    moveStreak = 0;

    bonusCollected = false;
    inMessage = false;
    busyFlag = false;

    doorOpen = false;
    actionLeft = false;
    actionRight = false;
    actionUp = false;

    exitReached = false;
    touchPending = false;
    pointerIdle = false;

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
   * stay below 32 and inside the buttonDown and dirDown arrays.
   */
  private void pressKey(int index) {
    final int key = remapKey( index );
    if( key != -1 ) {
      keyStates |= 1 << key;
      buttonDown[ key ] = true;
    }
  }

  /**
   * Saves first, then clears the 33 flags, the 2 choices and the 8 slots; -1 marks an empty slot
   * or no selection.
   */
  private void reset() {
    paused = false;
    currentTime = 0;

    saveState();

    menuSelection = 0;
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

    configSlot = -1;

    clampMinLevel();
  }

  private void releaseKey(int index) {
    final int key = remapKey( index );
    if( key != -1 ) {
      keyStates &= ~( 1 << key );
      dirDown[ key ] = true;
    }
  }

  /**
   * Sets an expiry 100 ms ahead. remapKey is called again here, so a -1 mapping would index -1.
   */
  private void holdKey(int key) {
    pressKey( key );
    keyHoldUntil[ remapKey( key ) ] = System.currentTimeMillis() + 100;
  }

  private boolean isLateGame() {
    return phase > 4;
  }

  private void updateStatusText() {
    String str2;

    if( inMessage ) {
      setTextField( 1, "" );
      str2 = "";
    } else if( busyFlag ) {
      setTextField( 1, " 閉 " );
      str2 = "";
    } else if( hasPassword == false ) {
      setTextField( 1, "ﾒﾆｭｰ" );
      str2 = "";
    } else if( bonusCollected ) {
      // On the item bar in late scenes the right label is "pull"; in early scenes it toggles, and
      // this branch flushes early.
      if( isLateGame() ) {
        setTextField( 1, selectedSlot == -1 ? "" : "調査" );
        str2 = "引く";
      } else {
        setTextField( 1, selectedSlot == -1 ? "" : "調査" );
        setTextField( 2, doorOpen ? "解除" : "向き" );
        flushPendingDrawsA();
        return;
      }
    } else {
      if( isLateGame() ) {
        setTextField( 1, "ﾒﾆｭｰ" );
        str2 = "引く";
      } else {
        setTextField( 1, "ﾒﾆｭｰ" );
        str2 = doorOpen ? "解除" : "向き";
      }
    }
    setTextField( 2, str2 );
    flushPendingDrawsA();
  }

  private void clearKeySlot(int c) {
    switch( c ) {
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

  private int findTrackIndex(int id) {
    int idx = -1;
    for( int i = 0; i < buttonCount2; i++ ) {
      if( buttonIds[ i ] == id ) {
        idx = i;
        break;
      }
    }

    return idx;
  }

  private void updateFlags() {
    if( ( ( phase < 4 ) && ( inMessage == false ) && ( busyFlag == false ) && ( bonusCollected == false )
        ? true : false ) ) {
      // Side arrows are shown only in the first scenes (phase < 4), when the cursor is within 16
      // px of either edge of the 256 px span.
      actionLeft = ( scrollX / POINT ) < 16;
      actionRight = ( scrollX / POINT ) > ( 256 - 32 );
    }

    // In late scenes (phase > 4) a down arrow is offered instead, near the bottom edge. Phase 4
    // itself gets neither arrow.
    if( isLateGame() && ( busyFlag == false ) && ( inMessage == false ) ) {
      actionUp = ( scrollY / POINT ) > ( 208 - 14 );
    }
  }

  private BitmapHolder selectButtonImage(int mode) {
    BitmapHolder loc = null;

    if( portrait ) {
      switch( mode ) {
        case 0:
          loc = portraitMode0Image;
          break;

        case 1:
          loc = portraitMode1Image;
          break;

        case 2:
          loc = portraitMode2Image;
          break;

        case 3:
          loc = portraitMode3Image;
          break;

        case 4:
          loc = portraitMode4Image;
          break;

        case 5:
        case 6:
          loc = portraitMode5Image;
          break;

        case 11:
        case 12:
          loc = mode11Image;
          break;

        case 7:
        case 8:
        case 9:
        case 10:
          loc = mode7Image;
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
          loc = mode14Image;
          break;
      }
    } else {
      switch( mode ) {
        case 0:
          loc = landscapeMode0Image;
          break;

        case 1:
          loc = landscapeMode1Image;
          break;

        case 2:
          loc = landscapeMode2Image;
          break;

        case 3:
          loc = landscapeMode3Image;
          break;

        case 4:
        case 11:
        case 12:
          loc = mode11Image;
          break;

        case 5:
        case 6:
          loc = landscapeMode5Image;
          break;

        case 7:
        case 8:
        case 9:
        case 10:
          loc = mode7Image;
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
          loc = mode14Image;
          break;
      }
    }

    if( hasPanel ) {
      switch( mode ) {
        case 0:
          loc = landscapeMode0Image;
          break;

        case 1:
          loc = landscapeMode1Image;
          break;

        case 2:
          loc = landscapeMode2Image;
          break;

        case 3:
          loc = landscapeMode3Image;
          break;

        case 4:
          loc = mode11Image;
          break;
      }
    }

    return loc;
  }

  private void updateScroll() {
    if( doorOpen == false ) {
      // Speed grows with how long a direction is held, in hundredths of a pixel. Example: streak 5
      // gives 100 + 25 + 150 + 250 = 525, about 5 px per frame. The streak is capped at 30 below,
      // so the speed tops out at 100 + 900 + 700 = 1700.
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

      boolean scroll = false;

      // Bits of the held-key mask: 32 right, 16 left, 4 up, 8 down, matching 1 << code from
      // pressKey. Several bits may be set, and each held direction adds to moveStreak.
      if( ( currentTimeMillis() & 32 ) != 0 ) {
        scrollX += vel;
        scroll = true;
        moveStreak++;
      }

      if( ( currentTimeMillis() & 16 ) != 0 ) {
        scrollX -= vel;
        scroll = true;
        moveStreak++;
      }

      if( ( currentTimeMillis() & 4 ) != 0 ) {
        scrollY -= vel;
        scroll = true;
        moveStreak++;
      }

      if( ( currentTimeMillis() & 8 ) != 0 ) {
        scrollY += vel;
        scroll = true;
        moveStreak++;
      }

      if( scroll == false ) {
        moveStreak = 0;
        dirty = false;
      } else {
        pointerIdle = false;
      }

      // Clamping in POINT units keeps the cursor inside 0..232 x 0..220 px.
      scrollX = ( scrollX > 0 ) ? scrollX : 0;
      scrollX = ( scrollX < 23200 ) ? scrollX : 23200;
      scrollY = ( scrollY > 0 ) ? scrollY : 0;
      scrollY = ( scrollY < 22000 ) ? scrollY : 22000;

      moveStreak = ( moveStreak < 30 ) ? moveStreak : 30;

      final boolean t = bonusCollected;
      // Below y = 210 px the cursor sits on the 30 px item bar, and hoverSlot becomes the column
      // under it: x / 30, from 0 to 7.
      bonusCollected = ( scrollY > 21000 ) ? true : false;

      actionLeft = false;
      actionRight = false;
      actionUp = false;

      if( bonusCollected ) {
        hoverSlot = ( ( scrollX / POINT ) / 30 );
      } else {
        updateFlags();
      }

      // Labels are redrawn only when the cursor enters or leaves the bar, not on every frame.
      if( ( t != bonusCollected ) && ( busyFlag == false ) ) {
        updateStatusText();
      }
    }
  }

  private void reloadAssets() {
    busy = true;
    doorClosed[ 0 ] = false;

    // Waits for the bits of mask 2 and 8192 to be released, then for a fresh press of either, so a
    // key already held cannot trigger the reload.
    while( ( ( currentTimeMillis() & 2 ) != 0 )
        || ( ( currentTimeMillis() & 8192 ) != 0 ) ) {
      try {
        Thread.sleep( 15 );
      } catch( Exception e ) {
      }
    }

    while( ( ( currentTimeMillis() & 2 ) == 0 )
        && ( ( currentTimeMillis() & 8192 ) == 0 ) ) {
      try {
        Thread.sleep( 15 );
      } catch( Exception e ) {
      }
    }

    clampMinLevel();

    doorClosed[ 0 ] = false;
    latchInput( 0 );

    // Called twice in a row; the reason for the second call is not visible here.
    resetTouchState();
    resetTouchState();

    busy = false;
  }

  private void restoreTrack(int idx) {
    // If idx is not a tracked id, findTrackIndex returns -1 and the array index throws.
    drawEntry( idx, entryDrawn[ findTrackIndex( idx ) ] );
  }

}
