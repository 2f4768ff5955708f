/*
 * Fills one horizontal row of a media grid. The row's data is
 * mediaGridFragment.filteredMediaList.get(rowNum): its media items come first, then one extra
 * "more" cell for each category with a positive moreId. Binding resets a recycled holder, sets it
 * up for the item's media type, copies the item's post data into the holder and loads a thumbnail
 * that fades in. The share button goes through the send view, enqueues an invite request and hands
 * the reply to handleInviteMessage. The post button passes through the credit or warning dialogs
 * before opening a share chooser, and a tap on the card previews, plays, downloads or opens the
 * item. Selfie fragment callbacks are passed on to the listener set with setListener, and cleanup
 * drops the held references once the row is gone.
 */
package com.pridalor.nm.view.adapter;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.MediasItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.ProductTime;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.InviteMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.InstagramUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.PermissionUtil;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.CustomBottomSheetGenericDialogFragment;
import com.pridalor.nm.view.HTMLDialog;
import com.pridalor.nm.view.InstagramActivity;
import com.pridalor.nm.view.MediaGridFragment;
import com.pridalor.nm.view.SelfieVideoChangeFragment;
import com.pridalor.nm.view.SelfieVideoFragment;
import com.pridalor.nm.view.SendFragment;
import com.pridalor.nm.view.StartupActivity;
import com.pridalor.nm.view.UrlImageActivity;
import com.pridalor.nm.view.VideoPlayerFragment;
import com.pridalor.nm.view.WebPageFragment;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the selfie edit and selfie record fragments it opens. It does not
 * handle those events itself: each callback is passed on to the MediaGridRowAdapterListener, if
 * one is set.
 */
public class MediaGridRowAdapter extends RecyclerView.Adapter<MediaGridRowAdapter.MediasViewHolder> implements SelfieVideoChangeFragment.SelfieVideoEditFragmentListener, SelfieVideoFragment.SelfieVideoFragmentListener {
	// The minimum amount of time between consecutive row button clicks
	private static final long CLICK_TIME_INTERVAL = 2000;
	/**
	 * Static, so one value is shared by every instance of this adapter. A card tap in one row
	 * therefore also blocks card taps in the other rows for CLICK_TIME_INTERVAL. cleanup resets it
	 * to 0.
	 */
	private static long mLastClickTime = 0;

	private FragmentActivity activity;
	private MediaGridFragment mediaGridFragment;
	/**
	 * Index of this adapter's row in mediaGridFragment.filteredMediaList. Binding, item counting
	 * and the selfie editor all read that entry, so it must stay valid while the row is shown.
	 */
	private int rowNum;
	/**
	 * The send-to-chat bottom sheet built by handleInviteMessage. Its start and cancel buttons
	 * dismiss it through this field and then clear it.
	 */
	private CustomBottomSheetGenericDialogFragment bottomSheetDialog;

	MediaGridRowAdapter(FragmentActivity activity, MediaGridFragment mediaGridFragment, int rowNum) {
		this.activity = activity;
		this.mediaGridFragment = mediaGridFragment;
		this.rowNum = rowNum;
	}

	/**
	 * Holds the card's views plus data copied from its MediaItem during binding. Click listeners
	 * read these fields instead of looking the item up again by position.
	 */
	class MediasViewHolder extends RecyclerView.ViewHolder {
		View parent;
		RelativeLayout rlParent;
		LinearLayout llPostShareParent;
		RelativeLayout rlPost;
		LinearLayout llPostChild;
		TextView tvPost;
		ImageView ivPost;
		RelativeLayout rlShare;
		LinearLayout llShareChild;
		TextView tvShare;
		ImageView ivShare;
		RelativeLayout rlThumbParent;
		ImageView ivThumb;
		RelativeLayout rlPlayParent;

		String mediaTypeStr;
		String idStr;
		/**
		 * Category id that a "more" card sends to the fragment when tapped; it is chosen in
		 * onBindViewHolder.
		 */
		int moreId;
		int templateId;
		String previewUrl;
		// Selfie
		RelativeLayout rlSelfieParent;
		ImageView ivSelfieAdd;
		ImageView ivSelfieEdit;
		/**
		 * Starts as true and is reassigned only when a selfie item is bound. It decides whether a
		 * tap plays the stored video or opens the selfie recorder.
		 */
		boolean isContent = true;
		int selfieMediaId;
		String videoURL;
		int thumbnailVideoLengthInSec;

		// PDF
		LinearLayout llProgressPDFParent;
		ImageView ivProgressPDF;
		TextView tvProgressPDF;
		ObjectAnimator audioPdfLoadingA;
		/**
		 * Set while a PDF download for this holder is running, so repeated taps do not start a
		 * second download. Both the success and the error callback clear it.
		 */
		boolean isDownloading = false;

		// Post stuff
		String postUrl;
		String postText;
		String postInstagramGraphicFile;
		String postInstagramVideoFile;
		String postInstagramNotAllowedMsg;
		String postAwsS3FileName;

		TextView tvTitle;

		MediasViewHolder(View view) {
			super(view);
			parent = view;
			rlParent = view.findViewById(R.id.rl_media_parent);
			llPostShareParent = view.findViewById(R.id.ll_post_share_parent);
			rlPost = view.findViewById(R.id.rl_post);
			llPostChild = view.findViewById(R.id.ll_post_child);
			tvPost = view.findViewById(R.id.tv_post);
			ivPost = view.findViewById(R.id.iv_post);
			rlShare = view.findViewById(R.id.rl_share);
			llShareChild = view.findViewById(R.id.ll_share_child);
			tvShare = view.findViewById(R.id.tv_share);
			ivShare = view.findViewById(R.id.iv_share);
			rlThumbParent = view.findViewById(R.id.rl_media_thumbnail_parent);
			ivThumb = view.findViewById(R.id.iv_media_thumbnail);
			rlPlayParent = view.findViewById(R.id.rl_media_play_parent);
			ivSelfieAdd = view.findViewById(R.id.iv_add);
			ivSelfieEdit = view.findViewById(R.id.iv_edit);
			rlSelfieParent = view.findViewById(R.id.rl_selfie);
			llProgressPDFParent = view.findViewById(R.id.ll_progress_pdf_parent);
			tvTitle = view.findViewById(R.id.tv_media_title);
			ivProgressPDF = view.findViewById(R.id.iv_progress_pdf);
			tvProgressPDF = view.findViewById(R.id.tv_progress_pdf);
		}
	}

	@Override
	public MediasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false because RecyclerView adds the view to its parent
		// itself.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_media_grid_item, parent, false);
		StartupActivity.setFontForContainer((ViewGroup) itemView);
		StartupActivity.setAlphaToImages((ViewGroup) itemView);

