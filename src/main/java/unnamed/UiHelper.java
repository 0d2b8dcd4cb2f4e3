/*
 * Provides static helpers shared by the scenes: cached system fonts, filled and outlined
 * rectangles, outlined and wrapped text, a strip-tiled fill, text splitting and PNG loaders. The
 * drawing helpers take the caller's Graphics and change its colour, font or clip as they need.
 * drawWrappedText and drawTiledImage reset the clip to the full 240×320 screen, so callers must
 * set their own clip again after them. loadPngResource rebuilds images stored without their PNG
 * signature start and end chunk, using the two byte tables held here.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 轻量 UI 相关的共享方法。
 *
 * 这里集中提供字体资源、文字绘制、简单图形绘制、图片读取等通用能力。
 * 类结构保持简单，只暴露静态字段和静态方法，适合作为工具类使用。
 */
public final class UiHelper {

    // 常用字体资源，供各个 Scene 绘制文字时共享。
    public static final Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // PNG 文件头的前 4 个字节，以及 IEND 尾块（含 CRC）的 8 个字节。
    private static int[] pngHeader = new int[] { 137, 80, 78, 71 };
    private static int[] pngTrailer = new int[] { 73, 69, 78, 68, 174, 66, 96, 130 };

    static {
       new Random(System.currentTimeMillis());
       Font.getFont(0, 0, 16);
       Font.getFont(0, 1, 16);
       Font.getFont(32, 1, 0);
       Font.getFont(32, 0, 8);
       Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
       fontSmall.getHeight();
    }

