/*
 * Fixed 120 by 160 canvas that runs the game loop on its own thread and forwards keys to
 * GameUtil.instance. start launches the loop; stop and resume wake it through notify on the canvas
 * monitor, while pause makes it sleep. Each frame runs an update, repaints, and waits out the rest
 * of about 83 ms. Updates and key handlers lock the same canvas monitor, so a key event never
 * lands in the middle of an update.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private volatile Thread gameThread;
    private volatile boolean paused;

    public final synchronized void start(){
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final synchronized void stop(){
        // Clearing the reference ends the loop, which compares it with its own thread; the notify
        // cuts short any pause or frame wait so the loop exits promptly.
        gameThread = null;
        
        synchronized (this){
            notify();
        }
    }

    public final synchronized void pause(){
        paused = true;
    }

    public final synchronized void resume(){
        paused = false;
        
        synchronized (this){
            notify();
        }
    }

    public final void paint(Graphics canvas){
        // The clip fixes drawing to the 120 by 160 area that getHeight also reports.
        canvas.setClip(0, 0, 120, 160);
        GameUtil.instance.drawScreen(canvas);
    }

    private final synchronized void tick(){
        GameUtil.instance.update();
    }

    public final void run(){
        Thread thread = Thread.currentThread();
        
        while (thread == gameThread){
            // The loop re-checks after every wake, which covers spurious wakeups and a stop during
            // a pause. The check is made again under the monitor, so a resume or stop that comes
            // between the first check and the wait is not lost.
            while (paused && thread == gameThread){
                try {
                    synchronized (this){
                        if (paused && thread == gameThread) wait();
                    }
                } catch (Exception e){}
            }
            
            if (!paused){
                long start = System.currentTimeMillis(), elapsed;
                tick();
                repaint();
                serviceRepaints();
                
                elapsed = System.currentTimeMillis() - start;
                
                // Keep each frame at least 83 ms long.
                if (elapsed < 83){
                    try {
                        synchronized (this){
                            // wait releases the monitor, so key events are handled during this
                            // gap, and a resume or stop notify ends it early. Example: a 30 ms
                            // frame waits 53 ms.
                            wait(83 - elapsed);
                        }
                    } catch (Exception e){}
                } else {
                    Thread.yield();
                }
            }
        }
    }

    public final int getHeight(){
        return 160;
    }

    /**
     * Numeric keys 2, 4, 5, 6 and 8 map to the four directions and fire, ahead of the device
     * mapping; other keys fall back to the platform's own mapping.
     */
    public final int getGameAction(int keyCode){
        switch (keyCode){
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(keyCode);
        }
    }

    public final synchronized void keyPressed(int keyCode){
        switch (keyCode){
            // Codes -21 and -20 switch state. Every other key goes to keyPressed with its action
            // code.
            case -21:
                GameUtil.instance.commandAction(0);
                break;
            case -20:
                GameUtil.instance.commandAction(1);
                break;
            default:
                GameUtil.instance.keyPressed(keyCode, getGameAction(keyCode));
                break;
        }
    }

    public final synchronized void keyReleased(int keyCode){
        GameUtil.instance.keyReleased(keyCode, getGameAction(keyCode));
    }
}
