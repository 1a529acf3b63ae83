package jp.ralrerel.zescapeky;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;

/**
 * メインゲーム画面 SurfaceView 。
 */
final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    // ズーム表示用画像
    BitmapHolder zoomNihontoImage;
    BitmapHolder zoomHikidashiImage;
    BitmapHolder zoomHikidashiHImage;
    BitmapHolder zoom9KetaImage;
    BitmapHolder zoomTansuUraImage;
    BitmapHolder zoomNingyoImage;
    BitmapHolder zoomKoshiImage;
    BitmapHolder zoomKoshiWImage;
    BitmapHolder zoomHintImage;
    BitmapHolder zoomAkumaImage;
    BitmapHolder zoomDaiImage;
    BitmapHolder zoomDaiDownImage;
    BitmapHolder zoomTakaraImage;
    BitmapHolder zoomRHebiImage;
    BitmapHolder zoomRKaikoImage;
    BitmapHolder zoomRMukadeImage;
    BitmapHolder zoomRHachiImage;
    BitmapHolder zoomRNingyoImage;
    /** 折り返し時に行頭の空白を残すか。 */
    private boolean keepLeadingSpaces;
    private int playTime;
    private int moveCount;
    private boolean optionFlag;
    private boolean stateFlag;
    private byte modeByte;
    BitmapHolder baseImage;
    /** 現在の表示場面。 */
    private int viewId;
    private int prevViewId;
    private int roomState;
    private int progressValue;
    private String progressText;
    private TextFont font;
    private int recordValue;
    private int recordTime;
    private int state = -10341;
    private int[][] grid;
    private int[] animValues;
    private int[] choices;
    private boolean[] storyBranch;
    private int[] sceneFlag;
    private int[] cellContents;
    private String[] messages;

    /** 進行状況を保存する。 */
    private void saveGame() {
        // The order and count of every write below is the save format, so a reader must consume
        // the same fields in the same order. The fixed counts are 10 and 10 grid cells, 8 cells,
        // 33 branches, 2 scene flags and 20 messages. Adding, removing or reordering a field
        // shifts everything after it.
        int index = 0;
        DataOutputStream stream = null;
        try {
            stream = SaveStore.openOutput("0");
            // These four leading bytes (1, 1, 8, 1) are written before any game data, so any
            // reader will see them first.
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
            stream.writeInt(moveCount);
            stream.writeInt(playTime);
            // playTime is written three times in a row; each copy holds its own slot in the
            // format, so all three writes must stay.
            stream.writeInt(playTime);
            stream.writeInt(playTime);
            stream.writeInt(viewId);
            stream.writeInt(prevViewId);
            stream.writeInt(roomState);
            for (int i = 0; i < 8; i++) {
                stream.writeInt(cellContents[i]);
            }
            for (int i = 0; i < 33; i++) {
                stream.writeBoolean(storyBranch[i]);
            }
            for (int i = 0; i < 2; i++) {
                stream.writeInt(sceneFlag[i]);
            }
            // stateFlag fills several separate boolean slots here and below; each slot must be
            // kept so later fields stay aligned.
            stream.writeBoolean(stateFlag);
            stream.writeBoolean(stateFlag);
            stream.writeBoolean(stateFlag);
            stream.writeBoolean(optionFlag);
            stream.writeByte(modeByte);
            stream.writeBoolean(stateFlag);
            stream.writeBoolean(stateFlag);
            stream.writeInt(progressValue);
            // writeUTF throws on a null string, so progressText and every messages entry must be
            // non-null, or the save aborts partway into the catch.
            stream.writeUTF(progressText);
            stream.writeInt(choices[0]);
            stream.writeInt(choices[1]);
            stream.writeInt(recordValue);
            stream.writeInt(recordTime);
            for (; index < 20; index++) {
                stream.writeUTF(messages[index]);
            }
            stream.close();
            SaveStore.commit();
        } catch (Exception e1) {
            // On any failure the partial stream is still closed and committed. Every exception
            // here, including one from a null stream, is swallowed, so saveGame never reports
            // failure.
            try {
                stream.close();
                SaveStore.commit();
            } catch (Exception e2) {}
        }
    }

    private boolean isInMainState() {
        boolean result;
        // This returns true only for state 101; the field starts at -10341, so it is false until
        // state is set.
        switch (state) {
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
        int start = 0;
        int widest = 0;
        while (true) {
            // Character code 10 is '\n'; each line before a newline is measured in turn.
            int newline = s.indexOf(10, start);
            if (newline == -1) {
                break;
            }
            int width = font.stringWidth(s.substring(start, newline));
            if (width >= widest) {
                widest = width;
            }
            start = newline + 1;
        }
        // The text after the last newline, or the whole string if there is none, is measured as
        // the final line.
        int width = font.stringWidth(s.substring(start));
        return width >= widest ? width : widest;
    }

    /**
     * load が true なら場面に必要なズーム画像を読み込んで -1 を返し、
     * false なら場面の部屋番号を返す。
     */
    private int prepareZoomView(boolean load) {
        int room = 0;
        try {
            // When load is false, the return value is the room for the view. Views 5–8 give 0;
            // 12–17 give 1; 22, 23 and 25 give 2; 24 gives 22; 27–30 give 3. Any other view gives
            // -1.
            switch (viewId) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Views 0–3 release the zoom images instead of loading; with either value of
                    // load they fall through to return -1.
                    releaseZoomImages(false);
                    break;
                case 5:
                    if (load) {
                        // Each image loads only while its field is null, so it is cached across
                        // calls until released. Some images, such as ZoomHikidashi, are shared by
                        // several views.
                        if (zoomNihontoImage == null) {
                            zoomNihontoImage = ImageLoader.load("ZoomNihonto.gif").image;
                        }
                        break;
                    }
                    return room;
                case 6:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.load("ZoomHikidashi.gif").image;
                        }
                        break;
                    }
                    return room;
                case 7:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.load("ZoomHikidashi.gif").image;
                        }
                        if (zoomHikidashiHImage == null) {
                            zoomHikidashiHImage = ImageLoader.load("ZoomHikidashiH.gif").image;
                        }
                        if (zoomRHebiImage == null) {
                            zoomRHebiImage = ImageLoader.load("ZoomRHebi.gif").image;
                        }
                        break;
                    }
                    return room;
                case 8:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.load("ZoomHikidashi.gif").image;
                        }
                        break;
                    }
                    return room;
                case 12:
                    if (load) {
                        if (zoom9KetaImage == null) {
                            zoom9KetaImage = ImageLoader.load("Zoom9Keta.gif").image;
                        }
                        break;
                    }
                    return 1;
                case 13:
                    if (load) {
                        if (zoomRMukadeImage == null) {
                            zoomRMukadeImage = ImageLoader.load("ZoomRMukade.gif").image;
                        }
                        break;
                    }
                    return 1;
                case 14:
                    if (load) {
                        if (zoomNingyoImage == null) {
                            zoomNingyoImage = ImageLoader.load("ZoomNingyo.gif").image;
                        }
                        if (zoomRNingyoImage == null) {
                            zoomRNingyoImage = ImageLoader.load("ZoomRNingyo.gif").image;
                        }
                        break;
                    }
                    return 1;
                case 15:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.load("ZoomHikidashi.gif").image;
                        }
                        break;
                    }
                    return 1;
                case 16:
                    if (load) {
                        if (zoomHikidashiImage == null) {
                            zoomHikidashiImage = ImageLoader.load("ZoomHikidashi.gif").image;
                        }
                        if (zoomHikidashiHImage == null) {
                            zoomHikidashiHImage = ImageLoader.load("ZoomHikidashiH.gif").image;
                        }
                        if (zoomRHebiImage == null) {
                            zoomRHebiImage = ImageLoader.load("ZoomRHebi.gif").image;
                        }
                        break;
                    }
                    return 1;
                case 17:
                    if (load) {
                        if (zoomTansuUraImage == null) {
                            zoomTansuUraImage = ImageLoader.load("ZoomTansuUra.gif").image;
                        }
                        break;
                    }
                    return 1;
                case 22:
                    if (load) {
                        if (zoomKoshiImage == null) {
                            zoomKoshiImage = ImageLoader.load("ZoomKoshi.gif").image;
                        }
                        if (zoomKoshiWImage == null) {
                            zoomKoshiWImage = ImageLoader.load("ZoomKoshiW.gif").image;
                        }
                        break;
                    }
                    return 2;
                case 23:
                    if (load) {
                        if (zoomHintImage == null) {
                            zoomHintImage = ImageLoader.load("ZoomHint.gif").image;
                        }
                        break;
                    }
                    return 2;
                case 24:
                    if (load) {
                        if (zoomAkumaImage == null) {
                            zoomAkumaImage = ImageLoader.load("ZoomAkuma.gif").image;
                        }
                        break;
                    }
                    return 22;
                case 25:
                    if (load) {
                        if (zoomRKaikoImage == null) {
                            zoomRKaikoImage = ImageLoader.load("ZoomRKaiko.gif").image;
                        }
                        break;
                    }
                    return 2;
                case 27:
                    if (load) {
                        if (zoomDaiImage == null) {
                            zoomDaiImage = ImageLoader.load("ZoomDai.gif").image;
                        }
                        break;
                    }
                    return 3;
                case 28:
                    if (load) {
                        if (zoomDaiDownImage == null) {
                            zoomDaiDownImage = ImageLoader.load("ZoomDaiDown.gif").image;
                        }
                        break;
                    }
                    return 3;
                case 29:
                    if (load) {
                        if (zoomTakaraImage == null) {
                            zoomTakaraImage = ImageLoader.load("ZoomTakara.gif").image;
                        }
                        break;
                    }
                    return 3;
                case 30:
                    if (load) {
                        if (zoomRHachiImage == null) {
                            zoomRHachiImage = ImageLoader.load("ZoomRHachi.gif").image;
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
        int widest = 0;
        for (int i = 0; i < lines.length; i++) {
            // Ties update widest too, which gives the same result. An empty array returns 0.
            if (widest <= font.stringWidth(lines[i])) {
                widest = font.stringWidth(lines[i]);
            }
        }
        return widest;
    }

    /**
     * 表示幅 limit に収まるよう改行を挿入する。
     * 句読点・濁点は行頭に置かず、数字の途中では改行しない。
     */
    private String wrapText(String s, int limit) {
        int pos = 0;
        String result = "";
        int end = 0;
        while (end < s.length()) {
            // With keepLeadingSpaces false, one space at the start of each new line is skipped.
            // Only one is skipped, so a second space still starts the line.
            if (!keepLeadingSpaces && s.charAt(pos) == ' ') {
                pos++;
                end++;
            }
            int newline = s.indexOf(10, pos);
            // An explicit newline that fits within limit ends the line there. Otherwise end
            // advances one character at a time while the text still fits.
            if (newline != -1 && font.stringWidth(s.substring(pos, newline)) <= limit) {
                end = newline;
            } else {
                for (; end < s.length() && font.stringWidth(s.substring(pos, end + 1)) <= limit; end++) {}
                newline = -1;
            }
            if (end < s.length()) {
                char ch = s.charAt(end);
                switch (ch) {
                    // The ideographic comma and full stop, and the half-width voiced and
                    // semi-voiced marks, are pulled onto the current line, so they never start a
                    // line. That line may then exceed limit by that one character.
                    case '\u3001':
                    case '\u3002':
                    case '\uff9e':
                    case '\uff9f':
                        end++;
                        break;
                    default:
                        // When the break would fall inside a number, end backs up over preceding
                        // digits, at most 5 steps, so the number moves to the next line. For
                        // "ab123" with the break at index 4 ('3'), it backs up past '2' and '1' to
                        // 'b' and then steps forward to 2. That gives "ab" and then "123".
                        if (Character.isDigit(ch)) {
                            int remaining = 5;
                            while (true) {
                                end--;
                                char prev = s.charAt(end);
                                int next = remaining - 1;
                                if (remaining == 0 || !Character.isDigit(prev)) {
                                    break;
                                }
                                remaining = next;
                            }
                            end++;
                        }
                        break;
                }
            }
            result = result + s.substring(pos, end);
            // A newline break consumed the '\n', so both pos and end skip past it. A width break
            // resumes at end itself.
            if (newline != -1) {
                pos = end + 1;
                end++;
            } else {
                pos = end;
            }
            // A line separator is added only while text remains and the next character is not
            // already '\n', so the result has no trailing newline.
            if (end < s.length() && (end + 1 == s.length() || s.charAt(end + 1) != '\n')) {
                result = result + "\n";
            }
        }
        return result;
    }

    /** s 中の target をすべて replacement に置き換える。 */
    private String replaceText(String s, String target, String replacement) {
        // Each call replaces the first match and recurses only on the text after it, so the
        // inserted replacement is never searched again. A match at the very end stops the
        // recursion.
        int index = s.indexOf(target);
        if (index != -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(s.substring(0, index) + replacement);
            // The tail is processed only when characters remain after the match; this avoids a
            // call on an empty string.
            if (target.length() + index < s.length()) {
                buffer.append(replaceText(s.substring(index + target.length(), s.length()), target, replacement));
            }
            s = buffer.toString();
        }
        return s;
    }
}
