package ru.bribelia.android.global.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Адаптер для выпадающего списка
 *
 */
@SuppressWarnings("unchecked")
public class FilterabableListAdapter<T> extends BaseAdapter implements Filterable, SpinnerAdapter {
    protected List<T> mObjects = null;
    protected List<T> mFilteredObjects = null;

    protected ViewBinder<T> mBinder = null;

    protected Filter mFilter = null;


    public FilterabableListAdapter(List<T> objects,
                                   ViewBinder<T> binder) {
        mObjects = objects;
        // Both fields share the same list until a non-empty filter runs, so changes to the source
        // list show through unfiltered.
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
    public T getItem(int position) {
        return mFilteredObjects.get(position);
    }

    /**
     * Методы для работы со списком выбора
     */
    public long getItemId(int position) {
        // Every item reports the same id -1, even though hasStableIds claims stable ids.
        return -1;
    }

    public boolean isEmpty() {
        return mFilteredObjects.isEmpty();
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Получить представление элемента
     *
     * @param position    Позиция элемента
     * @param convertView Параметры представления
     * @param parent      Список к которому относится элемент
     * @return Созданное поле
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            // A recycled view is reused as is and createView is skipped; fillView must reset every
            // field it sets, or stale data from another item remains.
            view = mBinder.createView(parent);
        }
        mBinder.fillView(parent, view, mFilteredObjects.get(position));
        return view;
    }

    /**
     * Методы для работы со связыванием поля
     */
    public void setViewBinder(ViewBinder<T> vb) {
        mBinder = vb;
    }

    public ViewBinder<T> getViewBinder() {
        return mBinder;
    }

    /**
     * Внутренний класс для связывания объекта с элементом интерфейса
     *
     */
    public interface ViewBinder<T> {

        /**
         * Наложение объекта на элемент интерфейса
         *
         * @param parent Список к которому относится элемент
         * @param view   Поле к которому привязывается объект
         * @param object Объект привязываемый к полю
         */
        void fillView(ViewGroup parent, View view, T object);

        /**
         * Создать поле для адаптера
         *
         * @param parent Список к которому относится поле
         * @return Созданное поле
         */
        View createView(ViewGroup parent);
    }

    /**
     * Проверка фильтра
     *
     * @param object     Объект, для которого проверяется фильтр
     * @param constraint Фильтр применяемый к объекту
     * @return true если фильтр подходит
     */
    protected boolean checkConstraint(T object, CharSequence constraint) {
        // The default accepts everything, so a non-empty filter returns the whole list as a new
        // copy until a subclass overrides this.
        return true;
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
            // Runs on the filter's background thread. A null constraint is kept as null and
            // restores the original list below.
            constraint = constraint == null ? null : constraint.toString().toLowerCase(Locale.getDefault());
            FilterResults result = new FilterResults();
            // An empty constraint restores the original list object itself, not a copy.
            if (constraint != null && constraint.toString().length() > 0) {
                List<T> filteredList = new ArrayList<T>();
                // Reads mObjects without synchronization while the UI thread may change it.
                int l = mObjects.size();
                for (int i = 0; i < l; i++) {
                    T item = mObjects.get(i);
                    if (checkConstraint(item, constraint)) {
                        filteredList.add(item);
                    }
                }
                result.count = filteredList.size();
                result.values = filteredList;
            } else {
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
            // Runs on the UI thread; the list is swapped and views are refreshed before subclasses
            // get filterComplete.
            mFilteredObjects = (List<T>) results.values;
            notifyDataSetChanged();
            filterComplete();
        }
    }
}
