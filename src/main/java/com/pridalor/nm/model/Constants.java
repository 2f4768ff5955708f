/*
 * Holds the app's fixed values in one class of public static final fields with no methods: server
 * host and path fragments, storage key names, integer message-type codes, intent and broadcast key
 * strings, share-method names with numeric tags, help-screen indices, and default timing, retry
 * and unit-conversion numbers. Nothing here keeps changing state. The only values worked out from
 * other values are the arithmetic initializers, such as bannerRatio, the menuBtnIds array and the
 * millisecond and metre factors, and these are fixed once the class is initialised.
 */
package com.pridalor.nm.model;

/**
 * Every primitive and String field here is initialised with a constant expression, so javac copies
 * its value into each class that reads it. After changing a value, every class that uses it must
 * be recompiled, or it keeps the old value. menuBtnIds is the one field that is not a compile-time
 * constant, because it is an array.
 */
public class Constants {
    /**
     * Neither host string ends with a slash and hostUrlStr does not start with one, so whatever
     * joins a host to this path must insert the "/" between them.
     */
    public static final String host_str_test = "https://staging.example";
    public static final String host_str_prod = "https://prod.example";
    public static final String hostUrlStr = "api/api.php";

    /**
     * Like hostUrlStr, this is a relative path with no leading slash, so it needs a separator when
     * it is appended to one of the host strings.
     */
    public static final String crashReportUrlStr = "crash-report.php";

    /**
     * Holds exactly one %s placeholder. String.format with one argument fills it, for example with
     * a client code. Extra arguments are ignored, and calling it with no argument throws
     * MissingFormatArgumentException.
     */
    public static final String app_privacy_link = "http://support.example/privacy.php?client=%s";

    public static final String appType = "DISTRIBUTOR";
    public static final String DeviceType = "Android";
    public static final String GCM_APP_ID = "YOUR_GCM_SENDER_ID";
    public static final String awsCognitoKey = "YOUR_AWS_COGNITO_KEY";

    /**
     * These four constants and the two region strings are the setting values themselves.
     * BUCKET_NAME_KEY and the other *_KEY constants further down hold only the names under which
     * such settings are stored, so the two groups cannot be used in place of each other.
     */
    public static final String BUCKET_NAME = "example-media";
    public static final String BUCKET_REGION = "us-east-1";

    public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    public static final String COGNITO_POOL_REGION = "us-east-1";

    /**
     * Android matches intent actions by the exact string. Any sender and any receiver filter for
     * this action must therefore use this same value.
     */
    public static final String NotificationIntentAction = "com.pridalor.nm.poll";
    public static final String NotificationMessagArg = "message";

    /**
     * When used as SharedPreferences keys, these constants are looked up by their string values,
     * not by the constant names. A constant can be renamed freely, but editing its value makes
     * data saved under the old string impossible to find.
     */
    public static final String SharedPreferencesName = "Preferences";
    public static final String SharedPreferencesAppMode = "AppMode";
    public static final String SharedPreferencesCache = "Cache";
    public static final String SharedPreferencesLoginId = "LoginId";
    public static final String SharedPreferencesUserId = "UserId";
    public static final String SharedPreferencesUserName = "UserName";
    public static final String SharedPreferencesUserSignature = "UserSignature";
    public static final String SharedPreferencesSessionId = "SessionId";
    public static final String SharedPreferencesEmail = "Email";
    public static final String SharedPreferencesHideInfoPage = "HideInfoPage";
    public static final String SharedPreferencesActivationComplete = "ActivationComplete";
    /**
     * The stored key ends in "Str" even though the constant name does not. Go by the value, not
     * the name.
     */
    public static final String SharedPreferencesFirstTimeSendSms = "SharedPreferencesFirstTimeSendSmsStr";
    public static final String SharedPreferencesEventListViewIndex = "SharedPreferencesEventListViewIndex";
    public static final String SharedPreferencesAutoLoginDate = "SharedPreferencesAutoLoginDate";
    public static final String SharedPreferencesAlertUseServerPush = "SharedPreferencesAlertUseServerPush";

    /**
     * These four keys share their names with the defaultConnectRetryWaitSec,
     * defaultMaxConnectAllowRetryWithoutCancelCnt and defaultMaxConnectTotalRetryCnt constants
     * further down, which hold 3, 3 and 10.
     */
    public static final String SharedPreferencesConnectRetryWaitSec = "SharedPreferencesConnectRetryWaitSec";
    public static final String SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt = "SharedPreferencesMaxConnectAllowRetryWithoutCancelCnt";
    public static final String SharedPreferencesMaxConnectTotalRetryCnt = "SharedPreferencesMaxConnectTotalRetryCnt";
    public static final String SharedPreferencesResultTrackingIsSetupStr = "SharedPreferencesResultTrackingIsSetupStr";

