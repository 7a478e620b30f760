/*
 * Parses a SAX stream of ad XML into an AdData whose extra field is this parser's item list, wired
 * up at construction. An Item start opens a new ItemData, its child elements fill fields, and the
 * Item end appends it. LoadControl sets the reload URI, and MenuItemN elements outside items map
 * an item Number to the index N. getData must be called after parsing, since that is when each
 * item's menuIndex is filled from that map.
 */
package ru.rambler.common.ad.otherapps;

import android.util.Log;
import android.util.SparseArray;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.adfox.AdFoxXmlParser;

public class XmlParser extends AdFoxXmlParser.BaseAdFoxXmlHandler<AdData> {
	
    private static final String Item = "Item";
    private static final String IsHeader = "IsHeader";
    private static final String AppId = "AppId";
    private static final String Number = "Number";
    private static final String Name = "Name";
    private static final String Image = "Image";
    private static final String Link = "Link";
    private static final String Description = "Description";
    private static final String MenuItem = "MenuItem";

    /**
     * Shared with adData.extra, so parsed items appear in the AdData directly.
     */
    private final List<ItemData> list = new ArrayList<ItemData>();
    
    /**
     * Keys are item Number values; values are the N suffix of MenuItemN tags.
     */
    private SparseArray<Integer> menuNumbers = new SparseArray<Integer>();
    
    private final AdData adData;
    
	public XmlParser(AdData destination) {
		adData = destination;
		adData.extra = list;
	}
	
	private static final String TAG="XmlParser";
	private ItemData currentItem;
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
		super.startElement(namespaceURI, localName, qName, attrs);
		if(Item.equalsIgnoreCase(localName)) {
			currentItem = new ItemData();
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);
	}

	@Override
	public AdData getData() {
		if (menuNumbers != null) {
			for(ItemData item : list) {
				// SparseArray.get yields null for numbers with no MenuItem entry. Example:
				// <MenuItem3>7</MenuItem3> plus an item with Number 7 gives that item menuIndex 3.
				item.menuIndex = menuNumbers.get(item.number);
			}
		}
		return adData;
	}

	@Override
	protected void processElement(String namespaceURI, String localName, String qName, String characters) throws URISyntaxException {
		// Checked first, so LoadControl is read both inside and outside an Item.
		if(localName.equalsIgnoreCase("LoadControl")) {
			adData.loadControlUri = readURI("LoadControl", characters);
		} else if (currentItem!=null) {
			// Only a closing Item appends, so an unclosed item is never added.
			if(Item.equalsIgnoreCase(localName)) {
				list.add(currentItem);
				currentItem = null;
			} else if(IsHeader.equalsIgnoreCase(localName)) {
				// Case-insensitive "true" marks a header (type 1); anything else, including null,
				// gives 0.
				currentItem.type = characters!=null && "TRUE".equals(characters.toUpperCase()) ? 1 : 0;
			} else if(AppId.equalsIgnoreCase(localName)) {
				currentItem.appId = characters;
			} else if(Number.equalsIgnoreCase(localName)) {
				currentItem.number = getInt(Number, characters);
			} else if(Name.equalsIgnoreCase(localName)) {
				currentItem.name = characters;
			} else if(Image.equalsIgnoreCase(localName)) {
				currentItem.imageURI = readURI("Image", characters);
			} else if(Link.equalsIgnoreCase(localName)) {
				currentItem.clickURI = characters;
			} else if(Description.equalsIgnoreCase(localName)) {
				currentItem.description = characters;
			}
		} else if (localName.startsWith(MenuItem)) {
			processMenuItem(localName, characters);
		}
	}

	/**
	 * A non-numeric suffix or value is logged and returns false; an empty or null value is skipped
	 * and returns true. A later entry for the same number overwrites the earlier index.
	 */
	private boolean processMenuItem(String localName, String characters) {
		int localMenuIndex;
		Integer menuNumber = null;
		try {
			localMenuIndex = Integer.parseInt(localName.substring(MenuItem.length()));
			if(characters != null && characters.length()!=0) {
				menuNumber = Integer.parseInt(characters);
			}
			if(menuNumber==null) return true;

			if(menuNumbers == null) {
				menuNumbers = new SparseArray<Integer>();
			}
			menuNumbers.put(menuNumber, localMenuIndex);
		} catch (NumberFormatException e) {
			Log.d(TAG, "Ads XML contains invalid MenuItem parameter: "+localName, e);
			return false;
		}
		return true;
	}

	/**
	 * Any failure, including null input, is logged and yields 0.
	 */
	private int getInt(String name, String characters) {
		try {
			return Integer.parseInt(characters);
		} catch(Throwable e) {
			android.util.Log.e(TAG, "Unable to read Integer from field "+name, e);
		}
		return 0;
	}
	
	/**
	 * Returns null when the value is not a valid URI, so callers get null rather than an
	 * exception.
	 */
	private static URI readURI(String name, String value) {
		URI uri = null;
		try {
			uri = URI.create(value);
		} catch (Throwable e) {
			android.util.Log.e(TAG, "Unable to read URI from field "+name, e);
		}
		return uri;
	}

}
