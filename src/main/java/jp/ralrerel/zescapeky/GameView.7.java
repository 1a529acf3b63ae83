package jp.ralrerel.zescapeky;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    BitmapHolder partTana;
    BitmapHolder partTansu;
    BitmapHolder partYukata;
    BitmapHolder sprite;
    SoundPlayer soundPlayer;
    BitmapHolder alphaImage;
    private boolean inPopup;
    private int cellCount;
    private int escapeOrder;
    private int frameCount;
    BitmapHolder numImage;
    BitmapHolder okImage;
    BitmapHolder titleImage;
    BitmapHolder closeImage;
    BitmapHolder backgroundSprite;
    BitmapHolder cursorSprite;
    BitmapHolder goRightImage;
    BitmapHolder goLeftImage;
    BitmapHolder goHikuImage;
    BitmapHolder usedItemImage;
    private int menuIndex;
    private boolean dataPending;
    private int helpPage;
    private int confirmKind;
    BitmapHolder part9Keta;
    private int itemCount;
    private int overrideCount;
    BitmapHolder partBaketsu;
    private boolean portrait;
    private int frameTick;
    private String saveName;
    private int menuSelection;
    private ScreenCanvas backBuffer;
    BitmapHolder partBin;
    BitmapHolder partBinPut;
    BitmapHolder partDai;
    private boolean inputChanged;
    BitmapHolder partFurin;
    BitmapHolder partFuta;
    BitmapHolder partHarigane;
    BitmapHolder partHint;
    BitmapHolder partIshi;
    BitmapHolder partKeyTana;
    BitmapHolder partKeyTansu;
    BitmapHolder partKoshi;
    BitmapHolder partKoshiW;
    BitmapHolder partHimo;
    BitmapHolder partLighter;
    BitmapHolder partMemo;
    BitmapHolder partNihonto;
    BitmapHolder partNihontoChi;
    BitmapHolder partNingyoI;
    BitmapHolder partOmamori;
    BitmapHolder partSenko;
    BitmapHolder partSenkoF;
    BitmapHolder partSio;
    BitmapHolder partTakara;
    /**
     * Starts at a value no case in drawScreen matches, so nothing is drawn until screenState is
     * set to a real state.
     */
    private int screenState = -10341;
    private boolean[] flags;
    private String[] itemLabels;
    private BitmapHolder[] itemImages;
    private BitmapHolder[] detailImages;
    private String[] menuTitles;
    private BitmapHolder[] actionImages;
    private BitmapHolder[] menuIcons;
    private String[] menuStrings;
    private final String[] menuEntries;

    private void drawScreen()
    {
        backBuffer.beginFrameA();

        backBuffer.setFontSize( 12 );
        // Screen state machine. States -2, 0, 12 and 14 are the boot, title, help and confirmation
        // screens; states from 100 up are in-game views. Each state draws its whole frame between
        // beginFrameA and endFrameA.
        switch ( screenState ) {
            case -2: {
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                // The update check runs before any asset is loaded. If it fails and input has
                // changed, the frame shows the connection message, moves to state -3 and skips
                // loading; -3 has no case here, so later frames draw only the empty frame.
                if ( !checkUpdateInfo( true ) && inputChanged ) {
                    fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                    drawTextAt( "通信に失敗しました。\n更新情報取得の為、通信を許可して\n下さい。この通信は数ヶ月に1回のみ\n発生します。", 15, 76, Color.rgb( 255, 255, 255 ) );
                    screenState = -3;
                    break;
                }
                
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                drawCenteredText( portrait ? "縦向き起動中..." : "横向き起動中...", 110, Color.rgb( 255, 255, 255 ) );
                // The boot message is flushed with endFrameA before the long load so it is on
                // screen while the load runs; the frame is then reopened so the closing endFrameA
                // still pairs with a begin.
                frameCount = 0;
                backBuffer.endFrameA();
                backBuffer.beginFrameA();
                
                // Initial load: items, images, sound and hotspots
                addLabelPair( 0, 26, 2, 0, "Lighter", "見たところ、普通のライターだ。" );
                addLabelPair( 1, 34, 29, 1, "Bin", "普通の瓶だ。" );
                addLabelPair( 2, 11, 0, 1, "BinM", "水が入っている…" );
                addLabelPair( 3, 35, 27, 1, "BinM", "聖なる雰囲気が漂う…\n聖水が完成したようだ！" );
                addLabelPair( 4, 18, 1, 2, "Ishi", "そこそこ大きな石だが…" );
                addLabelPair( 6, 31, 28, 3, "Harigane", "細い針金だ。\n何に使えるだろうか…" );
                addLabelPair( 7, 32, 27, 4, "Sio", "どうやら、これは塩のようだ…" );
                addLabelPair( 8, 9, 7, 5, "KeyTansu", "どこの鍵だろう…？" );
                addLabelPair( 11, 21, 16, 5, "Himo", "頑丈な紐だ。" );
                addLabelPair( 10, 19, 15, 6, "Yukata", "ぼろぼろだが、浴衣のようだ…" );
                addLabelPair( 9, 33, 29, 6, "KeyTana", "どこの鍵だろう…？" );
                addLabelPair( 12, 10, 8, 6, "Omamori", "神秘的な感じのするお守りだ。" );
                addLabelPair( 13, 20, 17, 7, "Memo", "一体何を意味しているのだろう？" );
                // This entry passes -1 for its numeric arguments, unlike every other call to
                // addLabelPair.
                addLabelPair( 5, -1, -1, -1, "IshiH", "石に紐をくくりつけたが…" );

                queueEvent( 36,  0,0 );
                queueEvent( 37, 5,2 );
                queueEvent( 38, 2,1 );
                // Every load shares one try block, so one failed image or sound load skips all the
                // loads after it. The exception is swallowed and the fields it skipped keep their
                // old value, which is null on first boot.
                try {
                    titleImage = ImageLoader.loadImage( "Title.gif" ).frame;
                    closeImage = ImageLoader.loadImage( "Close.gif" ).frame;
                    backgroundSprite = ImageLoader.loadImage( "RoomBase.gif" ).frame;
                    cursorSprite = ImageLoader.loadImage( "Cursor.gif" ).frame;
                    goRightImage = ImageLoader.loadImage( "GoRight.gif" ).frame;
                    goLeftImage = ImageLoader.loadImage( "GoLeft.gif" ).frame;
                    goHikuImage = ImageLoader.loadImage( "GoHiku.gif" ).frame;
                    usedItemImage = ImageLoader.loadImage( "UsedItem.gif" ).frame;
                    alphaImage = ImageLoader.loadImage( "Alpha.gif" ).frame;
                    numImage = ImageLoader.loadImage( "Num.gif" ).frame;
                    okImage = ImageLoader.loadImage( "Ok.gif" ).frame;
                    part9Keta = ImageLoader.loadImage( "Part9Keta.gif" ).frame;
                    partBaketsu = ImageLoader.loadImage( "PartBaketsu.gif" ).frame;
                    partBin = ImageLoader.loadImage( "PartBin.gif" ).frame;
                    partBinPut = ImageLoader.loadImage( "PartBinPut.gif" ).frame;
                    partDai = ImageLoader.loadImage( "PartDai.gif" ).frame;
                    partFurin = ImageLoader.loadImage( "PartFurin.gif" ).frame;
                    partFuta = ImageLoader.loadImage( "PartFuta.gif" ).frame;
                    partHarigane = ImageLoader.loadImage( "PartHarigane.gif" ).frame;
                    partHint = ImageLoader.loadImage( "PartHint.gif" ).frame;
                    partIshi = ImageLoader.loadImage( "PartIshi.gif" ).frame;
                    partKeyTana = ImageLoader.loadImage( "PartKeyTana.gif" ).frame;
                    partKeyTansu = ImageLoader.loadImage( "PartKeyTansu.gif" ).frame;
                    partKoshi = ImageLoader.loadImage( "PartKoshi.gif" ).frame;
                    partKoshiW = ImageLoader.loadImage( "PartKoshiW.gif" ).frame;
                    partHimo = ImageLoader.loadImage( "PartHimo.gif" ).frame;
                    partLighter = ImageLoader.loadImage( "PartLighter.gif" ).frame;
                    partMemo = ImageLoader.loadImage( "PartMemo.gif" ).frame;
                    partNihonto = ImageLoader.loadImage( "PartNihonto.gif" ).frame;
                    partNihontoChi = ImageLoader.loadImage( "PartNihontoChi.gif" ).frame;
                    partNingyoI = ImageLoader.loadImage( "PartNingyoI.gif" ).frame;
                    partOmamori = ImageLoader.loadImage( "PartOmamori.gif" ).frame;
                    partSenko = ImageLoader.loadImage( "PartSenko.gif" ).frame;
                    partSenkoF = ImageLoader.loadImage( "PartSenkoF.gif" ).frame;
                    partSio = ImageLoader.loadImage( "PartSio.gif" ).frame;
                    partTakara = ImageLoader.loadImage( "PartTakara.gif" ).frame;
                    partTana = ImageLoader.loadImage( "PartTana.gif" ).frame;
                    partTansu = ImageLoader.loadImage( "PartTansu.gif" ).frame;
                    partYukata = ImageLoader.loadImage( "PartYukata.gif" ).frame;

                    for ( int i = 0; i < itemCount; i++ ) {
                        FrameHolder fh = ImageLoader.loadImage( "Item" + itemLabels[ i ] + ".gif" );
                        itemImages[ i ] = fh.frame;
                        fh = ImageLoader.loadImage( "Detail" + itemLabels[ i ] + ".gif" );
                        detailImages[ i ] = fh.frame;
                    }

                    for ( int i = 0; i < overrideCount; i++ ) {
                        // Slots in menuTitles may be null, and those slots are skipped.
                        // actionImages and menuIcons stay unset at those indices.
                        if ( menuTitles[ i ] == null ) continue;
                        FrameHolder fh = ImageLoader.loadImage( "Item" + menuTitles[ i ] + ".gif" );
                        actionImages[ i ] = fh.frame;
                        fh = ImageLoader.loadImage( "Detail" + menuTitles[ i ] + ".gif" );
                        menuIcons[ i ] = fh.frame;
                    }
                    releaseSprites( true );
                    // The sound resource id goes into an IntBox before load is called, because
                    // load takes the holder and not the raw int.
                    int seId = DrawableResolver.findResourceId( "Hakken.mld" );
                    IntBox seBox = new IntBox();
                    seBox.value = seId;
                    soundPlayer = SoundPlayer.create();
                    soundPlayer.load( seBox );
                } catch ( Exception e ) {}
                // Hotspots are registered after the images. Each part bitmap passed here must
                // already be loaded, or the button gets a null image. A width and height of -1 is
                // only used where a part bitmap is given, so the size probably comes from the
                // bitmap.
                addButton( 45,65, -1,-1, 0, 5, -1,  partNihonto, null );
                addButton( 134,104, 59,18, 0, 6, -1,  null, null );
                addButton( 134,125, 59,18, 0, 7, -1,  null, null );
                addButton( 134,146, 59,18, 0, 8, -1,  null, null );

                addButton( 50,140, -1,-1, 0, -1, -1,  partBaketsu, "バケツに水が入っている…" );
                addButton( 150,74, 25,25, 0, -1, -1,  null, "蚊取り線香のようだ…" );
                addButton( 115,80, 120,45, 5, -1, -1, null, "これはどういう意味だ…？" );
                addButton( 80,128, -1,-1, 7, 9, 8,  partKeyTansu, null );
                addButton( 70,58, -1,-1, 8, 10, 12,  partOmamori, "お守りだ、貰っておこう…" );
                addButton( 170,83, -1,-1, 1, 12, -1,  part9Keta, null );
                addButton( 160,158, -1,-1, 1, 13, -1,  partIshi, "ムカデだ！！" );
                addButton( 48,74, 77,60, 1, 14, -1,  null, null );
                addButton( 80,40, 80,140, 14, -1, -1,  null, null );
                addButton( 48,137, 77,18, 1, 15, -1,  null, null );
                addButton( 48,158, 77,18, 1, 16, -1,  null, null );
                addButton( 128,120, 11,52, 1, 17, -1,  null, null );
                addButton( 160,158, -1,-1, 1, 18, 4,  partIshi, "石だ…" );
                addButton( 60,58, -1,-1, 15, 19, 10,  partYukata, "浴衣のようだ…" );
                addButton( 190,98, -1,-1, 17, 20, 13,  partMemo, null );
                addButton( 60,78, -1,-1, 16, 21, 11,  partHimo, "紐を手に入れた！" );
                addButton( 105,48, -1,-1, 2, 22, -1,  partKoshi, null );
                addButton( 45,78, -1,-1, 2, 23, -1,  partHint, null );
                addButton( 15,20, 210,140, 22, 24, -1,  null, null );
                addButton( 165,148, 60,25, 2, 25, -1,  null, "うっ！\nどうやら蚕のようだ…" );
                addButton( 138,54, 48,26, 24, -1, -1,  null, null );
                addButton( 20,0, 200,210, 24, -1, -1,  null, null );

                addButton( 45,168, -1,-1, 2, 26, 0,  partLighter, "ライターを手に入れた！" );
                addButton( 90,152, 24,30, 3, 28, -1,  null, null );
                addButton( 45,118, -1,-1, 3, 27, -1,  partDai, null );
                addButton( 155,142, -1,-1, 3, 29, -1,  partTakara, null );
                addButton( 195,25, -1,-1, 3, 30, -1,  partFurin, null );
                addButton( 95,96, 20,20, 29, -1, -1,  null, null );
                addButton( 34,138, 140,38, 29, -1, -1,  null, "数字を入力するようだ。" );
                addButton( 185,152, -1,-1, 28, 31, 6,  partHarigane, "細い針金を手に入れた！" );
                addButton( 76,48, -1,-1, 27, 32, 7,  partSio, "白い粒状のものだが…" );
                addButton( 58,54, -1,-1, 29, 33, 9,  partKeyTana, null );
                addButton( 142,50, -1,-1, 29, 34, 1,  partBin, "これは瓶だ！" );

                // Called with 0 and then with 2. Keep both calls and this order.
                setNikukyuScrA( 0 );

                setNikukyuScrA( 2 );

                // No break follows, so the first frame after loading falls through into the title
                // screen (case 0) and draws it at once.
                screenState = 0;
            }
            case 0: {
                // The soft key shows "♪" followed by cellCount, the volume setting. For example, a
                // value of 3 shows "♪3".
                setTextField( 1, "♪" + cellCount );
                setTextField( 2, "終了" );
                flushPendingDrawsA();
                backBuffer.setFontSize( 12 );
                backBuffer.drawBitmap( titleImage,0, 0 );
                drawMenu2( menuEntries, menuIndex );
                int b = Color.rgb( 255, 255, 255 );
                int b1 = Color.rgb( 0, 0, 0 );
                String s = "(C)Example-Soft Ver.1.3";
                // Centres one line on the 240-pixel-wide screen. For example, a line 180 pixels
                // wide starts at x = (240 - 180) / 2 = 30.
                drawOutlinedText( s, ( 240 - measureMaxLineWidth( s ) ) / 2, 224, b, b1 );


                showNoticePopup();
                break;
            }
            case 12: {
                // The access soft key label only appears on the last page (6 of 6), where the text
                // points to the series page.
                setTextField( 1, helpPage == 6 ? "ｱｸｾｽ" : "" );
                setTextField( 2, "戻る" );
                flushPendingDrawsA();

                backBuffer.setFontSize( 12 );
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                resetMenu( true );
                int b = Color.rgb( 255, 255, 0 );
                onTouchAction( 40, 0 );

                // This result is discarded; only the yellow value held in b is used for the
                // markers drawn at x 40 and x 200.
                Color.rgb( 255, 255, 0 );
                onTouchAction( 200, 1 );

                // Page header such as "遊び方3/6". helpPage is expected to be in the range 1 to 6;
                // any other value leaves the body text empty.
                String s = "遊び方" + helpPage + "/6";



                b = Color.rgb( 255, 255, 255 );
                drawCenteredText( s, 12, b );
                String str2 = "";
                switch ( helpPage ) {
                    case 1: {
                        str2 = str2 + "■ゲームの目的\n";
                        str2 = str2
                                        + "閉じ込められた部屋から、ヒントや時々見つかるアイテムなどを駆使して脱出してください。\n\n";
                        str2 = str2 + "■操作方法 - 基本\n";
                        str2 = str2
                                        + "画面タッチ＆ドラッグでカーソル位置を制御し、タッチ終了した場所を調べます。微調整を行いたい場合、仮想十字キーで可能です。\n\n";
                        str2 = str2
                                        + "アイテム欄にタップすると、そのアイテムを選択(赤枠状態)します(選択状態だった場合は解除)。\n\n";
                        break;
                    }
                    case 2: {
                        str2 = str2 + "■操作方法 - アイテム\n";
                        str2 = str2
                                        + "アイテム選択中ｱｲﾃﾑ調査ボタンで、そのアイテム自身を調べます。\n\n";
                        str2 = str2
                                        + "アイテム自身を調べている時(アイテムが拡大表示されている)に、違うアイテムを選択し、さらに拡大状態のアイテムに対して用いたい場所にタッチ＆ドラッグすることより、アイテムに対してアイテムを使用可能です。\n\n";
                        break;
                    }
                    case 3: {
                        str2 = str2
                                        + "キーの使える端末の場合、アイテム操作に関しては、以下の便利なショートカット操作も利用可能です。\n\n";
                        str2 = str2
                                        + "●数字キーによる直接選択 - 数字の１〜８キーでアイテムを直接選択します。\n\n";
                        str2 = str2
                                        + "●０キーによる順選択 - ０キーで、持っているアイテムを順番に選択します。\n\n";
                        str2 = str2
                                        + "●＊キーによる調査 - アイテム選択中に＊キーで、そのアイテム自身を調べることが可能です。\n\n";
                        break;
                    }
                    case 4: {
                        str2 = str2 + "■操作方法 - 移動\n";
                        str2 = str2 + "矢印ボタンにより行います。画面に矢印が出ている時にその矢印付近にタップすると、その方向へ向きを変更または移動します。\n\n";

                        str2 = str2 + "■操作方法 - メモ\n";
                        str2 = str2 + "メニューよりメモ機能が可能です。\n\n";
                        str2 = str2
                                        + "また、メモを見ているときに上下キーで、メモの見る範囲を変更可能です。\n\n";
                        break;
                    }
                    case 5: {
                        str2 = str2 + "■音量について\n";
                        str2 = str2
                                        + "タイトル画面での音量の設定は、効果音量の設定になります。\n\n";
                        str2 = str2 + "■その他\n";
                        str2 = str2
                                        + "金庫などのパスワードは、例えあっていてもそれに関するヒントを見ていない場合は、正解になりません。\n\n";
                        break;
                    }
                    case 6: {
                        str2 = str2 + "■脱出ゲームシリーズ\n";
                        str2 = str2
                                        + "Example-Softでは他にも多くの脱出ゲームを公開中(予定含む)です。\n\nアクセスキーで脱出ゲームのページにアクセス可能です。\n\n";
                        break;
                    }
                }
                drawText( str2, 12, 36, 216 );
                break;
            }
            case 14: {
                setTextField( 1, "" );
                setTextField( 2, "戻る" );
                flushPendingDrawsA();

                // confirmKind selects the prompt: 1 asks before wiping saved data, 2 asks before
                // clearing an existing memo. Any other value draws only the soft keys.
                switch ( confirmKind ) {
                    case 1: {
                        drawChoice( "保存中データが消えますが良いですか？", dataPending );
                        break;
                    }

                    case 2: {
                        drawChoice( "既にあるメモの内容を消去しますか？　", dataPending );
                        break;
                    }
                }
                break;
            }
            case (int) 100: {
                showStoryText( false );

                break;
            }
            case (int) 101: {



                drawHud();
                break;
            }
            case 103: {

                setTextField( 1, " 閉 " );
                setTextField( 2, "" );
                flushPendingDrawsA();
                drawHud();
                backBuffer.setClip( 0,0, 240,240 );

                // frameTick shifts the popup up as it grows. At frameTick 0 the box top is at y
                // 210; at frameTick 210 it is at y 0. The title line at 218 - frameTick moves with
                // it.
                int s3 = 210 - frameTick;
                int b3 = Color.rgb( 221, 221, 221 );
                int b2 = Color.rgb( 255, 255, 255 );
                int b = Color.rgb( 136, 136, 136 );

                // The white panel is drawn first, then the light borders on the top and left edges
                // and the dark borders on the bottom and right edges. Each border is two one-pixel
                // lines, which gives a raised bevel.
                fillRect( 41, s3+1, 158, 238, b2 );
                drawStripes( 40, s3, 160, 1, b3, 1 );
                drawStripes( 40, s3+1, 159, 1, b3, 1 );
                drawStripes( 40, s3, 240, 0, b3, 1 );
                drawStripes( 41, s3, 239, 0, b3, 1 );

                drawStripes( 42, s3+240-2, 158, 1, b, 1 );
                drawStripes( 41, s3+240-1, 159, 1, b, 1 );
                drawStripes( 198, s3+2, 238, 0, b, 1 );
                drawStripes( 199, s3+1, 239, 0, b, 1 );

                // inPopup is true only while the title text is drawn, presumably so that text
                // helpers lay it out for the popup. It is cleared again before the next frame.
                inPopup = true;

                // Text width limit for the title, 144 pixels, inside the 158-pixel panel.
                int st = 144;
                drawCenteredAt( saveName, 218-frameTick, Color.rgb( 0, 0, 0 ), st );


                inPopup = false;
                break;
            }
            case 104: {
                showEndingText( false );
                break;
            }

            case 105: {


                setTextField( 1, "報告" );
                setTextField( 2, "" );
                flushPendingDrawsA();
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );

                drawCenteredText( "脱出報告をしますか？\n"
                                + "する場合は、報告キーを\n押して下さい。(通信します)\n\n" + "決定キーでタイトルに戻ります。",
                                80, Color.rgb( 255, 255, 255 ) );





                break;
            }
            case (int) 106: {
                setTextField( 1, "" );
                setTextField( 2, "" );
                flushPendingDrawsA();
                fillRect( 0,0, 240,240, Color.rgb( 0, 0, 0 ) );
                String s = "あなたは、" + escapeOrder + "人目の\n";
                // Flag 32 selects the ending label on the result screen: set gives the
                // happy-ending wording, clear gives the normal-ending wording. escapeOrder is
                // shown as the player's escape rank.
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
                setTextField( 1, " 閉 " );
                setTextField( 2, "" );
                flushPendingDrawsA();
                drawMenu( menuStrings, menuSelection );

                break;
            }
        }


        // Pairs with beginFrameA, either the one at the top of the method or the one reopened
        // after the boot message. Every path through the switch reaches this call.
        backBuffer.endFrameA();

    }
}
