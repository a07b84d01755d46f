/*
 * Hosts a web page in a WebView and lets its JavaScript call native actions: dialogs, toasts, a
 * loading spinner, shake sensing, QR scanning, award prompts and closing the screen. onCreate
 * first parses the launch URI's query into mUrlArgs. It then takes url and data from intent
 * extras, falling back to those args, builds the WebView, registers URL handlers on mClient, wires
 * the award popup controller and loads the page. Before a page starts, injectJsOnPageStart
 * supplies a script defining DialogBuilder and window.extraData, and the page calls back through
 * the @JsApi methods. Results go back to the page by invoking named JS functions such as
 * onDialogResult, onSensorEvent, onBackPressed or a scan callback.
 */
package com.xiaomi.vip.ui.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.vip.MiVipAppDelegate;
import com.xiaomi.vip.R;
import com.xiaomi.vip.common.VipResponse;
import com.xiaomi.vip.model.webcache.WebConstants;
import com.xiaomi.vip.protocol.AwardTaskInfo;
import com.xiaomi.vip.protocol.JsonParser;
import com.xiaomi.vip.protocol.PromptInfo;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.TaskLogicController;
import com.xiaomi.vip.ui.posttaskaward.AwardPopupsController;
import com.xiaomi.vip.ui.prompt.PromptDialog;
import com.xiaomi.vip.utils.AccountHelper;
import com.xiaomi.vip.utils.AwardUtils;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.IntentParser;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ReflectionUtils;
import com.xiaomi.vip.utils.ScanUtils;
import com.xiaomi.vip.utils.SensorUtil;
import com.xiaomi.vip.utils.ShortcutUtils;
import com.xiaomi.vip.utils.StringUtils;
import com.xiaomi.vip.utils.ToastUtil;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipActivityProxy;
import com.xiaomi.vip.utils.VipUtils;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import miui.app.AlertDialog;
import miui.app.ProgressDialog;

public class WebViewActivity extends BaseProcessActivity implements IJsCodeInterface {

	/**
	 * Names of page-side JS functions this activity invokes; the page must define them to receive
	 * these events.
	 */
	static final String ON_BACK_PRESSED = "onBackPressed";
	static final String SENSOR = "onSensorEvent";

	static final String ON_DIALOG_RESULT = "onDialogResult";
	/**
	 * The data is spliced in unquoted, so it must already be a JS expression; data {"a":1} yields
	 * window.extraData = {"a":1};.
	 */
	static final String EXTRA_DATA = "window.extraData = %s;";
	/**
	 * Serializes a default JsDialogBuilder into a page-side object whose create() returns it as a
	 * JSON string, which the page passes to showDialog to be parsed back into JsDialogBuilder.
	 */
	static final String DIALOG_BUILDER = "var DialogBuilder = " + JsonParser.toJson(new JsDialogBuilder()) +
			";DialogBuilder.create = function() {return JSON.stringify(DialogBuilder);};";

	static final String KEY_ENABLE_CACHE = "enableCache";

	VipWebClient mClient = new VipWebClient(this);
	RequestAPIProvider mRequestProvider = new RequestAPIProvider(mMsgClient);

	FrameLayout mContainer;
	View mProgress;
	WebView mWebView;
	String mUrl;
	// mUrlArgs can be used by sub class when super class onCreate
	Map<String, String> mUrlArgs;
	/**
	 * Set only from non-empty data, so a later empty value never erases an earlier one.
	 */
	String mExtraData;
	SensorUtil mSensor;
	JsDialogBuilder mJsDialog;
	/**
	 * mShownDialog is the dialog on screen; mAnsweredDialog is the last dialog whose button
	 * already reported a result, so its dismiss listener does not report a second one;
	 * mDialogInputView is null when the dialog has no input field.
	 */
	AlertDialog mShownDialog;
	DialogInterface mAnsweredDialog;
	EditText mDialogInputView;

	/**
	 * Name of the page function that receives the text from the next QR scan.
	 */
	String mScanCallback;
	boolean mIsJsHandleScanRes;

