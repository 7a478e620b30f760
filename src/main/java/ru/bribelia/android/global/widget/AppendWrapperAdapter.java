package ru.bribelia.android.global.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Обертка адаптера, запускающая добавление новых данных при прокрутке к концу списка
 */
public class AppendWrapperAdapter extends BaseAdapter implements WrapperListAdapter {

    /**
     * Константа на размер элемента для загрузки новых данных
     */
    public static final int PORTION_FOR_PENDING = 6;

    /**
     * Оборачиваемый адаптер
     */
    private final ListAdapter mAdapter;

    /**
     * Слушатель добавления объектов
     */
    private AppendListener mAppendListener;

    /**
     * Идет процесс добавления объектов
     */
    private boolean isAppendStart;

    /**
     * Конструктор на основе оборачиваемого адаптера
     *
     * @param adapter Оборачиваемый адаптер
     */
    public AppendWrapperAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // Changes of the wrapped adapter are passed on to the list that observes this wrapper.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                AppendWrapperAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                AppendWrapperAdapter.super.notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public int getCount() {
        // No extra footer row: counts and positions match the wrapped adapter one to one.
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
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
        if (mAppendListener != null && !isAppendStart && mAppendListener.isAppendable() && getCount() - position <= PORTION_FOR_PENDING) {
            // Starts loading when a row among the last 6 is drawn, e.g. row 94 of 100;
            // isAppendStart stops later rows from starting another load until appendDataComplete.
            appendDataStart();
        }
        return mAdapter.getView(position, convertView, parent);
    }

    /**
     * Задать слушатель процесса добавления
     *
     * @param listener Слушатель добавления
     */
    public void setAppendListener(AppendListener listener) {
        // A null listener turns off loading from getView, but appendDataStart still needs one.
        mAppendListener = listener;
    }

    /**
     * Завершить добавление объектов
     */
    public void appendDataComplete() {
        isAppendStart = false;
        // The flag is cleared before notifying, so rows redrawn by the notification can start the
        // next load if they are near the end.
        notifyDataSetChanged();
    }

    /**
     * Запустить процесс добавления
     */
    public void appendDataStart() {
        // No early return while a start is pending: retries and filter changes call this directly,
        // and a failed load never completes.
        isAppendStart = true;
        // A listener must be set before this is called; unlike getView, this method does not check
        // for one.
        mAppendListener.append();
    }

    /**
     * Слушатель для добавления объектов
     */
    public interface AppendListener {

        /**
         * Проверка возможности добавления
         */
        public boolean isAppendable();

        /**
         * Добавить новые данные к списку
         */
        public void append();
    }
}
