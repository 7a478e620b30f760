/*
 * Builds Intents for sharing recipes, photos and the shopping list as plain text, for viewing an
 * image, and for emailing support. The text for each share comes from string resources filled with
 * the item's fields, and every text share goes through the three-argument createShareIntent. For
 * the shopping list the body is built line by line, ingredients first and then user-added items,
 * with each line's pattern chosen by the item's status.
 */
package ru.bribelia.eda.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.businesslayer.objects.IngredientInShoppingList;
import ru.bribelia.eda.businesslayer.objects.MeasureFlat;
import ru.bribelia.eda.businesslayer.objects.OtherInShoppingList;
import ru.bribelia.eda.businesslayer.objects.PhotoFlat;
import ru.bribelia.eda.businesslayer.objects.RecipeBase;

public class ShareHelper {
	public static final String TYPE_TEXT_COMMON = "text/plain";
	public static final String TYPE_IMAGE_COMMON = "image/*";
	
	
	/**
	 * Patterns for String.format with the value in place of %1$s; createSupportIntent uses
	 * PATTERN_MAIL_TO with the support address.
	 */
	public static final String PATTERN_PHONE = "tel:%1$s";
	public static final String PATTERN_MAIL_TO = "mailto:%1$s";
	public static final String PATTERN_LINK = "http://%1$s";
	public static final String PATTERN_ADDRESS = "geo:0,0?q=%1$s";
	
	public static final Intent createShareIntent(String type, String subject, String text){
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET lets the target activity be cleared from this task
		// when the task is reset from the launcher.
		return new Intent(Intent.ACTION_SEND)
			.setType(type)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, text);
	}
	
	public static final Intent createImageViewIntent(String uri) {
		return new Intent()
		.setAction(Intent.ACTION_VIEW)
		.addCategory(Intent.CATEGORY_DEFAULT)
		.setDataAndType(Uri.parse(uri), TYPE_IMAGE_COMMON);
	}
	
	public static final Intent createShareIntent(Context context, RecipeBase item){
		String subject = context.getString(R.string.text_share_recipe_subject_pattern, item.name);
		String text = context.getString(R.string.text_share_recipe_text_pattern, item.siteUrl);
		return createShareIntent(TYPE_TEXT_COMMON, subject, text);
	}
	
	public static final Intent createShareIntent(Context context, PhotoFlat photo, String name){
		String subject = context.getString(R.string.text_share_photo_subject_pattern, name);
		String text = context.getString(R.string.text_share_photo_text_pattern, photo.url, photo.authorName);
		return createShareIntent(TYPE_TEXT_COMMON, subject, text);
	}
	
	/**
	 * Both lists must be non-null, and each ingredient's measure must be a MeasureFlat and its
	 * ingredient an IngredientFlat, because of the casts below.
	 */
	public static final Intent createShareShoppingIntent(Context context, List<IngredientInShoppingList> listIngredient, List<OtherInShoppingList> listOther){
		String subject = context.getString(R.string.title_share_shopping_subject);
		StringBuilder builder = new StringBuilder();
		
		for (IngredientInShoppingList item: listIngredient){
			String quantity;
			
			if (item.measure.isDimentionless) {
				//remove quantity value at all and show only filled measure value
				quantity = ((MeasureFlat) item.measure).name;				
			}
			else {
				//check if integer or double and format it in different ways
				int quantityInt = (int) item.quantity;
				// A quantity with no fractional part takes the integer branch: 2.0 becomes 2 with
				// a form chosen from the three measure names, while 1.5 keeps its decimal value
				// and uses nameForHalf.
				if (item.quantity == quantityInt) {
					//integer
					String measure = StringHelper.formatRussianNumeral(quantityInt, ((MeasureFlat) item.measure).name,
							item.measure.nameForTwo, item.measure.nameForFive);
					quantity = context.getString(
							R.string.caption_share_shopping_ingredient_quantity_pattern, quantityInt, measure);

				} else {
					//double
					quantity = context.getString(
							R.string.caption_share_shopping_ingredient_quantity_pattern, item.quantity, item.measure.nameForHalf);
				}
			}
			
			String line;
			if (item.status){
				line = context.getString(R.string.text_share_shopping_ingredient_complete_pattern, ((IngredientFlat) item.ingredient).name, quantity);
			} else {
				line = context.getString(R.string.text_share_shopping_ingredient_incomplete_pattern, ((IngredientFlat) item.ingredient).name, quantity);
			}
			// No separator is added between lines, so any line break must come from the pattern
			// strings.
			builder.append(line);
		}
		
		for (OtherInShoppingList item: listOther){
			String line;
			if (item.status){
				line = context.getString(R.string.text_share_shopping_user_ingredient_complete_pattern, item.name);
			} else {
				line = context.getString(R.string.text_share_shopping_user_ingredient_incomplete_pattern, item.name);
			}
			builder.append(line);
		}
		
		String body = builder.toString();
		return createShareIntent(TYPE_TEXT_COMMON, subject, body);
	}
	
	public static Intent createSupportIntent(Context context) {
		Intent intent;
		// ACTION_SENDTO with a mailto URI limits the choice to apps that handle email; the body is
		// set to an empty string.
		intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(String.format(PATTERN_MAIL_TO, context.getString(R.string.config_support_email))));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.config_support_subject));
		intent.putExtra(Intent.EXTRA_TEXT, "");
		return intent;
	}

}
