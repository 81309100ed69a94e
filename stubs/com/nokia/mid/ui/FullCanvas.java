/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves (see README): a Canvas in
 * full-screen mode and nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, no soft-key constants such as KEY_SOFTKEY1 exist here.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
