/*
 * Represents one step with a description, priority and photo URL, loadable from a database cursor
 * or from JSON and stored through toContentValues. It also implements Parcelable so a step can be
 * passed between Android components, which ties writeToParcel and CREATOR to one shared field
 * order.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class StepBase extends ObjectBase implements Parcelable {
	private static final long serialVersionUID = 5523434501626115101L;
	/**
	 * Returned by getClassId and assigned to classId by the no-argument constructor.
	 */
	public static final int CLASS_ID = 2;

	/**
	 * Used by CREATOR to get an empty step before filling it from a parcel; sets classId to
	 * CLASS_ID.
	 */
	public StepBase() {
		classId = CLASS_ID;
	}

	public String description = "";
	public int priority;
	public String photoUrl = "";

	public StepBase(Cursor cursor) {
		super(cursor);
		
		CursorHandler ch = new CursorHandler(cursor);
		// The three fields are copied only when the handler reports data; otherwise the defaults
		// above remain.
		if (ch.existData){
			description = ch.getStringField("description");
			priority = ch.getIntField("priority");
			photoUrl = ch.getStringField("photoUrl");
		}
	}

	public StepBase(JSONObject step) throws JSONException {
		super(step);
		this.description = JsonHandler.getStringField(step, "description");
		this.priority = JsonHandler.getIntField(step, "priority");
		this.photoUrl = JsonHandler.getStringField(step, "photoUrl");
	}

	
	public int getClassId(){
		return CLASS_ID;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = super.toContentValues();
		
		cv.put("description", description);
		cv.put("priority", priority);
		cv.put("photoUrl", photoUrl);
		
		return cv;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The sequence is classId, id, name, description, priority, photoUrl; createFromParcel
		// reads exactly this order, so changing one side without the other shifts every later
		// value into the wrong field.
		dest.writeInt(classId);
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(priority);
		dest.writeString(photoUrl);
		
	}
	
	public static final Parcelable.Creator<StepBase> CREATOR = new Parcelable.Creator<StepBase>() {
		public StepBase createFromParcel(Parcel in) {
			StepBase stepBase = new StepBase();
			stepBase.classId = in.readInt();
			stepBase.id = in.readLong();
			stepBase.name = in.readString();
			stepBase.description = in.readString();
			stepBase.priority = in.readInt();
			stepBase.photoUrl = in.readString();
			
			return stepBase;
		}
		
		@Override
		public StepBase[] newArray(int size) {
			return new StepBase[size];
		}
		
	};
}