		return new MediasViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(final MediasViewHolder mediasViewHolder, int position) {
		// fadeOut runs with duration 0, so the thumbnail area becomes transparent at once. A
		// fadeIn brings it back over 400 ms once its image loads or fails.
		fadeOut(mediasViewHolder.rlThumbParent);
		StartupActivity.setAlphaToImages((ViewGroup) mediasViewHolder.parent);

		// Each card takes its width from the fragment's cellWidth, so every card in the row has
		// the same width.
		Lib.setLayoutSize(mediasViewHolder.parent, mediaGridFragment.cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(Color.WHITE);
		gradientDrawable.setStroke(Lib.converDpToPixel(activity, 1), Color.parseColor("#BBBBBB"));
		mediasViewHolder.rlParent.setBackground(gradientDrawable);

		// Placeholder height in a 16:9 ratio, using integer math. For example, cellWidth 320 gives
		// 9*320/16 = 180, and cellWidth 100 gives 900/16 = 56.
		final int mediaCellHeight = 9 * mediaGridFragment.cellWidth / 16;
		Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, mediaCellHeight);
		mediasViewHolder.rlThumbParent.setMinimumHeight(mediaCellHeight);
		mediasViewHolder.rlThumbParent.setBackgroundColor(Color.WHITE);

		// Clears the image left over from the previous item this recycled holder showed.
		mediasViewHolder.ivThumb.setImageResource(0);

		// Recycled holders keep state from earlier items, so the title, ids and all optional
		// overlays are reset here. Each case below then turns back on only what it needs.
		mediasViewHolder.tvTitle.setText("");
		mediasViewHolder.idStr = null;
		mediasViewHolder.selfieMediaId = 0;
		mediasViewHolder.rlPlayParent.setVisibility(View.GONE);
		mediasViewHolder.llProgressPDFParent.setVisibility(View.GONE);
		mediasViewHolder.rlSelfieParent.setVisibility(View.GONE);
		mediasViewHolder.ivSelfieAdd.setVisibility(View.GONE);
		mediasViewHolder.ivSelfieEdit.setVisibility(View.GONE);
		mediasViewHolder.rlPost.setVisibility(View.GONE);
		mediasViewHolder.rlShare.setVisibility(View.GONE);

		mediasViewHolder.tvShare.setTextColor(Color.BLACK);
		mediasViewHolder.tvPost.setTextColor(Color.BLACK);
		// Both button icons are tinted with the dark variant of the branding default color.
		ImageViewCompat.setImageTintList(mediasViewHolder.ivShare, ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getDarkColor()));
		ImageViewCompat.setImageTintList(mediasViewHolder.ivPost, ColorStateList.valueOf(CustomColor.make(Branding.appDefaultColorDark).getDarkColor()));
		mediasViewHolder.tvTitle.setTextColor(Branding.mediaGridMediaTitleColor);

