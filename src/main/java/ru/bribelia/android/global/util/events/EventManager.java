package ru.bribelia.android.global.util.events;

import java.util.ArrayList;
import java.util.EventObject;

/**
 * Класс для управления событиями
 */
public class EventManager {
    /**
     * Each thread gets its own listener list, so a listener registered on one thread is never
     * called by fireEvent running on another thread.
     */
    private static final ThreadLocal<ArrayList<EventListener>> mListenerList = new ThreadLocal<ArrayList<EventListener>>() {
        protected ArrayList<EventListener> initialValue() {
            return new ArrayList<EventListener>();
        }
    };
    private static EventManager mThisManager = null;

    /**
     * Получение экземпляра управления событиями
     *
     * @return
     */
    public static EventManager getInstance() {
        // Lazy creation without locking; two threads racing here can each build an instance, which
        // is harmless because the manager keeps no instance state.
        if (mThisManager == null) {
            mThisManager = new EventManager();
        }
        return mThisManager;
    }

    /**
     * Зарегистрировать слушателя
     *
     * @param l
     */
    public void registerListener(EventListener l) {
        ArrayList<EventListener> ll = getListenerList();
        // Duplicates are kept, so registering the same listener twice makes it receive each event
        // twice.
        ll.add(l);
        setListenerList(ll);
    }

    /**
     * Удалить слушателя
     *
     * @param l
     */
    public void unregisterListener(EventListener l) {
        ArrayList<EventListener> ll = getListenerList();
        // Removes only the first equal entry; a listener registered twice stays registered once.
        ll.remove(l);
        setListenerList(ll);
    }

    /**
     * Удалить всех слушателей
     */
    public void removeAllListeners() {
        setListenerList(new ArrayList<EventListener>());
    }

    /**
     * Запустить событие
     *
     * @param listenerClass Слушатель
     * @param eventObject   Событие
     */
    public void fireEvent(Class<? extends EventListener> listenerClass, EventObject eventObject) {
        // Iterates the live list, so a handler that registers or unregisters during dispatch
        // causes a ConcurrentModificationException.
        for (EventListener l : getListenerList()) {
            // Dispatch is by type: only listeners implementing listenerClass (or a subtype)
            // receive the event.
            if (listenerClass.isInstance(l)) {
                l.handleEvent(eventObject);
            }
        }
    }

    /**
     * Получить список слушателей
     *
     * @return Список слушателей
     */
    private ArrayList<EventListener> getListenerList() {
        return mListenerList.get();
    }

    /**
     * Задать список слушателей
     *
     * @param listenerList Список слушателей
     */
    private void setListenerList(ArrayList<EventManager.EventListener> listenerList) {
        mListenerList.set(listenerList);
    }

    /**
     * Слушатель событий
     *
     */
    public static interface EventListener extends java.util.EventListener {

        /**
         * Обработка событий
         *
         * @param event События
         */
        public void handleEvent(EventObject event);
    }
}