    public static final String SharedPreferencesAlertPollingTimeOut = "SharedPreferencesAlertPollingTimeOut";
    public static final String SharedPreferenceBannerArrayStr = "SharedPreferenceBannerArrayStr";
    public static final String SharedPreferenceVerifiedBannerArrayStr = "SharedPreferenceVerifiedBannerArrayStr";
    public static final String SharedPreferenceBranding = "SharedPreferenceBranding";
    public static final String SharedQuickVideoId = "QuickVideoId";
    public static final String SharedQuickVideoVideoId = "QuickVideoVideoId";
    public static final String SharedPreferencesPermissionDeniedLocationDate = "SharedPreferencesPermissionDeniedLocationDate";
    public static final String SharedPreferenceVersion = "SharedPreferenceVersion";
    public static final String SharedPreferenceEnrollByServer = "SharedPreferenceEnrollByServer";
    public static final String SharedPreferenceHelpBitArrayStr = "SharedPreferenceHelpBitArrayStr";
    public static final String SharedPreferenceInviteSendToKeyDefaultServerTag = "SharedPreferenceInviteSendToKeyDefaultServerTag";
    /**
     * Unlike the key one line above, this value and the next one drop the word "Server" that
     * appears in their constant names.
     */
    public static final String SharedPreferenceInviteDripCampaignDefaultServerTag = "SharedPreferenceInviteDripCampaignDefaultTag";
    public static final String SharedPreferenceInviteReminderDefaultServerTag = "SharedPreferenceInviteReminderDefaultTag";
    public static final String SharedPreferenceFirstTimeYouTubeUpdateAlert = "SharedPreferenceFirstTimeYouTubeUpdateAlert";
    public static final String SharedPreferenceFlipPhoto = "SharedPreferenceFlipPhoto";
    public static final String SharedPreferenceDailyHeartBeatDate = "SharedPreferenceDailyHeartBeatDate";
    public static final String SharedPreferenceChatSoundNo = "SharedPreferenceChatSoundNo";
    public static final String SharedPreferenceCreditPurchaseDoNotShow = "SharedPreferenceCreditPurchaseDoNotShow";
    public static final String SharedPreferenceGroupTextShowSendDialog = "SharedPreferenceGroupTextShowSendDialog";
    public static final String SharedPreferenceMediaGridCellCacheSize = "SharedPreferenceMediaGridCellCacheSize";
    public static final String SharedPreferenceShareToInstagramDoNotShow = "SharedPreferenceShareToInstagramDoNotShow";
    public static final String SharedPreferenceUnreadAlertCount = "SharedPreferenceUnreadAlertCount";
    /**
     * The constant name is spelled "Trasck" but the stored string says "Track". Code that reads
     * the key gets the string value.
     */
    public static final String SharedPreferenceWeightTrasckLanguage = "SharedPreferenceWeightTrackLanguage";

    /**
     * -1 is below every other MsgType code, all of which are positive, so it cannot clash with a
     * real message kind.
     */
    public static final int MsgTypeUnknown = -1;

    /**
     * Each MsgType value is different from all the others, but the numbers are not in order and
     * leave gaps: 2, 21, 37, 38, 56, 61, 67, 68, 71, 74, 75, 99 and anything above 109 are still
     * free. A new code should take one of these so that it does not clash with an existing kind.
     */
    public static final int MsgTypeActivate = 1;
    public static final int MsgTypeReport = 3;
    public static final int MsgTypeSpecialOffer = 4;

    public static final int MsgTypeInvite = 5;
    public static final int MsgTypePushData = 6;

    public static final int MsgTypeSendAlert = 7;
    public static final int MsgTypeRetrieveAlert = 8;

    public static final int MsgTypeMemberList = 9;
    public static final int MsgTypeNewMember = 10;
    public static final int MsgTypeEventList = 11;
    public static final int MsgTypeNewEvent = 12;
    public static final int MsgTypeHelperList = 13;
    public static final int MsgTypeHelper = 14;
    public static final int MsgTypeHelperDelete = 15;
    public static final int MsgTypeHelperCallRequest = 16;
    public static final int MsgTypeHelperCallRequestCancel = 17;
    public static final int MsgTypeHelperRequestStatus = 18;
    public static final int MsgTypeAlertList = 19;
    public static final int MsgTypeAlertDelete = 20;
    public static final int MsgTypeEventAttend = 22;
    public static final int MsgTypeEventModify = 23;

    public static final int MsgTypeProfileFields = 24;
    public static final int MsgTypeProfileModify = 25;
    public static final int MsgTypeLogin = 26;
    public static final int MsgTypeInterest = 27;
    public static final int MsgTypeInvitations = 28;
    public static final int MsgTypePostToFacebook = 29;
    public static final int MsgTypeRetrieveAlertBackground = 30;
    public static final int MsgTypeEventDelete = 31;
    public static final int MsgTypeEventInvite = 32;
    public static final int MsgTypeEventInvitees = 33;
    public static final int MsgTypeContacts = 34;
    public static final int MsgTypeRetrieveAlertReceipt = 35;
    public static final int MsgTypeIdToName = 36;

