/*
 * Static helper methods that share a little process-wide state. init stores the application
 * context and a weak reference to the current activity; the dialog, progress, locale and sizing
 * helpers fall back on these when given no usable context. Every UI entry point checks the thread
 * first; off the main looper it reposts itself through one lazily made main Handler, and the
 * caller gets null instead of a dialog. All message dialogs go through one private builder that
 * inflates the layout, applies the branding fonts and colours and wires the buttons. The progress
 * overlay is tracked by weak references until removed, and loaded fonts are cached by asset path.
 */
package com.pridalor.nm.libs;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.pridalor.nm.BuildConfig;
import com.pridalor.nm.R;
import com.pridalor.nm.model.ActionButton;
import com.pridalor.nm.model.Address;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Email;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Telephone;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.PDFUtil;
import com.pridalor.nm.util.PermissionUtil;
import com.pridalor.nm.view.LoginFragment;
import com.pridalor.nm.view.SendFragment;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

/**
 * App-wide helpers, all static: dialogs and the progress overlay, date conversion between the
 * server's UTC strings and local time, sizes and colours, locale, the intents to other apps, image
 * loading, PDF download, logout and the send flow.
 * <p>
 * Every dialog button carries its dialog in the view's tag, so handlers close it themselves; a
 * button without a handler just cancels the dialog. Cancelling, dismissing, back and touching
 * outside all run the dialog's dismiss listener.
 */
public class Lib {
    private static final String TAG = "Lib";

    /**
     * Folder inside the app's cache dir where downloaded PDFs are kept (file_paths.xml shares it).
     */
    private static final String PDF_FOLDER = "pdf";
    /**
     * Both the connect timeout and the read timeout of the PDF download, 30 seconds each.
     */
    private static final int HTTP_TIMEOUT_MS = 30000;
    /**
     * Length in milliseconds of the alpha animation used by fadeIn and fadeOut.
     */
    private static final int FADE_DURATION_MS = 250;
    /**
     * Used by darkModePercentage whenever the branding value is outside 1 to 100.
     */
    private static final int DEFAULT_DARK_MODE_PERCENTAGE = 80;

    /**
     * Created on first use by mainHandler(), which is synchronized so only one instance is ever
     * made; it posts work to the main looper.
     */
    private static Handler mainHandler = null;
    /**
     * Cache keyed by asset path. A failed load is stored as null, so a missing font is not looked
     * up again.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    /**
     * Set by init. It is the fallback context for dp conversion, the keyboard, the locale and
     * resolveContext.
     */
    private static Context appContext = null;
    /**
     * A weak reference, so a finished activity can still be collected; get() returns null once it
     * is gone.
     */
    private static WeakReference<Activity> currentActivity = null;

    /**
     * The progress overlay and its activity are always set together in ShowProgress and cleared
     * together in removeProgressNow.
     */
    private static WeakReference<View> progressView = null;
    private static WeakReference<Activity> progressActivity = null;

    /**
     * Makes handleFinalizerWatchdogDaemon install its handler only once, so repeated calls do not
     * chain wrappers.
     */
    private static boolean finalizerWatchdogHandled = false;

    /**
     * Callback for showDateTimePicker. onSelectedDate receives the chosen date and time;
     * onNothingSelected runs on a cancel or when no dialog can be shown.
     */
    public interface SelectedDateListener {
        void onSelectedDate(Calendar calendar);

        void onNothingSelected();
    }

