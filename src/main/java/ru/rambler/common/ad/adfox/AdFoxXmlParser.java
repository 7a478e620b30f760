/*
 * Parses AdFox ad XML with SAX into an AdFoxData. parse first escapes bare ampersands, runs
 * Android's Xml.parse with a handler and then returns whatever the handler built.
 * BaseAdFoxXmlHandler gathers element text and, at each closing tag, hands the trimmed text to
 * processElement before clearing its buffer. AdFoxHandler matches element names without regard to
 * case and maps known ones to AdFoxData fields, numbered extra images to a SparseArray, and all
 * other names to a map.
 */
package ru.rambler.common.ad.adfox;

import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdFoxXmlParser {
	static final String TAG = "AdsXmlParser";
	static final boolean LOCAL_LOGV = false;

	public static AdFoxData parseAdsData(String xml) throws SAXException {
		// A new handler is built on each call because the handler keeps per-document state.
		return parse(xml, new AdFoxHandler());
	}

	public static abstract class BaseAdFoxXmlHandler<Result> extends
			DefaultHandler {
		protected static final String LOAD_CONTROL = "LoadControl";
		/**
		 * Text is cleared only at end tags, so text before a child element joins the child's
		 * value; for <a>x<b>y</b></a>, b gets "xy" and a gets "".
		 */
		protected StringBuilder builder = new StringBuilder();
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// SAX may split one text node across several calls, so the chunks are appended, not
			// assigned.
			builder.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			String value = builder.toString().trim();
			// Only a URISyntaxException is caught here; other runtime exceptions, such as
			// NumberFormatException from Integer.valueOf, end the parse and reach parse().
			try {
				processElement(uri, localName, qName, value);
			} catch (URISyntaxException e) {
				Log.d(TAG, "Ads XML contains malformed url:" + value, e);
			}
			builder.setLength(0);
		}

		protected abstract void processElement(String uri, String localName,
				String qName, String value) throws URISyntaxException;
		
		public abstract Result getData();
	}

	private static class AdFoxHandler extends BaseAdFoxXmlHandler<AdFoxData> {
		private static final String ANIMATED_IMAGE = "AdImage";
		private static final String TEXT_COLOR = "TextColor";
		private static final String BKG_COLOR = "BackgroundColor";
		private static final String TIMER_TEXT = "TimerText";
		private static final String TIMEOUT = "TimeOut";
		private static final String EXPAND_CONTROL = "ExpandControl";
		private static final String CLOSE_CONTROL = "CloseControl";
		private static final String CLICK_URL = "AdClickURL";
		private static final String EXP_STAT_IMAGE = "ExpandedAdImageStatic";
		private static final String EXP_ANIM_IMAGE = "ExpandedAdImage";
		private static final String EXP_FLASH = "ExpandedAdFlash";
		private static final String STATIC_IMAGE = "AdImageStatic";
		private static final String FLASH = "AdFlash";
		private static final String NO_BANNER = "nobanner";
		private static final String ROOT = "root";
		private static final String HTML = "HTMLResource";
		private static final String LIST_OFFSET = "ListOffset";
        private static final String LIST_REPEAT_INTERVAL = "ListRepeatInterval";

        private static final String FSBANNER_WIDTH = "FSBannerWidth";
        private static final String FSBANNER_HEIGHT = "FSBannerHeight";
        private static final String EXTRA_STATIC_IMAGE = "AdImageStaticExtra";

		private AdFoxData data;

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// A fresh AdFoxData per document; if Xml.parse fails before this runs, getData returns
			// null and parse throws.
			data = new AdFoxData();
		}

		@Override
		public AdFoxData getData() {
			return data;
		}
		
		@Override
		protected void processElement(String uri, String localName,
				String qName, String value) throws URISyntaxException {
			// Undoes the ampersand escaping added by prepareToParse, in case the parser left it;
			// e.g. "a=1&amp;b=2" becomes "a=1&b=2".
			value = value.replace("&amp;", "&");
            // Elements with no text are skipped, so <nobanner/> leaves the flag unset while
            // <nobanner>1</nobanner> sets it.
            if(value.length() < 1 || localName.equalsIgnoreCase(ROOT))
                return;
			if (localName.equalsIgnoreCase(NO_BANNER)) {
				data.setNoBanner(true);
			} else if (localName.equalsIgnoreCase(FLASH)) {
				data.setFlashBannerUrl(value);
			} else if (localName.equalsIgnoreCase(ANIMATED_IMAGE)) {
				data.setAnimatedBannerUrl(value);
			} else if (localName.equalsIgnoreCase(STATIC_IMAGE)) {
				data.setStaticBannerUrl(value);
			} else if (localName.equalsIgnoreCase(EXP_FLASH)) {
				data.setExpFlashBannerUrl(value);
			} else if (localName.equalsIgnoreCase(EXP_ANIM_IMAGE)) {
				data.setExpAnimatedBannerUrl(value);
			} else if (localName.equalsIgnoreCase(EXP_STAT_IMAGE)) {
				data.setExpStaticBannerUrl(value);
			} else if (localName.equalsIgnoreCase(CLICK_URL)) {
				data.setClickUrl(value);
			} else if (localName.equalsIgnoreCase(LOAD_CONTROL)) {
				data.setLoadControlUrl(value);
			} else if (localName.equalsIgnoreCase(EXPAND_CONTROL)) {
				data.setExpandControlUrl(value);
			} else if (localName.equalsIgnoreCase(CLOSE_CONTROL)) {
				data.setCloseControlUrl(value);
			} else if (localName.equalsIgnoreCase(TIMEOUT)) {
				data.setTimeout(value);
			} else if (localName.equalsIgnoreCase(TIMER_TEXT)) {
				data.setTimerText(value);
			} else if (localName.equalsIgnoreCase(BKG_COLOR)) {
				data.setBkgColor(value);
			} else if (localName.equalsIgnoreCase(TEXT_COLOR)) {
				data.setTextColor(value);
			} else if (localName.equalsIgnoreCase(HTML)) {
				data.setHtmlResource(value);
			} else if (localName.equalsIgnoreCase(FSBANNER_WIDTH)) {
				// Non-numeric text throws NumberFormatException, which is not caught here and
				// stops the parse.
				data.setFSBannerWidth(Integer.valueOf(value));
			} else if (localName.equalsIgnoreCase(FSBANNER_HEIGHT)) {
				data.setFSBannerHeight(Integer.valueOf(value));
			} else if (localName.equalsIgnoreCase(LIST_OFFSET)) {
				data.listOffset = Integer.valueOf(value);
			} else if (localName.equalsIgnoreCase(LIST_REPEAT_INTERVAL)) {
				data.listRepeatInterval = Integer.valueOf(value);
			} else if (localName.startsWith(EXTRA_STATIC_IMAGE) && processExtraStaticImage(localName, data.extraStaticImages, value)) {
				// stop processing value
			} else {
				// The map is created only when an unknown element appears, so it stays null
				// otherwise, and a repeated name keeps its last value.
				if (data.extraParameters == null) data.extraParameters = new HashMap<String, String>();
				data.extraParameters.put(localName, value);
			}
		}

		private boolean processExtraStaticImage(String localName, SparseArray<URI> extraStaticImages, String value) {
			int key;
			try {
				// A bare "AdImageStaticExtra" gives an empty suffix, which fails to parse. A
				// negative suffix such as "-1" parses and becomes that key.
				key = Integer.parseInt(localName.substring(EXTRA_STATIC_IMAGE.length()));
			} catch (NumberFormatException e) {
				Log.d(TAG, "Ads XML contains invalid " + EXTRA_STATIC_IMAGE + " parameter: " + localName, e);
				return false; 
			}
			if (value != null && value.length() > 0) {
				try {
					extraStaticImages.put(key, new URI(value));
				} catch (URISyntaxException e) {
					Log.d(TAG, "Ads XML contains invalid value for parameter: " + localName + " value: " + value, e);
				}
			}
			// Returns true whenever the suffix is numeric, even if the URI was invalid and
			// dropped, so that element never reaches extraParameters.
			return true;
		}
	}

	public static <Result> Result parse(String xml,
			BaseAdFoxXmlHandler<Result> handler) throws SAXException {
		SAXException preparingException = null;
		xml = prepareToParse(xml);
		try {
			// Any exception from the parse or the handler is wrapped, since Exception is caught
			// here.
			Xml.parse(xml, handler);
		} catch (Exception e) {
			preparingException = new SAXException(
					"Error parsing AdFox XML.", e);
		}
		Result data = handler.getData();
		// The error is thrown only if no data was built. Once startDocument has run, a failure
		// part-way returns the partly filled data and drops the error.
		if (data == null && preparingException != null) {
			throw preparingException;
		}
		return data;
	}

	// Escapes bare ampersands that do not start a numeric character reference
	private static String prepareToParse(String xml) {
		StringBuilder replacer = new StringBuilder();
		char s1, s2;
		for (int i = 0; i < xml.length(); i++) {
			s1 = xml.charAt(i);
			// 0 marks the end of input, so a trailing '&' is escaped too.
			s2 = (i + 1) != xml.length() ? xml.charAt(i + 1) : 0;
			// Named entities such as &lt; are also escaped into &amp;lt;, so they arrive as
			// literal text; only numeric references survive.
			if (s1 == '&' && s2 != '#') {
				// For example, "a&b" becomes "a&amp;b", while "&#38;" is copied unchanged.
				replacer.append("&amp;");
			} else {
				replacer.append(s1);
			}
		}
		return replacer.toString();
	}

}
