package com.miritro.iap.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnorel.updateApk.Confirm;

import java.util.Map;

public class WebDialog extends Dialog {
	
	private String m_url;
	private Map<String, String> m_params;
	private WebView m_webView;
	private TextView m_titleText;
	
	/**
	 * params are passed to loadUrl as extra HTTP request headers; null loads with none.
	 */
	public WebDialog(Context context, String url, Map<String, String> params) {
		super(context);
		
		m_url = url;
		m_params = params;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Window window = getWindow();
		// requestFeature has to come before any content is added, which happens at the end of
		// onCreate.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFormat(PixelFormat.TRANSLUCENT);

		LinearLayout contentView = new LinearLayout(getContext());
		contentView.setOrientation(LinearLayout.VERTICAL);

		// The title row is added first so it sits above the WebView in the vertical layout.
		initTitle(contentView);
		initWebView(contentView);

		getContext().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		addContentView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private void initTitle(ViewGroup contentView) {
		RelativeLayout titleView = new RelativeLayout(getContext());

		RelativeLayout.LayoutParams titleLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout.LayoutParams closeLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		m_titleText = new TextView(getContext());
		m_titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		m_titleText.getPaint().setFakeBoldText(true);
		m_titleText.setLayoutParams(titleLayoutParam);
		titleView.addView(m_titleText);

		TextView closeText = new TextView(getContext());
		closeText.setText("x");
		closeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		closeText.setLayoutParams(closeLayoutParam);
		closeText.setClickable(true);
		closeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close("close");
			}
		});
		titleView.addView(closeText);

		titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		titleView.setPadding(0, 3, 8, 3);
		contentView.addView(titleView);
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView(ViewGroup contentView) {
		m_webView = new WebView(getContext());
		m_webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		m_webView.setHorizontalScrollBarEnabled(false);
		m_webView.setVerticalScrollBarEnabled(false);
		m_webView.setVisibility(View.VISIBLE);
		
		m_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (m_titleText != null) {
					m_titleText.setText(title);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Alerts become a toast and are confirmed at once so the script continues;
				// returning true suppresses the WebView's own dialog.
				Message.show(getContext(), message);

				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				if (Confirm.show(getContext(), "来自网页的消息", message, "确定", "取消")) {
					result.confirm();
				} else {
					result.cancel();
				}

				return true;
			}
		});

		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A spinner covers each page load until onPageFinished closes it, after which
				// cookies are synced.
				Progress.show(getContext(), "", "加载中...");

				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Progress.close();

				CookieSyncManager.getInstance().sync();

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (failingUrl.startsWith("iap://")) {
					String[] iap = failingUrl.substring(6, failingUrl.length()).split("/");
					if (iap.length > 0 && iap[0].equals("pay") && iap.length > 1) {
						WebDialog.this.close(iap[1]);
					}
				} else {
					super.onReceivedError(view, errorCode, description, failingUrl);

					WebDialog.this.close("error");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the URL itself; only same-host
				// pages without the uppay scheme fall through to super and load in place, so a
				// link to a host other than m_url's opens outside.
				boolean handled = true;

				if (url.startsWith("iap://")) {
					String[] iap = url.substring(6, url.length()).split("/");
					if (iap.length > 0 && iap[0].equals("pay") && iap.length > 1) {
						WebDialog.this.close(iap[1]);
					}
				} else if (url.startsWith("uppay://")
						|| !Uri.parse(m_url).getHost().equals(Uri.parse(url).getHost())) {
					// other sites open outside, away from the page's "iap" interface
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(intent);
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}

				return handled;
			}
		});
		
		// the page's script calls these on a thread of the WebView's own: each runs on the UI thread
		m_webView.addJavascriptInterface(new Object() {
			public void showTips(int type, final String title, final String tips) {
				m_webView.post(new Runnable() {
					public void run() {
						// Shows the shared spinner with the page's title and text; hideTips closes
						// it.
						Progress.show(getContext(), title, tips);
					}
				});
			}
			
			public void hideTips() {
				m_webView.post(new Runnable() {
					public void run() {
						Progress.close();
					}
				});
			}
			
			// Posting matters here: the RuntimeException from close has to be thrown inside the
			// loop that showDialog runs, not on the script's thread.
			public void close() {
				m_webView.post(new Runnable() {
					public void run() {
						WebDialog.this.close("close");
					}
				});
			}
			
			public void back() {
				m_webView.post(new Runnable() {
					public void run() {
						if (m_webView.canGoBack()) {
							m_webView.goBack();
						}
					}
				});
			}
		}, "iap");

		WebSettings settings = m_webView.getSettings();
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setAllowFileAccess(false);
		// JavaScript must be on for the page to reach the "iap" object; file access and form and
		// password saving stay off.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setDomStorageEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);

		m_webView.requestFocus();
		contentView.addView(m_webView);
	}

	@Override
	public void show() {
		// Plain show is blocked so that every display goes through showDialog and its result loop.
		throw new UnsupportedOperationException();
	}
	
	public String showDialog() {
		super.show();
		
		if (m_params != null) {
			m_webView.loadUrl(m_url, m_params);
		} else {
			m_webView.loadUrl(m_url);
		}
		
		String result;
		
		try {
			// A nested loop on the calling thread that returns normally only if the looper quits,
			// which gives "fail". Any RuntimeException thrown by a message it dispatches ends it
			// and supplies the result, so close("success") returns "success".
			Looper.loop();
			result = "fail";
		} catch (RuntimeException e) {
			result = e.getMessage();
		}

		return result;
	}

	public void close(String reason) {
		// The dialog is dismissed before the throw, since nothing after the throw runs.
		cancel();

		throw new RuntimeException(reason);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;

		// Only the first back press counts, not auto-repeats: it steps back in the page history,
		// or closes with "close" when there is no history.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (m_webView.canGoBack()) {
				m_webView.goBack();
			} else {
				close("close");
			}

			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}
}
