/*
 * Watches an object on a daemon thread that calls check() repeatedly until it returns false or
 * unsubscribe() raises the cancel flag. subscribe() needs setObject() and then condition() to
 * succeed, and it refuses while a thread is registered.
 */
package ru.galtatra.communication.notification;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.galtatra.util.Utils;

abstract class BaseNotification implements ISubscriber {
    protected Thread notificationThread = null;
    protected AtomicBoolean cancel = new AtomicBoolean(false);
    protected static Utils.OSType os;

    public boolean subscribe(Object object) {
        if(notificationThread == null && setObject(object) && condition()) {
            // Each thread keeps the flag it started with, so a later subscribe cannot revive it.
            final AtomicBoolean stop = cancel = new AtomicBoolean(false);
            notificationThread = new Thread() {
                @Override
                public void run() {
                    // The loop has no pause of its own, so check() must block or sleep to pace it;
                    // a false result ends the thread.
                    while(!stop.get() && check()){}
                    stop.set(true);
                }
            };
            notificationThread.setDaemon(true);
            notificationThread.start();
            return true;
        }
        return false;
    }

    public boolean unsubscribe() {
        if(notificationThread != null) {
            cancel.set(true);
            notificationThread = null;
            return true;
        }
        return false;
    }
}