    public static final int MsgTypeMemberNote = 39;
    public static final int MsgTypeNewsFeedMessage = 40;
    public static final int MsgTypeWebPage = 41;
    public static final int MsgTypeMemberModify = 42;
    public static final int MsgTypeTemplates = 44;
    public static final int MsgTypeTemplatePreview = 45;
    public static final int MsgTypeNewUser = 46;
    public static final int MsgTypeResultTrackingList = 47;
    public static final int MsgTypeResultTrackingGoal = 48;
    public static final int MsgTypeRESULTTRACKING_ADD = 49;
    public static final int MsgTypeResultTrackingDel = 50;
    public static final int MsgTypeResultTrackingStartOver = 51;
    public static final int MsgTypeEnroll = 52;
    public static final int MsgTypeEnrollDetail = 53;
    public static final int MsgTypeEnrollValidate = 54;
    public static final int MsgTypeEnrollAdd = 55;
    public static final int MsgTypeMemberHistory = 57;
    public static final int MsgTypeEnrollType = 58;
    public static final int MsgTypeEnrollLicenseAgreement = 59;
    public static final int MsgTypeSmsReceipt = 60;
    /**
     * Here the declaration order breaks numeric order: 63 comes before 62, and 66 comes before 65.
     * Code compares the int values, so the order of the lines has no effect.
     */
    public static final int MsgTypeMemberDelete = 63;
    public static final int MsgTypeEULAUpdateAccept = 62;
    public static final int MsgTypeContactsToDistributors = 64;
    public static final int MsgTypeMemberInfo = 66;
    public static final int MsgTypeMemberChatId = 65;

    /**
     * The value 43 fits between MsgTypeMemberModify (42) and MsgTypeTemplates (44), even though
     * the constant is declared far away from them.
     */
    public static final int MsgTypeForgotPassword = 43;

    public static final int MsgTypeUpgrade = 70;
    public static final int MsgTypeChatReceipt = 69;
    public static final int MsgTypeCountry = 73;
    public static final int MsgTypeMedias = 72;
    /**
     * The value 106 sits among the 70s in the file but numerically belongs with the Samples codes
     * 105 and 107 to 109.
     */
    public static final int MsgTypeMemberSetReminder = 106;

    public static final int MsgTypeGroupTextList = 76;
    public static final int MsgTypeGroupTextAdd = 77;
    public static final int MsgTypeGroupTextNewMember = 78;
    public static final int MsgTypeGroupTextDeleteMember = 79;
    public static final int MsgTypeGroupTextSend = 80;
    public static final int MsgTypeGroupTextMessages = 81;
    public static final int MsgTypeGroupTextAddSubscription = 82;
    public static final int MsgTypeGroupTextGetSubscriptionInfo = 83;
    public static final int MsgTypeGroupTextDeleteGroup = 84;
    public static final int MsgTypeGroupTextEditGroup = 85;
    public static final int MsgTypeGroupTextSubscriptionInfoCheck = 86;

    public static final int MsgTypeMemberHistoryAdd = 87;
    public static final int MsgTypeMemberHistoryDelete = 88;

    public static final int MsgTypeSamples = 89;
    public static final int MsgTypePurchaseCredits = 90;
    public static final int MsgTypeSendSample = 91;
    public static final int MsgTypeSampleHistory = 92;
    /**
     * The Samples group mixes 89 to 92 with 105 and 107 to 109. The code 106 in between is
     * MsgTypeMemberSetReminder.
     */
    public static final int MsgTypeSampleHistoryInfoMessage = 105;
    public static final int MsgTypeSamplesAlertSendSample = 107;
    public static final int MsgTypeSamplesCancel = 108;
    public static final int MsgTypeSamplesEditInfo = 109;

    public static final int MsgTypeDailyHeartBeat = 93;
    public static final int MsgTypeHelpViewFirstTime = 94;
    public static final int MsgTypeServerLog = 95;
    /**
     * This name has no "Type" prefix, but 96 belongs to the same number space as the MsgType
     * codes, between MsgTypeServerLog (95) and MsgTypePaymentInfo (97).
     */
    public static final int MsgVerifyAddress = 96;

    public static final int MsgTypePaymentInfo = 97;
    public static final int MsgTypeMemberAskForInfo = 98;

    public static final int MsgTypeSelfieVideoNew = 100;
    public static final int MsgTypeSelfieVideoDelete = 101;
    public static final int MsgTypeSelfieVideoEdit = 102;
    public static final int MsgTypeSelfieVideoOrder = 103;
    public static final int MsgTypeSelfieVideoApprove = 104;

    public static final String menuViewIntentInvitationList = "menuViewIntentInvitationList";
    public static final String menuViewIntentNoAlertDialog = "menuViewIntentNoAlertDialog";

    /**
     * Each of these values is the same as its constant name, so a key read back from an Intent or
     * Bundle can be traced straight to its constant.
     */
    public static final String memberTemplateEventId = "memberTemplateEventId";
    public static final String memberTemplateViewType = "memberTemplateViewType";
    public static final String memberTemplateViewTemplateId = "memberTemplateViewTemplateId";
    public static final String memberTemplateViewRemindersEnabled = "memberTemplateViewRemindersEnabled";
    public static final String memberTemplateViewInvitationItem = "memberTemplateViewInvitationItem";
    public static final String memberTemplateExtraCloseView = "memberTemplateExtraCloseView";
    public static final String memberTemplateMemberListArray = "memberTemplateMemberListArray";
    public static final String memberTemplateMemberIdListArray = "memberTemplateMemberIdListArray";
    public static final String memberTemplateTemplateId = "memberTemplateTemplateId";
    public static final String memberTemplateVideoId = "memberTemplateVideoId";
    public static final String memberSelfieMediaId = "memberSelfieMediaId";
    public static final String videoListShowShare = "videoListShowShare";
    public static final String memberSendMembers = "memberSendMembers";

    public static final String sendToMethodTypeText = "sendToMethodTypeText";
    public static final String sendToMethodEmailDefault = "sendToMethodEmailDefault";
    public static final String sendToMethodEmailGmail = "sendToMethodEmailGmail";
    public static final String sendToMethodEmailYahoo = "sendToMethodEmailYahoo";
    public static final String sendToMethodEmailOther = "sendToMethodEmailOther";