    /**
     * 用指定颜色填充一块矩形区域。
     */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }


    /**
     * 绘制菜单或弹窗边框。
     *
     * 当前实现固定使用白色描边，color 参数不参与绘制。
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        
        g.setColor(-1);
        g.drawRect(x, y, w, h);
    }
    
    /**
     * 以白色在屏幕水平中点（x = 120）绘制一行文本。
     *
     * centerX 与 color 参数不参与绘制。
     */
    public static void drawCenteredText(Graphics g, String text, int centerX, int y, int anchor, int color) {
        g.setColor(-1);
        g.drawString(text, 120, y, anchor);
    }

    /**
     * 用指定字体绘制文本并立即恢复原字体。
     *
     * 这样调用方不用关心字体切换细节，
     * 避免一次局部改字体影响后续整个页面的绘制状态。
     */
    public static void drawTextWithFont(Graphics g, String text, int x, int y, int anchor, int color, Font font) {
        // Only the font is saved and restored; the colour stays changed after the call.
        Font oldFont = g.getFont();
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
        g.setFont(oldFont);
    }
    
    /**
     * 绘制带描边效果的文字。
     *
     * 做法是先在四个方向上用描边颜色各画一次，再在中心位置画本体文字，
     * 最后恢复原来的画笔颜色。
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int outlineColor) {
        // The outline is drawn at the four 1 px offsets before the centre copy, so the body text
        // ends up on top.
        int oldColor = g.getColor();
        
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
        
        g.setColor(oldColor);
    }

    /**
     * 简单按字符数折行绘制白色文本，并支持从某一行开始显示。
     *
     * @return 最后一行文字底部的 y 坐标，方便调用方继续叠加后续元素。
     *
     * 这里不按单词分割，因此更适合中文或短句场景；
     * 如果传入英文，折行位置可能会切断单词。color 参数不参与绘制。
     */
    public static int drawWrappedText(Graphics g, String text, int x, int y, int color, int startLine, int regionWidth, int regionHeight, Font font, int lineSpacing) {
        // The clip is reset first so the text is not cut by a clip left over from earlier drawing.
        g.setClip(0, 0, 240, 320);
        int charWidth = font.charWidth('变');// 单个汉字的宽度，用来估算每行可容纳的字符数
        String al;

		int lineHeight = font.getHeight() + lineSpacing;
                // regionWidth / charWidth is the number of characters per line, e.g. 200 / 12 = 16;
                // text that fits takes this path, which ignores startLine.
                if (text.length() <= regionWidth / charWidth) { //#如果只有一行，则单独操作
                    // This path restores the font, while the multi-line path leaves the font set.
                    UiHelper.drawTextWithFont(g, text, x, y, Graphics.TOP | Graphics.LEFT, 0xffffffff, font);
                    y += lineHeight;
                    return y;
                }
                g.setFont(font); //否则设置字体操作多行文字
                // Counts the whole lines that fit; for example, a 12 px font with lineSpacing 5
                // gives a 17 px pitch, and HelpScreen's 135 px item area then allows 7 lines.
                int count = regionHeight / lineHeight;//区域可容纳的行数
                
                int k;//文本总行数，向上取整
                // Ceiling division of characters by characters per line; for example, 40
                // characters at 16 per line give 3 lines.
                if (text.length() / (regionWidth / charWidth) * (regionWidth / charWidth) < text.length()) {
                    k = text.length() / (regionWidth / charWidth) + 1;
                } else {
                    k = text.length() / (regionWidth / charWidth);
                }
                if (k > count) {
                    k = count;//不超过区域可容纳的行数
                }
                int lastY=-1;//记录最后一行之后的 y
                g.setColor(0xffffff);
                int st, ed;
                for (int i = 0; i < k; i++) {//逐行显示
                    // Each line starts startLine lines into the text, so a caller can scroll by
                    // raising startLine.
                    st = (i + startLine) * (regionWidth / charWidth);
                    ed = st + (regionWidth / charWidth);
                    if (ed > text.length()) { //#最后一段不足一行，画完即结束
                        al = text.substring(st, text.length());
                        g.drawString(al, x, y, Graphics.TOP | Graphics.LEFT);
                        lastY=y+lineHeight;
                        break;
                    } else {
                        al = text.substring(st, ed);
                        g.drawString(al, x, y, Graphics.TOP | Graphics.LEFT);
                        y += lineHeight;
                    }
                }
                
                // Both exits return the y just below the last line drawn.
                if(lastY==-1){
                    return y;
                }else{
                    return lastY;
                }
    }

    /**
     * 清空 StringBuffer 内容，常用于复用缓冲区。
     */
    public static void clearBuffer(StringBuffer sb) {
        sb.delete(0, sb.length());
    }

    public static void requestGc() {
        System.gc();
    }

    /**
     * 按每行可容纳的字符数把文本切成多行，依次加入 lines。
     */
    public static void splitTextToList(String text, Vector lines, int regionWidth, Font font, boolean keepIndent) {
        // Uses the same glyph-width estimate as drawWrappedText, so with the same font and width
        // both split the text at the same points.
        int charsPerLine = regionWidth / font.charWidth('变');
        int start = 0;
        int end = charsPerLine;
        int len = text.length();
        // Whole lines are taken while a full chunk fits; for example, 10 characters at 4 per line
        // give 0–4 and 4–8, and the remainder 8–10 is added below.
        for (; end <= len; end += charsPerLine) {
            lines.addElement(text.substring(start, end));
            start = end;
        }
        if (len < end) {
            lines.addElement(text.substring(start, len));
        }
    }

    

    /**
     * 以竖向重复方式绘制背景图。
     *
     * 每 24 像素切一段，每段都显示图片中 y = 168 起的那条 24 像素高的横条，
     * 不足 24 像素的剩余部分单独补一段。
     */
    public static void drawTiledImage(Graphics g, Image image, int x, int y, int regionWidth, int regionHeight, int loopNum) {
        if (image == null) {
            return;
        }
        // For example, a 60 px region draws two 24 px strips and then a 12 px piece.
        int loopMax = regionHeight / 24;
        int endPoint = y + regionHeight;
        for (int i = 0; i < loopMax; i++) {
            g.setClip(x, y, regionWidth, 24);
            g.drawImage(image, x, y - 168, Graphics.TOP | Graphics.LEFT);
            y += 24;
        }
        if (y < endPoint) {
            g.setClip(x, y, regionWidth, endPoint - y);
            g.drawImage(image, x, y - 168, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    public static Image loadImage(String path) {
        Image image = null;
        try {
            // Any failure, including a missing resource, is caught and the method returns null.
            image = Image.createImage(path);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * 从打包资源中读取去掉了文件头和尾块的 PNG 图片。
     *
     * 流程是：
     * 1. 先读 4 字节的完整文件长度；
     * 2. 补上 PNG 文件头，再读入其余数据；
     * 3. 从最后读入的字节处补上 IEND 尾块；
     * 4. 把拼好的字节流交给 `Image.createImage(byte[], offset, length)`。
     */
    public static Image loadPngResource(String path) {
        byte[] data = null;
        InputStream is = null;
        try {
            is = new Object().getClass().getResourceAsStream(path);

            // The first four bytes give the length of the rebuilt PNG in big-endian order, and the
            // array is sized to that length.
            int fileLength = (is.read() << 24) & 0xff000000;
            fileLength |= (is.read() << 16) & 16711680;
            fileLength |= (is.read() << 8) & 65280;
            fileLength |= (is.read() & 255);

            data = new byte[fileLength];
            int index = 0;
            // The stored data lacks these four leading signature bytes, so they are written first.
            for (int i = 0; i < 4; i++) {
                data[index++] = (byte) pngHeader[i];
            }

            int temp;
            while ((temp = is.read()) != -1) {
                data[index++] = (byte) temp;
            }
            // Stepping back one makes the trailer overwrite the last byte read, so the length
            // prefix must equal 4 + bytes read - 1 + 8; for example, 100 stored bytes need a
            // length of 111.
            index--;

            for (int i = 0; i < 8; i++) {
                data[index++] = (byte) pngTrailer[i];
            }
            return Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            // A missing resource or bytes that do not make a PNG are logged and give null.
            System.out.println("eeeeeeeee导入图片x文件错误 路径 " + path);
            e.printStackTrace();
            } finally {
                try {
                    // The stream is closed on every path, including after a failure.
                    if (is != null) is.close();
                } catch (Exception e) {
                }
            }
        
        return null;
    }

}
