package ru.bribelia.eda.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public class AdsHelper {

	private static final String KEYWORDS_DEFAULT = "rubric=eda_recipies AND object=listing";
	private static final String KEYWORDS_WITH_ADVERTISING_ID_FORMAT = "rubric=eda_recipies AND object=listing AND adv_id=gaid_%s";

	/**
	 * Drops earlier "&puid13=" and "&puid42=" parameters, then appends the screen width in pixels and
	 * the package name, e.g. "...&puid13=1080&puid42=" plus the package name.
	 */
	public static String appendTargetParameters(String url, Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		String packageName = ctx.getPackageName();
		
		//Убираем ранее вставленные данные, если они там были
		url = url.replaceAll("&puid13=[^&]*", "");
		url = url.replaceAll("&puid42=[^&]*", "");
		
		url = url + "&puid13=" + width + "&puid42=" + packageName;
		return url;
	}

	/**
	 * A null or empty advertising id falls back to the keywords without adv_id; otherwise the id
	 * is appended with a "gaid_" prefix.
	 */
	public static String getKeywords() {
		String advertisingId = GoogleAdvertisingIdProvider.getInstance().getAdvertisingId();
		if (TextUtils.isEmpty(advertisingId)) {
			return KEYWORDS_DEFAULT;
		}
		else
			return String.format(KEYWORDS_WITH_ADVERTISING_ID_FORMAT, advertisingId);
	}
}
