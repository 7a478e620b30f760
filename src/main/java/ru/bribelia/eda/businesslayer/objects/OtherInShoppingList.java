/*
 * Represents a free-form shopping-list entry with a checked status. It is created either directly
 * from an id and name or from a cursor row, and it is saved by adding a "status" column to the
 * base values.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;

public class OtherInShoppingList extends ObjectBase {

    private static final long serialVersionUID = -8167161091043895277L;
    public boolean status;

    /**
     * Leaves status false, so a newly created entry starts unchecked.
     */
    public OtherInShoppingList(long id, String name) {
        super();
        this.id = id;
        this.name = name;
    }

    public OtherInShoppingList(final Cursor cursor) {
        super(cursor);
        CursorHandler ch = new CursorHandler(cursor);
        if (ch.existData) {
            status = ch.getBooleanField("status");
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = super.toContentValues();
        contentValues.put("status", status);

        return contentValues;
    }
}
