package ru.bribelia.android.global.util.events;

/**
 * Подписка на событие отмена
 */
public interface ICancelEventListener extends EventManager.EventListener {
}
