/*
 * Shows an OAuth authorization page in a WebView inside a dialog, watches each navigation for one
 * that starts with the callback URL, and reports the named parameter from that URL's query or
 * fragment to a Listener. One of the setArguments overloads must run before onCreateDialog,
 * because createWebView loads the URL as soon as the dialog is built. While a page loads, the
 * content area holds a progress bar, and the WebView replaces it when the page finishes. The inner
 * listener forwards a single outcome to the caller's listener and then drops it, so the onCancel
 * that onDismiss sends after a success or error reaches nobody.
 */
package com.solberen.oauth.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

public class OAuthDialogFragment extends DialogFragment {

	public static final String TAG = OAuthDialogFragment.class.getSimpleName();

	private static final int TITLE_PADDING = 2;
	private static final int TITLE_MARGIN = 4;
	/**
	 * The width and height constants are in dp and are subtracted from the screen size in
	 * getDialogSize; the 0.5 rounds the scaled value to the nearest pixel.
	 */
	private static final float DIALOG_PADDING = 0.5f;
	private static final float DIALOG_WIDTH = 40f;
	private static final float DIALOG_HEIGHT = 60f;

	public static final int DEFAULT_TITLE_TEXT_COLOR = Color.WHITE;
	public static final int DEFAULT_TITLE_BACKGROUND_COLOR = Color.BLUE;

	/**
	 * Holds the caller's callback, and is set back to null after the first outcome is delivered.
	 */
	private Listener _listener;
	private String url;
	private EditText focusHack;
	private String callbackUrl;
	private String authCodeParameterName;

	private int titleTextColor;
	private int titleBackgroundColor;

	private CustomWebView webView;
	private ProgressBar progressBar;
	private TextView titleTv;
	private LinearLayout content;

