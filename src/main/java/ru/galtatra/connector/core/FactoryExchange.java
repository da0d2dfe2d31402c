/*
 * Every pool change and status check happens under the instance lock, so getExchange() decides
 * busy or free and registers the new exchange in one step. Only the wait for a cancelled local
 * exchange runs outside the lock. A daemon timer calls endUnconfirmed() each second on the same
 * lock, so it never sees a half-updated pool. delete() removes an exchange by identity, after
 * which its device is free for the next request.
 */
package ru.galtatra.connector.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.galtatra.communication.IDevice;
import ru.galtatra.util.Utils;
import ru.galtatra.util.logging.Log;

/**
 * Pool of live exchanges, one per device.
 * <p/>
 * A request for a device that the service's own waiting (local) exchange holds cancels it, waits
 * until it has stopped and gets a new exchange; a device held by any other exchange gives null
 * (device busy), except that the session an exchange waits to confirm gets that exchange back.
 * A stopped exchange frees its device; an ended one holds it until stop() has sent its EOT and
 * closed the link. An exchange left waiting for confirmation longer than its confirm timeout
 * (seconds, 0 = none) is stopped without ACK and its session ended.
 */
public class FactoryExchange {
    private static final int DELAY_CANCEL = 100; // ms
    private static final int DELAY_CONFIRM_CHECK = 1000; // ms
    /**
     * Built when the class loads, which also starts the confirmation timer.
     */
    private static final FactoryExchange instance = new FactoryExchange();
    private static Log logger = Log.getInstance();
    private final Map<IDevice, Entry> pool = new HashMap<>();

    private static class Entry {
        final PosExchange exchange;
        final boolean local;
        /**
         * Stays 0 until the timer first sees the exchange waiting, so the timeout counts from that
         * tick, up to a second after the status changed.
         */
        long waitSince = 0; // when WAIT_CONFIRMATION was first seen
        /**
         * Set when the session's confirming request takes the exchange back; the timer then leaves
         * the entry alone.
         */
        boolean confirming = false; // handed back to its session

        Entry(PosExchange exchange, boolean local) {
            this.exchange = exchange;
            this.local = local;
        }
    }

    private FactoryExchange() {
        new Timer(getClass().getSimpleName(), true).schedule(new TimerTask() {
            @Override
            public void run() {
                endUnconfirmed();
            }
        }, DELAY_CONFIRM_CHECK, DELAY_CONFIRM_CHECK);
    }

    public static FactoryExchange getInstance() {
        return instance;
    }

    /**
     * New exchanges are made on the caller's thread, whose name PosExchange keeps.
     *
     * @param local      true for the service's own waiting exchange
     * @param cancelable whether the new exchange may be cancelled
     * @param sessionID  session of a control-send-data request, may be null
     * @return the exchange to run, or null when the device is busy
     */
    public PosExchange getExchange(IDevice device, boolean local, boolean cancelable, String sessionID) {
        PosExchange waiting = null;
        PosExchange exchange;
        synchronized (this) {
            Entry entry = pool.get(device);
            // An entry whose exchange has stopped counts as free and is overwritten below.
            if (entry != null && !entry.exchange.isStop()) {
                PosExchange.Status status = entry.exchange.getStatus();
                if (status == PosExchange.Status.WAIT_CONFIRMATION) {
                    // Only a non-local request naming the waiting exchange's own session may have
                    // it. For example, with session "a" waiting, a request with "b", with no
                    // session, or from the local loop gets null.
                    if (local || Utils.isNullOrEmpty(sessionID) || !sessionID.equals(entry.exchange.getSessionID()))
                        return null;
                    entry.confirming = true;
                    return entry.exchange;
                }
                // Example: a cashier request against the local exchange in INIT or WORK takes the
                // device. Against that exchange in any other status, or against a non-local
                // exchange, it gets null.
                if (local || !entry.local || (status != PosExchange.Status.INIT && status != PosExchange.Status.WORK))
                    return null;
                waiting = entry.exchange;
            }
            // pooled at once, so the local loop finds the device busy while the waiting one stops
            exchange = new PosExchange();
            exchange.setCancelable(cancelable);
            pool.put(device, new Entry(exchange, local));
        }
        if (waiting != null) {
            logger.d(getClass().getSimpleName() + " cancel local exchange");
            try {
                // Cancel is repeated every 100 ms until the exchange reports stopped, since a
                // cancel made before the decoder exists has no effect.
                while (!waiting.isStop()) {
                    try {
                        waiting.cancel();
                    } catch (NullPointerException e) {
                        // the local exchange has no decoder yet; cancel again on the next pass
                    }
                    Thread.sleep(DELAY_CANCEL);
                }
            } catch (InterruptedException e) {
                // The new exchange is removed too, so the device is then left with no entry at
                // all.
                delete(exchange);
                return null;
            }
        }
        return exchange;
    }

    /**
     * @return true when a pooled exchange has this status
     */
    public synchronized boolean getStateExchange(PosExchange.Status status) {
        // True if any pooled exchange, on any device, has the status.
        for (Entry entry : pool.values()) {
            if (entry.exchange.getStatus() == status)
                return true;
        }
        return false;
    }

    public synchronized void delete(PosExchange exchange) {
        Iterator<Entry> iterator = pool.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().exchange == exchange)
                iterator.remove();
        }
    }

    private synchronized void endUnconfirmed() {
        long now = System.currentTimeMillis();
        Iterator<Entry> iterator = pool.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.confirming || entry.exchange.getStatus() != PosExchange.Status.WAIT_CONFIRMATION)
                continue;
            // Example: with a confirm timeout of 60, the first tick at T sets waitSince, and the
            // entry ends on the first tick after T + 60 s. A timeout of 0 leaves the entry in the
            // pool.
            if (entry.waitSince == 0)
                entry.waitSince = now;
            else if (entry.exchange.getConfirmTimeout() > 0
                    && now - entry.waitSince > entry.exchange.getConfirmTimeout() * 1000L) {
                logger.i("Session " + entry.exchange.getSessionID() + " not confirmed in time");
                entry.exchange.stop(true, false);
                Sessions.setEnd(entry.exchange.getSessionID());
                // Removed through the iterator, not delete(), because this loop is iterating the
                // pool.
                iterator.remove();
            }
        }
    }
}
