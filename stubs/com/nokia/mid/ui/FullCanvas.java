package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas, which no package registry serves: a MIDP 2.0
 * Canvas switched to full-screen mode, and nothing more.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
