package ru.bribelia.android.global.util.events;

/**
 * Подписка на событие загрузки файлов
 * Представляет собой интерфейс события загрузки файлов
 */
public interface IProgressUploadEventListener extends EventManager.EventListener {
}
