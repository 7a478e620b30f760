/*
 * Shows one web page whose address comes from the EXTRA_URL argument, and keeps any link the user
 * follows inside the same WebView. onAttachLayout inflates the layout and installs the
 * WebViewClient; refreshData then loads the address, or shows the no-data stub when the WebView or
 * the address is missing.
 */
package ru.bribelia.eda.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.eda.R;

public class SpecialSectionFragment extends EdaFragment<ObjectBase> {

    /**
     * Тэг фрагмента
     */
    public static final String TAG = "fragment.SpecialSectionFragment";

    /**
     * строка адреса, который необходимо загрузить в WebView
     */
    public static final String EXTRA_URL = "SpecialSectionFragment.EXTRA_URL";

    /**
     * Адрес для загрузки
     */
    private String url;

    /**
     * WebView
     */
    private WebView webView;

    public static SpecialSectionFragment newInstance(Bundle extras) {
        final SpecialSectionFragment fragment = new SpecialSectionFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle extras, boolean isFromSavedState) {
        super.initializeFieldsAndData(extras, isFromSavedState);

        setHasOptionsMenu(true);

        // Null arguments and a missing EXTRA_URL both leave url null, which makes refreshData show
        // the no-data stub.
        url = extras != null ? extras.getString(EXTRA_URL) : null;
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onAttachLayout(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onAttachLayout(inflater, parent, savedInstanceState);

        // на данный экрана есть веб вью
        final View layout = inflater.inflate(R.layout.layout_special_section, parent, true);

        webView = (WebView) layout.findViewById(R.id.web_view);
        // The view is found by id and may be absent; refreshData then falls back to the stub.
        if (webView != null) {
            // блокируем открываение страниц из WebView внешним браузером
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String linkUrl) {
                    // загрузка в текущем WebView
                    view.loadUrl(linkUrl);

                    // Returning true marks the link as handled by this client, so only the loadUrl
                    // call above takes effect.
                    return true;
                }
            });
        }
    }

    @Override
    public void refreshData() {

        if (webView != null && url != null) {
            // при запуске загружаем адрес
            webView.loadUrl(url);

            // loadUrl only starts the load, so the first-start state completes before the page has
            // finished loading.
            firstStartLoadComplete();
        } else {
            setNoDataStub();
        }

    }

}