    public static final String sendToMethodTypeWhatsApp = "sendToMethodTypeWhatsApp";
    /**
     * The numeric tags run from 3 here up to 11 at methodTypeInstagramTag. Tags 1 and 2 are
     * sendToMethodTypeTextTag and sendToMethodTypeEmailTag near the end of the class. Together, 1
     * to 11 each appear exactly once, so a new method would take 12.
     */
    public static final int sendToMethodTypeWhatsAppTag = 3;
    public static final String sendToMethodTypeFacebookMessenger = "sendToMethodTypeFacebookMessenger";
    public static final int sendToMethodTypeFacebookMessengerTag = 4;
    public static final String sendToMethodTypeLineChat = "sendToMethodTypeLineChat";
    public static final int sendToMethodTypeLineChatTag = 5;
    public static final String sendToMethodTypeWeChat = "sendToMethodTypeWeChat";
    public static final int sendToMethodTypeWeChatTag = 6;
    public static final String sendToMethodTypeEmailServer = "sendToMethodTypeEmailServer";
    public static final int sendToMethodTypeEmailServerTag = 7;

    public static final String sendToMethodTypeKakaoTalk = "sendToMethodTypeKakaoTalk";
    public static final int sendToMethodTypeKakaoTalkTag = 8;
    public static final String sendToMethodTypeGoogleVoice = "sendToMethodTypeGoogleVoice";
    public static final int sendToMethodTypeGoogleVoiceTag = 9;
    public static final String sendToMethodTypeTelegram = "sendToMethodTypeTelegram";
    public static final int sendToMethodTypeTelegramTag = 10;

    /**
     * This tag has no matching string constant, unlike the other methods from WhatsApp to
     * Telegram.
     */
    public static final int methodTypeInstagramTag = 11;

    /**
     * This method, like the four sendToMethodEmail strings above, has no numeric tag.
     */
    public static final String sendToMethodTypeProjectBroadcast = "sendToMethodTypeProjectBroadcast";

    public static final String specialOfferStr = "specialOfferStr";
    public static final String specialOfferTextStr = "specialOfferText";
    public static final String specialOfferPendingTextStr = "specialOfferPendingText";
    public static final String specialOfferPendingDisplayDurationStr = "specialOfferPendingDisplayDuration";
    public static final String specialOfferCheckDurationStr = "specialOfferCheckDuration";
    public static final String specialOfferTextDefault = "SPECIAL OFFER - CLICK HERE!";
    public static final String specialOfferPendingTextDefault = "Checking for special offer...";
    /**
     * 30 * 60 gives 1800. The name does not state the unit, so check the code that reads it before
     * changing the value.
     */
    public static final int specialOfferCheckDurationDefault = 30 * 60;
    public static final int specialOfferPendingDisplayDurationDefault = 2;

    public static final String invitationDefaultFirstName = "invitationDefaultFirstName";
    public static final String invitationDefaultLastName = "invitationDefaultLastName";
    public static final String invitationDefaultEmail = "invitationDefaultEmail";
    public static final String invitationDefaultTelephone = "invitationDefaultTelephone";

    public static final String msgJsonStr = "msgJsonStr";

    /**
     * BroadcastType holds "PendingAlerts", which is a different string from the value of
     * BroadcastTypePendingAlerts. Checking one against the other with equals returns false.
     */
    public static final String BroadcastType = "PendingAlerts";
    public static final String BroadcastTypeAlertMsg = "BroadcastTypeAlertMsg";
    public static final String BroadcastTypePendingAlerts = "BroadcastTypePendingAlerts";

    /**
     * The int code and its string form hold the same digits. Change both together, or a value
     * compared in one form will stop matching the other.
     */
    public static final int PICK_CONTACT = 12345;
    public static final String PICK_CONTACT_MSG = "12345";

    public static final int MapViewActivtyHomeBtn = 1;

    public static final String twitterMsgStr = "twitterMsgStr";
    public static final String twitterImageUriStr = "twitterImageUriStr";

    public static final String welcomeViewMsgType = "welcomeViewMsgType";
    public static final String welcomeViewMsgFirstName = "welcomeViewMsgFirstName";
    public static final String welcomeViewMsgLastName = "welcomeViewMsgLastName";
    public static final String welcomeViewMsgEMail = "welcomeViewMsgEMail";
    public static final String welcomeViewMsgTelephone = "welcomeViewMsgTelephone";
    public static final String infoViewMsgStr = "infoViewMsgStr";

    /**
     * The value says "webScreen" while the constant says "webView", and webViewLoadUrl does the
     * same. The string value is what ends up stored in an Intent.
     */
    public static final String webViewType = "webScreenType";
    public static final String webViewPageName = "webViewPageName";
    /**
     * These page names are upper-case and some contain spaces. String.equals is case- and
     * space-sensitive, so "Contact Us" would not equal webViewPageNameContact.
     */
    public static final String webViewPageNameReport = "REPORTS";
    public static final String webViewPageNameShop = "PRODUCTS";
    public static final String webViewPageNameEnroll = "ENROLL";
    public static final String webViewPageNameContact = "CONTACT US";
    public static final String webViewPageNameAboutUs = "ABOUT US";
    public static final String webViewPageNameMemberBenefit = "MEMBER BENEFITS";
    public static final String webViewPageNameRecipes = "SHAKE RECIPES";
    public static final String webViewPageNameTestimonials = "TESTIMONIALS";
    public static final String webViewPageNameDailyMealPlanner = "DAILY MEAL PLANNER";
    public static final String webViewPageNameFoodChart = "FOOD CHART";
    public static final String webViewPageNameHelp = "VIEWHELP";

