package com.galdarix.util;

import java.util.TimerTask;

/**
 * The app's periodic tasks: each is an anonymous subclass overriding run(), scheduled with
 * Timer.schedule(task, 0, period) and stopped with cancel().
 */
public abstract class CommTimerTask extends TimerTask {

}
