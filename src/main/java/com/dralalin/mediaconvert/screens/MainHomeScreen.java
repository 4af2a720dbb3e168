/*
 * Runs the app's conversion screen. The user types an http URL or a local media path, or picks a
 * file, then chooses an output format, and the activity runs an FFmpeg job and handles its
 * progress, result and notifications. Text in the URL box is the single entry point: its watcher
 * sets inputPath, derives outputPath through updateOutputName and detects the MIME type, which
 * decides which format groups can be used. A URL job first downloads the file to the public
 * Downloads folder, writes that local path back into the box and clicks start again. resetUi ends
 * every job and clears the shared path fields, the flags and the thumbnail.
 */
package com.dralalin.mediaconvert.screens;

import file.chooser.library.FileChooser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import nl.bravobit.ffmpeg.CpuArch;
import nl.bravobit.ffmpeg.CpuArchHelper;
import nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.message.dialog.MessageDialog;
import com.squareup.picasso.Picasso;
import com.dralalin.mediaconvert.MainApp;
import com.dralalin.mediaconvert.R;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.dralalin.mediaconvert.utils.ErrorLogger;
import com.dralalin.mediaconvert.utils.FfmpegArchive;
import com.dralalin.mediaconvert.utils.ImageUtils;
import com.dralalin.mediaconvert.model.MediaItem;
import com.dralalin.mediaconvert.fragments.ConvertListFragment;
import com.dralalin.mediaconvert.fragments.SettingsFragment;
import com.dralalin.mediaconvert.receivers.ScreenStateReceiver;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Serves as the file picker's selection listener and as the one click listener attached to every
 * format button, drawer button, the mask, the cancel and support buttons and the start text.
 * onClick therefore dispatches only on the view id.
 */
public class MainHomeScreen extends AppCompatActivity implements FileChooser.OnFileSelectedListener, View.OnClickListener {