	AwardPopupsController mPopupController = new AwardPopupsController();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// mUrlArgs must exist before getNoTitleArgs reads it, and setTheme must come before
		// super.onCreate for the theme to apply.
		initUrlArgs();
		if (getNoTitleArgs()) {
			setTheme(R.style.Vip_Default_NoTitle_Theme);
		}
		super.onCreate(savedInstanceState);
		// initWithIntentData here returns true, so this branch runs only if an override returns
		// false.
		if (!initWithIntentData(getIntent())) {
			MvLog.debug(this, "WebViewActivity, initWithIntentData failed, finish");
			finish();
			return;
		}

		setContentView(R.layout.vip_task_detail);

		// Built with the application context. Text zoom 100 keeps page text size fixed whatever
		// the system font scale, and file URLs get no universal access.
		if (mWebView == null) {
			mWebView = new WebView(MiVipAppDelegate.getApp());
			WebSettings setting = mWebView.getSettings();
			setting.setTextZoom(100);
			setting.setAllowUniversalAccessFromFileURLs(false);

			setting.setJavaScriptEnabled(true);
			setting.setUserAgentString("XiaoMi/MiuiBrowser/4.3");
		}

		mContainer = (FrameLayout) findViewById(R.id.web_content);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mContainer.addView(mWebView, lp);

		mProgress = findViewById(R.id.progress);

		// Handlers and clients are installed before loadPage so the first load already goes
		// through them.
		initVipWebClient();
		mWebView.setWebViewClient(mClient);
		mWebView.setWebChromeClient(new VipChromeClient());

		initPopupController();