    public static final String webViewLoadUrl = "webScreenLoadUrl";
    public static final String webViewResponseFromPageName = "webViewResponseFromPageName";
    public static final String webViewIsHelpView = "webViewIsHelpView";
    public static final String webViewHelpPageName = "webViewHelpPageName";
    public static final String webPageAnimateRightToLeft = "webPageAnimateRightToLeft";
    public static final String webViewFooter = "webViewFooter";
    public static final String webPageViewHtmlStr = "webPageViewHtmlStr";
    public static final String webViewFragmentDetach = "webViewFragmentDetach";

    /**
     * When passed to Android's permission request, this code comes back unchanged in the result
     * callback. It is a separate number space from the MsgType and HELP constants that also use
     * 24.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 24;

    /**
     * The string value spells "MEMEBER", not "MEMBER". Any receiver that matches on the literal
     * text has to use that spelling.
     */
    public static final String MEMBER_SEND_INVITATION_INTENT = "MEMEBER_SEND_INVITATION_INTENT";
    public static final String NAME_CHANGE_INTENT = "nameChangeIntent";
    public static final String INITIAL_ACTION = "INITIAL_ACTION";

    public static final String MSG_NEW_BANNER_INTENT = "MSG_NEW_BANNER_INTENT";
    public static final String MSG_NEW_BRANDING = "MSG_NEW_BRANDING";
    public static final String MSG_WEB_PAGE_REFRESH = "MSG_WEB_PAGE_REFRESH";
    public static final String MSG_NEW_GCM = "MSG_NEW_GCM";
    public static final String MSG_RECEIVE_INTENT = "messageReceiveIntent";
    public static final String MSG_ERROR_INTENT = "messageErrorIntent";
    public static final String MSG_BACK_INTENT = "messageBackIntent";
    public static final String MSG_GALLARY_INTENT = "messageGallaryIntent";
    public static final String MSG_PHOTO_ADD_INTENT = "MSG_PHOTO_ADD_INTENT";
    public static final String MSG_PHOTO_REMOVE_INTENT = "MSG_PHOTO_REMOVE_INTENT";
    /**
     * This value and the next one end in an underscore, unlike the values around them, which sets
     * them up as prefixes with more text added after them.
     */
    public static final String MEDIA_SELECTED_LANGUAGE = "MEDIA_SELECTED_LANGUAGE_";
    public static final String MEDIA_SELECTED_COUNTRY = "MEDIA_SELECTED_COUNTRY_";
    public static final String PHOTO_GALLERY_CANCEL = "PHOTO_GALLERY_CANCEL";
    public static final String REQUIRE_LOGIN_TEXT = "REQUIRE_LOGIN_TEXT";
    public static final String SAMPLE_SELECTED_LANGUAGE = "SAMPLE_SELECTED_LANGUAGE";
    public static final String SAMPLE_SELECTED_COUNTRY = "SAMPLE_SELECTED_COUNTRY";
    public static final String STORED_LANGUAGE = "STORED_LANGUAGE";
    public static final String STORED_LANGUAGE_MEDIAS = "STORED_LANGUAGE_MEDIAS";
    public static final String GOOGLE_APP_STORE_URL = "GOOGLE_APP_STORE_URL";
    public static final String BRANDING_ID = "BRANDING_ID";
    public static final String BANNER_ID = "BANNER_ID";
    public static final String SHARE_APP_PACKAGE_NAMES = "SHARE_APP_PACKAGE_NAMES";

    public static final String MSG_PHOTO_INTENT = "messagePhotoIntent";
    public static final String MSG_PROGRESS_INTENT = "messageProgressIntent";

    public static final int MEDIA_IMAGE_REQUEST_CODE = 203955;
    public static final int SEND_INVITATION_LBL_LENGTH = 130;