    /**
     * Created and registered in registerScreenReceiver for screen-on and screen-off broadcasts,
     * and unregistered in onDestroy. It is non-null only if initApp ran, which requires storage
     * permissions to be held at startup.
     */
    private ScreenStateReceiver screenReceiver;
    /**
     * Made visible when a job starts and hidden by resetUi. onAdClosed sets it again so that it
     * stays visible only while a job with an input is running.
     */
    private RelativeLayout supportContainer;
    /**
     * Hosts the file picker fragment. The pick button and the back key toggle it, and any
     * non-empty text in the URL box hides it.
     */
    private FrameLayout mainFrame;
    private InterstitialAd interstitialAd;
    private DrawerLayout drawerLayout;
    private CircularProgressBar progressBar;
    /**
     * titleText shows the status line, and FFmpeg speed lines are appended below it during a job.
     * taskText doubles as the start button and as the step label: preparing, converting, final
     * step, completed.
     */
    private TextView titleText, taskText;
    private CircleImageView thumbImage;
    private View maskView;
    /**
     * The video and audio radio groups are separate, so format clicks clear both groups before
     * checking one button. onMimeTypeDetected enables or dims each group as a whole.
     */
    private RadioGroup videoGroup, audioGroup;
    private RadioButton mp4Button, aviButton, flvButton, movButton, wmvButton, ogvButton,
            webmButton, gp3Button, mkvButton, mp3Button, wmaButton, aacButton, m4aButton;
    private AppCompatButton cancelButton;
    private FrameLayout leftNavFrame, rightNavFrame;
    /**
     * The left drawer holds the history list, which is refreshed whenever a drawer opens and after
     * each job. The right drawer holds the settings, which are restored when that drawer closes.
     */
    private ConvertListFragment leftFragment;
    private SettingsFragment rightFragment;
    /**
     * Non-null once the picker fragment has been added, so showFilePicker adds it at most once for
     * each activity instance.
     */
    private FileChooser.Builder filePicker;
    /**
     * Built lazily on the first rename request and then reused. renameEditText points into the
     * dialog's own layout and is cleared before each show.
     */
    private AlertDialog renameDialog;
    private EditText renameEditText, urlEditText;
    /**
     * outputFormat starts as "mp4" to match the mp4 button that resetUi checks again. inputPath
     * and outputPath are the paths passed to FFmpeg. sourceUrl keeps the typed URL after the box
     * has been overwritten with downloadedPath, the local copy in Downloads. tempImagePath is the
     * one reused file for extracted frames. mimeType is set by the text watcher.
     */
    private String outputFormat = "mp4", inputPath, outputPath, statusText, progressText,
            tempImagePath, downloadedPath, sourceUrl, mimeType;
    /**
     * converting is true from the start tap until resetUi. fromUrl is set when the box holds a URL
     * and stays true through the download, the conversion and the rename. Only resetUi clears it.
     */
    private boolean converting = false, fromUrl = false;
    /**
     * Handle returned by FFmpeg for the running conversion. The cancel button uses it to kill the
     * process.
     */
    private FFtask ffmpegTask;
    /**
     * Percentage shown in the progress bar. It advances by a fixed step for each FFmpeg output
     * line instead of being computed from the media duration.
     */
    private float progressValue = 0f;
    private AnimationDrawable backgroundAnimation;
    /**
     * Set at the end of initViews and again in resetUi. showNotification posts nothing while it is
     * null.
     */
    private NotificationManagerCompat notificationCompat;
    /**
     * Small preview saved with the history entry. It comes from the extracted frame for video and
     * from the default music picture for audio. resetUi recycles it and sets it to null, so each
     * new input must supply a new one.
     */
    private Bitmap thumbnailBitmap;
    /**
     * History record built in onConversionFinished. resetUi sets it to null at the end of a job.
     */
    private MediaItem convertInfo;
    private Intent notifyIntent;
    private NotificationManager notificationManager;
    private NotificationChannel notificationChannel;
    /**
     * Rebuilt each time a notification is prepared, with request code 0 and FLAG_UPDATE_CURRENT.
     * The rename, progress, failure and completion notifications therefore share one pending
     * intent slot, and the latest intent replaces the earlier one.
     */
    private PendingIntent notifyPendingIntent;
    /**
     * The last notification built by showNotification. onDestroy and the progress handler check
     * whether it exists before cancelling id 8876.
     */
    private Notification notification;
    /**
     * Wall-clock time of the last progress notification update, in milliseconds. It starts at 0,
     * so the first FFmpeg output line always passes the five-second throttle, and onDestroy resets
     * it.
     */
    private long lastNotifyTime;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // The thread and VM policies are relaxed through AppUtils before any setup. All setup
            // sits in one try block, so a failure at any step skips the remaining steps and is
            // only logged.
            AppUtils.relaxThreadPolicy();
            AppUtils.resetVmPolicy();
            MobileAds.initialize(this, getString(R.string.app_adsid));
            // initViews needs the inflated layout, and requestPermissions needs initViews: initApp
            // adds fragments into the drawer frames found there.
            setContentView(R.layout.mainhome_screen);
            initViews();
            requestPermissions();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onFileSelected(String text) {
        try {
            urlEditText.setText(text);
            urlEditText.setSelection(urlEditText.getText().length());
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnMKV:
                    // Each format case clears both groups first. The video and audio buttons
                    // belong to different RadioGroups, so checking a button in one group would not
                    // uncheck the other group's button. updateOutputName then rebuilds outputPath
                    // with the new extension, and the chosen button is checked explicitly at the
                    // end.
                    clearSelections();
                    this.outputFormat = "mkv";
                    updateOutputName();
                    mkvButton.setChecked(true);
                    return;
                case R.id.btnM4A:
                    clearSelections();
                    this.outputFormat = "m4a";
                    updateOutputName();
                    m4aButton.setChecked(true);
                    return;
                case R.id.btnWEBM:
                    clearSelections();
                    this.outputFormat = "webm";
                    updateOutputName();
                    webmButton.setChecked(true);
                    return;
                case R.id.btnAVI:
                    clearSelections();
                    this.outputFormat = "avi";
                    updateOutputName();
                    aviButton.setChecked(true);
                    return;
                case R.id.btnMP3:
                    clearSelections();
                    this.outputFormat = "mp3";
                    updateOutputName();
                    mp3Button.setChecked(true);
                    return;
                case R.id.btnWMA:
                    clearSelections();
                    this.outputFormat = "wma";
                    updateOutputName();
                    wmaButton.setChecked(true);
                    return;
                case R.id.btnMOV:
                    clearSelections();
                    this.outputFormat = "mov";
                    updateOutputName();
                    movButton.setChecked(true);
                    return;
                case R.id.btnList:
                    // The list button toggles the left drawer, which holds the conversion history.
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                        return;
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                        return;
                    }
                case R.id.btnCancelConvert:
                    // The task is still null if cancel is pressed during a URL download or before
                    // any job. Code also clicks this button on a download error and on an FFmpeg
                    // failure. Every path then reaches resetUi(false), which shows the cancelled
                    // message and clears all paths.
                    if (this.ffmpegTask != null) {
                        this.ffmpegTask.killRunningProcess();
                    }
                    resetUi(false);
                    return;
                case R.id.btnAAC:
                    clearSelections();
                    this.outputFormat = "aac";
                    updateOutputName();
                    aacButton.setChecked(true);
                    return;
                case R.id.btnSupportUs:
                    showInterstitialAd();
                    return;
                case R.id.mainTask:
                    AppUtils.hideKeyboard(urlEditText);
                    // Starting requires text in the box and both paths. onMimeTypeDetected sets
                    // the paths to null for unsupported types, so a tap on an input that cannot be
                    // converted does nothing.
                    if (!TextUtils.isEmpty(urlEditText.getText().toString().trim()) && !(this.inputPath == null || this.outputPath == null)) {
                        taskText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
                        // Both drawers are locked closed for the whole job. resetUi unlocks them.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                        // converting must be set before startConversion. For a URL job the
                        // download callback later rewrites the box, and the watcher relies on this
                        // flag to extract a thumbnail instead of detecting the type again.
                        converting = true;
                        maskView.setVisibility(View.VISIBLE);
                        supportContainer.setVisibility(View.VISIBLE);
                        startConversion();
                    }
                    return;
                case R.id.btnSettings:
                    if (drawerLayout.isDrawerOpen(Gravity.END)) {
                        drawerLayout.closeDrawer(Gravity.END);
                        return;
                    } else {
                        drawerLayout.openDrawer(Gravity.END);
                        return;
                    }
                case R.id.pickupFile:
                    // The picker fragment is added on the first tap only. Each tap then toggles
                    // the frame between visible with a slide-up and gone with a slide-down, and
                    // hides the keyboard first.
                    showFilePicker();
                    AppUtils.hideKeyboard(urlEditText);
                    if (mainFrame.getVisibility() == View.GONE) {
                        mainFrame.setVisibility(View.VISIBLE);
                        mainFrame.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
                        return;
                    }
                    mainFrame.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
                    mainFrame.setVisibility(View.GONE);
                    return;
                case R.id.btnMP4:
                    clearSelections();
                    this.outputFormat = "mp4";
                    updateOutputName();
                    mp4Button.setChecked(true);
                    return;
                case R.id.btnWMV:
                    clearSelections();
                    this.outputFormat = "wmv";
                    updateOutputName();
                    wmvButton.setChecked(true);
                    return;
                case R.id.btnOGV:
                    clearSelections();
                    this.outputFormat = "ogv";
                    updateOutputName();
                    ogvButton.setChecked(true);
                    return;
                case R.id.btn3GP:
                    clearSelections();
                    this.outputFormat = "3gp";
                    updateOutputName();
                    gp3Button.setChecked(true);
                    return;
                case R.id.btnFLV:
                    clearSelections();
                    this.outputFormat = "flv";
                    updateOutputName();
                    flvButton.setChecked(true);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    protected void onDestroy() {
        // The shared foreground flag is cleared here as well as in onPause. A progress
        // notification is cancelled only while a job is running and a notification has been built.
        // lastNotifyTime goes back to 0 so that no throttle window is left over.
        MainApp.isInForeground = false;
        try {
            if (converting) {
                if (notification != null && notificationCompat != null)
                    notificationCompat.cancel(8876);
                lastNotifyTime = 0;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        try {
            if (screenReceiver != null) {
                // The receiver is unregistered only if initApp registered it. Setting the field to
                // null records that it is gone.
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the shared flag sends later progress, rename and completion updates to
        // notifications while the screen is not in front. onResume sets the flag back.
        MainApp.isInForeground = false;
        try {
            if (backgroundAnimation != null) {
                backgroundAnimation.stop();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.isInForeground = true;
        try {
            // The background animation is stopped in onPause and restarted here. It is null only
            // if initViews failed to cast the layout background.
            if (backgroundAnimation != null) {
                backgroundAnimation.start();
            }
            // Runs on every resume. It downloads the FFmpeg archive if the file is missing, and
            // otherwise unpacks it again, which restores the files that finish deletes.
            checkFfmpegInstalled();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Only URL jobs reach this method, from the completion callback. The output still has a temp
     * name in Downloads, and the job is recorded only after one of the two buttons renames the
     * file.
     */
    private void showRenameDialog() {
        try {
            // Built only once. Each button calls a handler that dismisses the dialog itself, also
            // after an exception.
            if (this.renameDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View dialogView = getLayoutInflater().inflate(R.layout.rename_dialog, null);
                this.renameEditText = dialogView.findViewById(R.id.edtFileName);
                builder.setView(dialogView)
                        .setPositiveButton(R.string.ok, (dialogInterface, i) -> applyTypedName(dialogInterface, i))
                        .setNegativeButton(R.string.random_name, (dialogInterface, i) -> applyRandomName(dialogInterface, i));
                renameDialog = builder.create();
            }
            if (renameEditText != null) {
                // The field is cleared on every show so that the previous name does not carry
                // over, and the keyboard is requested for it.
                renameEditText.setText("");
                renameEditText.requestFocus();
                AppUtils.showKeyboard(renameEditText);
            }
            renameDialog.show();
            try {
                // When the activity is not in front or the screen is off, a notification also asks
                // for a name. Tapping it opens this activity class through notifyPendingIntent.
                if (!MainApp.isInForeground || !MainApp.isScreenOn) {
                    notifyIntent = new Intent(this, MainHomeScreen.class);
                    notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    String channelId = getString(R.string.app_channel);
                    // Notification channels exist only from Android 8 (API 26). The channel object
                    // is built once for each activity instance and is registered again each time,
                    // which is allowed for the same id.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        if (notificationManager == null)
                            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationChannel == null) {
                            notificationChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                            // Configure the notification channel.
                            notificationChannel.enableLights(true);
                            notificationChannel.enableVibration(false);
                            notificationChannel.setLightColor(Color.GREEN);
                            notificationChannel.setShowBadge(false);
                            notificationChannel.setSound(null, null);
                        }
                        notificationChannel.setLightColor(Color.GREEN);
                        if (notificationManager != null)
                            notificationManager.createNotificationChannel(notificationChannel);
                    }
                    // The notification is posted with id 8876, which the progress, failure and
                    // completion notifications also use, so each one replaces the one before.
                    showNotification(notificationCompat, channelId, getString(R.string.need_rename), getString(R.string.need_rename_message), getString(R.string.notifyrename), notifyPendingIntent);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void finish() {
        // super.finish runs first. The files named ffmpeg and ffprobe in the config dir are then
        // deleted, and the next resume unpacks them again from the kept archive. This path also
        // runs from restartApp and when startConversion finds FFmpeg unsupported.
        super.finish();
        try {
            File binaryFfmpeg = new File(AppUtils.getConfigDir(), "ffmpeg");
            File binaryFfprobe = new File(AppUtils.getConfigDir(), "ffprobe");
            if (binaryFfmpeg.exists()) {
                binaryFfmpeg.delete();
            }
            if (binaryFfprobe.exists()) {
                binaryFfprobe.delete();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Enables every child and restores full opacity. It pairs with disableGroup, which dims a
     * group to 30% so that formats of the wrong media type look inactive.
     */
    private void enableGroup(RadioGroup group) {
        try {
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setEnabled(true);
                group.getChildAt(i).setClickable(true);
            }
            group.setAlpha(1f);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void disableGroup(RadioGroup group) {
        try {
            // Both the enabled and the clickable state are turned off on each child, so that no
            // button in the group can be checked while the group is dimmed.
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setEnabled(false);
                group.getChildAt(i).setClickable(false);
            }
            group.setAlpha(0.3f);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void clearSelections() {
        try {
            // Clears both groups, since a single checked button may be in either of them.
            videoGroup.clearCheck();
            audioGroup.clearCheck();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void showNotification(NotificationManagerCompat compat, String channelId, String bigTitle, String smallText, String bigText, PendingIntent pendingIntent) {
        try {
            // Builds a big-text notification and stores the builder in
            // MainApp.notificationBuilder. Priority is MAX on Android 7 and later and LOW before
            // that. The summary repeats smallText, and tapping the notification fires the given
            // pending intent.
            MainApp.notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(bigTitle).setContentText(smallText)
                    .setSmallIcon(R.drawable.notificationsmall)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setAutoCancel(true).setColor(ImageUtils.getThemeColor(this, R.color.colorMainPrimary))
                    .setLights(Color.BLUE, 1000, 2000).setContentIntent(pendingIntent)
                    .setPriority(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_LOW)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(bigText)
                            .setBigContentTitle(bigTitle)
                            .setSummaryText(smallText));
            // Nothing is posted while compat is null. When it is posted, the built notification
            // also becomes the activity's notification field, which later cancel checks read.
            if (compat != null) {
                notification = MainApp.notificationBuilder.build();
                if (notification != null) {
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    // Id 8876 is shared by every notification in this activity, so posting
                    // replaces whichever one is showing and cancel(8876) removes it.
                    compat.notify(8876, notification);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void applyRandomName(DialogInterface dialog, int which) {
        try {
            // For URL jobs the downloaded source copy in Downloads is deleted, and inputPath goes
            // back to the URL so the history entry records where the media came from.
            if (fromUrl) {
                try {
                    if (!TextUtils.isEmpty(downloadedPath)) {
                        File downloadedFile = new File(downloadedPath);
                        if (downloadedFile.exists()) {
                            downloadedFile.delete();
                        }
                    }
                    this.inputPath = this.sourceUrl;
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
            // outputFile keeps the temp path. Only outputPath changes, and renameTo then moves the
            // file. Only one of the two replacements matches, depending on whether
            // updateOutputName added _1: for example, .../Download/temp.mp3 becomes
            // .../Download/file_123456.mp3 when the clock reads 123456.
            File outputFile = new File(outputPath);
            if (outputFile.exists()) {
                this.outputPath = this.outputPath.replace("temp_1.", "file_" + System.currentTimeMillis() + ".");
                this.outputPath = this.outputPath.replace("temp.", "file_" + System.currentTimeMillis() + ".");
                // If the rename fails, nothing is recorded and the screen keeps its completed
                // state.
                if (outputFile.renameTo(new File(outputPath))) {
                    onConversionFinished();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        // The dialog is dismissed even after an exception, so it never stays open.
        dialog.dismiss();
    }

    /**
     * Follows the same steps as applyRandomName but takes the trimmed text from the dialog. For
     * example, .../Download/temp.mp3 with "song" typed becomes .../Download/song.mp3. With an
     * empty name nothing is deleted or renamed.
     */
    private void applyTypedName(DialogInterface dialog, int which) {
        try {
            File downloadedFile;
            if (!TextUtils.isEmpty(renameEditText.getText().toString().trim())) {
                if (fromUrl) {
                    try {
                        if (!TextUtils.isEmpty(downloadedPath)) {
                            downloadedFile = new File(downloadedPath);
                            if (downloadedFile.exists()) {
                                downloadedFile.delete();
                            }
                        }
                        this.inputPath = this.sourceUrl;
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
                File outputFile = new File(outputPath);
                if (outputFile.exists()) {
                    // Replacing "temp_1." covers downloads that already had the chosen extension.
                    // Replacing "temp." covers the others. Only one of the two strings can be
                    // present.
                    this.outputPath = this.outputPath.replace("temp_1.", renameEditText.getText().toString().trim() + ".");
                    this.outputPath = this.outputPath.replace("temp.", renameEditText.getText().toString().trim() + ".");
                    if (outputFile.renameTo(new File(outputPath))) {
                        onConversionFinished();
                    }
                }
            } else {
                // no name typed: ask again once this dialog has closed
                taskText.post(this::showRenameDialog);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        dialog.dismiss();
    }

    /**
     * Appends format options between "-i input" and the shared preset options, matching
     * outputFormat with endsWith. For avi this gives -acodec libmp3lame -ab 128k -ar 44100 -ac 2
     * -movflags +faststart, followed by any scale or frame-rate option. flv and mp3 get no codec
     * flags from the first chain.
     */
    private void addCodecArgs(ArrayList<String> argList) {
        try {
            if (outputFormat.endsWith("wmv")) {
                argList.add("-acodec");
                argList.add("libmp3lame");
                argList.add("-ab");
                argList.add("128k");
                argList.add("-ar");
                argList.add("44100");
                argList.add("-async");
                argList.add("44100");
                argList.add("-ac");
                argList.add("2");
            } else if (outputFormat.endsWith("mp4")) {
                argList.add("-acodec");
                argList.add("libmp3lame");
                argList.add("-ar");
                argList.add("44100");
                argList.add("-ac");
                argList.add("2");
            } else if (outputFormat.endsWith("ogv")) {
                argList.add("-codec:a");
                argList.add("libvorbis");
            } else if (outputFormat.endsWith("webm")) {
                argList.add("-c:v");
                argList.add("libvpx");
                argList.add("-crf");
                argList.add("10");
                argList.add("-b:v");
                argList.add("1M");
                argList.add("-ar");
                argList.add("44100");
                argList.add("-c:a");
                argList.add("libvorbis");
            } else if (outputFormat.endsWith("avi") || outputFormat.endsWith("mov")) {
                argList.add("-acodec");
                argList.add("libmp3lame");
                argList.add("-ab");
                argList.add("128k");
                argList.add("-ar");
                argList.add("44100");
                argList.add("-ac");
                argList.add("2");
            } else if (outputFormat.endsWith("mkv")) {
                argList.add("-vcodec");
                argList.add("libx264");
                argList.add("-acodec");
                argList.add("aac");
                argList.add("-ab");
                argList.add("128k");
                argList.add("-ar");
                argList.add("44100");
            } else if (outputFormat.endsWith("3gp")) {
                argList.add("-vcodec");
                argList.add("h263");
                argList.add("-s");
                argList.add("1408x1152");
                argList.add("-acodec");
                argList.add("aac");
                argList.add("-ar");
                argList.add("44100");
            }
            // -movflags +faststart is appended for every format, audio targets included.
            argList.add("-movflags");
            argList.add("+faststart");

            // The second chain covers the audio targets. mp3 passes the outer check but has no
            // case, so it gets no audio codec option here. The resolution and frame-rate
            // preferences apply only to the video targets.
            if (outputFormat.endsWith("mp3") || outputFormat.endsWith("wma") || outputFormat.endsWith("aac") || outputFormat.endsWith("m4a")) {
                switch (outputFormat) {
                    case "wma":
                        //WMA
                        argList.add("-acodec");
                        argList.add("wmav2");
                        argList.add("-ab");
                        argList.add("128k");
                        argList.add("-ar");
                        argList.add("44100");
                        argList.add("-ac");
                        argList.add("2");
                        break;
                    case "aac":
                    case "m4a":
                        //AAC
                        argList.add("-c:a");
                        argList.add("aac");
                        argList.add("-b:a");
                        argList.add("128k");
                        argList.add("-ar");
                        argList.add("44100");
                        argList.add("-ac");
                        argList.add("2");
                        break;
                }
            } else {
                //VIDEOS
                String frameRes = AppUtils.getStringPref("outRes", "");
                String frameRate = AppUtils.getStringPref("outFrs", "");
                if (!TextUtils.isEmpty(frameRes)) {
                    argList.add("-vf");
                    argList.add((frameRes.startsWith("cus:")) ? "scale=" + frameRes.replace("cus:", "") : "scale=" + frameRes);
                }
                if (!TextUtils.isEmpty(frameRate)) {
                    argList.add("-r");
                    argList.add((frameRate.startsWith("cus:")) ? frameRate.replace("cus:", "") : frameRate);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Returns null when either path is unset, and an empty array for an unknown mode. A convert
     * example: -y -i in.avi [format options] -preset ultrafast -strict -2 -threads 0 out.mp4.
     */
    private String[] buildFfmpegArgs(String mode) {
        String[] args = null;
        try {
            if (this.outputPath != null && this.inputPath != null) {
                ArrayList<String> argList = new ArrayList<>();
                switch (mode) {
                    case "convert":
                        // -y overwrites an existing output without a prompt. "-strict -2" allows
                        // FFmpeg's experimental encoders, and "-threads 0" lets FFmpeg choose the
                        // thread count.
                        argList.add("-y");
                        argList.add("-i");
                        argList.add(this.inputPath);
                        addCodecArgs(argList);
                        argList.add("-preset");
                        argList.add("ultrafast");
                        argList.add("-strict");
                        argList.add("-2");
                        argList.add("-threads");
                        argList.add("0");
                        argList.add(this.outputPath);
                        break;
                    // "info" asks for the container format as JSON with logging silenced. It needs
                    // outputPath set only because of the shared null check above.
                    case "info":
                        argList.add("-v");
                        argList.add("quiet");
                        argList.add("-print_format");
                        argList.add("json");
                        argList.add("-show_format");
                        argList.add(this.inputPath);
                        break;
                    // "image" decodes from the start, keeps the frame at two seconds and writes it
                    // to tempImagePath, which initApp must have set.
                    case "image":
                        argList.add("-y");
                        argList.add("-i");
                        argList.add(this.inputPath);
                        argList.add("-ss");
                        argList.add("00:00:02");
                        argList.add("-vframes");
                        argList.add("1");
                        argList.add(this.tempImagePath);
                        break;
                }
                // The list is copied into an array of exactly its size, which is the form
                // FFmpeg.execute takes.
                args = new String[argList.size()];
                argList.toArray(args);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return args;
    }

    private void checkFfmpegInstalled() {
        try {
            // The archive's file name comes from a string resource. Its presence is the only thing
            // checked; the extracted binaries are not checked.
            File bin = new File(AppUtils.getConfigDir(), getString(R.string.config_f));
            if (!bin.exists()) {
                String arch = "64";
                // arch is "86" only for an x86 CPU. Any other value reported by CpuArchHelper
                // selects "64".
                if (CpuArchHelper.getCpuArch() == CpuArch.x86) {
                    arch = "86";
                }
                // The first attempt uses FfmpegArchive.url, and downloadFfmpeg falls back to the
                // alternative address once.
                downloadFfmpeg(FfmpegArchive.url(arch), getString(R.string.config_f), arch, false);
            } else {
                // The archive is kept after the download, so this branch unpacks it again on each
                // resume.
                AppUtils.unzip(bin.getAbsolutePath(), AppUtils.getConfigDir());
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void registerScreenReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenStateReceiver();
            // The receiver lives as long as the activity. The rename and completion paths read
            // MainApp.isScreenOn when they decide whether to notify.
            registerReceiver(screenReceiver, intentFilter);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void initInterstitialAd() {
        try {
            this.interstitialAd = new InterstitialAd(this);
            this.interstitialAd.setAdUnitId(getString(R.string.ads_id));
            // The first ad is requested at once. Each close requests the next one, so a fresh ad
            // is loading for the next showInterstitialAd call.
            this.interstitialAd.loadAd(new AdRequest.Builder().build());
            this.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdClosed() {
                    try {
                        // A new ad is loaded before the support area is adjusted. The area stays
                        // visible only while a job with an input is running.
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                        if (supportContainer != null) {
                            if (converting && inputPath != null)
                                supportContainer.setVisibility(View.VISIBLE);
                            else
                                supportContainer.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }

                @Override
                public void d() {

                }

                @Override
                public void b() {

                }
            });
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Both fragments are added by frame id, so initViews must have found the frames first. The
     * drawer listener, onAdClosed and resetUi call into these fragments.
     */
    private void initFragments() {
        leftFragment = new ConvertListFragment();
        getSupportFragmentManager().beginTransaction().add(leftNavFrame.getId(), leftFragment).commit();
        rightFragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().add(rightNavFrame.getId(), rightFragment).commit();
    }

    private void showFilePicker() {
        try {
            if (filePicker == null) {
                // Single selection, limited to the thirteen extensions that the format buttons
                // offer, with black styling and custom icons.
                this.filePicker = new FileChooser.Builder(FileChooser.Mode.FILE_CHOOSER, this)
                        .setMultiSelect(false)
                        .setExtensions(new String[]{".mp4", ".flv", ".avi", ".mov", ".wmv", ".ogv", ".webm", ".mkv", ".3gp",
                                ".mp3", ".wma", ".aac", ".m4a"})
                        .setColor(android.R.color.black)
                        .setUpIcon(R.drawable.gouplevel)
                        .setFolderIcon(R.drawable.foldericon)
                        .setFileIcon(R.drawable.fileicon);
                try {
                    // A failed fragment add is logged separately, but the builder is still kept,
                    // so later taps do not try to add it again.
                    getSupportFragmentManager().beginTransaction().add(mainFrame.getId(), filePicker.build()).commit();
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Examples: a URL gives Downloads/temp.<format>; a local clip.avi with mp4 chosen gives
     * clip.mp4 beside it; clip.mp4 with mp4 chosen gives clip_1.mp4, so that the input is not
     * overwritten. A local input with no extension leaves outputPath as it was.
     */
    private void updateOutputName() {
        try {
            if (!(this.inputPath == null || this.inputPath.equals(""))) {
                // The URL branch only prepares a placeholder output in Downloads. When the
                // download finishes, the box holds the local copy and this method runs again
                // through the watcher.
                if (this.inputPath.startsWith("http") && this.inputPath.contains("://")) {
                    this.statusText = getString(R.string.save_url) + " " + this.inputPath
                            + " " + getString(R.string.as) + " " + this.outputFormat.toUpperCase() + " "
                            + getString(R.string.format);
                    this.titleText.setText(this.statusText);
                    this.outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .getAbsolutePath() + File.separator + "temp." + this.outputFormat;
                } else {
                    String extension = FilenameUtils.getExtension(this.inputPath);
                    if (!TextUtils.isEmpty(extension.trim())) {
                        this.outputPath = FilenameUtils.removeExtension(this.inputPath) + "." + this.outputFormat;
                        // The _1 suffix goes before the extension, and the rename handlers look
                        // for it later as "temp_1.".
                        if (this.inputPath.equals(this.outputPath)) {
                            this.outputPath = FilenameUtils.removeExtension(this.outputPath) + "_1." + this.outputFormat;
                        }
                        this.statusText = getString(R.string.convert_file) + " " + FilenameUtils.getName(this.inputPath)
                                + " " + getString(R.string.to) + " " + FilenameUtils.getName(this.outputPath);
                        this.titleText.setText(this.statusText);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void loadThumbnail() {
        try {
            // A thumbnail needs a slash in the box text and FFmpeg support on the device.
            if (!(TextUtils.isEmpty(urlEditText.getText().toString().trim())
                    || !urlEditText.getText().toString().trim().contains("/")
                    || !FFmpeg.getInstance(this).isSupported())) {
                // The old frame is deleted first, so only a frame extracted from this input can
                // exist at the shared path.
                File tmpImageFile = new File(tempImagePath);
                if (tmpImageFile.exists()) {
                    tmpImageFile.delete();
                }
                String[] args = buildFfmpegArgs("image");
                if (args != null) {
                    FFmpeg.getInstance(this).execute(args, new FFcommandExecuteResponseHandler() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        @SuppressLint("CheckResult")
                        public void onSuccess(String message) {
                            ErrorLogger.logMessage(message);
                            try {
                                // The extracted PNG is added to the media store. It is shown from
                                // the scan callback, switched to the UI thread because the scanner
                                // calls back off the main thread.
                                MediaScannerConnection.scanFile(getApplicationContext(),
                                        new String[]{tempImagePath}, new String[]{"image/png"}, this::onScanned);
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }
                        }

                        private void onScanned(String path, Uri uri) {
                            runOnUiThread(this::showThumbnail);
                        }

                        private void showThumbnail() {
                            try {
                                File thumbFile = new File(tempImagePath);
                                if (thumbFile.exists()) {
                                    // The frame is always written to the same path, so Picasso's
                                    // cached copy for that file is invalidated before loading.
                                    // Otherwise the previous input's frame could be shown.
                                    Picasso.get().invalidate(thumbFile);
                                    Picasso.get().load(thumbFile).into(thumbImage);
                                    thumbImage.setVisibility(View.VISIBLE);
                                    thumbImage.startAnimation(AnimationUtils.loadAnimation(MainHomeScreen.this, R.anim.fadein));
                                    thumbImage.invalidate();
                                    // A 200x160 copy is kept for the history entry, separate from
                                    // the view that Picasso fills.
                                    thumbnailBitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(tempImagePath), 200, 160);
                                }
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }
                        }

                        @Override
                        public void onFinish() {
                            try {
                                AppUtils.hideKeyboard(urlEditText);
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }
                        }

                        @Override
                        public void onProgress(String message) {
                            ErrorLogger.logMessage(message);
                        }

                        @Override
                        public void onFailure(String message) {
                            ErrorLogger.logMessage(message);
                            try {
                                // Only video inputs get the default picture when extraction fails.
                                // mimeType was set by the watcher before this call.
                                if (mimeType.startsWith("video/")) {
                                    Picasso.get().load(R.drawable.defaultback).into(thumbImage);
                                    thumbImage.setVisibility(View.VISIBLE);
                                    thumbImage.startAnimation(AnimationUtils.loadAnimation(MainHomeScreen.this, R.anim.fadein));
                                }
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * No-op callbacks for the media download. Only progress is logged, through logDownloadFile.
     */
    private static void onDownloadStart() {

    }

    private static void onDownloadPause() {

    }

    private static void onDownloadCancel() {

    }

    private static void logDownloadFile(Progress info) {
        ErrorLogger.logMessage("Download file: " + info.currentBytes);
    }

    /**
     * Downloads into the config dir under destFilename and unpacks the file on completion.
     * retrying limits the fallback to one attempt from FfmpegArchive.alternativeUrl. After a
     * second failure nothing happens until the next resume finds the file still missing and starts
     * over.
     */
    private void downloadFfmpeg(String url, String destFilename, String arch, boolean retrying) {
        try {
            PRDownloader.download(url, AppUtils.getConfigDir(), destFilename).build()
                    .setOnStartOrResumeListener(MainHomeScreen::onFfmpegStart)
                    .setOnPauseListener(MainHomeScreen::onFfmpegPause)
                    .setOnCancelListener(MainHomeScreen::onFfmpegCancel)
                    .setOnProgressListener(MainHomeScreen::logFfmpegDownload)
                    .start(new OnDownloadListener() {
                        @Override
                        @SuppressLint("CheckResult")
                        public void onDownloadComplete() {
                            try {
                                File archiveFile = new File(AppUtils.getConfigDir(), destFilename);
                                // Unpacking goes into the same config dir, which is where finish
                                // looks for the ffmpeg and ffprobe files it deletes.
                                AppUtils.unzip(archiveFile.getAbsolutePath(), AppUtils.getConfigDir());
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            // one retry from the alternative address
                            if (!retrying) {
                                downloadFfmpeg(FfmpegArchive.alternativeUrl(arch), destFilename, arch, true);
                            }
                        }
                    });
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private static void onFfmpegStart() {
    }

    private static void onFfmpegPause() {

    }

    private static void onFfmpegCancel() {

    }

    private static void logFfmpegDownload(Progress info) {
        ErrorLogger.logMessage("Download FFMEPG file: " + info.currentBytes);
    }

    private void startConversion() {
        try {
            // Both phases of a URL job run through this method. The first pass only downloads. Its
            // completion writes the local path into the box and clicks the start text again, so a
            // second pass reaches the FFmpeg branch with a local path. Without FFmpeg support the
            // activity finishes.
            if (!TextUtils.isEmpty(urlEditText.getText().toString().trim())
                    && urlEditText.getText().toString().trim().contains("/")) {
                if (FFmpeg.getInstance(this).isSupported()) {
                    // Both conditions are needed. After the download fromUrl is still true, but
                    // the box then holds a local path, so the second pass converts instead of
                    // downloading again.
                    if (fromUrl && urlEditText.getText().toString().startsWith("http")) {
                        taskText.setText(getString(R.string.preparing));
                        // The file name uses the URL's extension: a URL ending in /clip.webm is
                        // saved as temp.webm in the public Downloads folder.
                        String destFilename = "temp." + MimeTypeMap.getFileExtensionFromUrl(inputPath);
                        PRDownloader.download(inputPath,
                                Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), destFilename).build()
                                .setOnStartOrResumeListener(MainHomeScreen::onDownloadStart)
                                .setOnPauseListener(MainHomeScreen::onDownloadPause)
                                .setOnCancelListener(MainHomeScreen::onDownloadCancel)
                                .setOnProgressListener(MainHomeScreen::logDownloadFile)
                                .start(new OnDownloadListener() {
                                    @Override
                                    @SuppressLint("CheckResult")
                                    public void onDownloadComplete() {
                                        try {
                                            downloadedPath = Environment.getExternalStoragePublicDirectory(
                                                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + destFilename;
                                            // The downloaded file is scanned before use. The rest
                                            // runs from the scan callback, switched to the UI
                                            // thread.
                                            MediaScannerConnection.scanFile(getApplicationContext(),
                                                    new String[]{downloadedPath}, null, this::onScanned);
                                        } catch (Exception e) {
                                            ErrorLogger.logError(e);
                                        }
                                    }

                                    private void onScanned(String path, Uri uri) {
                                        runOnUiThread(this::onDownloadDone);
                                    }

                                    private void onDownloadDone() {
                                        try {
                                            // sourceUrl must be captured before setText, because
                                            // the watcher replaces inputPath with the downloaded
                                            // path. The rename handlers later restore it.
                                            sourceUrl = inputPath;
                                            urlEditText.setText(downloadedPath);
                                            urlEditText.setSelection(urlEditText.getText().length());
                                            // After 1.2 seconds the start text is clicked again.
                                            // onClick's checks pass because the watcher has set
                                            // both paths from the downloaded file.
                                            taskText.postDelayed(this::onDelayedClick, 1200);
                                        } catch (Exception e) {
                                            ErrorLogger.logError(e);
                                        }
                                    }

                                    private void onDelayedClick() {
                                        taskText.performClick();
                                    }

                                    @Override
                                    public void onError(com.downloader.Error error) {
                                        // The cancel click first resets the screen, including the
                                        // cancelled message, and the error message follows.
                                        cancelButton.performClick();
                                        showMessageDialog(getString(R.string.convert_error), "#ff0000", R.drawable.deniedicon);
                                    }
                                });
                    } else {
                        taskText.setText(getString(R.string.converting));
                        // The bar starts at 1, and onProgress adds steps to this value.
                        progressValue = 1f;
                        progressBar.setProgress(progressValue);
                        // Any file already at outputPath is removed before FFmpeg writes, so the
                        // completion path sees only this run's output.
                        File outputFile = new File(outputPath);
                        if (outputFile.exists()) {
                            outputFile.delete();
                        }
                        String[] args = buildFfmpegArgs("convert");
                        // The returned task is stored so that the cancel button can kill the
                        // process.
                        ffmpegTask = FFmpeg.getInstance(this).execute(args, new FFcommandExecuteResponseHandler() {
                            @Override
                            public void onStart() {
                                try {
                                    // An interstitial is shown as the job starts, if one has
                                    // loaded.
                                    showInterstitialAd();
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }

                            @Override
                            @SuppressLint("CheckResult")
                            public void onSuccess(String message) {
                                ErrorLogger.logMessage(message);
                                try {
                                    // The output is scanned into the media store. Completion
                                    // continues from the scan callback on the UI thread.
                                    MediaScannerConnection.scanFile(getApplicationContext(),
                                            new String[]{outputPath}, null, this::onScanned);
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }

                            private void onScanned(String path, Uri uri) {
                                runOnUiThread(this::onFinalStep);
                            }

                            private void onFinalStep() {
                                try {
                                    taskText.setText(R.string.final_step);
                                    progressBar.setProgress(97f);
                                    // The bar sits at 97 for 1.2 seconds before completion.
                                    taskText.postDelayed(this::onCompleted, 1200);
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }

                            private void onCompleted() {
                                try {
                                    taskText.setText(R.string.completed);
                                    taskText.clearAnimation();
                                    progressBar.setProgress(100f);
                                    // The bar shows 100 for 1.5 seconds and then returns to 0. The
                                    // mask is removed at once so the rename dialog and the screen
                                    // can be used.
                                    progressBar.postDelayed(this::resetProgress, 1500);
                                    maskView.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                                try {
                                    // URL jobs end with the rename dialog, which calls
                                    // onConversionFinished after the rename succeeds. A URL job is
                                    // recognised when the input still looks like a URL or fromUrl
                                    // is set. Local jobs are recorded at once.
                                    if ((inputPath.startsWith("http") && inputPath.contains("://")) || fromUrl) {
                                        showRenameDialog();
                                    } else {
                                        onConversionFinished();
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }

                            private void resetProgress() {
                                progressBar.setProgress(0f);
                            }

                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onProgress(String message) {
                                ErrorLogger.logMessage(message);
                                try {
                                    // Lines containing "error" are logged but do not move the bar.
                                    // Otherwise the bar advances by 0.25 per line below 30 and by
                                    // 0.5 per line below 95, then stops. Starting from 1, 116
                                    // lines reach 30 and 130 more reach 95.
                                    if (!message.contains("error")) {
                                        if (progressValue < 30f) {
                                            progressValue += 0.25f;
                                        } else if (progressValue < 95f) {
                                            progressValue += 0.5f;
                                        }
                                        progressBar.setProgress(progressValue);
                                        // Lines with "speed=" are shown under the fixed status
                                        // text, and each new one replaces the last.
                                        if (message.contains("speed=")) {
                                            progressText = statusText + "\n\n" + message;
                                            titleText.setText(progressText);
                                        }
                                        // The notification is updated at most once every 5000 ms.
                                        // In the background a progress notification is posted,
                                        // with the raw FFmpeg line as its text and the output name
                                        // as its expanded text. In the foreground an existing
                                        // notification is cancelled.
                                        if (System.currentTimeMillis() - lastNotifyTime > 5000) {
                                            lastNotifyTime = System.currentTimeMillis();
                                            if (!MainApp.isInForeground) {
                                                notifyIntent = new Intent(MainHomeScreen.this, MainHomeScreen.class);
                                                notifyPendingIntent = PendingIntent.getActivity(MainHomeScreen.this, 0,
                                                        notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                String channelId = getString(R.string.app_channel);
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                                    if (notificationManager == null)
                                                        notificationManager = (NotificationManager) MainHomeScreen.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                                    if (notificationChannel == null) {
                                                        notificationChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                                                        // Configure the notification channel.
                                                        notificationChannel.enableLights(true);
                                                        notificationChannel.enableVibration(false);
                                                        notificationChannel.setLightColor(Color.BLUE);
                                                        notificationChannel.setShowBadge(false);
                                                        notificationChannel.setSound(null, null);
                                                    }
                                                    if (notificationManager != null)
                                                        notificationManager.createNotificationChannel(notificationChannel);
                                                }
                                                showNotification(notificationCompat, channelId, getString(R.string.converting) + getString(R.string.pick_dot), message,
                                                        FilenameUtils.getName(outputPath), notifyPendingIntent);
                                            } else if (notification != null) {
                                                notificationCompat.cancel(8876);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                try {
                                    // outputPath is copied first because the cancel click runs
                                    // resetUi, which sets it to null. The copy becomes the failure
                                    // notification's title.
                                    String failedOutput = outputPath;
                                    converting = false;
                                    // The cancel click kills the task if it exists and resets the
                                    // screen with the cancelled message. The failure notification
                                    // is then built whether or not the activity is in front.
                                    cancelButton.performClick();
                                    notifyIntent = new Intent(MainHomeScreen.this, MainHomeScreen.class);
                                    notifyPendingIntent = PendingIntent.getActivity(MainHomeScreen.this, 0,
                                            notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    String channelId = getString(R.string.app_channel);
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        if (notificationManager == null)
                                            notificationManager = (NotificationManager) MainHomeScreen.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                        if (notificationChannel == null) {
                                            notificationChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                                            // Configure the notification channel.
                                            notificationChannel.enableLights(true);
                                            notificationChannel.enableVibration(false);
                                            notificationChannel.setLightColor(Color.RED);
                                            notificationChannel.setShowBadge(false);
                                            notificationChannel.setSound(null, null);
                                        }
                                        notificationChannel.setLightColor(Color.RED);
                                        if (notificationManager != null)
                                            notificationManager.createNotificationChannel(notificationChannel);
                                    }
                                    // The notification is posted with the shared id, so it
                                    // replaces any progress notification still showing.
                                    showNotification(notificationCompat, channelId, failedOutput, message, getString(R.string.convert_error), notifyPendingIntent);
                                } catch (Exception e) {
                                    ErrorLogger.logError(e);
                                }
                            }
                        });
                    }
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void onConversionFinished() {
        try {
            // Records the job in the history: both paths, their extensions, both file sizes and
            // the finish time. For URL jobs inputPath is the source URL here, and File.length
            // gives 0 for a path that does not exist.
            File sourceFile = new File(inputPath);
            File outputFile = new File(outputPath);
            if (inputPath != null && outputFile.exists()) {
                convertInfo = new MediaItem(inputPath, outputPath,
                        FilenameUtils.getExtension(inputPath),
                        FilenameUtils.getExtension(outputPath),
                        sourceFile.length(), outputFile.length(), System.currentTimeMillis());
                // The preview is attached only if one was made: the extracted frame for video, or
                // the default music picture for audio.
                if (thumbnailBitmap != null)
                    convertInfo.saveThumbnail(thumbnailBitmap);
                // The screen is reset only if save reports success. Otherwise the output stays on
                // disk and the screen keeps its completed state.
                if (convertInfo.save()) {
                    resetUi(true);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * The shared end of every job: success, cancel, FFmpeg failure and download error all lead
     * here. isCompleted selects the message, colour and icon, and gates the optional input
     * deletion, the opening of the output and the completion notification.
     */
    private void resetUi(boolean isCompleted) {
        try {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
            // Clearing the box fires the watcher's empty branch, which sets the title. The title
            // is set again below.
            urlEditText.setText("");
            statusText = "";
            progressText = "";
            thumbImage.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            taskText.setText(getString(R.string.start));
            taskText.clearAnimation();
            progressBar.setProgress(0);
            titleText.setText(getString(R.string.insert_box_above));
            // The preview is recycled only after onConversionFinished has saved it, because
            // resetUi(true) runs after save.
            if (thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
                thumbnailBitmap = null;
            }
            enableGroup(videoGroup);
            audioGroup.clearCheck();
            // The mp4 button is checked directly, without performClick, so updateOutputName does
            // not run against the old paths.
            mp4Button.setChecked(true);
            outputFormat = "mp4";
            fromUrl = false;
            showMessageDialog(
                    (isCompleted) ? getString(R.string.convert_completed) : getString(R.string.convert_cancelled),
                    (isCompleted) ? "#5dc500" : "#ff0000",
                    (isCompleted) ? R.drawable.checkicon : R.drawable.deniedicon);
            // With removeInput on, a local source file is deleted. For URL jobs inputPath is the
            // URL by now, which names no file, and the rename handlers have already deleted the
            // downloaded copy.
            if (isCompleted && AppUtils.getBooleanPref("removeInput", false)) {
                File sourceFile = new File(inputPath);
                if (sourceFile.exists()) {
                    sourceFile.delete();
                }
            }
            //open output
            if (isCompleted && AppUtils.getBooleanPref("openOutput", false)) {
                // With openOutput on, a viewer is started for the output's file URI, with the MIME
                // type taken from its extension.
                String mType = AppUtils.getMimeType(outputPath);
                Uri oUri = Uri.fromFile(new File(outputPath));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(oUri, mType);
                startActivity(i);
            }
            //hide notification if any and open output on notification click
            if (isCompleted) {
                try {
                    // In the background, or with the screen off, the completion notification opens
                    // the output file directly in a new task. In front, every notification from
                    // this app's managers is cancelled instead.
                    if (!MainApp.isInForeground || !MainApp.isScreenOn) {
                        Intent openDirectIntent = new Intent(Intent.ACTION_VIEW);
                        openDirectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        openDirectIntent.setDataAndType(Uri.fromFile(new File(outputPath)), AppUtils.getMimeType(outputPath));
                        notifyPendingIntent = PendingIntent.getActivity(this, 0,
                                openDirectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notificationCompat = NotificationManagerCompat.from(this);
                        String channelId = getString(R.string.app_channel);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            if (notificationManager == null)
                                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationChannel == null) {
                                notificationChannel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                                // Configure the notification channel.
                                notificationChannel.enableLights(true);
                                notificationChannel.enableVibration(false);
                                notificationChannel.setLightColor(Color.GREEN);
                                notificationChannel.setShowBadge(false);
                                notificationChannel.setSound(null, null);
                            }
                            notificationChannel.setLightColor(Color.GREEN);
                            if (notificationManager != null)
                                notificationManager.createNotificationChannel(notificationChannel);
                        }
                        showNotification(notificationCompat, channelId, getString(R.string.convert_completed),
                                "File " + FilenameUtils.getName(outputPath) + " " + getString(R.string.already_converted),
                                getString(R.string.notifysummary), notifyPendingIntent);
                    } else {
                        try {
                            if (notificationManager != null)
                                notificationManager.cancelAll();
                            if (notificationCompat != null)
                                notificationCompat.cancelAll();
                        } catch (Exception e) {
                            ErrorLogger.logError(e);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }
            }

            // These fields are cleared only after every use above. onClick's start check needs
            // both paths, so nothing can start until new input sets them again.
            inputPath = null;
            outputPath = null;
            sourceUrl = null;
            downloadedPath = null;
            convertInfo = null;
            converting = false;
            supportContainer.setVisibility(View.GONE);

            // The history list shows the new entry at once.
            leftFragment.refreshList();

            // The directory returned by AppUtils.getDownloadDir is deleted recursively after each
            // job, followed by a garbage collection request.
            File tmpDir = new File(AppUtils.getDownloadDir());
            AppUtils.deleteRecursively(tmpDir);
            AppUtils.triggerGc();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

    }

    /**
     * Public so that other code can close the drawers by name: "both", "right" or "left". Any
     * other string does nothing.
     */
    public void closeDrawer(String drawer) {
        try {
            switch (drawer) {
                case "both":
                    drawerLayout.closeDrawer(Gravity.START);
                    // falls through to close the right drawer as well
                case "right":
                    drawerLayout.closeDrawer(Gravity.END);
                    break;
                case "left":
                    drawerLayout.closeDrawer(Gravity.START);
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public void showMessageDialog(String message, String color, int iconResource) {
        try {
            // color is a hex string such as "#ff0000", and iconResource is a drawable id. The
            // other three arguments are the MessageDialog constants shown.
            new MessageDialog.Builder(this, message, MessageDialog._INFINITE, MessageDialog.DEFAULT_STYLE,
                    MessageDialog.DEFAULT_POSITION, iconResource, color).show();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Setting the text runs the watcher just as typing does, so this call alone loads an input
     * from outside the activity.
     */
    public void setUrlText(String url) {
        try {
            urlEditText.setText(url);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    public void showInterstitialAd() {
        try {
            if (this.interstitialAd != null) {
                // Nothing happens if initInterstitialAd never ran. If no ad has loaded yet, the
                // call is only logged.
                if (this.interstitialAd.isLoaded()) {
                    this.interstitialAd.show();
                } else {
                    ErrorLogger.logMessage("The interstitial wasn't loaded yet.");
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is handled in order: first it hides the picker, then it closes an open drawer,
            // starting with the left one, and only then does it leave the screen.
            if (mainFrame.getVisibility() == View.VISIBLE) {
                mainFrame.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_down));
                mainFrame.setVisibility(View.GONE);
            } else if (drawerLayout != null && (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END))) {
                if (drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.closeDrawer(Gravity.START);
                else if (drawerLayout.isDrawerOpen(Gravity.END))
                    drawerLayout.closeDrawer(Gravity.END);
            } else {
                MainApp.isInForeground = false;
                // While a job runs, or while an input is loaded with its thumbnail showing,
                // AppUtils.goHome is used instead of the default back action, which would finish
                // the activity.
                if (converting || thumbImage.getVisibility() == View.VISIBLE)
                    AppUtils.goHome(this);
                else
                    super.onBackPressed();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void initViews() {
        try {
            RelativeLayout mainContainer = findViewById(R.id.mainContainer);
            // The cast requires the container's background to be an AnimationDrawable. Frames
            // cross-fade over 25 seconds each way, and onPause and onResume stop and restart the
            // animation.
            backgroundAnimation = (AnimationDrawable) mainContainer.getBackground();
            backgroundAnimation.setEnterFadeDuration(25000);
            backgroundAnimation.setExitFadeDuration(25000);
            backgroundAnimation.start();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        try {
            drawerLayout = findViewById(R.id.drawLayout);
            drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    try {

                        // The history is refreshed when either drawer opens, and the keyboard is
                        // hidden.
                        leftFragment.refreshList();
                        AppUtils.hideKeyboard(urlEditText);
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    try {
                        // Only the right drawer holds settings, so closing it clears the input
                        // focus in that fragment and restores its saved values.
                        if (drawerView.getId() == R.id.rightNavigation) {
                            rightFragment.clearInputFocus();
                            rightFragment.restoreSettings();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
            supportContainer = findViewById(R.id.supportCon);
            mainFrame = findViewById(R.id.mainFrameCon);
            leftNavFrame = findViewById(R.id.leftNavigation);
            rightNavFrame = findViewById(R.id.rightNavigation);

            progressBar = findViewById(R.id.mainProgress);
            titleText = findViewById(R.id.mainTitle);
            thumbImage = findViewById(R.id.mainImg);
            maskView = findViewById(R.id.mask);
            // The mask sends its clicks to onClick, which has no case for it, so it only stops
            // touches reaching the views below during a job.
            maskView.setOnClickListener(this);
            videoGroup = findViewById(R.id.mainVideoList);
            audioGroup = findViewById(R.id.mainAudioList);
            ImageView settingsBtn = findViewById(R.id.btnSettings);
            settingsBtn.setOnClickListener(this);
            ImageView listBtn = findViewById(R.id.btnList);
            listBtn.setOnClickListener(this);

            mp4Button = findViewById(R.id.btnMP4);
            mp4Button.setOnClickListener(this);
            aviButton = findViewById(R.id.btnAVI);
            aviButton.setOnClickListener(this);
            flvButton = findViewById(R.id.btnFLV);
            flvButton.setOnClickListener(this);
            movButton = findViewById(R.id.btnMOV);
            movButton.setOnClickListener(this);
            wmvButton = findViewById(R.id.btnWMV);
            wmvButton.setOnClickListener(this);
            ogvButton = findViewById(R.id.btnOGV);
            ogvButton.setOnClickListener(this);
            webmButton = findViewById(R.id.btnWEBM);
            webmButton.setOnClickListener(this);
            gp3Button = findViewById(R.id.btn3GP);
            gp3Button.setOnClickListener(this);
            mkvButton = findViewById(R.id.btnMKV);
            mkvButton.setOnClickListener(this);

            mp3Button = findViewById(R.id.btnMP3);
            mp3Button.setOnClickListener(this);
            wmaButton = findViewById(R.id.btnWMA);
            wmaButton.setOnClickListener(this);
            aacButton = findViewById(R.id.btnAAC);
            aacButton.setOnClickListener(this);
            m4aButton = findViewById(R.id.btnM4A);
            m4aButton.setOnClickListener(this);

            AppCompatButton supportBtn = findViewById(R.id.btnSupportUs);
            supportBtn.setOnClickListener(this);
            cancelButton = findViewById(R.id.btnCancelConvert);
            cancelButton.setOnClickListener(this);
            AppCompatButton filePickerBtn = findViewById(R.id.pickupFile);
            filePickerBtn.setOnClickListener(this);

            taskText = findViewById(R.id.mainTask);
            // The task text is both the label and the start button. The download callback also
            // clicks it from code.
            taskText.setOnClickListener(this);
            urlEditText = findViewById(R.id.edtURL);
            urlEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        if (!TextUtils.isEmpty(s.toString())) {
                            // The trimmed text becomes the input, and updateOutputName derives the
                            // output from it at once, before the type is known.
                            inputPath = s.toString().trim();
                            updateOutputName();
                            mainFrame.setVisibility(View.GONE);
                            // Text that starts with http or contains :// is treated as a URL. Its
                            // type comes from AppUtils.getContentType, and fromUrl is set.
                            if (inputPath.startsWith("http") || inputPath.contains("://")) {
                                mimeType = AppUtils.getContentType(inputPath);
                                onMimeTypeDetected(mimeType);
                                fromUrl = true;
                            } else if (!converting) {
                                // For a local path while idle, the type comes from the file
                                // extension.
                                mimeType = AppUtils.getMimeType(inputPath);
                                onMimeTypeDetected(mimeType);
                            } else {
                                // During a job, local text comes from the download callback
                                // writing the downloaded copy. Its type was detected from the URL,
                                // so only a thumbnail is extracted.
                                loadThumbnail();
                            }
                        } else {
                            // Empty text, as when resetUi clears the box, resets the title prompt.
                            statusText = getString(R.string.insert_box_above);
                            titleText.setText(statusText);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Set last in initViews. It must be set before showNotification can post anything.
            notificationCompat = NotificationManagerCompat.from(this);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * A null type is ignored. Audio dims the video formats and selects mp3 unless an audio format
     * is already chosen. Video enables both groups and switches an audio choice to mp4. Any other
     * type dims both groups and sets both paths to null, so the start tap does nothing.
     */
    private void onMimeTypeDetected(String mimeType) {
        try {
            if (mimeType != null) {
                if (mimeType.contains("audio/")) {
                    videoGroup.clearCheck();
                    disableGroup(videoGroup);
                    enableGroup(audioGroup);
                    switch (outputFormat) {
                        case "aac":
                        case "mp3":
                        case "m4a":
                        case "wma":
                            break;
                        default:
                            mp3Button.performClick(); // auto-check mp3 radio button as we have audio
                    }
                    // Audio gets the default music picture as both the visible thumbnail and the
                    // history preview. No frame is extracted.
                    thumbnailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.defaultmusicback);
                    Picasso.get().load(R.drawable.defaultmusicback).into(thumbImage);
                    thumbImage.setVisibility(View.VISIBLE);
                    thumbImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
                } else if (mimeType.contains("video/")) {
                    enableGroup(videoGroup);
                    enableGroup(audioGroup);
                    switch (outputFormat) {
                        case "aac":
                        case "mp3":
                        case "m4a":
                        case "wma":
                            mp4Button.performClick(); // auto-check mp4 radio button as we have video
                            break;
                    }
                    // Video frames come from FFmpeg through loadThumbnail.
                    loadThumbnail();
                } else {
                    disableGroup(videoGroup);
                    disableGroup(audioGroup);
                    inputPath = null;
                    outputPath = null;
                    showMessageDialog(getString(R.string.cannot_convert), "#ff0000", R.drawable.deniedicon);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Runs only when storage permissions are already held at startup. It sets tempImagePath, which
     * frame extraction needs, and creates the app directories, the screen receiver, the ads and
     * the drawer fragments.
     */
    private void initApp() {
        try {
            AppUtils.createAppDirs();
            this.tempImagePath = AppUtils.getImagesDir() + File.separator + "temp.png";
            registerScreenReceiver();
            initInterstitialAd();
            initFragments();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private void requestPermissions() {
        // After a fresh grant the process is restarted instead of calling initApp, so the new
        // process finds the permissions held and takes this branch.
        if (hasStoragePermissions()) {
            initApp();
        } else {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_SYNC_SETTINGS,
                            Manifest.permission.INTERNET,
                            Manifest.permission.VIBRATE,
                            Manifest.permission.WAKE_LOCK,
                            Manifest.permission.ACCESS_NETWORK_STATE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // If any permission is denied, nothing happens, and the screen runs without
                    // fragments, ads or the screen receiver until the next launch.
                    if (report.areAllPermissionsGranted()) {
                        restartApp();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // The request continues without showing any rationale.
                    token.continuePermissionRequest();
                }
            }).check();
        }
    }

    /**
     * Schedules a relaunch 100 ms later with a one-shot pending intent that clears the task. It
     * then finishes, which deletes the extracted binaries, and ends the process with
     * System.exit(2). The new process's onCreate finds the permissions granted and runs initApp.
     */
    private void restartApp() {
        try {
            Intent mStartActivity = new Intent(this, MainHomeScreen.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mPendingIntent = PendingIntent.getActivity(MainApp.appInstance.get(), 0, mStartActivity,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) MainApp.appInstance.get().getSystemService(Context.ALARM_SERVICE);
            if (mgr != null) {
                // AlarmManager.RTC does not wake a sleeping device. The alarm is skipped if the
                // service is unavailable, but the process still exits.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            }
            finish();
            System.exit(2);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    private boolean hasStoragePermissions() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only the two storage permissions decide. The other permissions in the request list are
        // not checked here.
        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;

    }

}
