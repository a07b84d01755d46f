/*
 * Shows a bottom-sheet dialog with a title, description and image, and runs a share flow when its
 * share button is tapped. The share button first checks click frequency and storage permissions.
 * invokeShare then picks a path: with no images it shares text only; with a whole image it saves
 * that image to a file on a worker thread and shares it; with only an icon it composes a new image
 * from the icon, title and description in the background, saves it and shares it. A failed save of
 * the whole image falls back to composing from the icon, and a failed compose or save falls back
 * to text only. Every path reaches ShareController.share through invokeShareInMainThread, and each
 * path sends a statistic request tagged with the route taken.
 */
package com.xiaomi.vip.ui.prompt;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.vip.R;
import com.xiaomi.vip.model.VipRequest;
import com.xiaomi.vip.protocol.RequestType;
import com.xiaomi.vip.ui.BaseActivity;
import com.xiaomi.vip.ui.UIConstants;
import com.xiaomi.vip.utils.ClickFrequencyChecker;
import com.xiaomi.vip.utils.FileUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.PermissionUtils;
import com.xiaomi.vip.utils.RunnableHelper;
import com.xiaomi.vip.utils.ShareBitmapCreator;
import com.xiaomi.vip.utils.ShareController;
import com.xiaomi.vip.utils.ShareController.ShareSourceInfo;
import com.xiaomi.vip.utils.UiUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.io.File;

public class ShareDialog {

	/**
	 * Holds the dialog from the most recent show call; it is created fresh on each call, and every
	 * listener closes over this field.
	 */
	private Dialog mDialog;

	/**
	 * Called from the current dialog's dismiss listener, so it fires for the close button, a root
	 * tap, an outside touch or any other dismissal.
	 */
	private OnShareDialogDismissedListener mOnShareDialogDismissedListener;

