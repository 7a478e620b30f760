package ru.bribelia.android.global.widget;

import android.view.View;
import android.view.ViewGroup;

import ru.bribelia.android.global.businesslayer.object.ObjectList;

/**
 * Адаптер для работы с полями и объектами
 *
 */
public class ObjectAppendAdapter extends ObjectListAdapter {

    /**
     * Константа на размер элемента для загрузки новых данных
     */
    public static final int PORTION_FOR_PENDING = 6;

    /**
     * Слушатель добавления объектов
     */
    private AppendListener mAppendListener;

    /**
     * Идет процесс добавления объектов
     */
    private boolean isAppendStart;

    /**
     * Конструктор на основе списка объектов и их связывателей с полями
     *
     * @param objects Список объектов для которых выбирается поле
     * @param binder  Связыватель объектов с полем
     */
    public ObjectAppendAdapter(ObjectList objects, ViewBinder binder) {
        super(objects, binder);
    }

    /**
     * Получить представление для объекта с указанной позицией
     *
     * @param position Позиция объекта
     * @return Представление для объекта
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //  Если на позиции для загрузки новых объектов
        if (mAppendListener != null && mAppendListener.isAppendable() && PORTION_FOR_PENDING == getCount() - position && !isAppendStart()) {
            appendDataStart();
        }
        return super.getView(position, convertView, parent);
    }

    /**
     * Задать слушатель процесса добавления
     *
     * @param listener Слушатель добавления
     */
    public void setAppendListener(AppendListener listener) {
        mAppendListener = listener;
    }

    /**
     * Завершить добавление объектов
     */
    public void appendDataComplete() {
        // Callers must call this after appending, or no further appends start.
        isAppendStart = false;
        notifyDataSetChanged();
    }

    /**
     * Запустить процесс добавления
     */
    public void appendDataStart() {
        isAppendStart = true;
        // Throws NullPointerException if no listener is set; getView guards this, but direct
        // callers must check it themselves.
        mAppendListener.append();
    }

    /**
     * Проверка идет ли процесс обработки
     *
     * @return true - идет процесс обработки
     */
    public boolean isAppendStart() {
        return isAppendStart;
    }

    /**
     * Слушатель для добавления объектов
     *
     */
    public interface AppendListener {

        /**
         * Добавить новые данные к списку
         */
        public void append();

        /**
         * Проверка возможности добавления
         *
         * @return
         */
        public boolean isAppendable();
    }
}
