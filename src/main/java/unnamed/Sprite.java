package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite. The .sprite file (ResourceReader layout) holds 7-byte frames: animation, x,
 * y, w, h on the sheet, then the signed offset of the frame's top-left from the draw point. The
 * frames of one animation play in file order; a new sprite plays animation 0. Past its last frame
 * a looping animation starts again at 0 and never reports finished; one that does not loop stays on
 * its last frame and sets finished.
 */
public final class Sprite {

    private Image sheet = null;

    private byte[] frames = null;

    private int frameCount = 0;

    /** File indexes of the current animation's frames. */
    private int[] animFrames = new int[0];

    private int animation = -1;

    private int frame = 0;

    private byte facing = 0;

    private int posX = 0;

    private int posY = 0;

    public boolean looping = true;

    public boolean finished = false;

    public Sprite(String spriteFile, String pngFile) {
        frames = ResourceReader.readResource(spriteFile);
        frameCount = ResourceReader.frameCount;
        sheet = UiHelper.loadPngResource(pngFile);
        setAnimation(0);
    }

    /** File index of the given frame of an animation, or -1 if it has no such frame. */
    private int indexOf(int anim, int nth) {
        for (int i = 0; i < frameCount; i++) {
            if (frames[i * 7] == anim && nth-- == 0) {
                return i;
            }
        }
        return -1;
    }

    private int value(int index, int field) {
        return frames[index * 7 + field] & 0xff;
    }

    public final void setAnimation(int anim) {
        int count = 0;
        while (indexOf(anim, count) >= 0) {
            count++;
        }
        animFrames = new int[count];
        for (int i = 0; i < count; i++) {
            animFrames[i] = indexOf(anim, i);
        }
        animation = anim;
        frame = 0;
        finished = false;
    }

    public final int getAnimation() {
        return animation;
    }

    public final int getFrame() {
        return frame;
    }

    public final void nextFrame() {
        if (frame + 1 < animFrames.length) {
            frame++;
        } else if (looping) {
            frame = 0;
        } else {
            finished = true;
        }
    }

    /** 0 faces right, 2 is mirrored. */
    public final void setFacing(byte facing) {
        this.facing = facing;
    }

    public final byte getFacing() {
        return facing;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void draw(Graphics g) {
        draw(g, posX, posY);
    }

    public final void draw(Graphics g, int x, int y) {
        if (animFrames.length == 0) {
            return;
        }
        int i = animFrames[frame];
        int w = value(i, 3);
        int h = value(i, 4);
        int dx = facing == 2 ? x - frames[i * 7 + 5] - w : x + frames[i * 7 + 5];
        g.drawRegion(sheet, value(i, 1), value(i, 2), w, h, facing, dx, y + frames[i * 7 + 6], Graphics.TOP | Graphics.LEFT);
    }

    public final int getFrameHeight(int anim, int nth) {
        return value(indexOf(anim, nth), 4);
    }

    public final int getWidth(int anim) {
        return value(indexOf(anim, 0), 3);
    }

    public final int getHeight(int anim) {
        return value(indexOf(anim, 0), 4);
    }

    public final void release() {
        sheet = null;
        frames = null;
        animFrames = new int[0];
    }
}