    public static final String MSG_TYPE = "msgType";
    public static final String MSG_MSG = "msgMsg";
    public static final String MSG_PHOTO_URI = "msgPhotoUri";
    public static final String MSG_PROGRESS_TYPE = "msgProgressType";
    public static final String MSG_PDF_READY_FILENAME_ARG = "MSG_PDF_READY_FILENAME_ARG";
    public static final String MSG_PDF_FILE_READY = "msgPdfFileReady";
    /**
     * Unlike the app's own MSG_ strings, this is the Android platform action for a replaced
     * package (the same value as Intent.ACTION_PACKAGE_REPLACED). A filter for it therefore
     * catches the system broadcast.
     */
    public static final String MSG_APP_UPDATED = "android.intent.action.PACKAGE_REPLACED";
    public static final String MSG_FIRST_TIME_HELP_HTML = "MSG_FIRST_TIME_HELP_HTML";
    public static final String MSG_SUCCESS_TIPS_HTML = "MSG_SUCCESS_TIPS_HTML";
    public static final String MSG_ALERT_DELETE = "MSG_ALERT_DELETE";
    public static final String MSG_ALERT_READ = "MSG_ALERT_READ";
    public static final String MSG_ALERT_ID = "MSG_ALERT_ID";
    public static final String MSG_PERMISSION_DENIED = "MSG_PERMISSION_DENIED";
    public static final String MSG_PERMISSION_GRANTED = "MSG_PERMISSION_GRANTED";
    public static final String MSG_PERMISSION_NAME = "MSG_PERMISSION_NAME";
    public static final String MSG_ALERT_BADGE_CHANGE = "MSG_ALERT_BADGE_CHANGE";
    public static final String MSG_INSTAGRAM_ACTIVITY_STARTED = "MSG_INSTAGRAM_ACTIVITY_STARTED";
    public static final String MSG_NEW_GROUP_TEXT_MEMBER = "MSG_NEW_GROUP_TEXT_MEMBER";
    public static final String MSG_DELETE_GROUP_TEXT_MEMBER = "MSG_DELETE_GROUP_TEXT_MEMBER";
    public static final String MSG_FCM_RECEIVE = "MSG_FCM_RECEIVE";
    public static final String MSG_GROUP_TEXT_SUBSCRIPTION_ADD = "MSG_GROUP_TEXT_SUBSCRIPTION_ADD";

    public static final String MSG_DELETE_DATA_INTENT = "MSG_DELETE_DATA_INTENT";

    /**
     * The three STATE_ values are different strings, so a check on them picks exactly one of
     * progress, complete or error.
     */
    public static final String BROADCAST_SELFIE = "BROADCAST_SELFIE";
    public static final String BROADCAST_SELFIE_STATE = "BROADCAST_SELFIE_STATE";
    public static final String BROADCAST_SELFIE_STATE_PROGRESS = "BROADCAST_SELFIE_STATE_PROGRESS";
    public static final String BROADCAST_SELFIE_STATE_COMPLETE = "BROADCAST_SELFIE_STATE_COMPLETE";
    public static final String BROADCAST_SELFIE_STATE_ERROR = "BROADCAST_SELFIE_STATE_ERROR";
    public static final String BROADCAST_SELFIE_DATA_PROGRESS = "BROADCAST_SELFIE_DATA_PROGRESS";
    public static final String BROADCAST_SELFIE_DATA_SELFIE = "BROADCAST_SELFIE_DATA_SELFIE";

    public static final String IMAGE_CACHE_CLEAR = "IMAGE_CACHE_CLEAR";

    public static final String ALREADY_ASKED_FOR_LOCATION_PERMISSION = "ALREADY_ASKED_FOR_LOCATION_PERMISSION";
    public static final String ALREADY_SHOWED_INITIAL_ACTION = "ALREADY_SHOWED_INITIAL_ACTION";

    public static final String AUTO_LOGIN_UNTIL_DATE = "AUTO_LOGIN_UNTIL_DATE";
    public static final String AUTO_LOGGED_DATE = "AUTO_LOGGED_DATE";

    public static final int HELPER_CALL_STATUS_DEFAULT_DELAY = 10;

    public static final String groupTextSubscriptionInfoBundle = "groupTextSubscriptionInfoBundle";

    public static final String BUCKET_NAME_KEY = "BUCKET_NAME_KEY";
    public static final String BUCKET_REGION_KEY = "BUCKET_REGION_KEY";
    public static final String COGNITO_POOL_ID_KEY = "COGNITO_POOL_ID_KEY";
    public static final String COGNITO_POOL_REGION_KEY = "COGNITO_POOL_REGION_KEY";

    /**
     * These tags fill slots 1 and 2, completing the 1 to 11 run that the tags declared higher up
     * begin at 3.
     */
    public static final int sendToMethodTypeTextTag = 1;
    public static final int sendToMethodTypeEmailTag = 2;

    public static final int defaultMaxPhotoSize = 720;

    public static final String alertsTitleFilter = "alertsTitleFilter";

    /**
     * Both operands are cast to double before the division. Plain int division, 7 / 15, would give
     * 0. The result is about 0.4667: a width of 720 gives a height of 720 * 7 / 15 = 336.
     */
    public static final double bannerRatio = (double) 7 / (double) 15;

    /**
     * Integer.MAX_VALUE is 2147483647, one above the first entry of menuBtnIds.
     */
    public static final int footerBtnId = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE - 6 evaluates to 2147483641.
     */
    public static final int eventViewMonthViewId = Integer.MAX_VALUE-6;

    /**
     * Fifteen ids counting down from Integer.MAX_VALUE - 1. Index i holds Integer.MAX_VALUE - (i +
     * 1), so index 0 is 2147483646 and index 14 is 2147483632. The final keyword fixes only the
     * array reference, not its elements.
     */
    public static final int[] menuBtnIds = new int[] {
        Integer.MAX_VALUE-1,
        Integer.MAX_VALUE-2,
        Integer.MAX_VALUE-3,
        Integer.MAX_VALUE-4,
        Integer.MAX_VALUE-5,
        Integer.MAX_VALUE-6,
        Integer.MAX_VALUE-7,
        Integer.MAX_VALUE-8,
        Integer.MAX_VALUE-9,
        Integer.MAX_VALUE-10,
        Integer.MAX_VALUE-11,
        Integer.MAX_VALUE-12,
        Integer.MAX_VALUE-13,
        Integer.MAX_VALUE-14,
        Integer.MAX_VALUE-15
    };