    /**
     * Remembers the application context and the current activity, which the helpers without a
     * Context parameter (locale, dialogs from a plain Context) fall back on.
     */
    public static void init(Activity activity) {
        // A null activity keeps whatever an earlier call stored.
        if (activity == null) {
            return;
        }
        // The application context is stored, not the activity, so this static field never holds an
        // activity strongly.
        appContext = activity.getApplicationContext();
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * Returns the given string unchanged; null stays null.
     */
    public static String getString(String str) {
        return str;
    }

    //
    // DIALOGS
    //

    public static AppCompatDialog ShowAlertDialog(Context context, String title, String msg, String btnLabel, View.OnClickListener listener) {
        // One highlighted button and no dismiss listener. A null listener makes the button just
        // cancel the dialog.
        return showDialog(context, title, msg, null, null, false,
                new String[]{btnLabel}, new View.OnClickListener[]{listener}, new boolean[]{true}, null);
    }

    public static AppCompatDialog ShowAlertDialog(Context context, String title, String msg, String btnLabel, View.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        return showDialog(context, title, msg, null, null, false,
                new String[]{btnLabel}, new View.OnClickListener[]{listener}, new boolean[]{true}, dismissListener);
    }

    /**
     * Two buttons; only the first (yes) is drawn in the bold font.
     */
    public static AppCompatDialog ShowAlertDialog(Context context, String title, String msg, String yesLabel, String noLabel, View.OnClickListener yesListener, View.OnClickListener noListener) {
        return showDialog(context, title, msg, null, null, false,
                new String[]{yesLabel, noLabel}, new View.OnClickListener[]{yesListener, noListener}, new boolean[]{true, false}, null);
    }

    public static AppCompatDialog ShowAlertDialog(Context context, String title, String msg, String label1, String label2, String label3,
                                                  View.OnClickListener listener1, View.OnClickListener listener2, View.OnClickListener listener3) {
        // With three labels the builder stacks the buttons vertically; the first two are bold.
        return showDialog(context, title, msg, null, null, false,
                new String[]{label1, label2, label3}, new View.OnClickListener[]{listener1, listener2, listener3}, new boolean[]{true, true, false}, null);
    }

    public static void ShowSimpleAlertDialog(Context context, String msg) {
        ShowSimpleAlertDialog(context, null, msg, null);
    }

    public static void ShowSimpleAlertDialog(Context context, String title, String msg, String btnLabel) {
        // A null or empty label becomes the localised OK text. resolveContext lets a null context
        // fall back on the current activity or the application context.
        if (btnLabel == null || btnLabel.isEmpty()) {
            btnLabel = LocString.getString(resolveContext(context), R.string.OK_LBL_TAG);
        }
        ShowAlertDialog(context, title, msg, btnLabel, null);
    }

    /**
     * Error dialog with one OK button; a null message shows the generic error text. With
     * finishActivity the activity behind the dialog is closed once the dialog goes away.
     */
    public static void ShowErrorAlertDialog(Context context, String msg, final boolean finishActivity) {
        // A null context falls back on the current activity, then the app context; with none of
        // them, nothing is shown.
        final Context ctx = resolveContext(context);
        if (ctx == null) {
            return;
        }
        String text = (msg == null || msg.isEmpty()) ? LocString.getString(ctx, R.string.ERROR_MSG) : msg;
        DialogInterface.OnDismissListener dismissListener = null;
        if (finishActivity) {
            dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // getActivity walks the context wrappers. An application context finds no
                    // activity, so in that case nothing is finished.
                    Activity activity = getActivity(ctx);
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                }
            };
        }
        // The OK button has no listener, so pressing it cancels the dialog, which runs the dismiss
        // listener and, with finishActivity, closes the activity.
        ShowAlertDialog(ctx, LocString.getString(ctx, R.string.ERROR_LBL_TAG), text, LocString.getString(ctx, R.string.OK_LBL_TAG), null, dismissListener);
    }

    /**
     * Dialog with a "don't show again" checkbox (R.id.generalDialogMsgCB); the handlers read it
     * through the dialog in the clicked view's tag. hint is an optional small text above the
     * buttons.
     */
    public static AppCompatDialog ShowAlertDialogWithCheckbox(String title, Context context, String msg, String checkboxLabel, String btnLabel1, String btnLabel2, String hint,
                                                              View.OnClickListener listener1, View.OnClickListener listener2, DialogInterface.OnDismissListener dismissListener) {
        String[] labels;
        View.OnClickListener[] listeners;
        // A null second label gives a one-button dialog; the highlight array is longer than the
        // labels, which the builder allows.
        if (btnLabel2 != null) {
            labels = new String[]{btnLabel1, btnLabel2};
            listeners = new View.OnClickListener[]{listener1, listener2};
        } else {
            labels = new String[]{btnLabel1};
            listeners = new View.OnClickListener[]{listener1};
        }
        // A null checkbox label is turned into "", because the builder shows the checkbox only for
        // a non-null label; so the checkbox is always shown.
        return showDialog(context, title, msg, hint, checkboxLabel == null ? "" : checkboxLabel, false,
                labels, listeners, new boolean[]{true, false}, dismissListener);
    }

    /**
     * Dialog with a text field (R.id.generalDialogMsgET) filled with initialText.
     */
    public static AppCompatDialog ShowAlertDialogWithInput(String title, Context context, String msg, String initialText, String okLabel, String cancelLabel,
                                                           View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // Only this path passes withInput true and an initial text; the handlers read the field
        // through the dialog in the button's tag.
        return showDialog(context, title, msg, null, null, true, initialText,
                new String[]{okLabel, cancelLabel}, new View.OnClickListener[]{okListener, cancelListener}, new boolean[]{true, false}, null);
    }

    /**
     * Push-message dialog with one button per action, in list order (null entries are skipped).
     * The dialog is kept in Globals.notificationDialog and replaces an older one still showing.
     */
    public static void ShowNotificationAlertDialog(Context context, String title, String msg, String hint, ArrayList<ActionButton> buttons, DialogInterface.OnDismissListener dismissListener) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<View.OnClickListener> listeners = new ArrayList<>();
        ArrayList<Boolean> highlighted = new ArrayList<>();
        if (buttons != null) {
            for (ActionButton button : buttons) {
                // A null ActionButton is skipped, so its position does not leave an empty button
                // behind.
                if (button == null) {
                    continue;
                }
                labels.add(button.label);
                listeners.add(button.listener);
                highlighted.add(button.highlighted);
            }
        }
        // With no usable buttons, a single highlighted OK is added; having no listener, it cancels
        // the dialog.
        if (labels.isEmpty()) {
            labels.add(LocString.getString(resolveContext(context), R.string.OK_LBL_TAG));
            listeners.add(null);
            highlighted.add(true);
        }
        // Unboxed into the primitive array the builder takes.
        boolean[] highlightedArr = new boolean[highlighted.size()];
        for (int i = 0; i < highlightedArr.length; i++) {
            highlightedArr[i] = highlighted.get(i);
        }
        showNotificationDialog(context, title, msg, hint, labels.toArray(new String[0]),
                listeners.toArray(new View.OnClickListener[0]), highlightedArr, dismissListener);
    }

    public static void ShowNotificationAlertDialog(Context context, String title, String msg, String btnLabel1, String btnLabel2, View.OnClickListener listener1, View.OnClickListener listener2) {
        showNotificationDialog(context, title, msg, null, new String[]{btnLabel1, btnLabel2},
                new View.OnClickListener[]{listener1, listener2}, new boolean[]{true, false}, null);
    }

    private static void showNotificationDialog(final Context context, final String title, final String msg, final String hint, final String[] labels,
                                               final View.OnClickListener[] listeners, final boolean[] highlighted, final DialogInterface.OnDismissListener dismissListener) {
        // Off the main thread the whole call is posted to the main looper and repeated there.
        if (!isMainThread()) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showNotificationDialog(context, title, msg, hint, labels, listeners, highlighted, dismissListener);
                }
            });
            return;
        }
        // Dismissing an old dialog whose window is gone can throw; the exception is logged so the
        // new dialog is still shown.
        try {
            if (Globals.notificationDialog != null && Globals.notificationDialog.isShowing()) {
                Globals.notificationDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared before the new dialog is built, so a failed build leaves no stale reference
        // behind.
        Globals.notificationDialog = null;

        // The dismiss listener needs the dialog that showDialog returns, which is known only after
        // the call; a one-element final array lets the anonymous listener read it later.
        final AppCompatDialog[] holder = new AppCompatDialog[1];
        holder[0] = showDialog(context, title, msg, hint, null, false, labels, listeners, highlighted, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only clears the global while it still points at this dialog, so when an older
                // dialog is dismissed late it does not erase the newer one.
                if (Globals.notificationDialog == holder[0]) {
                    Globals.notificationDialog = null;
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialogInterface);
                }
            }
        });
        // showDialog returns null when no activity can show it or the build throws; then nothing
        // is stored.
        if (holder[0] != null && holder[0].isShowing()) {
            Globals.notificationDialog = holder[0];
        }
    }

    /**
     * Dialog listing items; the ListView carries the dialog in its tag, so the item listener can
     * close it. With checked (one entry per item) the list shows radio marks.
     */
    public static AppCompatDialog ShowListDialog(Context context, String title, List<String> items, final AdapterView.OnItemClickListener listener, List<Boolean> checked) {
        // Unlike showDialog, a call off the main thread is not posted: it returns null and shows
        // nothing.
        Context ctx = dialogContext(context);
        if (ctx == null || !isMainThread()) {
            return null;
        }
        try {
            final AppCompatDialog dialog = new AppCompatDialog(ctx, Globals.isDarkModeEnabled ? R.style.LibDialogDark : R.style.LibDialog);
            dialog.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            View root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_lib_list, null);
            TextView titleTV = root.findViewById(R.id.libDialogTitleTV);
            if (title != null && !title.isEmpty()) {
                titleTV.setText(title);
                titleTV.setVisibility(View.VISIBLE);
                setFont(titleTV, Branding.appFontBold);
            }
            ListView listView = root.findViewById(R.id.libDialogListLV);
            List<String> rows = items != null ? items : new ArrayList<String>();
            // A null or empty checked list gives a plain list without radio marks.
            boolean withChecks = checked != null && !checked.isEmpty();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(dialog.getContext(),
                    withChecks ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1, rows);
            listView.setAdapter(adapter);
            if (withChecks) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // Runs to the shorter of the two lists; extra checked entries are ignored and rows
                // past the end stay unchecked.
                for (int i = 0; i < checked.size() && i < rows.size(); i++) {
                    if (Boolean.TRUE.equals(checked.get(i))) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
            // The ListView carries the dialog, so the item listener can reach it through
            // adapterView.getTag() and close it.
            listView.setTag(dialog);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (listener != null) {
                        listener.onItemClick(adapterView, view, position, id);
                    } else {
                        // Without a listener, tapping any row just cancels the dialog.
                        dialog.cancel();
                    }
                }
            });
            dialog.setContentView(root);
            dialog.setCancelable(true);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static AppCompatDialog showDialog(Context context, String title, String msg, String hint, String checkboxLabel, boolean withInput,
                                              String[] labels, View.OnClickListener[] listeners, boolean[] highlighted,
                                              DialogInterface.OnDismissListener dismissListener) {
        // Convenience overload for dialogs without a text field; inputText is passed as null.
        return showDialog(context, title, msg, hint, checkboxLabel, withInput, null, labels, listeners, highlighted, dismissListener);
    }

    /**
     * Builds and shows a message dialog (dialog_lib_alert). Returns null when it cannot be shown:
     * no activity, a finishing activity, or a call off the main thread (then it is posted to the
     * main thread and shown there).
     */
    private static AppCompatDialog showDialog(final Context context, final String title, final String msg, final String hint, final String checkboxLabel,
                                              final boolean withInput, final String inputText, final String[] labels,
                                              final View.OnClickListener[] listeners, final boolean[] highlighted,
                                              final DialogInterface.OnDismissListener dismissListener) {
        // The posted call shows the dialog later, so the caller gets null and has no reference to
        // the dialog.
        if (!isMainThread()) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showDialog(context, title, msg, hint, checkboxLabel, withInput, inputText, labels, listeners, highlighted, dismissListener);
                }
            });
            return null;
        }
        Context ctx = dialogContext(context);
        if (ctx == null) {
            // Without an activity the message is only logged, which keeps a trace of it.
            Log.w(TAG, "No activity to show the dialog: " + msg);
            return null;
        }
        try {
            final AppCompatDialog dialog = new AppCompatDialog(ctx, Globals.isDarkModeEnabled ? R.style.LibDialogDark : R.style.LibDialog);
            // The window title is turned off because the layout draws its own title view, which
            // stays hidden without a title.
            dialog.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            View root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_lib_alert, null);

            TextView titleTV = root.findViewById(R.id.libDialogTitleTV);
            if (title != null && !title.isEmpty()) {
                titleTV.setText(title);
                titleTV.setVisibility(View.VISIBLE);
                setFont(titleTV, Branding.appFontBold);
            }

            TextView msgTV = root.findViewById(R.id.libDialogMsgTV);
            if (msg != null && !msg.isEmpty()) {
                msgTV.setText(msg);
                setFont(msgTV, Branding.appFont);
            } else {
                // The message's whole scroll container is hidden, not just the text view, so an
                // empty message leaves no blank space.
                root.findViewById(R.id.libDialogMsgSV).setVisibility(View.GONE);
            }

            TextView hintTV = root.findViewById(R.id.libDialogHintTV);
            if (hint != null && !hint.isEmpty()) {
                hintTV.setText(hint);
                hintTV.setVisibility(View.VISIBLE);
                setFont(hintTV, Branding.appFontItalic);
            }

            if (checkboxLabel != null) {
                CheckBox checkBox = root.findViewById(R.id.generalDialogMsgCB);
                checkBox.setText(checkboxLabel);
                // Unchecked on every build; a handler sees checked only if the user ticked the
                // box.
                checkBox.setChecked(false);
                checkBox.setVisibility(View.VISIBLE);
                setFont(checkBox, Branding.appFont);
            }

            if (withInput) {
                EditText editText = root.findViewById(R.id.generalDialogMsgET);
                editText.setVisibility(View.VISIBLE);
                if (inputText != null) {
                    editText.setText(inputText);
                    // Puts the cursor after the initial text.
                    editText.setSelection(editText.getText().length());
                }
                setFont(editText, Branding.appFont);
            }

            LinearLayout buttonsLL = root.findViewById(R.id.libDialogButtonsLL);
            // Only non-null labels count. The loop below keeps index i, so listeners[i] and
            // highlighted[i] stay paired with labels[i] even when there are gaps.
            int count = 0;
            for (String label : labels) {
                if (label != null) {
                    count++;
                }
            }
            // More than two buttons are stacked, each on its own row.
            if (count > 2) {
                buttonsLL.setOrientation(LinearLayout.VERTICAL);
                buttonsLL.setGravity(android.view.Gravity.END);
            }
            LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
            // 0 means no branding colour is set, and the button keeps the colour from its layout.
            int buttonColor = dialogButtonColor();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] == null) {
                    continue;
                }
                Button button = (Button) inflater.inflate(R.layout.dialog_lib_button, buttonsLL, false);
                button.setText(labels[i]);
                // A highlighted array that is null or too short leaves that button in the regular
                // font.
                boolean emphasis = highlighted != null && i < highlighted.length && highlighted[i];
                setFont(button, emphasis ? Branding.appFontBold : Branding.appFont);
                if (buttonColor != 0) {
                    button.setTextColor(buttonColor);
                }
                // Every button carries its dialog, so a handler can close it through v.getTag().
                button.setTag(dialog);
                final View.OnClickListener listener = (listeners != null && i < listeners.length) ? listeners[i] : null;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a listener, closing the dialog is left to that listener.
                        if (listener != null) {
                            listener.onClick(v);
                        } else {
                            dialog.cancel();
                        }
                    }
                });
                buttonsLL.addView(button);
            }
            // With no labels at all, the empty button row is hidden.
            if (count == 0) {
                buttonsLL.setVisibility(View.GONE);
            }

            dialog.setContentView(root);
            dialog.setCancelable(true);
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The dark brand colour is preferred, then the default one. Example: in dark mode a brand
     * colour with lightness 0.3 comes out at 0.7 through makeLightColor.
     */
    private static int dialogButtonColor() {
        int color = Branding.appDefaultColorDark != 0 ? Branding.appDefaultColorDark : Branding.appDefaultColor;
        if (color == 0) {
            return 0;
        }
        return Globals.isDarkModeEnabled ? makeLightColor(color) : color;
    }

    //
    // PROGRESS
    //

    public static void ShowProgress(Context context) {
        // Default text (please wait) with a spinner.
        ShowProgress(context, null, Types.ProgressViewType.PROGRESS_UNKNOWN);
    }

    /**
     * Shows the one progress overlay over the activity's content, or updates its text when it is
     * already showing. The overlay takes all touches until RemoveProgress.
     */
    public static void ShowProgress(final Context context, final String text, final Types.ProgressViewType type) {
        if (!isMainThread()) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ShowProgress(context, text, type);
                }
            });
            return;
        }
        try {
            // Falls back on the remembered current activity when the context wraps none.
            Activity activity = getActivity(context);
            if (activity == null) {
                activity = getCurrentActivity();
            }
            if (activity == null || activity.isFinishing()) {
                return;
            }
            View overlay = progressView != null ? progressView.get() : null;
            Activity overlayActivity = progressActivity != null ? progressActivity.get() : null;
            // An overlay from another activity, or one no longer attached (for example after the
            // activity was recreated), is dropped and a new one is built.
            if (overlay != null && (overlayActivity != activity || overlay.getParent() == null)) {
                removeProgressNow();
                overlay = null;
            }
            if (overlay == null) {
                // The content frame holding the activity's layout, so the overlay covers the
                // screen below the system bars.
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                // Inflated with content as parent only to get the right layout params, then added
                // explicitly on the next line.
                overlay = LayoutInflater.from(activity).inflate(R.layout.dialog_lib_progress, content, false);
                content.addView(overlay);
                progressView = new WeakReference<>(overlay);
                progressActivity = new WeakReference<>(activity);
            }
            TextView tv = overlay.findViewById(R.id.libProgressTV);
            // Null text gives the localised wait message; "" hides the text view entirely (next
            // lines), leaving only the spinner.
            String msg = text;
            if (msg == null) {
                msg = LocString.getString(activity, R.string.PLEASE_WAIT_MSG_TAG);
            }
            tv.setText(msg);
            tv.setVisibility(msg.isEmpty() ? View.GONE : View.VISIBLE);
            setFont(tv, Branding.appFont);
            ProgressBar pb = overlay.findViewById(R.id.libProgressPB);
            // PROGRESS_NONE hides the spinner, leaving just the text.
            pb.setVisibility(type == Types.ProgressViewType.PROGRESS_NONE ? View.GONE : View.VISIBLE);
            // Keeps the overlay above views added to the content after it.
            overlay.bringToFront();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Off the main thread the removal is posted; on it, the overlay is removed at once.
     */
    public static void RemoveProgress() {
        if (!isMainThread()) {
            mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    removeProgressNow();
                }
            });
            return;
        }
        removeProgressNow();
    }

    /**
     * The references are cleared even when removal throws, so the next ShowProgress builds a new
     * overlay.
     */
    private static void removeProgressNow() {
        try {
            View overlay = progressView != null ? progressView.get() : null;
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressView = null;
        progressActivity = null;
    }

    //
    // DATE AND TIME PICKER
    //

    /**
     * Asks for a date, then a time, starting at initial (now when null); the passed Calendar is
     * not changed. The result has seconds and milliseconds at 0. Cancelling either step calls
     * onNothingSelected.
     */
    public static void showDateTimePicker(Context context, Calendar initial, final SelectedDateListener listener) {
        // With no usable activity the listener hears onNothingSelected at once, so the caller is
        // not left waiting.
        final Context ctx = dialogContext(context);
        if (ctx == null) {
            if (listener != null) {
                listener.onNothingSelected();
            }
            return;
        }
        // The initial Calendar is cloned, and the clone is the one that gets filled and passed to
        // onSelectedDate.
        final Calendar calendar = initial != null ? (Calendar) initial.clone() : Calendar.getInstance();
        // done makes the date step act once: whichever comes first, a date set or a cancel, wins,
        // and any later callback is ignored.
        final boolean[] done = new boolean[]{false};
        try {
            DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                    if (done[0]) {
                        return;
                    }
                    done[0] = true;
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The time picker starts at the initial time of day.
                    showTimePicker(ctx, calendar, listener);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (done[0]) {
                        return;
                    }
                    done[0] = true;
                    if (listener != null) {
                        listener.onNothingSelected();
                    }
                }
            });
            datePickerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Reports nothing-selected only if no callback has fired before the failure.
            if (listener != null && !done[0]) {
                listener.onNothingSelected();
            }
        }
    }

    /**
     * Same once-only guard as the date step, with its own flag.
     */
    private static void showTimePicker(Context ctx, final Calendar calendar, final SelectedDateListener listener) {
        final boolean[] done = new boolean[]{false};
        TimePickerDialog timePickerDialog = new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                if (listener != null) {
                    listener.onSelectedDate(calendar);
                }
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(ctx));
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                if (listener != null) {
                    listener.onNothingSelected();
                }
            }
        });
        timePickerDialog.show();
    }

    //
    // SIZES AND LAYOUT
    //

    public static int converDpToPixel(Context context, float dp) {
        // Gives the same result as convertDpToPixel, which it calls.
        return convertDpToPixel(context, dp);
    }

    public static int convertDpToPixel(Context context, float dp) {
        // Uses the given context, then appContext, then the system display metrics. Example: 8 dp
        // at density 2.75 gives 22 pixels.
        Context ctx = context != null ? context : appContext;
        DisplayMetrics metrics = ctx != null ? ctx.getResources().getDisplayMetrics() : android.content.res.Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static void setLayoutHeight(View view, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            // A view with no params gets new base ViewGroup params, with WRAP_CONTENT for the
            // other dimension.
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        } else {
            lp.height = height;
        }
        // setLayoutParams also asks for a new layout, so the change shows on the next pass.
        view.setLayoutParams(lp);
    }

    public static void setLayoutWidth(View view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            lp.width = width;
        }
        view.setLayoutParams(lp);
    }

    public static void setLayoutSize(View view, int width, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    /**
     * Width of the display in pixels.
     */
    public static int getWidth(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Height of the display in pixels.
     */
    public static int getHeight(Display display) {
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Width in pixels of the view's text drawn on one line with its current paint.
     */
    public static int getTextWidth(TextView textView) {
        if (textView == null || textView.getText() == null) {
            return 0;
        }
        // Rounded up so a fractional width is not cut: 101.2 becomes 102. This measures one
        // unwrapped line, even for multi-line text.
        return (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString()));
    }

    /**
     * Height in pixels of the view's laid-out text (all its lines).
     */
    public static int getTextHeightTv(TextView textView) {
        if (textView == null) {
            return 0;
        }
        // After layout the real height is used; before it, the line height times the line count
        // (at least 1) serves as an estimate.
        if (textView.getLayout() != null) {
            return textView.getLayout().getHeight();
        }
        return textView.getLineHeight() * Math.max(1, textView.getLineCount());
    }

    public static void fadeIn(View... views) {
        fade(1f, views);
    }

    public static void fadeOut(View... views) {
        fade(0f, views);
    }

    /**
     * Animates the views' alpha to the given value.
     */
    private static void fade(float to, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view == null) {
                continue;
            }
            // Only alpha is animated: a faded-out view stays in the layout and still receives
            // touches.
            view.animate().alpha(to).setDuration(FADE_DURATION_MS);
        }
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideSoftKeyboard(context, view, 0);
    }

    /**
     * Hides the soft keyboard; view may be null (the activity's focus, or its window, is used).
     */
    public static void hideSoftKeyboard(Context context, View view, int flags) {
        try {
            // A null context falls back on appContext; with neither, nothing happens.
            Context ctx = context != null ? context : appContext;
            if (ctx == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            View target = view;
            // Without a view, the activity's focused view is used, then its decor view, since
            // either one yields the window token.
            if (target == null) {
                Activity activity = getActivity(ctx);
                if (activity != null) {
                    target = activity.getCurrentFocus();
                    if (target == null && activity.getWindow() != null) {
                        target = activity.getWindow().getDecorView();
                    }
                }
            }
            if (target != null) {
                // The keyboard is closed through the window token of the chosen view.
                imm.hideSoftInputFromWindow(target.getWindowToken(), flags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the branding to a screen's navigation bars: toolbar colour and the fonts of the
     * title and navigation labels.
     */
    public static void setNavigationStyles(Context context, View root) {
        if (root == null) {
            return;
        }
        try {
            // Any bar id missing from this screen is skipped; a toolbar colour of 0 leaves the
            // bars' own background.
            int[] bars = new int[]{R.id.toolbar, R.id.header, R.id.fl_navigation_toolbar};
            for (int id : bars) {
                View bar = root.findViewById(id);
                if (bar != null && Branding.appTopToolbarColor != 0) {
                    bar.setBackgroundColor(Branding.appTopToolbarColor);
                }
            }
            // Titles get the bold brand font and the navigation labels the regular one; views that
            // are not TextViews are skipped.
            int[] titles = new int[]{R.id.tv_title, R.id.tv_label};
            for (int id : titles) {
                View v = root.findViewById(id);
                if (v instanceof TextView) {
                    setFont((TextView) v, Branding.appFontBold);
                }
            }
            int[] labels = new int[]{R.id.tv_next_label, R.id.tv_back_label, R.id.tv_right_action};
            for (int id : labels) {
                View v = root.findViewById(id);
                if (v instanceof TextView) {
                    setFont((TextView) v, Branding.appFont);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // IMAGES
    //

    public static void loadImage(ImageView imageView, String url) {
        // Null or blank URLs are skipped, and the URL is trimmed before loading.
        if (imageView == null || url == null || url.trim().isEmpty()) {
            return;
        }
        try {
            getPicasso(imageView.getContext()).load(url.trim()).into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If Picasso.get() throws, a singleton is built from the application context. If another
     * caller set one in the meantime, setSingletonInstance throws and the existing singleton is
     * returned.
     */
    private static Picasso getPicasso(Context context) {
        try {
            return Picasso.get();
        } catch (Exception e) {
            // No singleton yet (the application did not set one up): make one.
            Picasso picasso = new Picasso.Builder(context.getApplicationContext()).build();
            try {
                Picasso.setSingletonInstance(picasso);
            } catch (Exception ex) {
                return Picasso.get();
            }
            return picasso;
        }
    }

    //
    // COLOURS AND DARK MODE
    //

    /**
     * Tints the view's shape background (GradientDrawable, also inside a state list, layer or
     * inset drawable); a view without one gets a plain rounded shape of that colour.
     */
    public static void setGradientDrawableColor(View view, int color) {
        if (view == null) {
            return;
        }
        try {
            Drawable background = view.getBackground();
            if (background == null) {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(color);
                // A 5 dp corner radius for the shape created when the view has no background.
                shape.setCornerRadius(convertDpToPixel(view.getContext(), 5));
                ViewCompat.setBackground(view, shape);
                return;
            }
            // mutate() gives this view its own drawable state, so other views sharing the same
            // background resource keep their colour.
            background = background.mutate();
            if (!tintDrawable(background, color)) {
                if (background instanceof ColorDrawable) {
                    ((ColorDrawable) background).setColor(color);
                } else {
                    // For any other drawable a tint list colours the background.
                    ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
                }
            }
            view.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if at least one GradientDrawable was coloured, searching layers, inset and
     * state containers recursively.
     */
    private static boolean tintDrawable(Drawable drawable, int color) {
        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
            return true;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            boolean found = false;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // |= colours every layer, not just the first match.
                found |= tintDrawable(layers.getDrawable(i), color);
            }
            return found;
        }
        if (drawable instanceof InsetDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return tintDrawable(((InsetDrawable) drawable).getDrawable(), color);
        }
        // For a state list only the drawable for the current state is coloured; the other states
        // keep their colour.
        if (drawable instanceof DrawableContainer) {
            return tintDrawable(drawable.getCurrent(), color);
        }
        return false;
    }

    /**
     * Example: 0 or 150 gives 80, and 60 stays 60.
     */
    private static int darkModePercentage() {
        int pct = Branding.darkModePercentage;
        if (pct <= 0 || pct > 100) {
            pct = DEFAULT_DARK_MODE_PERCENTAGE;
        }
        return pct;
    }

    /**
     * Each colour channel multiplied by factor and kept within 0-255; alpha is unchanged.
     */
    public static int darkerColor(int color, float factor) {
        // Example: factor 0.8 turns (200, 100, 50) into (160, 80, 40); factor 1.5 on 200 gives
        // 300, which is clamped to 255.
        int r = clampChannel(Math.round(Color.red(color) * factor));
        int g = clampChannel(Math.round(Color.green(color) * factor));
        int b = clampChannel(Math.round(Color.blue(color) * factor));
        return Color.argb(Color.alpha(color), r, g, b);
    }

    private static int clampChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Dark-mode text variant: a dark colour gets its lightness mirrored (black becomes white, dark
     * red a light red); a light colour is kept.
     */
    public static int makeLightColor(int color) {
        // Hue and saturation are kept and only lightness changes. Example: lightness 0.2 becomes
        // 0.8, while 0.6 is left as it is.
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        if (hsl[2] < 0.5f) {
            hsl[2] = 1f - hsl[2];
        }
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), Color.alpha(color));
    }

    /**
     * Dark-mode background variant: a light colour is darkened by the branding's dark-mode
     * percentage (white becomes a dark grey); a dark colour is kept.
     */
    public static int makeDarkColor(int color) {
        // Example: with 80% white's lightness 1.0 becomes 0.2. At 100% the factor is 0, and the
        // 0.07 floor keeps it a very dark grey rather than black.
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        if (hsl[2] > 0.5f) {
            float factor = 1f - darkModePercentage() / 100f;
            hsl[2] = Math.max(0.07f, hsl[2] * factor);
        }
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), Color.alpha(color));
    }

    /**
     * In dark mode gives each TextView the light variant of its own text colour; out of dark mode
     * puts the original colours back.
     */
    public static void setDarkModeTextColor(Context context, View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (!(view instanceof TextView)) {
                continue;
            }
            TextView tv = (TextView) view;
            // The colour seen on the first call is stored in a view tag, so later calls start from
            // it and not from an already lightened colour; switching modes back and forth stays
            // stable.
            Object saved = tv.getTag(R.id.lib_tag_text_color);
            ColorStateList original;
            if (saved instanceof ColorStateList) {
                original = (ColorStateList) saved;
            } else {
                original = tv.getTextColors();
                tv.setTag(R.id.lib_tag_text_color, original);
            }
            if (Globals.isDarkModeEnabled) {
                // Only the default colour is lightened, so in dark mode the text loses its state
                // colours (pressed, disabled).
                tv.setTextColor(makeLightColor(original.getDefaultColor()));
            } else {
                tv.setTextColor(original);
            }
        }
    }

    /**
     * In dark mode tints each view's background with the dark variant of white (a view without a
     * background gets that colour); out of dark mode the original background is back.
     */
    public static void setDarkModeBackgroundColor(Context context, View... views) {
        if (views == null) {
            return;
        }
        // With the default 80%, white's lightness 1.0 becomes 0.2.
        int dark = makeDarkColor(Color.WHITE);
        for (View view : views) {
            if (view == null) {
                continue;
            }
            // This tag marks backgrounds that this code set itself, so leaving dark mode removes
            // only those. Views with their own background get a tint instead.
            boolean setByLib = Boolean.TRUE.equals(view.getTag(R.id.lib_tag_background_set));
            if (Globals.isDarkModeEnabled) {
                if (view.getBackground() == null || setByLib) {
                    view.setBackgroundColor(dark);
                    view.setTag(R.id.lib_tag_background_set, Boolean.TRUE);
                } else {
                    ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(dark));
                }
            } else {
                if (setByLib) {
                    view.setBackground(null);
                    view.setTag(R.id.lib_tag_background_set, null);
                } else {
                    ViewCompat.setBackgroundTintList(view, null);
                }
            }
        }
    }

    /**
     * A font that cannot be loaded leaves the view's current typeface.
     */
    private static void setFont(TextView tv, String assetPath) {
        Typeface typeface = getTypeface(tv.getContext(), assetPath);
        if (typeface != null) {
            tv.setTypeface(typeface);
        }
    }

    private static Typeface getTypeface(Context context, String assetPath) {
        if (context == null || assetPath == null || assetPath.isEmpty()) {
            return null;
        }
        // One lock guards the check-then-insert, so two callers do not load the same font twice.
        synchronized (typefaces) {
            if (typefaces.containsKey(assetPath)) {
                return typefaces.get(assetPath);
            }
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                Log.w(TAG, "Font not found: " + assetPath);
            }
            typefaces.put(assetPath, typeface);
            return typeface;
        }
    }

    //
    // LOCALE
    //

    public static Locale getLocale() {
        try {
            // Before init, appContext is null and the JVM default locale is returned.
            Context ctx = appContext;
            if (ctx != null) {
                android.content.res.Configuration config = ctx.getResources().getConfiguration();
                Locale locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android N the configuration holds a locale list, whose first entry is
                    // the main one.
                    locale = config.getLocales().isEmpty() ? null : config.getLocales().get(0);
                } else {
                    locale = config.locale;
                }
                if (locale != null) {
                    return locale;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Locale.getDefault();
    }

    /**
     * The device language as a code ("en", "es"...); Chinese is "zh-rCN" (simplified) or "zh-rTW"
     * (traditional). Never null.
     */
    public static String getLanguage() {
        Locale locale = getLocale();
        // Example: "en-US" gives "en"; "zh-Hant-TW" gives zh with script Hant, so "zh-rTW";
        // "zh-CN" gives "zh-rCN". The root locale's tag is "und", which becomes "en".
        String tag = locale.toLanguageTag();
        String lang = tag.split("-")[0];
        if (lang.isEmpty() || lang.equals("und")) {
            return "en";
        }
        if (lang.equals("zh")) {
            String country = locale.getCountry();
            String script = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? locale.getScript() : "";
            if ("Hant".equals(script) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return "zh-rTW";
            }
            return "zh-rCN";
        }
        return lang;
    }

    /**
     * The device country code ("US"...); "" when the locale has none.
     */
    public static String getCountry() {
        String country = getLocale().getCountry();
        return country != null ? country : "";
    }

    public static boolean isLanguageEN() {
        return getLanguage().equals("en");
    }

    //
    // DATES: the server sends and takes "yyyy-MM-dd HH:mm" in UTC.
    //

    private static final String[] API_DATE_PATTERNS = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * Server date string (UTC) to a Calendar in local time; null when empty, unreadable or the
     * "0000-00-00" no-date value.
     */
    public static Calendar ApiStringToDate(String apiDate) {
        if (apiDate == null) {
            return null;
        }
        String str = apiDate.trim();
        // startsWith also catches "0000-00-00 00:00:00".
        if (str.isEmpty() || str.startsWith("0000-00-00")) {
            return null;
        }
        // Longest pattern first. Strict parsing plus the full-length index check means a pattern
        // only wins when it matches all of the text. Example: "2024-03-25 21:05" fails the first
        // pattern and matches the second; with the device at UTC+2 it reads 23:05.
        for (String pattern : API_DATE_PATTERNS) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = sdf.parse(str, pos);
            if (date != null && pos.getIndex() == str.length()) {
                // A Calendar in the device's default zone holding the same instant, which is how
                // the UTC time becomes local.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar;
            }
        }
        return null;
    }

    /**
     * As ApiStringToDate, for values that may be blank or not a date at all (null then).
     */
    public static Calendar apiStringToDateIfValid(String apiDate) {
        // Some values arrive as the literal text "null", and they are treated like a blank.
        if (apiDate == null || apiDate.trim().isEmpty() || apiDate.trim().equalsIgnoreCase("null")) {
            return null;
        }
        Calendar calendar = ApiStringToDate(apiDate);
        // Years before 1900 are treated as no date; for example "0001-01-01" parses but gives
        // null.
        if (calendar == null || calendar.get(Calendar.YEAR) < 1900) {
            return null;
        }
        return calendar;
    }

    /**
     * A new formatter is built on each call, so no instance is shared between threads.
     */
    private static SimpleDateFormat localDateFormat() {
        // English puts the month first, other languages the day.
        return new SimpleDateFormat(isLanguageEN() ? "M/d/yyyy" : "d/M/yyyy", getLocale());
    }

    private static SimpleDateFormat localTimeFormat() {
        // Always 12-hour with an AM/PM marker, whatever the device's 24-hour setting; the marker
        // text follows the locale.
        return new SimpleDateFormat("h:mm a", getLocale());
    }

    public static String DateTimeStringToLocalPrintable3(String apiDate) {
        // Returns "" when the server string is blank or unreadable, because the null Calendar is
        // printed as "".
        return DateTimeCalendarToLocalPrintable3(ApiStringToDate(apiDate));
    }

    public static String DateTimeStringToLocalTime(String apiDate) {
        return DateTimeCalendarToLocalTime2(ApiStringToDate(apiDate));
    }

    /**
     * Local date text, e.g. "3/25/2024" in English, "25/3/2024" otherwise; "" for null.
     */
    public static String DateTimeCalendarToLocalPrintable3(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat sdf = localDateFormat();
        // The formatter uses the Calendar's own zone, so the printed day matches the Calendar.
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    /**
     * Local time text, e.g. "9:05 PM"; "" for null.
     */
    public static String DateTimeCalendarToLocalTime2(Calendar calendar) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat sdf = localTimeFormat();
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    /**
     * A new Calendar on the same day at 00:00:00.000 in the default time zone, so two dates of
     * the same day give equal Calendars.
     */
    public static Calendar cloneOnlyDate(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        // clear() empties all fields, so nothing from the current time is left over before the
        // date is set.
        day.clear();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Reading the time forces the Calendar to compute its fields now, so later reads see the
        // normalised values.
        day.getTimeInMillis();
        return day;
    }

    //
    // TEXT
    //

    public static String capitalizeFirstLetter(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // The locale-aware uppercase follows the device language; a Turkish "i" becomes a dotted
        // capital I.
        return str.substring(0, 1).toUpperCase(getLocale()) + str.substring(1);
    }

    /**
     * Turns the two characters backslash-n that the server sends inside text into real line
     * breaks.
     */
    public static String jsonNewLineToNewLine(String str) {
        if (str == null) {
            return null;
        }
        // The \r\n pair must be replaced first; otherwise replacing \n alone would leave the
        // backslash-r before the new line. Example: the text a, backslash r, backslash n, b
        // becomes "a", a line break, "b".
        return str.replace("\\r\\n", "\n").replace("\\n", "\n");
    }

    public static boolean IsEmailValid(String email) {
        if (email == null) {
            return false;
        }
        String trimmed = email.trim();
        // Checked after trimming, so surrounding spaces do not fail the check.
        return !trimmed.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(trimmed).matches();
    }

    /**
     * True for a web address ("http://...", "https://...", "www...."), false for anything else
     * such as HTML markup.
     */
    public static boolean isStringUrl(String str) {
        if (str == null) {
            return false;
        }
        String trimmed = str.trim();
        // Spaces, line breaks or "<" rule the text out, so a sentence or markup that merely starts
        // with "http" is not treated as a link.
        if (trimmed.isEmpty() || trimmed.contains(" ") || trimmed.contains("\n") || trimmed.contains("<")) {
            return false;
        }
        String lower = trimmed.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.");
    }

    /**
     * 62 characters: capital letters, small letters and digits.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * A single shared SecureRandom serves every call.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * prefix followed by length random letters and digits.
     */
    public static String getRandomString(String prefix, int length) {
        StringBuilder sb = new StringBuilder(prefix != null ? prefix : "");
        // A length of 0 or less gives just the prefix (or "" for a null prefix).
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From Android P the long version code is cast to int; older versions read the
            // deprecated int field.
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
            if (code > 0) {
                return code;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the package lookup fails or yields 0, the version compiled into the build is
        // returned.
        return BuildConfig.VERSION_CODE;
    }

    //
    // DATA CONVERSION
    //

    /**
     * The array's objects in a list (the same objects, not copies); other entries are skipped.
     */
    public static ArrayList<JSONObject> copyToJsonArrayList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for entries that are not objects, so those entries are
            // skipped.
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list;
    }

    /**
     * Each key and its value as text: [[key, value], ...].
     */
    public static ArrayList<ArrayList<String>> jsonObjectToStringArray(JSONObject obj) {
        ArrayList<ArrayList<String>> list = new ArrayList<>();
        if (obj == null) {
            return list;
        }
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ArrayList<String> pair = new ArrayList<>();
            pair.add(key);
            pair.add(obj.optString(key, ""));
            list.add(pair);
        }
        return list;
    }

    public static boolean[] convertBooleanArraytobooleanArray(List<Boolean> list) {
        if (list == null) {
            return null;
        }
        boolean[] array = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Null entries become false.
            array[i] = Boolean.TRUE.equals(list.get(i));
        }
        return array;
    }

    public static List<Boolean> convertbooleanArraytoBooleanArray(boolean[] array) {
        List<Boolean> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (boolean b : array) {
            list.add(b);
        }
        return list;
    }

    //
    // INTENTS
    //

    /**
     * Calls the number. Without the CALL_PHONE permission the number is kept in
     * Globals.callPhoneIntentPhoneStr and the permission is asked for; the screens call again
     * when MSG_PERMISSION_GRANTED arrives.
     */
    public static void callPhoneIntent(Activity activity, String phone) {
        if (activity == null || phone == null || phone.trim().isEmpty()) {
            return;
        }
        // Without the permission the number is stored, and the request goes out instead of the
        // call.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Globals.callPhoneIntentPhoneStr = phone;
            PermissionUtil.get(activity, Manifest.permission.CALL_PHONE);
            return;
        }
        // The number is trimmed and encoded, so characters such as "#" are not read as URI syntax.
        Uri uri = Uri.parse("tel:" + Uri.encode(phone.trim()));
        try {
            // If the direct call fails, the dialer is opened with the number, since ACTION_DIAL
            // needs no permission; the error dialog appears only when no dialer exists.
            activity.startActivity(new Intent(Intent.ACTION_CALL, uri));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
            } catch (ActivityNotFoundException ex) {
                ShowErrorAlertDialog(activity, null, false);
            }
        }
    }

    public static void sendTextIntent(Activity activity, String phone) {
        if (activity == null || phone == null || phone.trim().isEmpty()) {
            return;
        }
        // smsto opens a messaging app with the number as recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phone.trim())));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ShowErrorAlertDialog(activity, null, false);
        }
    }

    public static void sendEmailIntent(Activity activity, String email) {
        if (activity == null || email == null || email.trim().isEmpty()) {
            return;
        }
        // The address is trimmed but not encoded.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.trim()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ShowErrorAlertDialog(activity, null, false);
        }
    }

    /**
     * A chooser for intent, leaving out the apps of the given packages (null for none).
     */
    public static Intent customChooserIntent(Context context, Intent intent, List<String> excludedPackages, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        // The exclude extra is only set from Android N; older versions get the plain chooser.
        if (excludedPackages != null && !excludedPackages.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                List<ComponentName> excluded = new ArrayList<>();
                for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
                    if (excludedPackages.contains(info.activityInfo.packageName)) {
                        excluded.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    }
                }
                if (!excluded.isEmpty()) {
                    chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excluded.toArray(new ComponentName[0]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chooser;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, as
        // startActivity needs.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && !list.isEmpty();
    }

    /**
     * True when some app handles intent. When the preferred package is among them, the intent is
     * pointed at it.
     */
    public static boolean isIntentAvailable(Context context, Intent intent, String preferredPackage) {
        if (context == null || intent == null) {
            return false;
        }
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list == null || list.isEmpty()) {
            return false;
        }
        if (preferredPackage != null) {
            for (ResolveInfo info : list) {
                if (info.activityInfo != null && preferredPackage.equals(info.activityInfo.packageName)) {
                    // This changes the caller's intent: from here on it targets only that package.
                    intent.setPackage(preferredPackage);
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Opens the share screen of the chat app for that send-method tag with the text, or tells the
     * user that the app (appLabel, a string id) is not installed.
     */
    public static void sendTextToApp(Activity activity, int sendMethodTag, int appLabel, String text) {
        if (activity == null) {
            return;
        }
        String packageName = isAppInstalled(activity, sendMethodTag);
        if (packageName != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text != null ? text : "");
            intent.setPackage(packageName);
            try {
                activity.startActivity(intent);
                return;
            } catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        ShowSimpleAlertDialog(activity, String.format(LocString.getString(activity, R.string.APP_NOT_INSTALLED_MSG),
                LocString.getString(activity, appLabel)));
    }

    /**
     * Package of the app behind a send-method tag when it is installed, else null.
     */
    public static String isAppInstalled(Context context, int sendMethodTag) {
        String packageName;
        // Each supported tag maps to one fixed package name; any other tag returns null without a
        // lookup.
        switch (sendMethodTag) {
            case 3:
                packageName = "com.whatsapp";
                break;
            case 4:
                packageName = "com.facebook.orca";
                break;
            case 5:
                packageName = "jp.naver.line.android";
                break;
            case 6:
                packageName = "com.tencent.mm";
                break;
            case 8:
                packageName = "com.kakao.talk";
                break;
            case 9:
                packageName = "com.google.android.apps.googlevoice";
                break;
            case 10:
                packageName = "org.telegram.messenger";
                break;
            case 11:
                packageName = "com.instagram.android";
                break;
            default:
                return null;
        }
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which means
            // the app is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //
    // CONTACTS
    //

    /**
     * The contact picked in the address book (the result of the pick intent) with its phones,
     * e-mails and postal addresses; null when it cannot be read.
     */
    public static Person getPersonFromIntent(Intent data, Context context) {
        if (data == null || data.getData() == null || context == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            String contactId = null;
            String displayName = null;
            // The picked URI gives the contact id and display name; the later queries all filter
            // by that id.
            cursor = resolver.query(data.getData(), new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getString(0);
                displayName = cursor.getString(1);
            }
            // Each cursor is closed before the next query and set to null, so the catch block does
            // not close it twice.
            closeQuietly(cursor);
            cursor = null;
            if (contactId == null) {
                return null;
            }

            String firstName = null;
            String lastName = null;
            // Given and family name come from the structured-name data row of that contact.
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME},
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
            if (cursor != null && cursor.moveToFirst()) {
                firstName = cursor.getString(0);
                lastName = cursor.getString(1);
            }
            closeQuietly(cursor);
            cursor = null;
            // When no structured name exists, the display name is split at its last space: "A B C"
            // gives first name "A B" and last name "C"; a single word is only a first name.
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) && displayName != null) {
                String name = displayName.trim();
                int space = name.lastIndexOf(' ');
                if (space > 0) {
                    firstName = name.substring(0, space).trim();
                    lastName = name.substring(space + 1).trim();
                } else {
                    firstName = name;
                }
            }
            // Missing names become "" rather than null.
            Person person = new Person(firstName != null ? firstName : "", lastName != null ? lastName : "");

            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number == null || number.trim().isEmpty()) {
                    continue;
                }
                // getTypeLabel gives the localised type name, or the custom label for custom
                // types.
                String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), cursor.getInt(1), cursor.getString(2)).toString();
                // The lists take the number back as the text after the last space.
                person.telephones.add(new Telephone(label, number.replaceAll("\\s", "")));
            }
            closeQuietly(cursor);
            cursor = null;

            cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.LABEL},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (address == null || address.trim().isEmpty()) {
                    continue;
                }
                String label = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), cursor.getInt(1), cursor.getString(2)).toString();
                person.emails.add(new Email(label, address.trim()));
            }
            closeQuietly(cursor);
            cursor = null;

            cursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                            ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                            ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                            ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                            ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                            ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                            ContactsContract.CommonDataKinds.StructuredPostal.POBOX},
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null);
            while (cursor != null && cursor.moveToNext()) {
                Address address = new Address();
                String street = cursor.getString(0);
                if (street != null) {
                    // Split at the first line break only. Example: the lines "1 Main", "Apt 2",
                    // "Rear" give street "1 Main" and street2 "Apt 2 Rear".
                    String[] lines = street.split("\n", 2);
                    address.street = lines[0].trim();
                    if (lines.length > 1 && !lines[1].trim().isEmpty()) {
                        address.street2 = lines[1].trim().replace("\n", " ");
                    }
                }
                address.city = emptyToNull(cursor.getString(1));
                address.state = emptyToNull(cursor.getString(2));
                address.zipCode = emptyToNull(cursor.getString(3));
                // Country names are turned into two-letter codes where possible.
                address.country = countryToCode(cursor.getString(4));
                address.type = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), cursor.getInt(5), cursor.getString(6)).toString();
                // The PO box value ends up in description.
                address.description = emptyToNull(cursor.getString(7));
                person.addresses.add(address);
            }
            closeQuietly(cursor);
            cursor = null;
            return person;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(cursor);
        }
        return null;
    }

    private static String emptyToNull(String str) {
        // Returns the trimmed text, or null for null or blank input.
        return (str == null || str.trim().isEmpty()) ? null : str.trim();
    }

    /**
     * A country as its two-letter code: codes are kept, names are looked up among the known
     * countries (in English and the device language).
     */
    private static String countryToCode(String country) {
        String str = emptyToNull(country);
        if (str == null) {
            return null;
        }
        // Any two-character value counts as a code and is uppercased: "us" becomes "US".
        if (str.length() == 2) {
            return str.toUpperCase(Locale.US);
        }
        // Compares against every ISO country's name in English and in the device language.
        // Example: "Germany" gives "DE"; an unknown name is returned unchanged.
        for (String code : Locale.getISOCountries()) {
            Locale locale = new Locale("", code);
            if (str.equalsIgnoreCase(locale.getDisplayCountry(Locale.US)) || str.equalsIgnoreCase(locale.getDisplayCountry(getLocale()))) {
                return code;
            }
        }
        return str;
    }

    private static void closeQuietly(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    // PDF
    //

    /**
     * A file name for the PDF at url: its last path part, with only safe characters and ending
     * in ".pdf".
     */
    public static String getPdfFilenameFromUrl(Context context, String url) {
        String name = null;
        try {
            name = Uri.parse(url).getLastPathSegment();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (name == null || name.trim().isEmpty()) {
            name = "document";
        }
        // Example: "my report (1).pdf" becomes "my_report__1_.pdf".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The check ignores case, so ".PDF" is kept and no second extension is added.
        if (!name.toLowerCase(Locale.US).endsWith(".pdf")) {
            name = name + ".pdf";
        }
        return name;
    }

    private static File getPdfFile(Context context, String fileName) {
        // cache/pdf; showPdfViaIntent looks up the same path.
        File dir = new File(context.getCacheDir(), PDF_FOLDER);
        return new File(dir, fileName);
    }

    /**
     * Downloads the PDF into the cache in the background, then sends the local broadcast
     * broadcastAction with the file name as CharSequence extra "MSG_PDF_READY_FILENAME_ARG". On
     * failure the progress is removed and the error dialog shown.
     */
    public static void DownloadPdfFromUrl(Context context, final String url, final String fileName, final String broadcastAction) {
        // The worker thread uses the application context. The caller's context is held weakly,
        // only for the error dialog.
        final Context appCtx = context.getApplicationContext();
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                HttpURLConnection connection = null;
                try {
                    File file = getPdfFile(appCtx, fileName);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    // The download goes to a ".part" file that is renamed only when complete, so a
                    // file with the final name is never half-written.
                    File tmp = new File(dir, fileName + ".part");
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(HTTP_TIMEOUT_MS);
                    connection.setReadTimeout(HTTP_TIMEOUT_MS);
                    connection.setInstanceFollowRedirects(true);
                    int code = connection.getResponseCode();
                    // Only 2xx counts as success; any other status is logged and reported as a
                    // failure.
                    if (code >= 200 && code < 300) {
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(tmp);
                        try {
                            byte[] buffer = new byte[8192];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                        } finally {
                            // Both streams are closed even when copying throws.
                            out.close();
                            in.close();
                        }
                        // Any older copy is removed first; ok is the rename's result.
                        if (file.exists()) {
                            file.delete();
                        }
                        ok = tmp.renameTo(file);
                    } else {
                        Log.e(TAG, "PDF download failed with HTTP " + code + ": " + url);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "PDF download failed: " + url, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // A final copy of ok for the posted Runnable.
                final boolean success = ok;
                // The result is delivered on the main thread. On success the progress stays up;
                // only the failure branch removes it.
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Intent intent = new Intent(broadcastAction);
                            intent.putExtra("MSG_PDF_READY_FILENAME_ARG", (CharSequence) fileName);
                            LocalBroadcastManager.getInstance(appCtx).sendBroadcast(intent);
                        } else {
                            RemoveProgress();
                            Context ctx = contextRef.get();
                            ShowErrorAlertDialog(ctx != null ? ctx : appCtx, null, false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens a PDF saved by DownloadPdfFromUrl in a PDF viewer, through the app's FileProvider.
     */
    public static void showPdfViaIntent(Context context, String fileName) {
        try {
            File file = getPdfFile(context, fileName);
            if (!file.exists()) {
                ShowErrorAlertDialog(context, null, false);
                return;
            }
            // FileProvider turns the cache file into a content URI under the authority named in
            // the string resource, so the viewer can read it.
            Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);
            PDFUtil.showPdfViaIntent(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
            ShowErrorAlertDialog(context, null, false);
        }
    }

    //
    // APP
    //

    /**
     * The login window has run out: the session is dropped and the login screen shown, so the
     * user signs in again with id and password.
     */
    public static void logout(Context context) {
        if (context == null) {
            return;
        }
        // Any progress overlay is removed first so it does not cover the login screen, then the
        // stored session id is overwritten.
        RemoveProgress();
        Globals.setSessionId(context, "");
        Activity activity = getActivity(context);
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // Skipped when the login screen is already on top, so a second one is not stacked.
            Fragment top = FragmentUtil.getTop(fragmentActivity);
            if (!(top instanceof LoginFragment)) {
                FragmentUtil.replace(fragmentActivity, new LoginFragment(), true);
            }
        }
    }

    /**
     * Closes every screen above the main view.
     */
    public static void returnToMainView(Activity activity) {
        if (activity instanceof FragmentActivity) {
            hideSoftKeyboard(activity, activity.getCurrentFocus());
            // Removes fragments until the one whose class name is MainViewFragment.
            FragmentUtil.removeUntilClassName((FragmentActivity) activity, "MainViewFragment");
        }
    }

    /**
     * Opens SendFragment with the given steps; the listener gets the result when the last step is
     * passed.
     */
    public static void showSendView(Activity activity, String title, ArrayList<SendViews> views, boolean isVisibleBackNavInFirstView, boolean showAskForAddress,
                                    SendFragment.SendViewListener listener) {
        showSendView(activity, title, views, isVisibleBackNavInFirstView, showAskForAddress, 0, listener);
    }

    public static void showSendView(Activity activity, String title, ArrayList<SendViews> views, boolean isVisibleBackNavInFirstView, boolean showAskForAddress,
                                    int startingPage, SendFragment.SendViewListener listener) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        // The keyboard is hidden before the send screen opens over the current one.
        hideSoftKeyboard(activity, activity.getCurrentFocus());
        SendFragment fragment = new SendFragment();
        android.os.Bundle args = new android.os.Bundle();
        // Null views become an empty list, and a null title becomes "".
        args.putParcelableArrayList("views", views != null ? views : new ArrayList<SendViews>());
        args.putString("title", title != null ? title : "");
        args.putBoolean("isVisibleBackNavInFirstView", isVisibleBackNavInFirstView);
        args.putBoolean("showAskForAddress", showAskForAddress);
        args.putInt("startingPage", startingPage);
        fragment.setArguments(args);
        // The listener is set on the fragment object itself, not in the arguments bundle.
        fragment.setListener(listener);
        FragmentUtil.add((FragmentActivity) activity, fragment, true);
    }

    /**
     * The send flow for sharing a media card: recipient (prefilled and skipped when a member is
     * given), confirmation, template preview when asked, send method, reminder or drip campaign.
     */
    public static void showSendViewToShareMedia(Activity activity, String title, int templateId, int selfieMediaId, MemberItem member, boolean showPreview,
                                                JSONObject dripCampaign, boolean showProspectConsent, SendFragment.SendViewListener listener) {
        // Step order: recipient entry, confirmation, optional preview, send method, reminder.
        ArrayList<SendViews> views = new ArrayList<>();
        try {
            JSONObject entry = new JSONObject();
            entry.put("memberTemplateTemplateId", templateId);
            entry.put("memberSelfieMediaId", selfieMediaId);
            if (member != null) {
                // The member is turned into JSON through Gson, so the entry step gets the member's
                // fields as a JSON object.
                entry.put("memberSendMembers", new JSONObject(new Gson().toJson(member)));
            }
            views.add(new SendViews("prospect_entry_view", entry));

            JSONObject confirmation = new JSONObject();
            confirmation.put("showProspectConsent", showProspectConsent);
            views.add(new SendViews("prospect_confirmation_view", confirmation));

            if (showPreview) {
                JSONObject preview = new JSONObject();
                preview.put("memberTemplateTemplateId", templateId);
                preview.put("memberSelfieMediaId", selfieMediaId);
                views.add(new SendViews("preview_view", preview));
            }

            // The send-method step gets no data.
            views.add(new SendViews("send_method_view", null));

            JSONObject reminder = new JSONObject();
            if (dripCampaign != null) {
                reminder.put("DRIP_CAMPAIGN", dripCampaign);
            }
            views.add(new SendViews("reminder_view", reminder));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Back navigation is shown on the first step, and address prompting is off.
        showSendView(activity, title, views, true, false, 0, listener);
    }

    /**
     * Lets file:// URIs pass to other apps (the VM policy no longer kills the app for them).
     */
    public static void disableDeathOnFileUriExposure() {
        try {
            // An empty VM policy turns off all VM checks, the file URI check among them.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A slow finalizer makes the runtime's FinalizerWatchdogDaemon throw a TimeoutException that
     * would crash the app; that one exception is ignored, every other one still goes to the
     * previous handler.
     */
    public static void handleFinalizerWatchdogDaemon() {
        if (finalizerWatchdogHandled) {
            return;
        }
        finalizerWatchdogHandled = true;
        // The handler found now is kept and called for every other exception.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                if ("FinalizerWatchdogDaemon".equals(thread.getName()) && throwable instanceof TimeoutException) {
                    Log.w(TAG, "Ignored finalizer timeout", throwable);
                    return;
                }
                // With no previous handler, other exceptions are dropped here too.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    //
    // CONTEXT HELPERS
    //

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean isMainThread() {
        // Threads without a looper return null here, which counts as not the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static Activity getActivity(Context context) {
        Context ctx = context;
        // Unwraps layers such as a ContextThemeWrapper around an activity; the application context
        // finds none and gives null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    private static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * The context to read strings with: the given one, else the app's.
     */
    private static Context resolveContext(Context context) {
        if (context != null) {
            return context;
        }
        // Order: the given context, then the current activity, then the application context.
        Activity activity = getCurrentActivity();
        return activity != null ? activity : appContext;
    }

    /**
     * An activity context that can show a dialog now, or null: a plain context falls back to the
     * current activity.
     */
    private static Context dialogContext(Context context) {
        Activity activity = getActivity(context);
        if (activity == null) {
            activity = getCurrentActivity();
        }
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // isDestroyed exists from Android 4.2; on older versions only isFinishing is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return null;
        }
        // When the given context wraps an activity it is returned as it is, keeping its theme;
        // otherwise the current activity is used.
        return getActivity(context) != null ? context : activity;
    }
}
