import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {

    private int frameDelay;
    private long duration;
    private long elapsed;
    public static MIDlet midlet;
    private Image logo;

    // RC4 state
    private byte formatVersion = 2;
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;

    // SHA-1 state
    private int state0;
    private int state1;
    private int state2;
    private int state3;
    private int state4;
    private long byteCount;
    private int bufferLen;
    private byte[] buffer;
    private int[] words;
    
    private static String[] strings = new String[] {
        "0sspfwo\u002ami\u007f", "VIrSRThT", "7cOg7VQ6",
    };

    static {
        System.out.println("good");
        System.out.println("good");
        System.out.println("good");
    }
    
    public static int[] keys = new int[] {
        -1942893268, -593344668, 1948828038, -32477935,
        -1732556025, 1829860539, 1689028612, 1197780104,
        1860678012, 435188776, 2064992987, -309332123,
        -1534359361, -1696318387, -1588602204, 852785941,
        1829860539, -730131126, -822210451, 357227406,
    };

    private int keyIndex = 0;
    
    

    public SplashScreen() {
    }

    public SplashScreen(MIDlet midlet) {
        frameDelay = 50;
        duration = 2000L;
        elapsed = 0;
        this.midlet = midlet;
        loadLogo();
        this.setFullScreenMode(true);
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public static Displayable getCurrentOther() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : 
                Display.getDisplay(midlet).getCurrent() instanceof SplashScreen ? null : Display.getDisplay(midlet).getCurrent();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        while (elapsed <= duration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                decodeKeyChar();
                repaint();
                serviceRepaints();
                int renderTime = (int) (System.currentTimeMillis() - startTime);
                if (renderTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - renderTime);
                    } catch (Exception e) {
                    }
                    elapsed += frameDelay - renderTime;
                } else {
                    elapsed += frameDelay;
                }
            } else {
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                }
            }
        }

        onFinish();
        try{
        finishLoading();}catch(Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    private final void onFinish() {
        
    }

    private final void loadLogo() {
        try {
            byte[] data = readAndDecrypt(unscramble("").getClass().getResourceAsStream(unscramble(strings[0])));
            logo = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }
    
    public final byte[] readAndDecrypt(InputStream in) {
        byte[] buffer = new byte[1024];
        int read = -1;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] key = new byte[16];
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }   
            System.arraycopy(unscramble(strings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(unscramble(strings[1]).getBytes(), 0, key, 8, 8);
            return decryptPayload(key, bytes.toByteArray());
        } catch(Exception e){
            return null;
        }
    } 
    
    private final void decodeKeyChar() {
        if (keyIndex < 20) {
          keys[keyIndex] = unscramble("" + (char) keys[keyIndex]).charAt(0);
        }
        keyIndex++;
    }

    public final void finishLoading() throws Exception {
            ((GameMIDlet) midlet).initGame();
            ((GameMIDlet) midlet).resumeGame();
    }

    protected final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        if (logo != null) {
            g.drawImage(logo, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void initKeyState(byte keyData[]) {
        int i, j;
        for (i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }

        for (i = j = 0; i < 256; i++) {
            j = (j + rc4State[i] + keyData[i % keyData.length]) & 255;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
        }

        rc4I = 0;
        rc4J = 0;
    }

    private final void xorStream(byte[] data, int offset, int length) {
        rc4Crypt(data, offset, data, offset, length);
    }

    private final void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
        int i = rc4I;
        int j = rc4J;
        for (int num = 0; num < length; num++) {
            i = (i + 1) & 255;
            j = (j + rc4State[i]) & 255;
            byte temp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            byte value = src[srcOff + num];
            dst[dstOff + num] = (byte) (value ^ rc4State[(rc4State[i] + rc4State[j]) & 255]);
        }
        rc4I = i;
        rc4J = j;
    }

    private final void resetSha() {
        state0 = 0x67452301;
        state1 = 0xefcdab89;
        state2 = 0x98badcfe;
        state3 = 0x10325476;
        state4 = 0xc3d2e1f0;
        byteCount = 0L;
        bufferLen = 0;
        buffer = new byte[64];
        words = new int[80];
    }

    private final void shaUpdate(byte[] data, int offset, int length) {
        if (bufferLen > 0) {
            int remaining = 64 - bufferLen;
            if (length >= remaining) {
                System.arraycopy(data, offset, buffer, bufferLen, remaining);
                shaTransform(buffer, 0);
                bufferLen = 0;
                offset += remaining;
                length -= remaining;
            }
        }
        while (length >= 64) {
            shaTransform(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, buffer, bufferLen, length);
        bufferLen += length;
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        writeDigest(result, 0);
        return result;
    }

    private final void writeDigest(byte[] array, int offset) {
        int i = bufferLen;
        if (buffer != null) {
            long num1 = byteCount + (i << 3);
            buffer[i++] = -128;
            if (i > 56) {
                while (i < 64) {
                    buffer[i++] = 0;
                }
                shaTransform(buffer, 0);
                i = 0;
            }
            while (i < 56) {
                buffer[i++] = 0;
            }
            writeInt(buffer, 56, (int) (num1 >> 32));
            writeInt(buffer, 60, (int) num1);
            shaTransform(buffer, 0);
            buffer = null;
            words = null;
        }
        writeInt(array, offset + 0, state0);
        writeInt(array, offset + 4, state1);
        writeInt(array, offset + 8, state2);
        writeInt(array, offset + 12, state3);
        writeInt(array, offset + 16, state4);
    }

    private final void shaTransform(byte[] data, int offset) {
        int[] words2 = words;
        int i = 0;
        while (i < 16) {
            words2[i++] = ((data[offset++] & 255) << 24) |
                ((data[offset++] & 255) << 16) |
                ((data[offset++] & 255) << 8) |
                (data[offset++] & 255);
        }
        while (i < 80) {
            int num5 = words2[i - 3] ^ words2[i - 8] ^ words2[i - 14] ^ words2[i - 16];
            words2[i++] = (num5 << 1) | (num5 >>> 31);
        }
        int a = state0;
        int b = state1;
        int c = state2;
        int d = state3;
        int e = state4;
        i = 0;
        while (i < 20) {
            int temp2 = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + words2[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp2;
            i++;
        }
        while (i < 40) {
            int temp3 = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words2[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp3;
            i++;
        }
        while (i < 60) {
            int temp4 = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + words2[i]
                    - 0x70e44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp4;
            i++;
        }
        while (i < 80) {
            int temp5 = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + words2[i] - 0x359d3e2a;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp5;
            i++;
        }

        state0 += a;
        state1 += b;
        state2 += c;
        state3 += d;
        state4 += e;
        byteCount += 512L;
    }

    private static void writeInt(byte[] array, int offset, int value) {
        array[offset + 0] = (byte) (value >>> 24);
        array[offset + 1] = (byte) (value >>> 16);
        array[offset + 2] = (byte) (value >>> 8);
        array[offset + 3] = (byte) value;
    }

    // Verifies the SHA-1 tag of a resource blob and returns its RC4-decrypted content.
    private final byte[] decryptPayload(byte[] key, byte[] input) {
        byte[] hash;
        int num2;
        byte[] result;
        int length = input.length;
        if (length < 36) {
            throw new IllegalArgumentException();
        }
        if (input[0] != formatVersion) {
            throw new IllegalArgumentException();
        }

        resetSha();
        shaUpdate(input, 1, 7);
        shaUpdate(key, 0, key.length);
        initKeyState(digest());

        byte[] temp = new byte[length - 8];
        rc4Crypt(input, 8, temp, 0, length - 8);

        resetSha();
        shaUpdate(input, 0, 8);
        shaUpdate(temp, 0, length - 28);

        hash = digest();
        for (num2 = 0; num2 < 20; num2++) {
            if (hash[num2] != temp[length - 28 + num2]) {
                throw new IllegalArgumentException();
            }
        }

        int paddingLength = readInt(temp, 0);
        int verification = readInt(temp, 4);
        result = new byte[paddingLength];

        if (verification == -1) {
            System.arraycopy(temp, 8, result, 0, length - 36);
        } else {
            throw new IllegalArgumentException();
        }

        return result;
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) |
               ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    public static String unscramble(String input) {
        int len = input.length();
        char[] c = new char[len];
        input.getChars(0, input.length(), c, 0);
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (c[i] - 1 ^ i);
        }
        return new String(c);
    }
}