    public static final String APP_VERSION_NAME = "APP_VERSION_NAME";
    public static final String VERSION_STRING_EXTENDED = "VERSION_STRING_EXTENDED";
    public static final String FULL_SCREEN_HTML = "FULL_SCREEN_HTML";

    public static final String DRIP_CAMPAIGN = "DRIP_CAMPAIGN";
    public static final String HOURLY_SERVER_LOG = "HOURLY_SERVER_LOG";

    /**
     * The key names here pair with the numeric defaults below them: 60 for the location wait, 600
     * for getLocationDurationDefaultInSec and 1800 for autoLoginDefaultInSec.
     */
    public static final String MaxTimeWaitForLocationServicesSecStr = "MaxTimeWaitForLocationServicesSec";
    public static final String GetLocationDurationDefaultInSecStr = "GetLocationDurationDefaultInSecStr";
    public static final String autoLoginDefaultInSecStr = "AutoLoginDefaultInSec";
    public static final int DefaultMaxTimeWaitForlocationServicesSec = 60;

    /**
     * Three different mode numbers, 0 to 2, with no other value defined.
     */
    public static final int appModeCust = 0;
    public static final int appModeDist = 1;
    public static final int appModePros = 2;
    public static final int getLocationDurationDefaultInSec = 10 * 60;   // 10 minutes
    public static final int autoLoginDefaultInSec = 30 * 60;   // 30 minutes
    /**
     * The MobileShield codes use the range 501 to 508, well above the highest MsgType code (109),
     * so the two sets cannot overlap.
     */
    public static final int MobileShieldMsgLogin = 501;
    public static final int MobileShieldMsgForgotPassword = 502;
    public static final int MobileShieldMsgTypeProfileFields = 503;
    public static final int MobileShieldMsgTypeProfileModify = 504;
    public static final int MobileShieldMsgTypeHelperList = 505;
    public static final int MobileShieldMsgTypeHelper = 506;
    public static final int MobileShieldMsgTypeHelperDelete = 507;
    public static final int MobileShieldMsgTypeTestApp = 508;

    /**
     * Three invitation states numbered 0 to 2, without gaps.
     */
    public static final int InvitationNotActivated = 0;
    public static final int InvitationUndeliverable = 1;
    public static final int InvitationActivated = 2;

    public static final String helpBitArrayDefault = "00000000000000000000000000000000000000000000000000000000000000000000";

    /**
     * The help indices run from 0 to 67 with no gaps and no repeats, although HELP_SUBMAIN_VIEW
     * (66) is declared before HELP_PRODUCT_BROCHURE (65). HELP_NO_HELP is the highest value, so a
     * new screen index would push it up or take 68.
     */
    public final static int HELP_MAIN_VIEW = 0;
    public final static int HELP_ALERT_LIST = 1;
    public final static int HELP_ALERT_VIEW = 2;
    public final static int HELP_MEMBER_LIST = 3;
    public final static int HELP_MEMBER_VIEW = 4;
    public final static int HELP_MEMBER_EDIT = 5;
    public final static int HELP_MEMBER_NOTE_EDIT = 6;
    public final static int HELP_INVITATION_RECIPIENT_INFO = 7;
    public final static int HELP_INVITATION_PREVIEW_LIST = 8;
    public final static int HELP_INVITATION_PREVIEW = 9;
    public final static int HELP_INVITATION_METHOD = 10;
    public final static int HELP_INVITATION_REMINDER = 11;
    public final static int HELP_INVITATION_EDIT_TEMPLATE = 12;
    public final static int HELP_HELPER_LIST = 13;
    public final static int HELP_HELPER_ADD = 14;
    public final static int HELP_EVENT_LIST = 15;
    public final static int HELP_EVENT_VIEW = 16;
    public final static int HELP_EVENT_EDIT = 17;
    public final static int HELP_EVENT_SHARE_RECIPIENT_INFO = 18;
    public final static int HELP_EVENT_SHARE_PREVIEW_LIST = 19;
    public final static int HELP_EVENT_SHARE_PREVIEW = 20;
    public final static int HELP_EVENT_SHARE_METHOD = 21;
    public final static int HELP_EVENT_SHARE_REMINDER = 22;
    public final static int HELP_EVENT_SHARE_EDIT_TEMPLATE = 23;
    public final static int HELP_EVENT_TITLE_EDIT = 24;
    public final static int HELP_EVENT_DESCRIPTION_EDIT = 25;
    public final static int HELP_REPORT_VIEW = 26;
    public final static int HELP_ENROLL_WEB_VIEW = 27;
    public final static int HELP_ENROLL_TYPE_LIST = 28;
    public final static int HELP_ENROLL_PACKAGE_LIST = 29;
    public final static int HELP_ENROLL_PACKAGE_VIEW = 30;
    public final static int HELP_ENROLL_PACKAGE_OPTION_VIEW = 31;
    public final static int HELP_ENROLL_LICENSE_VIEW = 32;
    public final static int HELP_ENROLL_SPONSOR_EDIT = 33;
    public final static int HELP_ENROLL_NAME_EDIT = 34;
    public final static int HELP_ENROLL_ADDRESS_EDIT = 35;
    public final static int HELP_ENROLL_TAXID_EDIT = 36;
    public final static int HELP_ENROLL_CC_EDIT = 37;
    public final static int HELP_ENROLL_SIGNATURE_EDIT = 38;
    public final static int HELP_VIDEO_LIST = 39;
    public final static int HELP_VIDEO_VIEW = 40;
    public final static int HELP_VIDEO_SHARE_RECIPIENT_INFO = 41;
    public final static int HELP_VIDEO_SHARE_PREVIEW_LIST = 42;
    public final static int HELP_VIDEO_SHARE_PREVIEW = 43;
    public final static int HELP_VIDEO_SHARE_METHOD = 44;
    public final static int HELP_VIDEO_SHARE_REMINDER = 45;
    public final static int HELP_VIDEO_SHARE_EDIT_TEMPLATE = 46;
    public final static int HELP_QUICK_VIDEO_VIEW = 47;
    public final static int HELP_PRODUCT_VIEW = 48;
    public final static int HELP_CONTACT_VIEW = 49;
    public final static int HELP_PROFILE_EDIT = 50;
    public final static int HELP_LOGOUT_VIEW = 51;