	/**
	 * Forwards each outcome only while _listener is set and clears it afterwards, so at most one
	 * of onSuccess, onError or onCancel reaches the caller for each listener that is set.
	 */
	private final Listener listener = new Listener() {

		public void onSuccess(String accessToken) {

			if (_listener != null) {
				Log.d(TAG, "Listener.onSuccess()");
				_listener.onSuccess(accessToken);
				_listener = null;
			}
		}

		public void onError(Exception error) {

			if (_listener != null) {
				Log.d(TAG, "Listener.onError() : " + error);
				_listener.onError(error);
				_listener = null;
			}
		}

		public void onCancel() {

			if (_listener != null) {
				Log.d(TAG, "Listener.onCancel()");
				_listener.onCancel();
				_listener = null;
			}
		}
	};

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// These keys match the ones setArguments(Bundle) reads; the Listener is not saved, so a
		// restored fragment needs setListener before it can report anything.
		outState.putString("url", url);
		outState.putString("callbackUrl", callbackUrl);
		outState.putString("authCodeParameterName", authCodeParameterName);
		outState.putInt("titleBackgroundColor", titleBackgroundColor);
		outState.putInt("titleTextColor", titleTextColor);

	}

	@Override
	public void setArguments(Bundle bundle) {
		Log.d(TAG, "setArguments(Bundle)");
		url = bundle.getString("url");
		callbackUrl = bundle.getString("callbackUrl");
		authCodeParameterName = bundle.getString("authCodeParameterName");
		titleBackgroundColor = bundle.getInt("titleBackgroundColor");
		titleTextColor = bundle.getInt("titleTextColor");
	}

	public void setArguments(final String url, final String callbackUrl,
							 final String authCodeParameterName, final Listener listener) {
		Log.d(TAG, "setArguments(Basic)");
		this.url = url;
		this.callbackUrl = callbackUrl;
		this._listener = listener;
		this.authCodeParameterName = authCodeParameterName;

		// Without colors from the caller, the title bar shows white text on blue.
		this.titleBackgroundColor = DEFAULT_TITLE_BACKGROUND_COLOR;
		this.titleTextColor = DEFAULT_TITLE_TEXT_COLOR;

	}

	public void setArguments(final String url, final String callbackUrl,
							 final String authCodeParameterName, final int titleBackgroundColor,
							 final int titleTextColor, final Listener listener) {
		Log.d(TAG, "setArguments(Themed)");
		this.url = url;
		this.callbackUrl = callbackUrl;
		this._listener = listener;
		this.authCodeParameterName = authCodeParameterName;
		this.titleBackgroundColor = titleBackgroundColor;
		this.titleTextColor = titleTextColor;
	}

	public void setListener(Listener listener) {
		// Replaces the callback, which also re-arms delivery after an earlier outcome cleared it.
		this._listener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Keeps the fragment, and with it _listener and the WebView fields, across configuration
		// changes. A fragment the framework restores after its process ended reads its keys back.
		this.setRetainInstance(true);
		if (savedInstanceState != null) setArguments(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "onCreateDialog");
		// The dialog from super is discarded, and an AlertDialog with its own layout is built
		// instead.
		super.onCreateDialog(savedInstanceState);

		if (this.listener == null) {
			Log.e(TAG, "Listener is null.");
		}

		this.progressBar = new ProgressBar(this.getActivity(), null, android.R.attr.progressBarStyleLarge);
		this.progressBar.setIndeterminate(true);

		LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpProgress.gravity = Gravity.CENTER;
		this.progressBar.setLayoutParams(lpProgress);
		this.progressBar.setVisibility(View.VISIBLE);

		// Hidden focusable EditText
		this.focusHack = new EditText(this.getActivity());
		this.focusHack.setVisibility(View.GONE);

		LinearLayout.LayoutParams lpFocus = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.focusHack.setLayoutParams(lpFocus);
		this.focusHack.setFocusable(true);

		RelativeLayout borderLayout = new RelativeLayout(this.getActivity());

		this.content = new LinearLayout(this.getActivity());
		this.content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpContent = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		lpContent.gravity = Gravity.CENTER;

		// Stacks the title, the hidden EditText, and the content area, which holds either the
		// progress bar or the WebView.
		LinearLayout dialogLayout = new LinearLayout(this.getActivity());
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.addView(this.createTitleTv());
		dialogLayout.addView(this.focusHack);
		dialogLayout.addView(this.content, lpContent);
		// Only creates the WebView and starts loading; the page callbacks are what place it into
		// content.
		this.createWebView();
		LinearLayout.LayoutParams lpDialog = getDialogSize();
		borderLayout.addView(dialogLayout, lpDialog);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setView(borderLayout);

		Dialog dialog = builder.create();
		// This is requested before the dialog is ever shown, which Window requires.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d(TAG, "onDismiss");
		super.onDismiss(dialog);

		// Nulling webView makes a late hideProgressBar return instead of adding a destroyed view.
		if (this.webView != null) {
			try {
				this.webView.stopLoading();
				this.webView.destroy();
			} catch (Exception e) {
				Log.e(TAG, "Exception while stopping web view.", e);
			}

			this.webView = null;
		}

		// Runs on every dismissal, but it only reaches the caller when no success or error was
		// delivered first, for example when the user closes the dialog.
		this.listener.onCancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d(TAG, "onCancel");
		super.onCancel(dialog);
	}

	@Override
	public void onDestroyView() {

		// With a retained instance, clearing the dismiss message keeps the dialog teardown during
		// a rotation from reaching onDismiss, which would destroy the WebView and report a cancel.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	private LinearLayout.LayoutParams getDialogSize() {
		Display display = this.getActivity().getWindow().getWindowManager()
				.getDefaultDisplay();
		float scale = this.getActivity().getResources().getDisplayMetrics().density;
		Point point = new Point();
		display.getSize(point);
		// For a 1080x1920 screen at density 3, the width is 1080 - (int)(120.5) = 960 and the
		// height is 1920 - (int)(180.5) = 1740.
		int width = point.x - (int) (DIALOG_WIDTH * scale + DIALOG_PADDING);
		int height = point.y - (int) (DIALOG_HEIGHT * scale + DIALOG_PADDING);
		return new LinearLayout.LayoutParams(width, height);
	}

	private void showProgressBar() {

		// The guard returns early when a page event arrives before onCreateDialog has built the
		// views.
		if (this.progressBar == null || this.content == null) {
			return;
		}

		this.content.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		this.content.addView(this.progressBar, lp);
	}

	private void hideProgressBar() {

		// After onDismiss, webView is null, so a late page-finished event leaves the layout alone.
		if (this.webView == null || this.content == null) {
			return;
		}

		this.content.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.TOP;
		// Gives the page focus so its input fields can take typing.
		this.webView.requestFocus();
		this.content.addView(this.webView, lp);
	}

	private TextView createTitleTv() {

		this.titleTv = new TextView(this.getActivity());
		// The title stays blank until a page finishes with a non-empty title.
		this.titleTv.setText("");
		this.titleTv.setGravity(Gravity.CENTER_VERTICAL);
		this.titleTv.setTextColor(this.titleTextColor);
		this.titleTv.setTypeface(Typeface.DEFAULT_BOLD);
		this.titleTv.setBackgroundColor(this.titleBackgroundColor);

		// padding and margin between title bar and it's content
		this.titleTv.setPadding(3 * TITLE_PADDING, TITLE_MARGIN,
				TITLE_MARGIN, TITLE_MARGIN);
		this.titleTv.setCompoundDrawablePadding(3 * TITLE_PADDING);

		return this.titleTv;
	}

	public static void clearCookies(Context context) {
		// A CookieSyncManager instance has to exist before cookies are removed
		CookieSyncManager.createInstance(context);
		try {
			CookieManager.getInstance().removeAllCookie();
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private CustomWebView createWebView() {
		// Every new dialog starts with no cookies, so no earlier login session carries over.
		clearCookies(this.getActivity());
		// The WebView of the dialog before a rotation goes with it.
		if (this.webView != null) this.webView.destroy();
		this.webView = new CustomWebView(this.getActivity(), null, android.R.attr.webViewStyle);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setWebViewClient(new OAuthWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebChromeClient(new OAuthWebChromeClient());
		// Loading starts before the view is attached; the progress bar appears through
		// onPageStarted.
		this.webView.loadUrl(this.url);
		this.webView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return this.webView;
	}

	protected void setWebViewTitle(final String title) {
		this.titleTv.setText(title);
	}

	private class OAuthWebViewClient extends WebViewClient {

		private final String TAG = OAuthWebViewClient.class.getSimpleName();

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Matching is by prefix, so a callback of "x" also matches "x?code=1" and "xy".
			boolean retval = url.startsWith(callbackUrl);
			Log.d(TAG, "shouldOverrideUrlLoading(): " + url + " => " + retval);
			if (retval) {

				try {
					// java.net.URL throws MalformedURLException for a scheme it has no handler
					// for, which ends up in onError.
					URL uri = new URL(url);

					// The query is preferred, and the fragment is read only when there is no
					// query.
					String parameters = uri.getQuery();
					if (parameters == null) {
						parameters = uri.getRef();
					}

					if (parameters != null) {
						if (parameters.startsWith("?")) {
							parameters = parameters.substring(1);
						}

						if (parameters.startsWith("#")) {
							parameters = parameters.substring(1);
						}

						boolean foundAuthCode = false;
						for (String parameter : parameters.split("&")) {
							// A bare parameter with no '=' carries no code; only the first match is
							// used, and its value is URL-decoded.
							String[] pair = parameter.split("=");
							Log.d(TAG, parameter);
							// With the name "code", "code=ab%20c" yields "ab c"; "code=" splits to
							// a single element and counts as missing, and in "code=a=b" only "a"
							// is taken.
							if (pair[0].equals(authCodeParameterName) && pair.length > 1) {
								OAuthDialogFragment.this.listener.onSuccess(Uri.decode(pair[1]));
								foundAuthCode = true;
								break;
							}
						}
						if (!foundAuthCode) {
							OAuthDialogFragment.this.listener.onError(new MalformedURLException("No "
									+ authCodeParameterName
									+ " param in url: " + url));
						}
					} else {
						OAuthDialogFragment.this.listener.onError(new MalformedURLException("No "
								+ authCodeParameterName
								+ " param in url: " + url));
					}
				} catch (MalformedURLException e) {
					OAuthDialogFragment.this.listener.onError(e);
				}

				// Dismissing after the report means onDismiss's onCancel is dropped, because the
				// outcome has already been delivered.
				OAuthDialogFragment.this.dismiss();
			}
			// Returning true keeps the WebView from loading the callback URL itself.
			return retval;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			Log.d(TAG, "onReceivedError() : " + errorCode);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The failing URL travels as the message of the cause, and the dialog closes on any
			// load error the WebView reports.
			OAuthDialogFragment.this.listener.onError(new Exception(description, new Exception(failingUrl)));
			OAuthDialogFragment.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(TAG, "onPageStarted(): " + url);
			// Each page start puts the spinner back in place of the WebView.
			OAuthDialogFragment.this.showProgressBar();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(TAG, "onPageFinished(): " + url);

			String title = view.getTitle();

			if (title != null && title.length() > 0) {
				OAuthDialogFragment.this.setWebViewTitle(title);
			}

			// Swaps the WebView back in once the page has finished.
			OAuthDialogFragment.this.hideProgressBar();
		}

	}

	private class OAuthWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			OAuthDialogFragment.this.progressBar.setProgress(progress * 100);
		}
	}

	/**
	 * A WebView that catches NullPointerException from onWindowFocusChanged and logs it instead of
	 * letting it propagate.
	 */
	public class CustomWebView extends WebView {

		public CustomWebView(Context context) {
			super(context);
		}

		public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CustomWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {

			try {
				Log.d(TAG, "CustomWebView.onWindowFocusChanged");
				super.onWindowFocusChanged(hasFocus);
			} catch (NullPointerException npe) {
				Log.e(TAG, "CustomWebView.onWindowFocusChanged NullPointerException");
			}
		}

	}

	/**
	 * onSuccess receives the URL-decoded value of the parameter; onError receives load failures
	 * and callbacks that lack the parameter.
	 */
	public interface Listener {

		public void onSuccess(final String value);

		public void onError(final Exception error);

		public void onCancel();

	}

}