	public void setOnShareDialogDismissedListener(OnShareDialogDismissedListener onShareDialogDismissedListener) {
		mOnShareDialogDismissedListener = onShareDialogDismissedListener;
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/**
	 * Does nothing if the activity is null or destroyed. The bitmap is both displayed and kept as
	 * the icon for composing, while shareImage is the finished image that gets shared as it is.
	 */
	public void show(final BaseActivity context, Bitmap bitmap, final String title, final String description, final String shareDescription, final Bitmap shareImage) {
		if (context == null || context.isActivityDestroyed()) {
			return;
		}

		MvLog.info(this, "Show share dialog : %s %s %s", title, description, shareDescription);

		// Any dialog left from an earlier call is passed to dismissDialogSafe before the field is
		// replaced, so repeated calls do not pile up dialogs.
		UiUtils.dismissDialogSafe(mDialog);
		mDialog = new Dialog(context, R.style.Theme_Translucent);
		// Android requires requestFeature before setContentView, so this order must be kept.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_share_bottom_view);
		TextView titleText = (TextView) mDialog.findViewById(R.id.tip);
		titleText.setText(title);
		TextView descriptionText = (TextView) mDialog.findViewById(R.id.description);
		descriptionText.setText(description);
		ImageView imageView = (ImageView) mDialog.findViewById(R.id.icon);
		imageView.setImageBitmap(bitmap);

		setupListeners(context, bitmap, title, description, shareDescription, shareImage);
	}

	private void setupListeners(final BaseActivity context, final Bitmap bitmap, final String title, final String description, final String shareDescription, final Bitmap shareImage) {
		View shareBtn = mDialog.findViewById(R.id.share);
		View closeBtn = mDialog.findViewById(R.id.close);
		View root = mDialog.findViewById(R.id.share_dialog_root);
		// Grows the close button's touch area inside root by the click_target_expand_size
		// dimension, applied as both the horizontal and the vertical expansion.
		int expand = context.getResources().getDimensionPixelSize(R.dimen.click_target_expand_size);
		UiUtils.enlargeHitRect(closeBtn, root, expand, expand);
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.dismissDialogSafe(mDialog);
			}
		});
		// Tapping outside the window, tapping the root view or tapping close all lead to the same
		// dismissal and the same onDismissed callback.
		mDialog.setCanceledOnTouchOutside(true);
		root.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.dismissDialogSafe(mDialog);
			}
		});
		shareBtn.setOnClickListener(new OnShareButtonClickListener(context, title, shareDescription, description, bitmap, shareImage));
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mOnShareDialogDismissedListener != null) {
					mOnShareDialogDismissedListener.onDismissed();
				}
			}
		});
		// The dialog is shown only after all listeners are set, so no click or dismiss event can
		// arrive before its handler exists.
		mDialog.show();
	}

	/**
	 * Sends a STATISTIC request whose only parameter is the tag, which is one of "Share",
	 * "ShareText", "ShareImage" or "ShareImageUrl" in this class.
	 */
	private void statis(BaseActivity context, String tagShare) {
		context.sendRequest(VipRequest.buildRequest(RequestType.STATISTIC).setParams(tagShare));
	}

	/**
	 * @param icon        当前显示在分享界面上的图
	 * @param wholeImage  完整图
	 * @param title       分享标题
	 * @param description 分享标题下面的描述信息
	 * @param shareText   分享内容 显示在图下面
	 * @param context     activity
	 */
	private void invokeShare(final BaseActivity context, final Bitmap icon, final String title,
							 final String description, final String shareText, final Bitmap wholeImage) {
		MvLog.debug(this, "share entry");
		// The title becomes the subject, shareText is the caption shown under the image, and
		// composedText (the description) is drawn into a composed image.
		final ShareSourceInfo source = new ShareSourceInfo();
		source.shareSubject = title;
		source.shareText = shareText;
		source.composedText = description;

		// For example, icon != null and wholeImage != null takes the second branch, and the icon
		// is kept only as a fallback; icon != null and wholeImage == null takes the compose
		// branch.
		if (icon == null && wholeImage == null) {
			MvLog.error(this, "No icon and whole image");
			onNoImage(source, context);
		} else if (wholeImage != null) {
			MvLog.info(this, "share with system share feature -- share directly");
			shareOnLoaded(context, wholeImage, icon, source);
		} else {//compose share image
			MvLog.info(this, "to compose share bitmap");
			composeInBackgroundAndShare(context, icon, source);
		}
	}

	private void composeInBackgroundAndShare(final BaseActivity context, final Bitmap icon, final ShareSourceInfo source) {
		RunnableHelper.runInBackground(new Runnable() {
			@Override
			public void run() {
				composeAndShare(context, source, icon);
			}
		});
	}

	// Saves the whole image on a worker thread and shares it; falls back to the icon if missing
	private void shareOnLoaded(final BaseActivity context, final Bitmap wholeScene, Bitmap shareIcon, final ShareSourceInfo source) {
		if (wholeScene == null) {
			onFailedToLoadImage(shareIcon, context, source);
		} else {
			RunnableHelper.runInWorkerThread(new BackgroundShareRunnable(context, wholeScene, shareIcon, source));
		}
	}

	private void onFailedToLoadImage(Bitmap shareIcon, BaseActivity context, ShareSourceInfo source) {
		if (shareIcon != null) {//compose share image
			MvLog.info(this, "compose and share");
			composeInBackgroundAndShare(context, shareIcon, source);
		} else {
			onNoImage(source, context);
		}
	}

	/**
	 * Runs on a background thread. A null composed bitmap or a failed save both end in a text-only
	 * share, so the user still gets a share sheet.
	 */
	private void composeAndShare(BaseActivity context, ShareSourceInfo source, Bitmap shareIcon) {
		Bitmap resultImage = ShareBitmapCreator.create(shareIcon, source.shareSubject, source.composedText);
		if (resultImage == null) {
			MvLog.error(this, "failed to compose share image");
			onNoImage(source, context);
		} else {
			FileSaver fileSaver = new FileSaver(context, resultImage).save();
			boolean saveSuc = fileSaver.isSaveSuc();
			File file = fileSaver.getFile();
			if (!saveSuc) {
				onNoImage(source, context);
			} else {
				source.shareImage = file.getAbsolutePath();
				//must update shareIcon path
				source.isShareIconNativeFile = true;
				statis(context, "ShareImage");
				invokeShareInMainThread(source, context);
			}
		}
	}

	/**
	 * Calls ShareController.share directly when already on the main thread; from a worker thread
	 * it posts the call to the UI thread instead.
	 */
	private void invokeShareInMainThread(final ShareSourceInfo source, final BaseActivity context) {
		if (VipUtils.isInMainThread()) {
			ShareController.share(source, context);
		} else {
			RunnableHelper.runInUIThread(new Runnable() {
				@Override
				public void run() {
					ShareController.share(source, context);
				}
			});
		}
	}

	/**
	 * source.shareImage is left unset here, so only the subject and text reach the share call.
	 */
	private void onNoImage(ShareSourceInfo source, BaseActivity context) {
		MvLog.info(this, "share text only");
		statis(context, "ShareText");
		invokeShareInMainThread(source, context);
	}

	private class OnShareButtonClickListener implements OnClickListener {
		private final BaseActivity mContext;
		private final String mTitle;
		private final String mShareDescription;
		private final String mDescription;
		private final Bitmap mBitmap;
		private final Bitmap mShareImage;
		private ClickFrequencyChecker mClickFrequencyChecker;

		public OnShareButtonClickListener(BaseActivity context, String title, String shareDescription, String description, Bitmap bitmap, Bitmap shareImage) {
			mContext = context;
			mTitle = title;
			mShareDescription = shareDescription;
			mDescription = description;
			mBitmap = bitmap;
			mShareImage = shareImage;
			mClickFrequencyChecker = new ClickFrequencyChecker(UIConstants.CLICK_MIN_INTERVAL);
		}

		@Override
		public void onClick(View v) {
			// A tap that comes within CLICK_MIN_INTERVAL of the previous one is ignored, so a
			// double tap cannot start two share flows.
			if (!mClickFrequencyChecker.isTooFrequent()) {
                final String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!PermissionUtils.isPermissionsGranted(mContext, permissions)) {//if no perm, give up and request it, till next time user clicked the share button
                    // Request code 1 is passed with both storage permissions; the share is not
                    // retried on its own and waits for the user's next tap.
                    PermissionUtils.requestPermissionsIfNeed(1, mContext, permissions);
                } else {
                    MvLog.info(this, "share title %s, description %s, input description (%s, %s), null icon %s, null whole image %s",
                            mTitle, mShareDescription, mDescription, mShareDescription, (mBitmap == null), mShareImage == null);
					statis(mContext, "Share");
					invokeShare(mContext, mBitmap, mTitle, mDescription, mShareDescription, mShareImage);
                }
			}
		}
	}

	private class BackgroundShareRunnable implements Runnable {
		private final BaseActivity activity;
		private final Bitmap wholeScene;
		private final Bitmap naked;
		private final ShareSourceInfo source;

		public BackgroundShareRunnable(BaseActivity activity, Bitmap wholeScene,
									   Bitmap naked, ShareSourceInfo source) {
			this.activity = activity;
			this.wholeScene = wholeScene;
			this.naked = naked;
			this.source = source;
		}

		@Override
		public void run() {
			// The bitmap is written on the worker thread, and only the outcome and the file are
			// handed to the UI thread.
			FileSaver fileSaver = new FileSaver(activity, wholeScene).save();
			final boolean saveSuc = fileSaver.isSaveSuc();
			final File file = fileSaver.getFile();
			RunnableHelper.runInUIThread(new Runnable() {
				@Override
				public void run() {
					// If saving the whole image fails, onFailedToLoadImage composes from the naked
					// icon, or shares text only when the icon is null.
					if (!saveSuc) {
						MvLog.warn(this, "failed to save bitmap %s", file);
						onFailedToLoadImage(naked, activity, source);
					} else {
						MvLog.info(this, "to share whole scene %s", file);
						source.shareImage = file.getAbsolutePath();
						source.isShareIconNativeFile = true;
						// "ShareImageUrl" marks a shared whole image, while composeAndShare
						// reports "ShareImage" for a composed one.
						statis(activity, "ShareImageUrl");
						invokeShareInMainThread(source, activity);
					}
				}
			});
		}
	}

	private class FileSaver {
		private File mFile;
		private boolean mSaveSuc;
		private BaseActivity mActivity;
		private Bitmap mWholeScene;

		public FileSaver(BaseActivity activity, Bitmap wholeScene) {
			mActivity = activity;
			mWholeScene = wholeScene;
		}

		public File getFile() {
			return mFile;
		}

		public boolean isSaveSuc() {
			return mSaveSuc;
		}

		/**
		 * Both calls sit in one try block. If createImageFile throws, mFile stays null and
		 * mSaveSuc stays false, so callers must check isSaveSuc before they use getFile. The file
		 * is always requested under the name "XmVip.jpg".
		 */
		public FileSaver save() {
			try {
				mFile = FileUtils.createImageFile(mActivity, "XmVip.jpg");
				mSaveSuc = FileUtils.saveBitmapAsFile(mActivity, mWholeScene, mFile);
			} catch (Exception e) {
				MvLog.error(this, "failed to save image file for %s", e);
			}
			return this;
		}
	}

	/**
	 * Implemented by callers that need to react each time the dialog is dismissed.
	 */
	public interface OnShareDialogDismissedListener {
		void onDismissed();
	}
}
