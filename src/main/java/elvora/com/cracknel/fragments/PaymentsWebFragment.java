package elvora.com.cracknel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import elvora.com.cracknel.models.OffersModel;

/** A provider's payment page in a WebView; the title becomes the screen title. */
public class PaymentsWebFragment extends Fragment {
    private static final String KEY_URL = "KEY_URL";

    /** The offer is the one being paid; the page itself knows it from the URL. */
    public static PaymentsWebFragment newInstance(String url, String title, OffersModel offersModel) {
        PaymentsWebFragment fragment = new PaymentsWebFragment();
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        args.putString("TITLE_KEY", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Links and redirects of the payment stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(KEY_URL));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(getArguments().getString("TITLE_KEY"));
    }
}
