package ru.bribelia.android.global.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SpinnerAdapter;

import java.util.Locale;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;

/**
 * Адаптер для работы с полями и объектами
 *
 */
public class ObjectListAdapter<T extends ObjectBase> extends BaseAdapter implements Filterable, SpinnerAdapter {

    /**
     * Объекты для которых выбирается поле
     */
    protected ObjectList<? extends ObjectBase> mObjects = null;

    /**
     * Отфильтрованные объекты
     */
    protected ObjectList<? extends ObjectBase> mFilteredObjects = null;

    /**
     * Связыватель данных с полем
     */
    protected ViewBinder mBinder = null;

    /**
     * Фильтр для объектов
     */
    protected Filter mFilter = null;

    /**
     * Конструктор на основе списка объектов и их связывателей с полями
     *
     * @param objects Список объектов для которых выбирается поле
     * @param binder  Связыватель объектов с полем
     */
    public ObjectListAdapter(ObjectList<? extends ObjectBase> objects,
                             ViewBinder binder) {
        mObjects = objects;
        // Filtered and source fields point to one list until a non-empty filter produces a
        // separate one.
        mFilteredObjects = objects;
        mBinder = binder;
    }

    /**
     * Получить размер списка на основе фильтра
     *
     * @return Размер списка
     */
    public int getCount() {
        return mFilteredObjects.size();
    }

    /**
     * Получить элемент списка на основе фильтра
     *
     * @param position Позиция
     * @return Элемент списка
     */
    public ObjectBase getItem(int position) {
        return mFilteredObjects.get(position);
    }

    /**
     * Получить id объекта
     *
     * @param position Позиция объекта
     * @return id объекта
     */
    public long getItemId(int position) {
        // Ids come from the object's own id field, so hasStableIds holds only if those ids are
        // unique and fixed.
        return mFilteredObjects.get(position).id;
    }

    /**
     * Проверка списка на пустоту
     *
     * @return true если список пуст
     */
    public boolean isEmpty() {
        return mFilteredObjects.isEmpty();
    }

    /**
     * Получить количество полей связывателей адаптера
     *
     * @return Количество полей
     */
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Получить тип поля
     *
     * @param position Позиция элемента
     * @return Тип поля
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Получить представление для объекта с указанной позицией
     *
     * @param position Позиция объекта
     * @return Представление для объекта
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = mBinder.createView(parent);
        }
        // The binder must reset the whole recycled view, since createView is skipped when
        // convertView is given.
        mBinder.fillView(parent, view, mFilteredObjects.get(position));
        return view;
    }

    /**
     * Методы для работы со связыванием поля
     */
    public void setViewBinder(ViewBinder vb) {
        mBinder = vb;
    }

    /**
     * Получить связыватель данных с полем
     * @return связыватель
     */
    public ViewBinder getViewBinder() {
        return mBinder;
    }

    /**
     * Получить позицию объекта по id
     *
     * @param id Id объекта
     * @return Позиция объекта
     */
    public int getItemPositionById(long id) {
        int i;
        // Searches the unfiltered list, so the returned index may not match adapter positions
        // while a filter is active. Returns -1 when not found.
        for (i = 0; i < mObjects.size(); i++) {
            if (mObjects.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Внутренний класс для связывания объекта с элементом интерфейса
     *
     */
    public interface ViewBinder extends FilterabableListAdapter.ViewBinder<ObjectBase> {
    }

    /**
     * Событие завершения фильтра
     */
    protected void filterComplete() {
        // Default implementation do nothing
    }

    /**
     * Получить фильтр для списка объектов
     *
     * @return Созданный фильтр
     */
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ObjectFilter();
        }
        return mFilter;
    }

    /**
     * Внутренний класс фильтра
     */
    private class ObjectFilter extends Filter {

        /**
         * Применение фильтра к списку объектов
         *
         * @param constraint Применяемый фильтр
         * @return Результат фильтра
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint is left as is and clears the filter below.
            if (constraint != null) {
                constraint = constraint.toString().toLowerCase(Locale.getDefault());
            }
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.toString().length() > 0) {
                ObjectList<ObjectBase> filteredList = new ObjectList<ObjectBase>();
                int l = mObjects.size();
                for (int i = 0; i < l; i++) {
                    ObjectBase m = mObjects.get(i);
                    // Case-insensitive substring match on name using the default locale; an item
                    // with a null name throws.
                    if (m.name.toLowerCase(Locale.getDefault()).contains(constraint)) {
                        filteredList.add(m);
                    }
                }
                result.count = filteredList.size();
                result.values = filteredList;
            } else {
                // Clearing the filter restores the original list object, not a copy.
                synchronized (this) {
                    result.values = mObjects;
                    result.count = mObjects.size();
                }
            }
            return result;
        }

        /**
         * Публикация результата фильтра
         *
         * @param constraint Примененный фильтр
         * @param results    Результат фильтра
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // noinspection unchecked
            mFilteredObjects = (ObjectList<ObjectBase>) results.values;
            // Runs on the UI thread after the background filtering finishes.
            notifyDataSetChanged();
            filterComplete();
        }
    }
}
