/*
 * Callbacks a watcher thread uses: bind object, precondition, repeated liveness check.
 */
package ru.galtatra.communication.notification;

/**
 *  Интерфейс наблюдателей отсоединения устройств
 */
public interface ISubscriber {

    boolean condition();

    boolean check();

    boolean setObject(Object object);
}
