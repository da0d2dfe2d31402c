package ru.galtatra.communication.notification;

/**
 *  Интерфейс приема оповещений
 */
public interface INotification {

    /*
     * Вызывается при обнаружении отсоединения устройства
     */
    void notification();
}