		loadPage();
	}

	/**
	 * Gives the popup controller access to this activity's lifecycle state and a way to send
	 * statistics reports.
	 */
	private VipActivityProxy mActProxy = new VipActivityProxy() {

		@Override
		public Activity getActivity() {
			return WebViewActivity.this;
		}

		@Override
		public boolean isShown() {
			return WebViewActivity.this.isShown();
		}

		@Override
		public boolean isActivityDestroyed() {
			return WebViewActivity.this.isDestroyed();
		}

		@Override
		public void sendStatisticsReport(String pageType) {
			mMsgClient.sendRequest(RequestType.STATISTIC.name(), WebViewActivity.class.getSimpleName(),
					new IRequestSender.RequestParam(pageType));
		}
	};

	/**
	 * Hides the award loading dialog that showAwardPrompt opened, once the real prompt exists.
	 */
	void onPromptDialogCreated() {
		showPromptProgressDialog(false);
	}

	/**
	 * A jump dismissal finishes directly; any other reason goes through finishActivity.
	 */
	void onPromptDialogDismissed(int reason) {
		if (reason == PromptDialog.REASON_JUMP) {
			finish();
		} else {
			finishActivity();
		}
	}

	private TaskLogicController.IPromptDialogCreateDelegate mDialogDelegate = new TaskLogicController.IPromptDialogCreateDelegate() {
		@Override
		public boolean delegateDialogCreate(Runnable createDlgTask) {
			// Returns whether the shortcut prompt took over running createDlgTask.
			return ShortcutUtils.promptUserAddShortcut(WebViewActivity.this, createDlgTask);
		}
	};

	private TaskLogicController.OnPromptDialogLifeCycleListener mScanPromptListener = new TaskLogicController.OnPromptDialogLifeCycleListener() {

		@Override
		public void onDialogCreated() {
			onPromptDialogCreated();
		}

		@Override
		public void onDismissed(PromptInfo processed, int reason, int remainsCount) {
			// Closes only after the last queued prompt (remainsCount 0) and only when closing was
			// requested.
			if (remainsCount == 0 && mCloseAfterAwardPrompt) {
				onPromptDialogDismissed(reason);
			}
		}
	};
	/**
	 * Overwritten by each showAwardPrompt call.
	 */
	boolean mCloseAfterAwardPrompt = true;

	private TaskLogicController.OnAnimationEndListener mAnimEndListener = new TaskLogicController.OnAnimationEndListener() {

		@Override
		public void onAnimationEnd(List<AwardTaskInfo> node) {
		}

		@Override
		public void onAllAnimationsEnd() {
			final Runnable animEndTask = new Runnable() {

				@Override
				public void run() {
					if (mCloseAfterAwardPrompt) {
						finishActivity();
					}
				}
			};

			// When no shortcut prompt is shown, the close task runs at once.
			if (!ShortcutUtils.promptUserAddShortcut(WebViewActivity.this, animEndTask)) {
				animEndTask.run();
			}
		}
	};

	void initPopupController() {
		mPopupController.initialize(mActProxy);
		mPopupController.setOnAnimationEndListener(mAnimEndListener);
		mPopupController.setPromptDialogCreateDelegate(mDialogDelegate);
		mPopupController.addOnPromptDialogLifeCycleListener(mScanPromptListener);
	}

	/**
	 * A true extra wins; a false or missing extra falls back to the URI arg, so extra false with
	 * ?noTitle=true gives true.
	 */
	boolean getNoTitleArgs() {
		boolean result = getIntent().getBooleanExtra("noTitle", false);
		if (!result) {
			result = getUrlArg("noTitle", Boolean.class, false);
		}
		return result;
	}
	
	/**
	 * The raw string is converted to cls; T must match cls or the unchecked cast fails at the
	 * caller.
	 */
	@SuppressWarnings("unchecked")
	<T> T getUrlArg(String key, Class cls, T defaultValue) {
		if (mUrlArgs.containsKey(key)) {
			return (T) ReflectionUtils.convert(mUrlArgs.get(key), cls);
		}
		return defaultValue;
	}

	/**
	 * If either extra is missing, URI args override. With extra url X, no data extra and URI
	 * ?data=Y, mUrl becomes null because the args hold no url, and extra data becomes Y.
	 */
	boolean initWithIntentData(Intent intent) {
		mUrl = intent.getStringExtra("url");
		final String data = intent.getStringExtra("data");
		if (intent.hasExtra("curUserId")) { // a push's intent carries none: the user stays
			AccountHelper.setCurUserId(intent.getStringExtra("curUserId"));
		}

		setExtraData(data);
		if (mUrl == null || data == null) {
			initWithUrl();
		}

		return true;
	}

	/**
	 * An empty map instead of null keeps later containsKey and size calls working when there is no
	 * data URI.
	 */
	private void initUrlArgs() {
		String url = getIntent().getDataString();
		if (TextUtils.isEmpty(url)) {
			mUrlArgs = ContainerUtil.createMap(0);
		} else {
			mUrlArgs = IntentParser.parseUrlArgs(url, null);
		}
	}

	final void initWithUrl() {
		if (mUrlArgs.size() > 0) {
			mUrl = mUrlArgs.get("url");

			setExtraData(mUrlArgs.get("data"));
			// Hook for subclasses to read more args; it runs only when args exist.
			customInitWithUrl(mUrlArgs);
		}
	}

	void customInitWithUrl(Map<String, String> args) {
	}

	private void setExtraData(String data) {
		if (!StringUtils.isEmpty(data)) {
			mExtraData = data;
		}
	}

	/**
	 * Nothing loads for an empty URL; mClient is given the URL before loading starts.
	 */
	final void loadPage() {
		String url = getUrl();
		if (!TextUtils.isEmpty(url)) {
			MvLog.debug(this, "loadPage, url = %s", url);
			mClient.setUrl(url);
			mWebView.loadUrl(url);
		}
	}

	/**
	 * Normalizes an empty string to null.
	 */
	String getUrl() {
		return !TextUtils.isEmpty(mUrl)? mUrl : null;
	}

	String getPageStartJs() {
		return "";
	}

	String getPageFinishJs() {
		return "";
	}

	/**
	 * Registers the activity and the request provider as JS API providers. The provider also
	 * listens to mMsgClient for responses, and each call adds another listener.
	 */
	JsAPIHandler getAPIHandler() {
		JsAPIHandler result = new JsAPIHandler();
		result.addAPIProvider(this);
		mMsgClient.addListener(mRequestProvider);
		result.addAPIProvider(mRequestProvider);
		return result;
	}

	void initVipWebClient() {
		JsAPIHandler jsAPI = getAPIHandler();
		// Caching stays on unless the intent explicitly passes false.
		mClient.enableCache(getIntent().getBooleanExtra(KEY_ENABLE_CACHE, true));
		mClient.addUrlHandler(jsAPI);
		DataLoadHandler dataLoader = new DataLoadHandler(mMsgClient);
		mMsgClient.addListener(dataLoader);
		mClient.addUrlHandler(dataLoader);
		mClient.addUrlHandler(new ImageHandler());
		mClient.addUrlHandler(new AsyncHttpRequestHandler());
	}

	boolean canHideProgress() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// With no page content, plain back handling applies.
		if (JsUtils.isBlank(mWebView)) {
			super.onBackPressed();
			return;
		}

		IJsFuncResultListener listener = new IJsFuncResultListener() {

			@Override
			public void onJsResult(boolean defined, Object result) {
				// The page may consume back by returning true. Default back runs when the function
				// is undefined or returned false, and only while the activity is shown; the call
				// gets up to one second.
				if ((!defined || (result instanceof Boolean && !(Boolean) result)) && isShown()) {
					WebViewActivity.super.onBackPressed();
				}
			}
		};
		mClient.invokeJsFuncInTime(mWebView, listener, TimeUnit.SECONDS.toMillis(1), ON_BACK_PRESSED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!JsUtils.isBlank(mWebView)) {
			// Forwards the lifecycle event to the page's onResume; onStop below does the same.
			mClient.invokeJsFunction(mWebView, null, "onResume");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!JsUtils.isBlank(mWebView)) {
			mClient.invokeJsFunction(mWebView, null, "onStop");
		}
	}

	@Override
	public void onDestroy() {
		// Stops the sensor and detaches the WebView from its container before it is destroyed
		// after super.onDestroy.
		if (mSensor != null) {
			mSensor.stop();
		}

		if (mContainer != null) {
			mContainer.removeAllViews();
		}

		super.onDestroy();
		clearWebView();
	}

	@Override
	public String injectJsOnPageStart() {
		StringBuilder builder = new StringBuilder();
		builder.append(DIALOG_BUILDER);

		if (StringUtils.hasData(mExtraData)) {
			String data = mExtraData;
			// Any '%' triggers URL decoding, e.g. %7B%7D becomes {}. If decoding throws, the whole
			// script is empty, DialogBuilder included.
			if (data.contains("%")) {
				try {
					data = URLDecoder.decode(data, WebConstants.UTF8);
				} catch (Exception e) {
					MvLog.warn(this, "injectJsOnPageStart failed, data = %s, %s", data, e);
					return "";
				}
			}
			builder.append(VipUtils.formatEnglish(EXTRA_DATA, data));
		}

		builder.append(getPageStartJs());

		return builder.toString();
	}

	@Override
	public String injectJsOnPageFinish() {
		return getPageFinishJs();
	}

	/**
	 * Clients are detached before destroy so no WebView callbacks reach this activity afterwards.
	 */
	void clearWebView() {
		if (mWebView != null) {
			mWebView.setWebViewClient(null);
			mWebView.setWebChromeClient(null);
			mWebView.removeAllViews();
			mWebView.destroy();
		}
	}

	@JsApi
	public void showProgress(boolean show) {
		if (show) {
			mProgress.setVisibility(View.VISIBLE);
			// An animation is started only if none is attached, so repeated show calls do not
			// restart it.
			if (mProgress.getAnimation() == null) {
				Animation infiniteFade = AnimationUtils.loadAnimation(MiVipAppDelegate.getApp(), R.anim.loading_infinite);
				infiniteFade.setInterpolator(new LinearInterpolator());
				mProgress.startAnimation(infiniteFade);
			}
		} else {
			mProgress.setVisibility(View.GONE);
			mProgress.clearAnimation();
		}
	}

	@JsApi
	public void finishActivity() {
		toPrevTopAct();
	}

	@JsApi
	public void showToast(String info) {
		ToastUtil.show(info);
	}

	@JsApi
	public void writeLogMsg(String info) {
		MvLog.debug(this, info);
	}

	@JsApi
	public void enableSensor(boolean enable) {
		// Created lazily on first call; each shake count change is sent to the page's
		// onSensorEvent.
		if (mSensor == null) {
			mSensor = new SensorUtil(this, new SensorUtil.VipSensorListener() {

				@Override
				public void onShakeCountChange(int shake) {
					mClient.invokeJsFunction(mWebView, null, SENSOR, shake);
				}
			});
		}

		if (enable) {
			mSensor.start();
		} else {
			mSensor.stop();
		}
	}

	@JsApi
	public void startUri(String uri) {
		// Lets the page pass '|' for '&', e.g. a?x=1|y=2 becomes a?x=1&y=2.
		uri = uri.replace("|", "&");
		VipUtils.startUri(this, uri);
	}

	private void onDialogResult(boolean pos, String input) {
		mClient.invokeJsFunction(mWebView, null, ON_DIALOG_RESULT, pos, input);
	}

	@SuppressWarnings("deprecation")
	@JsApi
	public void showDialog(String dialogBuilder) {
		// Ignores the call after destruction, and a JSON string that fails to parse, without
		// touching the current dialog.
		if (isActivityDestroyed()) {
			return;
		}

		mJsDialog = JsonParser.parseJsonObject(dialogBuilder, JsDialogBuilder.class);
		if (mJsDialog == null) {
			MvLog.warn(this, "showDialog, wrong json: %s", dialogBuilder);
			return;
		}

		// Dismissing the old dialog fires its dismiss listener, so it reports a negative result
		// before the new one shows.
		dismissCurrentDialog();
		MvLog.debug(this, "showDialog, %s", mJsDialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(mJsDialog.title);
		String pos, neg;
		// Empty button texts fall back to the platform OK and Cancel strings.
		pos = TextUtils.isEmpty(mJsDialog.posText) ? getString(android.R.string.ok) : mJsDialog.posText;
		neg = TextUtils.isEmpty(mJsDialog.negText) ? getString(android.R.string.cancel) : mJsDialog.negText;
		builder.setPositiveButton(pos, mDialogClick).setNegativeButton(neg, mDialogClick);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any close without a reported button result, such as back or outside touch,
				// reports negative with null input.
				if (dialog != mAnsweredDialog) {
					onDialogResult(false, null);
				}
			}
		});

		View content = View.inflate(this, R.layout.js_dialog, null);
		TextView prevMsg = (TextView) content.findViewById(R.id.prev_message);
		TextView inputCaption = (TextView) content.findViewById(R.id.input_caption);
		EditText input = (EditText) content.findViewById(R.id.input);
		TextView additionInfo = (TextView) content.findViewById(R.id.small_info);
		TextView message = (TextView) content.findViewById(R.id.normal_info);

		if (TextUtils.isEmpty(mJsDialog.leadMessage)) {
			prevMsg.setVisibility(View.GONE);
		} else {
			prevMsg.setText(mJsDialog.leadMessage);
		}

		if (!mJsDialog.useInput) {
			inputCaption.setVisibility(View.GONE);
			input.setVisibility(View.GONE);
			// Cleared so a click handler cannot read an input view left over from an earlier
			// dialog.
			mDialogInputView = null;
		} else {
			inputCaption.setText(mJsDialog.inputCaption);
			input.setHint(mJsDialog.hint);
			if (!TextUtils.isEmpty(mJsDialog.inputContent)) {
				input.setText(mJsDialog.inputContent);
				// Places the cursor after the prefilled text.
				input.setSelection(mJsDialog.inputContent.length());
			}
			if (mJsDialog.inputDigit) {
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			mDialogInputView = input;
			additionInfo.setText(mJsDialog.additionInfo);
		}

		if (TextUtils.isEmpty(mJsDialog.message)) {
			message.setVisibility(View.GONE);
		} else {
			message.setText(mJsDialog.message);
		}

		builder.setView(content);
		mShownDialog = builder.show();
	}

	private void dismissCurrentDialog() {
		if (mShownDialog != null) {
			mShownDialog.dismiss();
			mShownDialog = null;
		}
	}

	void showAwardPrompt(long taskId, VipResponse res, boolean closeAfterPrompt, boolean showProgress) {
		// Stores the close flag for the listeners above, then hands the response to the popup
		// controller as a TASK_AWARD result.
		mCloseAfterAwardPrompt = closeAfterPrompt;
		mPopupController.onResult(RequestType.TASK_AWARD, res, taskId);
		// The loading dialog appears only for an AwardTaskInfo value that should show a prompt;
		// onPromptDialogCreated hides it.
		if (showProgress && res.value instanceof AwardTaskInfo && AwardUtils.shouldShowAwardPrompt((AwardTaskInfo) res.value)) {
			showPromptProgressDialog(true);
		}
	}

	private DialogInterface.OnClickListener mDialogClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A positive click with an empty input shows a toast and reports nothing;
			// mAnsweredDialog stays unset, so if the dialog then closes, its dismiss listener
			// reports a negative result.
			boolean pos = (which == DialogInterface.BUTTON_POSITIVE);
			String input = "";
			boolean dismiss = true;
			if (mJsDialog.useInput && mDialogInputView != null) {
				input = mDialogInputView.getText().toString();
				if (pos && TextUtils.isEmpty(input)) {
					dismiss = false;
					ToastUtil.show(R.string.input_empty);
				}
			}

			if (dismiss) {
				// Marked answered before reporting so the dismiss listener skips this dialog.
				mAnsweredDialog = dialog;
				onDialogResult(pos, input);
			}

			// will dismiss
			mShownDialog = null;
		}
	};

	@JsApi
	public void activityBack() {
		onBackPressed();
	}

	@JsApi
	public void qrScan(String cb) {
		// An empty callback name starts no scan.
		if (!TextUtils.isEmpty(cb)) {
			mScanCallback = cb;
			ScanUtils.qrScan(this);
		}
	}

	@JsApi
	public void sendScanResult(String result, boolean handleResponse) {
		// Records the page's flag and sends the scanned text as a QR_CODE_END_TASK request; the
		// progress shown here is hidden in onResponse on an error.
		mIsJsHandleScanRes = handleResponse;
		mMsgClient.sendRequest(RequestType.QR_CODE_END_TASK.name(), getClass().getSimpleName(),
				new IRequestSender.RequestParam(result));
		ScanUtils.showProgress(this, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scan text goes to the page only when both it and the saved callback name are
		// non-empty.
		String scanResult = ScanUtils.getScanResult(requestCode, resultCode, data);
		if (StringUtils.hasData(scanResult) && StringUtils.hasData(mScanCallback)) {
			mClient.invokeJsFunction(mWebView, null, mScanCallback, scanResult);
		}
	}

	/**
	 * show opens a non-cancelable-style indeterminate loading dialog; hide dismisses it and clears
	 * the reference.
	 */
	void showPromptProgressDialog(boolean show) {
		if (show) {
			mNormalPromptProgressDlg = ProgressDialog.show(this, null, getString(R.string.award_loading), true);
		} else {
			UiUtils.dismissDialogSafe(mNormalPromptProgressDlg);
			mNormalPromptProgressDlg = null;
		}
	}

	ProgressDialog mNormalPromptProgressDlg;

	@JsApi
	public void showAwardPrompt(long taskId, String result, boolean closeAfterPrompt) {
		// A failed parse leaves a null value, so the instanceof check skips the loading dialog;
		// the response is built with code 0.
		AwardTaskInfo taskInfo = JsonParser.parseJsonObject(result, AwardTaskInfo.class);
		VipResponse response = new VipResponse(0, (Object) taskInfo);
		showAwardPrompt(taskId, response, closeAfterPrompt, true);
	}

	@Override
	public void onResponse(int statusCode, ResponseData responseData) {
		super.onResponse(statusCode, responseData);
		// On status 2 for a QR_CODE_END_TASK request with an error message, hides the scan
		// progress from sendScanResult.
		if (statusCode == 2
				&& StringUtils.equals(responseData.req.type, RequestType.QR_CODE_END_TASK.name())) {
			if (StringUtils.hasData(responseData.errMsg)) {
				ScanUtils.showProgress(this, false);
			}
		}
	}
}