    public final static int HELP_WEIGHT_PROGRESS_MAIN = 52;
    public final static int HELP_WEIGHT_PROGRESS_LIST = 53;
    public final static int HELP_WEIGHT_PROGRESS_VIEW = 54;
    public final static int HELP_WEIGHT_PROGRESS_EDIT = 55;
    public final static int HELP_WEIGHT_SHAKE_RECIPE_LIST = 56;
    public final static int HELP_WEIGHT_FOOD_CHART_VIEW = 57;
    public final static int HELP_WEIGHT_MEAL_PLANNER_VIEW = 58;

    public final static int HELP_NEWS_FEED_VIEW = 59;
    public final static int HELP_BENEFIT_VIEW = 60;
    public final static int HELP_ABOUT_US_VIEW = 61;
    public final static int HELP_TESTIMONIAL_VIEW = 62;
    public final static int HELP_PRESENTATION_VIEW = 63;
    public final static int HELP_MEMBER_SHARE = 64;
    public final static int HELP_SUBMAIN_VIEW = 66;
    public final static int HELP_PRODUCT_BROCHURE = 65;
    public static final int HELP_NO_HELP = 67;

    /**
     * -1 marks "not set". It has the same value as MsgTypeUnknown, but the two are unrelated
     * constants.
     */
    public static final int EVENTLIST_MSG_NOT_SET = -1;
    /**
     * 30000, as declared. The unit comes from the code that passes it on, so check that code
     * before changing the value.
     */
    public static final int HttpTimeout = 30000;

    /**
     * These defaults have the same names as the SharedPreferences keys declared near the top,
     * without the SharedPreferences prefix. With these values, up to 3 retries are allowed before
     * a cancel and 10 retries in total.
     */
    public static final int defaultConnectRetryWaitSec = 3;
    public static final int defaultMaxConnectAllowRetryWithoutCancelCnt = 3;
    public static final int defaultMaxConnectTotalRetryCnt = 10;

    /**
     * 60000, used together with the SharedPreferencesAlertPollingTimeOut key name.
     */
    public static final int defaultAlertPollingTimeOut = 60000;

    public static final boolean defaultAlertUseServerPush = true;

    public static final String youTubeUrl = "http://youtu.be/";
    /**
     * A thumbnail address is put together as youTubeThumbnailURL_1 + videoId +
     * youTubeThumbnailURL_2. The first part ends with a slash and the second starts with one, so
     * the id must be added with no extra separator.
     */
    public static final String youTubeThumbnailURL_1 = "http://img.youtube.com/vi/";
    public static final String youTubeThumbnailURL_2 = "/maxresdefault.jpg";

    /**
     * 1000 * 60 is computed in int and then widened to float, giving 60000. The hour and day
     * factors come out as 3600000 and 86400000, and float holds these exactly. Dividing 172800000
     * ms by MILLISECONDS_IN_DAY gives 2.0. A long mixed with these factors is widened to float,
     * which keeps only about seven significant digits.
     */
    public static final float MILLISECONDS_IN_MINUTE = 1000 * 60;
    public static final float MILLISECONDS_IN_HOUR = MILLISECONDS_IN_MINUTE * 60;
    public static final float MILLISECONDS_IN_DAY = MILLISECONDS_IN_HOUR * 24;

    public static final float METERS_IN_KM = 1000;
    /**
     * 1000 * 1.60934f comes to about 1609.34. Dividing a distance in metres by it gives miles.
     */
    public static final float METERS_IN_MILE = METERS_IN_KM * 1.60934f;

    /**
     * A plain float of 365.
     */
    public static final float DAYS_IN_YEAR = 365f;

    /**
     * 0.621371 is the reciprocal of the 1.60934 factor used above. Multiplying a kilometre count
     * by it gives miles, so 10 km gives about 6.21371.
     */
    public static final float KILOMETERS_IN_MILES = 0.621371f;

    /**
     * The first placeholder needs an integral argument and the second takes any object:
     * String.format(WEIGHT_PROGRESS_FORMAT_STR, 72, "kg") gives "72 kg". Passing a Double for %d
     * throws IllegalFormatConversionException.
     */
    public static final String WEIGHT_PROGRESS_FORMAT_STR = "%d %s";

    /**
     * 1000 * 3 evaluates to 3000.
     */
    public static final int splashViewDelay = 1000 * 3;

}