		mediasViewHolder.rlShare.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				MemberItem memberItem = mediaGridFragment.getMember();
				mediaGridFragment.keyboardWasOpen = false;
				// Opens the send view using the fragment's current member, preview, drip and
				// consent settings. onSendReady receives the user's choices as a parameter map.
				Lib.showSendViewToShareMedia(activity, mediaGridFragment.titleForSendView, mediasViewHolder.templateId, mediasViewHolder.selfieMediaId, memberItem, mediaGridFragment.showPreview, mediaGridFragment.dripCampaignJO, mediaGridFragment.showProspectConsent, new SendFragment.SendViewListener() {
					@Override
					public void onSendReady(HashMap<String, Object> parametersHm, Fragment sendFragment) {
						final String dripChoiceString;
						final Calendar data;
                        final int dataType;
                        final int dataTypeApp;
						final InvitationItem invitationItem;
						int dripMemberId;
						int dripTemplateId;
						final CustomMsg mCustomMsg;

						// A key missing from the map, or a null map, gives -1 for numbers, null
						// for objects and "" for the drip choice text, and those defaults go into
						// the invite message.
						if (parametersHm != null) {
							data = parametersHm.containsKey("reminderScheduleDateTime") ? (Calendar)parametersHm.get("reminderScheduleDateTime") : null;
							dataType = parametersHm.containsKey("method") ? (Integer) parametersHm.get("method") : -1;
							dataTypeApp = parametersHm.containsKey("methodApp") ? (Integer)parametersHm.get("methodApp") : -1;
							invitationItem = parametersHm.containsKey("invitationItem") ? (InvitationItem)parametersHm.get("invitationItem") : null;
							dripMemberId = parametersHm.containsKey("memberId") ? (Integer)parametersHm.get("memberId") : -1;
							dripTemplateId = parametersHm.containsKey("templateId") ? (Integer)parametersHm.get("templateId") : -1;
							dripChoiceString = parametersHm.containsKey("reminderDripChoiceStr") ? (String)parametersHm.get("reminderDripChoiceStr") : "";
							mCustomMsg = parametersHm.containsKey("mCustomMsg") ? (CustomMsg)parametersHm.get("mCustomMsg") : null;
						} else {
							dataType = -1;
							dataTypeApp = -1;
							invitationItem = null;
							dripMemberId = -1;
							dripTemplateId = -1;
							data = null;
							dripChoiceString = "";
							mCustomMsg = null;
						}

						// The type here is the same value that handleInviteMessage broadcasts as
						// msgType.
						RequestObject requestObject = new RequestObject(InviteMessage.create(invitationItem, dripMemberId, data, dataType, dataTypeApp, dripTemplateId, mCustomMsg, dripChoiceString), Constants.MsgTypeInvite);
						// A reply goes to handleInviteMessage. A message failure and an HTTP
						// failure both go to onFailure.
						ServiceApiHelper.getInstance(activity).enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
							@Override
							public void onMsgReceive(JSONObject result) {
								handleInviteMessage(activity, result);
							}

							@Override
							public void onMsgFailure(String errorMsg) {
								onFailure(activity);
							}

							@Override
							public void onHttpFailure() {
								onFailure(activity);
							}

						});
					}
				});
			}
		});

		// Checks are made in order: office-menu credit purchase dialog, then the single-button
		// credit purchase dialog, then the post warning, then posting directly. For example, with
		// creditPurchaseText set but creditPurchaseOfficeMenuValue null, the close-only dialog is
		// shown and nothing is posted.
		mediasViewHolder.rlPost.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View v) {
				mediaGridFragment.keyboardWasOpen = false;
				if (mediaGridFragment.creditPurchaseOfficeMenuValue != null) {
					onShowCreditPurchaseDialog(mediaGridFragment.creditPurchaseText, mediaGridFragment.creditPurchaseGotoButtonText, mediaGridFragment.creditPurchaseCloseButtonText, mediaGridFragment.creditPurchaseOfficeMenuValue, mediaGridFragment.creditPurchaseOfficeMenuSubActionValue, activity);
				} else if (mediaGridFragment.creditPurchaseText != null) {
					onShowCreditPurchaseDialog(mediaGridFragment.creditPurchaseText, mediaGridFragment.creditPurchaseCloseButtonText, activity);
				} else if (mediaGridFragment.postWarning != null) {
					onShowWarningDialog(mediasViewHolder, mediaGridFragment.postWarning, activity);
				} else {
					onPostContinue(mediasViewHolder);
				}
			}
		});


		// Positions past the media array are "more" cells, matching the extra count added in
		// getItemCount. For example, 5 media items and 2 categories with moreId > 0 give 7
		// positions; positions 5 and 6 are "more" cells and both take the moreId chosen below.
		if (position >= mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.size()) {
			// Show the "more" category button
			Lib.loadImage(mediasViewHolder.ivThumb, Branding.backgroundImgBaseUrl + "/mediagrid_more.png");
			final ArrayList<MediaCategoryItem> arr = mediaGridFragment.filteredMediaList.get(rowNum).mediaCategories;
			// With no categories, or fewer than two, the fragment's type string is parsed as the
			// id: "42" gives 42, and a non-numeric type gives 0. Otherwise the second category's
			// moreId is used.
			if (arr == null) {
				try {
					mediasViewHolder.moreId = Integer.parseInt(mediaGridFragment.getType());
				} catch (NumberFormatException e) {
					mediasViewHolder.moreId = 0;
				}
			} else if ((arr.size() >= 2)) {
				mediasViewHolder.moreId = arr.get(1).moreId;
			} else {
				try {
					mediasViewHolder.moreId = Integer.parseInt(mediaGridFragment.getType());
				} catch (NumberFormatException e) {
					mediasViewHolder.moreId = 0;
				}
			}

			mediasViewHolder.mediaTypeStr = "M"; // This is our own personal MORE category type
			// The card shows and opens its category; the click listener below is set only for media
			// items.
			fadeIn(mediasViewHolder.rlThumbParent);
			// Tapping the "more" card asks the fragment to load that category in its default
			// country and language.
			mediasViewHolder.itemView.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View v) {
					mediaGridFragment.keyboardWasOpen = false;
					mediaGridFragment.sendMessage(String.valueOf(mediasViewHolder.moreId), "", mediaGridFragment.mediasDefaultCountry, mediaGridFragment.mediasDefaultLanguage, true, true);
				}
			});
		} else {
			final MediaItem mediaItem = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.get(position);
			// Starting visibility only; the post/share check further down sets the container
			// again. INVISIBLE keeps its space, while GONE removes it when the item asks to hide
			// share and post.
			mediasViewHolder.llPostShareParent.setVisibility(View.INVISIBLE);
			if (mediaItem.hideShareAndPost) {
				mediasViewHolder.llPostShareParent.setVisibility(View.GONE);
			}
			mediasViewHolder.mediaTypeStr = mediaItem.mediaType;
			mediasViewHolder.idStr = mediaItem.id;
			mediasViewHolder.templateId = mediaItem.templateId;
			mediasViewHolder.previewUrl = mediaItem.previewUrl;
			String thumbUrl = null;
			String title = null;
			int resId = -1;
			int h;
			int m;
			int s;
			// Each media type picks a thumbnail source (a URL or a bundled drawable) and a title.
			// Whatever is left unset here decides which of the three loading branches below runs.
			switch (mediaItem.mediaType) {
				case "V":
				case "F":
					// Thumbnail precedence: an explicit thumbnailUrl, then the id itself when it
					// contains ".jpg" or ".png", otherwise a URL built by treating the id as a
					// video id.
					if ((mediaItem.thumbnailUrl != null) && (mediaItem.thumbnailUrl.length() > 0))
						thumbUrl = mediaItem.thumbnailUrl;
					else if ((mediaItem.id != null) && (!mediaItem.id.isEmpty()) && (((mediaItem.id.contains(".jpg")) || (mediaItem.id.contains(".png")))))
						thumbUrl = mediaItem.id;
					else
						thumbUrl = "http://img.youtube.com/vi/" + mediaItem.id + "/maxresdefault.jpg";

					mediasViewHolder.rlPlayParent.setVisibility(View.VISIBLE);
					// Splits the length into hours, minutes and seconds. For example, 3725 s gives
					// h=1, m=(int)(62.08-60)=2 and s=3725-120-3600=5, so the title is "1:2:05".
					// 125 s gives "2:05". Only the seconds are zero-padded.
					h = (int) (mediaItem.lengthInSec / 3600.0);
					m = (int) ((double) mediaItem.lengthInSec / 60.0 - (double) h * 60.0);
					s = (int) ((double) mediaItem.lengthInSec - (double) m * 60 - (double) h * 60.0 * 60.0);
					if (h > 0)
						title = Integer.toString(h) + ":" + Integer.toString(m) + ":" + String.format(Locale.US, "%02d", s);
					else
						title = Integer.toString(m) + ":" + String.format(Locale.US, "%02d", s);
					// The formatted duration goes in front of the item's title, with a space
					// between them.
					title += " " + mediaItem.title;
					break;

				case "T":
					if ((mediaItem.thumbnailUrl != null) && (mediaItem.thumbnailUrl.length() > 0)) {
						thumbUrl = mediaItem.thumbnailUrl;
					}
					else {
						// With no thumbnail URL, a bundled icon is used through resId.
						resId = R.drawable.text_email_icon;
					}
					title = mediaItem.title;
					break;

				case "S": // Selfie
					if ((mediaItem.thumbnailUrl != null) && (mediaItem.thumbnailUrl.length() > 0)) {
						thumbUrl = mediaItem.thumbnailUrl;
					}
					// The selfie overlay holds the edit and add icons; each is shown below only
					// when the item gives an image for it.
					mediasViewHolder.rlSelfieParent.setVisibility(View.VISIBLE);

					mediasViewHolder.isContent = mediaItem.isContent;
					mediasViewHolder.thumbnailVideoLengthInSec = mediaItem.thumbnailVideoLengthInSec;

					if (mediaItem.editImageUrl != null) {
						mediasViewHolder.ivSelfieEdit.setVisibility(View.VISIBLE);
						Lib.loadImage(mediasViewHolder.ivSelfieEdit, mediaItem.editImageUrl);
						mediasViewHolder.ivSelfieEdit.setOnClickListener(new OnOneClickListener() {
							@Override
							public void onOneClick(View v) {
								// A recorded selfie opens the editor for this one item at the
								// holder's position at click time. A placeholder opens it for the
								// whole row's list. In both cases this adapter receives the
								// results.
								if (mediaItem.isContent) {
									SelfieVideoChangeFragment selfieVideoChangeFragment = SelfieVideoChangeFragment.newInstance(mediaItem, mediasViewHolder.getAdapterPosition(), mediaGridFragment.availableSelfieProducts);
									selfieVideoChangeFragment.setListener(MediaGridRowAdapter.this);
									FragmentUtil.add(activity, selfieVideoChangeFragment, true);
								} else {
									SelfieVideoChangeFragment selfieVideoChangeFragment = SelfieVideoChangeFragment.newInstance(mediaGridFragment.filteredMediaList.get(rowNum).mediasArray, mediaGridFragment.availableSelfieProducts);
									selfieVideoChangeFragment.setListener(MediaGridRowAdapter.this);
									FragmentUtil.add(activity, selfieVideoChangeFragment, true);
								}
							}
						});
					}

					if (mediaItem.isContent) {
						if ((mediaItem.thumbnailUrl != null) && (mediaItem.thumbnailUrl.length() > 0))
							thumbUrl = mediaItem.thumbnailUrl;
						// For a recorded selfie, the id is the video address that
						// VideoPlayerFragment plays on tap. selfieMediaId is parsed only when it
						// is present, and it is later passed to the send view when sharing.
						mediasViewHolder.videoURL = mediaItem.id;
						mediasViewHolder.ivSelfieAdd.setVisibility(View.GONE);
						mediasViewHolder.rlPlayParent.setVisibility(View.VISIBLE);

						if (mediaItem.selfieMediaId != null && !mediaItem.selfieMediaId.isEmpty())
							mediasViewHolder.selfieMediaId = Integer.parseInt(mediaItem.selfieMediaId);

						// Same hour/minute/second formatting as for videos: 65 s gives "1:05".
						h = (int) (mediaItem.lengthInSec / 3600.0);
						m = (int) ((double) mediaItem.lengthInSec / 60.0 - (double) h * 60.0);
						s = (int) ((double) mediaItem.lengthInSec - (double) m * 60 - (double) h * 60.0 * 60.0);
						if (h > 0)
							title = Integer.toString(h) + ":" + Integer.toString(m) + ":" + String.format(Locale.US, "%02d", s);
						else
							title = Integer.toString(m) + ":" + String.format(Locale.US, "%02d", s);
						title += " " + mediaItem.title;
					} else {
						// A selfie placeholder shows the add icon when a plus image is given; a
						// tap then opens the recorder.
						if (mediaItem.plusImageUrl != null) {
							Lib.loadImage(mediasViewHolder.ivSelfieAdd, mediaItem.plusImageUrl);
							mediasViewHolder.ivSelfieAdd.setVisibility(View.VISIBLE);
						}
						title = mediaItem.title;
					}
					break;

				case "P": // PDF
					if ((mediaItem.thumbnailUrl != null) && (mediaItem.thumbnailUrl.length() > 0))
						thumbUrl = mediaItem.thumbnailUrl;
					else
						resId = R.drawable.pdf_icon;
					title = mediaItem.title;
					break;

				case "I": // Image
					if ((mediaItem.thumbnailUrl != null) && (mediaItem.thumbnailUrl.length() > 0))
						thumbUrl = mediaItem.thumbnailUrl;

					title = mediaItem.title;
					break;
				// "M" and unknown types set no thumbnail, so the last branch below hides the
				// image.
				case "M": // MORE
				default:
					// NOP
			}
			// Switches from the fixed placeholder height to wrap content, so a loaded image sets
			// its own height. The error path puts the 16:9 height back.
			Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (thumbUrl != null) {
				mediasViewHolder.rlThumbParent.setVisibility(View.VISIBLE);
				mediasViewHolder.ivThumb.setVisibility(View.VISIBLE);
				// On success the minimum height is dropped and the area fades in. On error the
				// area goes back to the placeholder height with a dark background and no image,
				// and it still fades in so the cell does not stay transparent.
				Picasso.get().load(thumbUrl).into(mediasViewHolder.ivThumb, new Callback() {
					@Override
					public void onSuccess() {
						mediasViewHolder.rlThumbParent.setMinimumHeight(0);
						fadeIn(mediasViewHolder.rlThumbParent);
					}

					@Override
					public void onError(Exception e) {
						try {
							Lib.setLayoutHeight(mediasViewHolder.rlThumbParent, mediaCellHeight);
							int darkModeColor = CustomColor.make(ContextCompat.getColor(activity, R.color.blackNight)).getDarkColor();
							mediasViewHolder.rlThumbParent.setBackgroundColor(darkModeColor);
							mediasViewHolder.ivThumb.setVisibility(View.GONE);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						fadeIn(mediasViewHolder.rlThumbParent);
					}
				});
			} else if (resId != -1) {
				mediasViewHolder.rlThumbParent.setVisibility(View.VISIBLE);
				mediasViewHolder.ivThumb.setVisibility(View.VISIBLE);
				// Loads the bundled drawable chosen above. Either outcome fades the area back in.
				Picasso.get().load(resId).into(mediasViewHolder.ivThumb, new Callback() {
					@Override
					public void onSuccess() {
						fadeIn(mediasViewHolder.rlThumbParent);
					}

					@Override
					public void onError(Exception e) {
						fadeIn(mediasViewHolder.rlThumbParent);
					}
				});
			} else {
				// With no image at all, the whole card is faded in. The thumbnail area keeps the
				// zero alpha set at the start of binding.
				mediasViewHolder.ivThumb.setVisibility(View.GONE);
				fadeIn(mediasViewHolder.itemView);
			}

			// A title that is null or only whitespace hides the title view instead of showing an
			// empty line.
			if ((title != null) && (!title.trim().isEmpty())) {
				mediasViewHolder.tvTitle.setText(title);
				mediasViewHolder.tvTitle.setVisibility(View.VISIBLE);
			} else
				mediasViewHolder.tvTitle.setVisibility(View.GONE);

			// With both actions disabled, the buttons are hidden and the post data is cleared.
			// postAwsS3FileName is still kept, because a PDF tap downloads by that name.
			if (mediaItem.getPostDisabled() == 1 && mediaItem.getShareDisabled() == 1) {
				mediasViewHolder.rlPost.setVisibility(View.GONE);
				mediasViewHolder.rlShare.setVisibility(View.GONE);
				mediasViewHolder.llPostShareParent.setVisibility(View.INVISIBLE);
				if (mediaItem.hideShareAndPost) mediasViewHolder.llPostShareParent.setVisibility(View.GONE);

				mediasViewHolder.postUrl = null;
				mediasViewHolder.postText = null;
				mediasViewHolder.postInstagramGraphicFile = null;
				mediasViewHolder.postInstagramVideoFile = null;
				mediasViewHolder.postInstagramNotAllowedMsg = null;
				mediasViewHolder.postAwsS3FileName = mediaItem.postAwsS3FileName;
			} else {
				mediasViewHolder.llPostShareParent.setVisibility(View.VISIBLE);
				// When exactly one action is disabled, the remaining button gets weight 2 and the
				// post data is still copied.
				if (mediaItem.getPostDisabled() == 1 || mediaItem.getShareDisabled() == 1) {
					LinearLayout.LayoutParams params;
					if (mediaItem.getPostDisabled() == 1) {
						params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
						mediasViewHolder.rlShare.setLayoutParams(params);
						mediasViewHolder.rlShare.setVisibility(View.VISIBLE);
						mediasViewHolder.rlPost.setVisibility(View.GONE);

						mediasViewHolder.postUrl = mediaItem.postUrl;
						mediasViewHolder.postText = mediaItem.postText;
						mediasViewHolder.postInstagramGraphicFile = mediaItem.postInstagramGraphicFile;
						mediasViewHolder.postInstagramVideoFile = mediaItem.postInstagramVideoFile;
						mediasViewHolder.postInstagramNotAllowedMsg = mediaItem.postInstagramNotAllowedMsg;
						mediasViewHolder.postAwsS3FileName = mediaItem.postAwsS3FileName;
					} else if (mediaItem.getShareDisabled() == 1) {
						params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
						mediasViewHolder.rlPost.setLayoutParams(params);
						mediasViewHolder.rlPost.setVisibility(View.VISIBLE);
						mediasViewHolder.rlShare.setVisibility(View.GONE);

						mediasViewHolder.postUrl = mediaItem.postUrl;
						mediasViewHolder.postText = mediaItem.postText;
						mediasViewHolder.postInstagramGraphicFile = mediaItem.postInstagramGraphicFile;
						mediasViewHolder.postInstagramVideoFile = mediaItem.postInstagramVideoFile;
						mediasViewHolder.postInstagramNotAllowedMsg = mediaItem.postInstagramNotAllowedMsg;
						mediasViewHolder.postAwsS3FileName = mediaItem.postAwsS3FileName;
					}
				} else {
					mediasViewHolder.rlShare.setVisibility(View.VISIBLE);
					mediasViewHolder.rlPost.setVisibility(View.VISIBLE);
					// Both buttons are enabled, so each gets weight 1 and they split the row
					// equally. One params object is shared by both buttons.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
					mediasViewHolder.rlShare.setLayoutParams(params);
					mediasViewHolder.rlPost.setLayoutParams(params);

					mediasViewHolder.postUrl = mediaItem.postUrl;
					mediasViewHolder.postText = mediaItem.postText;
					mediasViewHolder.postInstagramGraphicFile = mediaItem.postInstagramGraphicFile;
					mediasViewHolder.postInstagramVideoFile = mediaItem.postInstagramVideoFile;
					mediasViewHolder.postInstagramNotAllowedMsg = mediaItem.postInstagramNotAllowedMsg;
					mediasViewHolder.postAwsS3FileName = mediaItem.postAwsS3FileName;
				}
			}
			mediasViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the monotonic clock against the shared static timestamp. For example, a
					// tap at 10,000 ms followed by one at 11,500 ms is ignored, because 1,500 is
					// less than 2,000.
					if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_TIME_INTERVAL) {
						return;
					}
					mLastClickTime = SystemClock.elapsedRealtime();
					mediaGridFragment.keyboardWasOpen = false;
					// A preview URL takes priority over the media type and is opened with
					// ACTION_VIEW. If no app can open it, an alert is shown instead.
					if (mediasViewHolder.previewUrl != null && !mediasViewHolder.previewUrl.isEmpty()) {
						try {
							Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(mediasViewHolder.previewUrl));
							activity.startActivity(in);
						} catch (Exception e) {
							e.printStackTrace();
							Lib.ShowAlertDialog(activity, "", LocString.getString(activity, R.string.NO_BROWSER_LBL), LocString.getString(activity, R.string.OK_LBL_TAG), null);
						}
					} else {
						// Types with no case here, such as "F", do nothing on tap unless they have
						// a preview URL.
						switch (mediasViewHolder.mediaTypeStr) {

							case "V":
								mediaGridFragment.startVideo(mediasViewHolder.idStr, Globals.continuousLoop, Types.YouTubePlayerType.YOUTUBE_PLAYER_API, Types.YouTubePlayerType.YOUTUBE_PLAYER_INT_HTML);
								break;

							case "T":
								// Show an html (possibly dynamic) email or preview
								showHTMLPreview(mediasViewHolder.templateId);
								break;

							case "S": // Selfies
								// A recorded selfie plays its stored video. A placeholder opens
								// the recorder, which reports back through the callbacks below.
								if (mediasViewHolder.isContent) {
									VideoPlayerFragment videoPlayerFragment = VideoPlayerFragment.newInstance(mediasViewHolder.videoURL);
									FragmentUtil.add(activity, videoPlayerFragment, true);
								} else {
									SelfieVideoFragment selfieVideoFragment = SelfieVideoFragment.newInstance(mediaGridFragment.availableSelfieProducts, mediasViewHolder.thumbnailVideoLengthInSec);
									selfieVideoFragment.setListener(MediaGridRowAdapter.this);
									FragmentUtil.add(activity, selfieVideoFragment, true);
								}
								break;

							case "P":
								// PDFs need external storage and the write permission. If the
								// permission is missing it is requested, and the download
								// continues only when the granted list includes it; a denial does
								// nothing.
								if (!Lib.isSDCardPresent()) {
									onShowDialogForMissingExternalStorage();
								} else {
									if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

										PermissionUtil.get(activity, new PermissionUtil.PermissionUtilListener() {
											@Override
											public void onPermissionsGranted(String[] permissions_granted) {
												if (permissions_granted != null) {
													for (String permission : permissions_granted) {
														if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
															if (activity != null) {
																onClickPDFContinue(mediasViewHolder);
															}
													}
												}
											}

											@Override
											public void onPermissionsDenied(String[] permissions_denied) {
												// nop
											}
										}, Manifest.permission.WRITE_EXTERNAL_STORAGE);
									} else {
										onClickPDFContinue(mediasViewHolder);
									}
								}
								break;

							// Sends the same category request as the "more" card, using the
							// holder's moreId.
							case "M":
								// Show the MORE category
								mediaGridFragment.sendMessage(String.valueOf(mediasViewHolder.moreId), "", mediaGridFragment.mediasDefaultCountry, mediaGridFragment.mediasDefaultLanguage, true, true);
								break;

							case "I":
								// Opens the image viewer, with the item id as the image URL.
								Intent intent = new Intent(activity, UrlImageActivity.class);
								intent.putExtra("ImageUrl", mediasViewHolder.idStr);
								activity.startActivity(intent);
								break;
						}
					}
				}
			});
		}
	}

	/**
	 * Counts the row's media items (0 if the array is null) plus one per category with a positive
	 * moreId. onBindViewHolder relies on this to tell media cells from "more" cells.
	 */
	@Override
	public int getItemCount() {
		int count = 0;
		final MediasItem mediasItem = mediaGridFragment.filteredMediaList.get(rowNum);
		if (mediaGridFragment.filteredMediaList.get(rowNum).mediasArray != null) {
			count = mediaGridFragment.filteredMediaList.get(rowNum).mediasArray.size();
		}
		if (mediasItem.mediaCategories != null) {
			for (MediaCategoryItem mediaCategoryItem : mediasItem.mediaCategories) {
				if (mediaCategoryItem.moreId > 0) {
					count++;
				}
			}
		}
		return count;
	}

    /**
     * Each of the four selfie callbacks does nothing when no listener has been set.
     */
    @Override
    public void onSelfieDeleted(MediaItem selfieToBeDeleted) {
	    if(listener != null) listener.onSelfieDeleted(selfieToBeDeleted);
    }

    @Override
    public void onSelfieEdited(MediaItem editedSelfie, int position) {
	    if(listener != null) listener.onSelfieEdited(editedSelfie, position);
    }

    @Override
    public void onSelfieReSorted(ArrayList<MediaItem> mediaItems) {
	    if(listener != null) listener.onSelfieReSorted(mediaItems);
    }

    @Override
    public void onUploadSelfieVideo(Bitmap iconImage, Uri mVideoUri, String title, String videoDescText, int thumbnailVideoLengthInSec, int mSourceThumbStart, ArrayList<ProductTime> relProductTimesAL) {
	    if(listener != null) listener.onUploadSelfieVideo(iconImage, mVideoUri, title, videoDescText, thumbnailVideoLengthInSec, mSourceThumbStart, relProductTimesAL);
    }

	/**
	 * Drops the fragment, activity and listener references and resets the shared tap timestamp.
	 * Binding and the click handlers dereference these fields, so this belongs after the row is no
	 * longer used.
	 */
	void cleanup() {
		mediaGridFragment = null;
		activity = null;
		listener = null;
		mLastClickTime = 0;
	}

	/**
	 * Receives the selfie events that this adapter passes on from the selfie fragments.
	 */
	public interface MediaGridRowAdapterListener {
		void onSelfieDeleted(MediaItem selfieToBeDeleted);
		void onSelfieEdited(MediaItem editedSelfie, int position);
		void onSelfieReSorted(ArrayList<MediaItem> mediaItems);
		void onUploadSelfieVideo(Bitmap iconImage, Uri mVideoUri, String title, String videoDescText,
		                         int thumbnailVideoLengthInSec, int mSourceThumbStart,
		                         ArrayList<ProductTime> relProductTimesAL);
	}

	private MediaGridRowAdapterListener listener;

	public void setListener(MediaGridRowAdapterListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts by broadcasting the raw reply locally under "messageReceiveIntent" with the invite
	 * type. Then, checked in this order, an "Sms" reply leads to a chat sheet or SMS, an "Email"
	 * reply to an email, and plain "Text" to an alert. Finally it either runs the finished action
	 * or closes the view.
	 */
	private void handleInviteMessage(FragmentActivity activity, JSONObject result) {
		Intent msgIntent = new Intent("messageReceiveIntent");
		msgIntent.putExtra("msgType", Constants.MsgTypeInvite);
		msgIntent.putExtra("msgMsg", result.toString());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(msgIntent);

		try {
			String text = null;
			String onFinishedAction = null;
			// OnFinishedAction counts only when it is non-empty. A JSON error while reading here
			// clears the action, so the reply is treated as having none.
			try {
				if (result.has("OnFinishedAction") && result.getString("OnFinishedAction").length() > 0)
					onFinishedAction = result.getString("OnFinishedAction");

				if (result.has("Text"))
					text = result.getString("Text");
			} catch (JSONException e) {
				onFinishedAction = null;
			}

			if (result.has("Sms")) {
				try {
					// With MethodApp present, the SMS text is copied and sent through a chat app
					// from a bottom sheet. Without it, the text goes out as a regular SMS.
					if (result.has("MethodApp")) {
						JSONArray smsJA = result.getJSONArray("Sms");

						// Only the first SMS entry is used. An empty array shows nothing here, but
						// the finish step still runs.
						if (smsJA.length() > 0) {
							JSONObject smsJO = smsJA.getJSONObject(0);
							String smsText = smsJO.getString("SmsText");
							// A trailing '#' is removed, so "See you#" becomes "See you".
							if (smsText.endsWith("#")) {
								smsText = smsText.substring(0, smsText.length() - 1);
							}
							final String phoneNumber = smsJO.getString("SmsPhoneNumbers");

							//Set up the send to chat send string dialog here
							final int methodApp = result.getInt("MethodApp");
							String sendString = SendFragment.getStringFromSendToMethodTag(activity, methodApp);
							String dialogBottomMessage = String.format(LocString.getString(activity, R.string.SHARE_TO_LBL_MSG), sendString);
							String continueButtonText = LocString.getString(activity, R.string.START_LBL_TAG) + " " + sendString;
							String dialogMessage = String.format(LocString.getString(activity, R.string.SEND_TO_CHAT_DIALOG_MSG), sendString);

							// Set up the clipboard data
							ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("text", smsText);
							if (clipboard != null) {
								clipboard.setPrimaryClip(clip);
							}
							// End clipboard setup

							View view = activity.getLayoutInflater().inflate(R.layout.view_send_to_chat, null);
							StartupActivity.setFontForContainer((ViewGroup) view);
							StartupActivity.setAlphaToImages((ViewGroup) view);

							TextView messageTV = view.findViewById(R.id.send_to_chat_msg_text);
							messageTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
							messageTV.setText(dialogMessage);

							TextView smsTV = view.findViewById(R.id.send_to_chat_sms_text);
							smsTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
							smsTV.setText(smsText);

							final Button sendToAppBtn = view.findViewById(R.id.send_to_chat_start_btn);
							Lib.setDarkModeBackgroundColor(activity, sendToAppBtn);
							Lib.setDarkModeTextColor(activity, sendToAppBtn);
							sendToAppBtn.setText(continueButtonText);
							final String finalSmsText = smsText;
							sendToAppBtn.setOnClickListener(new OnOneClickListener() {
								@Override
								public void onOneClick(View v) {
									try {
										// Each code calls its own helper, and only when that
										// helper reports the app exists. An unknown code or a
										// missing app sends nothing, but the sheet is still
										// dismissed.
										switch (methodApp) {
											case 10: {
												if (TelegramAppUtil.exists(activity)) {
													TelegramAppUtil.sendMessage(activity, finalSmsText);
												}
												break;
											}

											case 4: {
												if (FacebookMessengerUtil.exists(activity)) {
													FacebookMessengerUtil.sendMessage(activity, finalSmsText);
												}
												break;
											}

											case 5: {
												if (LineChatUtil.exists(activity)) {
													LineChatUtil.sendMessage(activity, finalSmsText);
												}
												break;
											}

											case 8: {
												if (KakaoTalkUtil.exists(activity)) {
													KakaoTalkUtil.sendMessage(activity, finalSmsText);
												}
												break;
											}

											case 6: {
												if (WeChatUtil.exists(activity)) {
													WeChatUtil.sendMessage(activity, finalSmsText);
												}
												break;
											}

											case 3: {
												if (WhatsAppUtil.exists(activity)) {
													WhatsAppUtil.sendMessage(activity, finalSmsText, phoneNumber);
												}
												break;
											}

											case 9: {
												if (GoogleVoiceUtil.exists(activity)) {
													GoogleVoiceUtil.sendMessage(activity, finalSmsText);
												}
												break;
											}
										}

										bottomSheetDialog.dismiss();
										bottomSheetDialog = null;
									} catch (Exception e) {
										// Any error while sending or dismissing is reported
										// through onFailure.
										onFailure(activity);
									}
								}
							});

							Button cancelSendToAppBtn = view.findViewById(R.id.send_to_chat_cancel_btn);
							Lib.setDarkModeBackgroundColor(activity, cancelSendToAppBtn);
							Lib.setDarkModeTextColor(activity, cancelSendToAppBtn);
							cancelSendToAppBtn.setOnClickListener(new OnOneClickListener() {
								@Override
								public void onOneClick(View v) {
									try {
										bottomSheetDialog.dismiss();
										bottomSheetDialog = null;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});

							// The sheet is created only after both buttons are wired, and it is
							// stored in the field their handlers dismiss through.
							bottomSheetDialog = new CustomBottomSheetGenericDialogFragment(activity, dialogBottomMessage, view);
							bottomSheetDialog.show();
						}
					} else {
						JSONArray smsJA = result.getJSONArray("Sms");
						String firstTimeMsg = result.getString("SmsFirstTimeMsg");
						final String smsText = smsJA.getJSONObject(0).getString("SmsText");
						final String phoneNumber = smsJA.getJSONObject(0).getString("SmsPhoneNumbers");

						// On the first send, a confirmation is shown. Yes saves the "first time"
						// flag as false in preferences and in Globals, then sends. No only closes
						// the dialog, so the flag stays true and the user is asked again next
						// time.
						if (Globals.firstTimeSendSms) {
							Lib.ShowAlertDialog(activity, "", firstTimeMsg, LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
								@Override
								public void onOneClick(View v) {
									// Clear the flag
									SharedPreferences prefs = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
									SharedPreferences.Editor ed = prefs.edit();
									ed.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
									Globals.firstTimeSendSms = false;
									ed.apply();

									SmsUtil.sendSmsMsg(activity, phoneNumber, smsText);

									((Dialog) v.getTag()).cancel();
								}
							}, new OnOneClickListener() {
								@Override
								public void onOneClick(View v) {
									((Dialog) v.getTag()).cancel();
								}
							});
						} else {
							SmsUtil.sendSmsMsg(activity, phoneNumber, smsText);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (result.has("Email")) {
				try {
					// Missing email fields default to "", so the email helper always gets non-null
					// strings.
					JSONObject emailJO = result.getJSONObject("Email");

					String emailSubject = "";
					if (emailJO.has("EmailSubject"))
						emailSubject = emailJO.getString("EmailSubject");

					String emailAddress = "";
					if (emailJO.has("EmailAddress"))
						emailAddress = emailJO.getString("EmailAddress");

					String emailText = "";
					if (emailJO.has("EmailText"))
						emailText = emailJO.getString("EmailText");

					EmailUtil.sendMessageOther(activity, emailAddress, emailSubject, emailText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if ((text != null) && (text.length() > 0) && (onFinishedAction == null)) {
				Lib.ShowAlertDialog(activity, "", text, LocString.getString(activity, R.string.OK_LBL_TAG), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Dialog) v.getTag()).cancel();
					}
				});
			}

			// Needs the host activity to be a StartupActivity. It returns home first and then runs
			// the menu action, and any exception is caught by the outer catch.
			if (onFinishedAction != null) {
				((StartupActivity) activity).homeBtnCB();
				((StartupActivity) activity).menuCB(onFinishedAction, null, null, null, null);
			} else {
				// With no finished action, the fragment's listener is told the view closed. The
				// fragment then goes back when it is set to close when done.
				if (mediaGridFragment.getListener() != null) mediaGridFragment.getListener().onClosedView();
				if (mediaGridFragment.shouldCloseWhenDone()) {
					mediaGridFragment.onBackPressed();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Handle failure
	private void onFailure(FragmentActivity activity) {
		try {
			if (NmApplication.isActivityVisible()) {
				Lib.ShowErrorAlertDialog(activity, null, false);
				if (mediaGridFragment.getListener() != null) mediaGridFragment.getListener().onClosedView();
				if (mediaGridFragment.shouldCloseWhenDone()) {
					mediaGridFragment.onBackPressed();
				}
			}
			} catch (Exception e) {
		}
	}

	/**
	 * The warning is skipped once the user has ticked "do not show again", which is saved through
	 * Globals. Continue saves the tick, posts and closes; cancel only closes.
	 */
	private void onShowWarningDialog(final MediasViewHolder mediasViewHolder, String creditPurchaseText, final Context activity) {
		if (Globals.creditPurchaseTextDoNotShowDialogB == false) {
			Lib.ShowAlertDialogWithCheckbox(null, activity, creditPurchaseText, LocString.getString(activity, R.string.DIALOG_DO_NOT_SHOW_AGAIN), LocString.getString(activity, R.string.CONTINUE_LBL_TAG), LocString.getString(activity, R.string.CANCEL_LBL2_TAG), null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog dialog = (Dialog) v.getTag();
					CheckBox checkboxCB = (CheckBox) dialog.findViewById(R.id.generalDialogMsgCB);
					boolean doNotShowAgainB = checkboxCB.isChecked();
					if (doNotShowAgainB) Globals.setCreditPurchaseTextDoNotShowDialog(activity, true);
					onPostContinue(mediasViewHolder);
					dialog.cancel();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((Dialog) v.getTag()).cancel();
				}
			}, null);
		} else {
			onPostContinue(mediasViewHolder);
		}
	}

	/**
	 * Go-to opens htmlSubaction as a URL when it is set, or else a WebPageFragment with the html
	 * page name. Both then call FragmentUtil.remove on the adapter's activity.
	 */
	private void onShowCreditPurchaseDialog(String creditPurchaseText, String goToButtonText, String cancelButtonText, final String html, final String htmlSubaction, final Context context) {
		Lib.ShowAlertDialog(context, null, creditPurchaseText, goToButtonText, cancelButtonText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Dialog) v.getTag()).cancel();

				if (htmlSubaction != null) {
					try {
						Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(htmlSubaction));
						mediaGridFragment.startActivity(in);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("webViewPageName", html);
					WebPageFragment ldf = new WebPageFragment();
					ldf.setArguments(bundle);
					FragmentUtil.add(activity, ldf, true);
				}
				FragmentUtil.remove(activity);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Dialog) v.getTag()).cancel();

			}
		});
	}

	/**
	 * The single button closes the dialog and calls FragmentUtil.remove on the adapter's activity.
	 */
	private void onShowCreditPurchaseDialog(String creditPurchaseText, String closeButtonText, final Context context) {
		Lib.ShowAlertDialog(context, null, creditPurchaseText, closeButtonText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Dialog) v.getTag()).cancel();
				FragmentUtil.remove(activity);
			}
		});
	}

	/**
	 * Builds a plain-text share. postText becomes the subject and title, and postUrl becomes the
	 * body. If both are null, nothing happens; if only one is null, it becomes "", so postText
	 * null with a URL set shares the URL with an empty subject.
	 */
	private void onPostContinue(MediasViewHolder mediasViewHolder) {
		try {
			Intent groupingIntent = new Intent();
			groupingIntent.setAction(Intent.ACTION_SEND);
			groupingIntent.setType("text/plain");

			if (mediasViewHolder.postText == null && mediasViewHolder.postUrl == null) {
				return;
			}

			String postTitle = mediasViewHolder.postText != null ? mediasViewHolder.postText : "";
			String postText = mediasViewHolder.postUrl != null ? mediasViewHolder.postUrl : "";
			String graphicFile = mediasViewHolder.postInstagramGraphicFile != null ? mediasViewHolder.postInstagramGraphicFile : null;
			String videoFile = mediasViewHolder.postInstagramVideoFile != null ? mediasViewHolder.postInstagramVideoFile : null;
			String notAllowedMsg = mediasViewHolder.postInstagramNotAllowedMsg != null ? mediasViewHolder.postInstagramNotAllowedMsg : null;

			groupingIntent.putExtra(Intent.EXTRA_TEXT, postText);
			groupingIntent.putExtra(Intent.EXTRA_SUBJECT, postTitle);
			groupingIntent.putExtra(Intent.EXTRA_TITLE, postTitle);

			// Apps listed in the fragment's dontPostApps are left out of the chooser.
			Intent chooserIntent = customChooserIntent(activity, groupingIntent, mediaGridFragment.dontPostApps, LocString.getString(activity, R.string.CHOOSE_APP_TO_SHARE_MSG));
			// A card naming an Instagram file or a not-allowed message also offers InstagramActivity,
			// next to any initial intents the chooser already has.
			if (InstagramUtil.exists(activity) && (graphicFile != null || videoFile != null || notAllowedMsg != null)) {
				Intent instagramIntent = new Intent(activity, InstagramActivity.class);
				if (notAllowedMsg != null) instagramIntent.putExtra("INSTAGRAM_NOT_ALLOWED", notAllowedMsg);
				if (graphicFile != null) instagramIntent.putExtra("INSTAGRAM_GRAPHIC_FILENAME", graphicFile);
				if (videoFile != null) instagramIntent.putExtra("INSTAGRAM_VIDEO_FILENAME", videoFile);
				List<Parcelable> initialIntents = new ArrayList<>();
				// Keeps any initial intents the legacy chooser already set and adds
				// InstagramActivity at the end, carrying only the extras that are non-null.
				if (chooserIntent.hasExtra(Intent.EXTRA_INITIAL_INTENTS)) Collections.addAll(initialIntents, chooserIntent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
				initialIntents.add(instagramIntent);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[]{}));
			}
			activity.startActivity(chooserIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onClickPDFContinue(final MediasViewHolder mediasViewHolder) {
		// Without an S3 file name there is nothing to download, so the "not available" dialog is
		// shown instead.
		if ((mediasViewHolder.postAwsS3FileName == null) || (mediasViewHolder.postAwsS3FileName.isEmpty())) {
			onShowDialogForPDFNotAvailable();
			return;
		}

		if (!mediasViewHolder.isDownloading) {
			mediasViewHolder.isDownloading = true;
			startDownloadAnim(mediasViewHolder);

			// Progress is shown as a percent: 42 gives "42%". Success stops the spinner and opens
			// the file, error stops it and shows an alert, and both clear isDownloading.
			PDFUtil.downloadWithTransferUtility(activity, mediasViewHolder.postAwsS3FileName, new PDFUtil.PDFUtilListener() {
				@Override
				public void onPDFDownloaded(Uri filePath) {
					stopDownloadAnim(mediasViewHolder);
					PDFUtil.showPdfViaIntent(activity, filePath);
					mediasViewHolder.isDownloading = false;
				}

				@Override
				public void onProgress(int progress) {
					mediasViewHolder.tvProgressPDF.setVisibility(View.VISIBLE);
					String progressStr = String.format(Locale.US, "%s%%", progress);
					mediasViewHolder.tvProgressPDF.setText(progressStr);
				}

				@Override
				public void onError(String error) {
					stopDownloadAnim(mediasViewHolder);
					Lib.ShowSimpleAlertDialog(activity, "", LocString.getString(activity, R.string.PDF_NOT_AVAILABLE), LocString.getString(activity, R.string.OK_LBL_TAG));
					mediasViewHolder.isDownloading = false;
				}
			});
		}
	}

	/**
	 * Shows the overlay at "0%" and spins the icon from 0 to 360 degrees every 4000 ms at a steady
	 * rate, repeating until stopDownloadAnim cancels it.
	 */
	private void startDownloadAnim(MediasViewHolder mediasViewHolder) {
		try {
			Picasso.get().load(R.drawable.audio_pdf_loading).into(mediasViewHolder.ivProgressPDF);
			mediasViewHolder.llProgressPDFParent.setVisibility(View.VISIBLE);
			mediasViewHolder.tvProgressPDF.setText("0%");
			mediasViewHolder.tvProgressPDF.setShadowLayer(1, 1.5f, 1.3f, Color.BLACK);
			mediasViewHolder.audioPdfLoadingA = ObjectAnimator.ofFloat(mediasViewHolder.ivProgressPDF, "rotation", 0f, 360f);
			mediasViewHolder.audioPdfLoadingA.setInterpolator(new LinearInterpolator());
			mediasViewHolder.audioPdfLoadingA.setDuration(4000);
			mediasViewHolder.audioPdfLoadingA.setRepeatCount(ObjectAnimator.INFINITE);
			mediasViewHolder.audioPdfLoadingA.setRepeatMode(ObjectAnimator.RESTART);
			mediasViewHolder.audioPdfLoadingA.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the spinner if one is running and hides the overlay. It is called on both success
	 * and error.
	 */
	private void stopDownloadAnim(MediasViewHolder mediasViewHolder) {
		try {
			if (mediasViewHolder.audioPdfLoadingA != null) {
				mediasViewHolder.audioPdfLoadingA.cancel();
				mediasViewHolder.audioPdfLoadingA = null;
			}
			mediasViewHolder.llProgressPDFParent.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the fragment's context, so the fragment must still be attached when this runs.
	 */
	private void onShowDialogForPDFNotAvailable() {
		Lib.ShowAlertDialog(mediaGridFragment.getContext(), "", LocString.getString(mediaGridFragment.getContext(), R.string.PDF_NOT_AVAILABLE), LocString.getString(mediaGridFragment.getContext(), R.string.OK_LBL_TAG), null);
	}

	private void onShowDialogForMissingExternalStorage() {
		Lib.ShowAlertDialog(mediaGridFragment.getContext(), "", LocString.getString(mediaGridFragment.getContext(), R.string.PDF_NO_EXTERNAL_STORAGE), LocString.getString(mediaGridFragment.getContext(), R.string.OK_LBL_TAG), null);
	}

	/**
	 * Call this method instead of {@link Intent#createChooser(Intent, CharSequence)}
	 *
	 * @param context         context of Activity
	 * @param target          intent used to match the filters for finding the
	 *                        apps you want to exclude
	 * @param excludedPackage package containing the apps you want to exclude
	 *                        as a list object
	 * @param title           title used for the chooser window
	 * @return Intent
	 */
	private Intent customChooserIntent(Context context, Intent target, ArrayList<String> excludedPackage, String title) {
		// Below API 24, a list of explicit per-app intents is built. From API 24 on, the system
		// chooser with EXTRA_EXCLUDE_COMPONENTS is used.
		if (Build.VERSION.SDK_INT < 24) {
			return customChooserIntentLegacy(context, target, excludedPackage, title);
		} else {
			Intent customIntent = Intent.createChooser(target, title);
			List<ResolveInfo> excluded = context.getPackageManager().queryIntentActivities(target, 0);
			// If no activity can handle the share, the plain chooser is returned with nothing
			// excluded.
			if (excluded.isEmpty()) return customIntent;

			List<ComponentName> toRemove = new ArrayList<>();
			for (ResolveInfo resolveInfo : excluded) {
				for (String pkg : excludedPackage) {
					// Matching uses contains, so an entry "com.x" also excludes "com.x.lite". The
					// break adds each component once, even if it matches several entries.
					if (resolveInfo.activityInfo.packageName.contains(pkg)) {
						toRemove.add(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
						break;
					}
				}
			}
			customIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, toRemove.toArray(new Parcelable[]{}));
			return customIntent;
		}
	}

	/**
	 * Builds a chooser from one explicit intent per app, sorted by app label,
	 * leaving out the forbidden packages.
	 */
	private Intent customChooserIntentLegacy(Context context, Intent prototype, List<String> forbiddenChoices, String title) {
		List<Intent> targetedShareIntents = new ArrayList<>();
		List<HashMap<String, String>> intentMetaInfo = new ArrayList<>();
		Intent chooserIntent;

		Intent dummy = new Intent(prototype.getAction());
		dummy.setType(prototype.getType());
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(dummy, 0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				if (resolveInfo.activityInfo == null || forbiddenChoices.contains(resolveInfo.activityInfo.packageName)) {
					continue;
				}

				HashMap<String, String> info = new HashMap<>();
				info.put("packageName", resolveInfo.activityInfo.packageName);
				info.put("className", resolveInfo.activityInfo.name);
				info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(context.getPackageManager())));
				intentMetaInfo.add(info);
			}

			if (!intentMetaInfo.isEmpty()) {
				// sorting for mapping
				Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> first, HashMap<String, String> second) {
						String firstName = first.get("simpleName");
						String secondName = second.get("simpleName");
						return firstName.compareTo(secondName);
					}
				});

				// create the custom intent list
				for (HashMap<String, String> metaInfo : intentMetaInfo) {
					// Each app gets a clone of the prototype, so the text, subject and title
					// extras come along.
					Intent targetedShareIntent = (Intent) prototype.clone();
					targetedShareIntent.setPackage(metaInfo.get("packageName"));
					targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
					targetedShareIntents.add(targetedShareIntent);
				}

				chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), title);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

				return chooserIntent;
			}
		}

		return Intent.createChooser(prototype, title);
	}

	/**
	 * Shown through the fragment's child fragment manager and kept across configuration changes.
	 */
	private void showHTMLPreview(int templateId) {
		HTMLDialog dialog = new HTMLDialog(templateId);
		dialog.setRetainInstance(true);
		dialog.show(mediaGridFragment.getChildFragmentManager(), "HTMLDialog");
	}

	/**
	 * Duration 0 makes the view jump straight to alpha 0.
	 */
	private void fadeOut(View view) {
		try {
			ObjectAnimator fadeOutA = ObjectAnimator.ofFloat(view, View.ALPHA,0f);
			animateTogether(0, fadeOutA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Brings the view back to full alpha over 400 ms, starting from whatever alpha it has now.
	 */
	private void fadeIn(View view) {
		try {
			ObjectAnimator fadeInA = ObjectAnimator.ofFloat(view, View.ALPHA,1f);
			animateTogether(400, fadeInA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts all the given animators together, and the set's duration replaces each one's own
	 * duration.
	 */
	private void animateTogether (int duration, ObjectAnimator... animators) {
		try {
			AnimatorSet animatorSetA = new AnimatorSet();
			animatorSetA.playTogether(animators);
			animatorSetA.setDuration(duration);
			animatorSetA.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
