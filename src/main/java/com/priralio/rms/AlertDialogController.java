/*
 * Turns one session event into an Android AlertDialog and routes the user's answer back to the
 * service. The constructor stores the event, channel and code, and attach must then supply the
 * service and mode before show, because show and channelMessage read the service for titles and
 * texts. show picks a layout or message and a button set for each event, marks some dialogs
 * persistent, then builds and displays the dialog with this object as its click, cancel and
 * dismiss listener. The buttons, cancelled and resultSent fields are shared by these callbacks, so
 * a button press and the dismissal that follows it don't both report a result.
 */
package com.priralio.rms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Builds one AlertDialog for a SessionEvent and reports the user's answer to RmsService through
 * onAlertDialogResult. The report comes from onClick, or from onDismiss if no button was pressed.
 */
public final class AlertDialogController implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
                                                        DialogInterface.OnDismissListener {
    /**
     * Inflated only for the VOLUME event; show places a non-null view here in the dialog instead
     * of a text message.
     */
    View volumeView;
    private AlertDialog dialog;
    private Context context;
    private SessionEvent type;
    /**
     * Set by attach; the value 1 makes isCompact true, which picks the short disconnect text and
     * disables the speaker switch.
     */
    private int serviceMode;
    private String channel;
    private String phoneNumber;
    /**
     * Error code shown in the CONNECTION_FAIL text when it exceeds 4007.
     */
    private int code;
    RmsService service;
    /**
     * Button set chosen by show; onDismiss reads it again to decide what a dismissal without a
     * press means.
     */
    DialogType buttons;
    /**
     * Set by show for VIDEORX requests and accepts and for LTE_CHARGE, and read through
     * isPersistent.
     */
    private boolean persistent;
    /**
     * Set by onCancel or cancel; it only matters for CANCEL dialogs, where a dismissal after
     * cancellation reports false.
     */
    private boolean cancelled;
    /**
     * Set on the first click so the dismissal that follows does not report a second result.
     */
    private boolean resultSent;
    SessionDialog listener;
    /**
     * The service stays null and serviceMode stays 0 until attach runs, so isCompact is false
     * until then.
     */
    public AlertDialogController(Context context, SessionEvent type,
                                 String channel, String phoneNumber, int code) {
        this.volumeView = null;
        this.persistent = false;
        this.cancelled = false;
        this.resultSent = false;
        this.listener = null;
        this.context = context;
        this.type = type;
        this.channel = channel;
        this.phoneNumber = phoneNumber;
        this.code = code;
    }
    
    private String getText(final int resid) {
        return this.context.getString(resid);
    }
    
    private String getFormattedText(final int formatResId, final Object... formatArgs) {
        return this.context.getString(formatResId, formatArgs);
    }
    
    private boolean isCompact() {
        return this.serviceMode == 1;
    }
    
    /**
     * Maps the current event and channel name to a string resource, comparing names exactly and
     * case-sensitively. It returns null for events it does not handle and for channel names
     * missing from that event's list. For example, CHANNEL_REJECTED with AUDIORX falls through to
     * the generic rejected text, while CHANNEL_STOPPED with CAMERARX returns null. Channel must be
     * non-null, and the service must be attached for the accept texts.
     */
    private String channelMessage() {
        if (this.type == SessionEvent.CHANNEL_REQUESTING) {
            if (this.channel.compareTo("SKETCH") == 0) {
                return this.getText(R.string.alertDlg_msg_req_sketch);
            }
            if (this.channel.compareTo("AUDIORX") == 0) {
                return this.getText(R.string.alertDlg_msg_req_audiorx);
            }
            if (this.channel.compareTo("AUDIOTX") == 0) {
                return this.getText(R.string.alertDlg_msg_req_audiotx);
            }
            if (this.channel.compareTo("VIDEORX") == 0) {
                // VIDEORX has two request texts, chosen by whether the service reports the audio
                // hook as available.
                if (RmsService.checkAudioHookAvailable()) {
                    return this.getText(R.string.alertDlg_msg_req_videorx);
                }
                return this.getText(R.string.alertDlg_msg_req_videorx_viewer);
            }
            else {
                if (this.channel.compareTo("VIDEOTX") == 0) {
                    return this.getText(R.string.alertDlg_msg_req_videotx);
                }
                if (this.channel.compareTo("INPUTRX") == 0) {
                    return this.getText(R.string.alertDlg_msg_req_inputrx);
                }
                else {
                    if (this.channel.compareTo("INPUTTX") == 0) {
                        return this.getText(R.string.alertDlg_msg_req_inputtx);
                    }
                    return null;
                }
            }
        }
        else if (this.type == SessionEvent.CHANNEL_ACCEPT) {
            // Accept texts are format strings filled with the remote device name and, for most
            // channels, the service mode name.
            if (this.channel.compareTo("SKETCH") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_sketch,
                        this.service.getRemoteDeviceName(),
                        this.service.getDefaultRmsServiceModeName());
            }
            if (this.channel.compareTo("AUDIORX") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_audiorx,
                        this.service.getRemoteDeviceName(),
                        this.service.getDefaultRmsServiceModeName());
            }
            if (this.channel.compareTo("AUDIOTX") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_audiotx,
                        this.service.getRemoteDeviceName(),
                        this.service.getDefaultRmsServiceModeName());
            }
            if (this.channel.compareTo("VIDEORX") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_videorx,
                        this.service.getRemoteDeviceName(),
                        this.service.getDefaultRmsServiceModeName());
            }
            if (this.channel.compareTo("VIDEOTX") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_videotx,
                        this.service.getRemoteDeviceName(),
                        this.service.getDefaultRmsServiceModeName());
            }
            if (this.channel.compareTo("CAMERARX") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_camerarx,
                        this.service.getRemoteDeviceName(),
                        this.service.getDefaultRmsServiceModeName());
            }
            if (this.channel.compareTo("CAMERATX") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_cameratx,
                        this.service.getRemoteDeviceName(),
                        this.service.getDefaultRmsServiceModeName());
            }
            // INPUTRX passes only the device name and INPUTTX passes no arguments, so their
            // resources take fewer placeholders.
            if (this.channel.compareTo("INPUTRX") == 0) {
                return this.getFormattedText(R.string.alertDlg_msg_accept_inputrx,
                        this.service.getRemoteDeviceName());
            }
            if (this.channel.compareTo("INPUTTX") == 0) {
                return this.getText(R.string.alertDlg_msg_accept_inputtx);
            }
        }
        else {
            if (this.type == SessionEvent.CHANNEL_REJECTED) {
                if (this.channel.compareTo("VIDEORX") == 0) {
                    return this.getText(R.string.alertDlg_msg_rejected_videorx);
                }
                if (this.channel.compareTo("INPUTRX") == 0) {
                    return this.getText(R.string.alertDlg_msg_rejected_inputrx);
                }
                return this.getText(R.string.alertDlg_msg_rejected_channel);
            }
            if (this.type == SessionEvent.CHANNEL_STOPPED) {
                if (this.channel.compareTo("SKETCH") == 0) {
                    return this.getText(R.string.alertDlg_msg_stopped_sketch);
                }
                if (this.channel.compareTo("AUDIORX") == 0) {
                    return this.getText(R.string.alertDlg_msg_stopped_audiorx);
                }
                if (this.channel.compareTo("AUDIOTX") == 0) {
                    return this.getText(R.string.alertDlg_msg_stopped_audiotx);
                }
                if (this.channel.compareTo("VIDEORX") == 0) {
                    return this.getText(R.string.alertDlg_msg_stopped_videorx);
                }
                if (this.channel.compareTo("VIDEOTX") == 0) {
                    return this.getText(R.string.alertDlg_msg_stopped_videotx);
                }
                if (this.channel.compareTo("INPUTRX") == 0) {
                    return this.getText(R.string.alertDlg_msg_stopped_inputrx);
                }
                if (this.channel.compareTo("INPUTTX") == 0) {
                    return this.getText(R.string.alertDlg_msg_stopped_inputtx);
                }
            }
        }
        return null;
    }
    
    final SessionEvent getType() {
        return this.type;
    }
    
    /**
     * Must run before show, which dereferences service for the title of every event except VOLUME
     * and uses serviceMode to pick compact texts.
     */
    final void attach(final RmsService service, final int serviceMode) {
        this.service = service;
        this.serviceMode = serviceMode;
    }
    
    /**
     * onDismiss finishes this listener when it is an Activity.
     */
    public final void setListener(final SessionDialog listener) {
        this.listener = listener;
    }
    
    /**
     * Builds and shows the dialog, and shouldOverlay puts its window above other windows. The
     * first six events use custom layouts whose check boxes are wired to per-event listeners. All
     * other events go through the switch, which sets a message text or the volume view. Returns
     * true once the dialog is shown.
     */
    final boolean show(final boolean shouldOverlay) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context, AlertDialog.THEME_HOLO_LIGHT);
        if (this.type != SessionEvent.VOLUME) {
            builder.setIcon(R.drawable.rms_ic_ready_64x64);
            builder.setTitle(this.service.getDefaultRmsServiceModeName());
        }
        String message = null;
        // OK is the default, and the branches override it: YESNO for confirmations, CANCEL for a
        // pending channel request, NONE for CONNECTING and VOLUME.
        this.buttons = DialogType.OK;
        if (this.type == SessionEvent.FIRST_EXECUTE) {
            final View view = LayoutInflater.from(this.context).inflate(R.layout.rms_alertdialog_privacy, null);
            builder.setView(view);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_cb1);
            // The null check lets a layout omit the check box, but the text view is looked up
            // without a check and must exist.
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new FirstExecuteCheckListener(this));
            }
            ((TextView)view.findViewById(R.id.alert_text)).setText(R.string.alertDlg_msg_firstExecute);
        }
        else if (this.type == SessionEvent.LTE_CHARGE) {
            this.buttons = DialogType.YESNO;
            final View view = LayoutInflater.from(this.context).inflate(R.layout.rms_alertdialog_charge, null);
            builder.setView(view);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_cb1);
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new AlertPaymentCheckListener(this));
            }
            final TextView textView = (TextView)view.findViewById(R.id.alert_text);
            // Client alerts name the service mode in the text; otherwise a fixed text is used.
            if (RmsService.getInstance().isClientAlert()) {
                textView.setText(this.getFormattedText(R.string.alertDlg_msg_lteCharge_client, this.service.getDefaultRmsServiceModeName()));
            }
            else {
                textView.setText(R.string.alertDlg_msg_lteCharge);
            }
        }
        else if (this.type == SessionEvent.CLOSE_TOPAPPS) {
            this.buttons = DialogType.YESNO;
            final View view = LayoutInflater.from(this.context).inflate(R.layout.rms_alertdialog_close_topapps, null);
            builder.setView(view);
            String s;
            // One of three fixed escaped strings is inserted into the text, chosen by the
            // service's two on-top flags. The first flag wins when set, the second is checked
            // next, and the third string is used when neither is set.
            if (this.service.vuTalkOnTop) {
                s = "VuTalk\uc744";
            }
            else if (this.service.quickMemoOnTop) {
                s = "\ud035\uba54\ubaa8\ub97c";
            }
            else {
                s = "VuTalk \ubc0f \ud035\uba54\ubaa8\ub97c";
            }
            ((TextView)view.findViewById(R.id.alert_text)).setText(this.getFormattedText(R.string.alertDlg_msg_close_topapps, this.service.getDefaultRmsServiceModeName(), s));
        }
        else if (this.type == SessionEvent.CLIENT_VOLUME) {
            final View view = LayoutInflater.from(this.context).inflate(R.layout.rms_alertdialog_privacy, null);
            builder.setView(view);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_cb1);
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new AlertClientVolumeCheckListener(this));
            }
            ((TextView)view.findViewById(R.id.alert_text)).setText(this.getFormattedText(R.string.alertDlg_msg_clientvolume, this.service.getDefaultRmsServiceModeName()));
        }
        else if (this.type == SessionEvent.VIEWER_AUDIO) {
            final View view = LayoutInflater.from(this.context).inflate(R.layout.rms_alertdialog_vieweraudio, null);
            builder.setView(view);
            final CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_cb1);
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new AlertViewerAudioCheckListener(this));
            }
            ((TextView)view.findViewById(R.id.alert_text)).setText(this.getFormattedText(R.string.alertDlg_msg_vieweraudio, this.service.getDefaultRmsServiceModeName()));
        }
        else if (this.type == SessionEvent.USER_AGREEMENT) {
            this.buttons = DialogType.YESNO;
            final View view = LayoutInflater.from(this.context).inflate(R.layout.rms_alertdialog_agreement, null);
            builder.setView(view);
            if (this.service != null) {
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.alert_cb1);
                if (checkBox != null) {
                    checkBox.setOnCheckedChangeListener(new AgreementItemOneCheckListener(this));
                }
                checkBox = (CheckBox)view.findViewById(R.id.alert_cb2);
                if (checkBox != null) {
                    checkBox.setOnCheckedChangeListener(new AgreementItemTwoCheckListener(this));
                }
                checkBox = (CheckBox)view.findViewById(R.id.alert_cb3);
                if (checkBox != null) {
                    checkBox.setOnCheckedChangeListener(new AgreementItemThreeCheckListener(this));
                }
            }
        }
        else {
        	switch(type){
        	case CHANNEL_REQUESTING:
                this.buttons = DialogType.CANCEL;
                // A missing channel is taken from the service's requested channel before the text
                // lookup, and this stored value is also what results report later.
                if (this.channel == null) {
                    this.channel = this.service.getRequestedChannel();
                }
                message = this.channelMessage();
        		break;
        	case CHANNEL_ACCEPT:
        	{
        		if (this.channel == null) {
                    this.channel = this.service.getRequestedChannel();
                }
                // An unknown channel has no text.
                String acceptText = this.channelMessage();
                // The accept text is set here as HTML, so message stays null and the plain-text
                // setMessage after the switch is skipped.
                builder.setMessage(acceptText == null ? null : Html.fromHtml(acceptText));
                this.buttons = DialogType.YESNO;
                message = null;
        		break;
        	}
        	case CHANNEL_REJECTED:
        	case CHANNEL_STOPPED:
                message = this.channelMessage();
        		break;
        	case CONNECTING:
        		this.buttons = DialogType.NONE;
                message = this.getText(R.string.alertDlg_msg_connecting);
        		break;
        	case DISCONNECT:
                this.buttons = DialogType.YESNO;
                int resid;
                if (this.isCompact()) {
                    resid = R.string.alertDlg_msg_disconnect_simple;
                }
                else {
                    resid = R.string.alertDlg_msg_disconnect;
                }
                message = this.getFormattedText(resid, this.service.getDefaultRmsServiceModeName());
        		break;
        	case WIFI_TO_LTE:
        	case WIFI_TO_LTE_RCS:
                this.buttons = DialogType.YESNO;
                message = this.getText(R.string.alertDlg_msg_wifiToLte);
        		break;
        	case NO_LTEZONE:
                message = this.getText(R.string.alertDlg_msg_noLteZone);
        		break;
        	case NO_LTEZONE_REMOTE:
                message = this.getText(R.string.alertDlg_msg_noLteZone_Remote);
        		break;
        	case CALL_ENDED:
                message = this.getText(R.string.alertDlg_msg_callEnded);
        		break;
        	case CONNECTION_FAIL:
        		// Codes above 4007 appear in the text: 4010 gives the errCode format filled with
        		// 4010, while 4007 or lower gives the plain failure text.
        		if (this.code > 4007) {
                    message = this.getFormattedText(R.string.alertDlg_msg_connectionFailed_errCode, this.code);
                }
                else {
                    message = this.getText(R.string.alertDlg_msg_connectionFailed);
                }
                break;
        	case DISCONNECTED_BY_PEER:
                message = this.getText(R.string.alertDlg_msg_disconnectedByPeer);
        		break;
        	case DISCONNECTED_BY_ERROR:
        		message = this.getText(R.string.alertDlg_msg_disconnectedByError);
        		break;
        	case VOLUME:
        	{
                this.volumeView = LayoutInflater.from(this.context).inflate(R.layout.popup_volume, null);
                // Stream levels come from the system AudioManager obtained through the service
                // instance, and each seek bar runs from 0 to its stream's maximum.
                final AudioManager audioManager = (AudioManager)RmsService.getInstance().getSystemService(Context.AUDIO_SERVICE);
                final SeekBar callSeekBar = (SeekBar)this.volumeView.findViewById(R.id.call_volume_seek);
                if (callSeekBar != null) {
                    callSeekBar.setOnSeekBarChangeListener(this.volumeSeekListener);
                    callSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
                    final int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    // progress value는 0보다 커야 한다.
                    callSeekBar.setProgress((streamVolume == 0) ? 1 : streamVolume);
                }
                final SeekBar musicSeekBar = (SeekBar)this.volumeView.findViewById(R.id.music_volume_seek);
                if (musicSeekBar != null) {
                    musicSeekBar.setOnSeekBarChangeListener(this.volumeSeekListener);
                    musicSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    musicSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                final Switch speakerSwitch = (Switch)this.volumeView.findViewById(R.id.switch_speakerphone);
                if (speakerSwitch != null) {
                    // In compact mode the speaker switch stays disabled with no listener;
                    // otherwise it mirrors the current speakerphone state.
                    if (this.isCompact()) {
                        speakerSwitch.setEnabled(false);
                    }
                    else {
                        speakerSwitch.setOnCheckedChangeListener(this.speakerSwitchListener);
                        speakerSwitch.setChecked(audioManager.isSpeakerphoneOn());
                    }
                }
                // The volume dialog has no buttons and passes its key events to the volume key
                // listener.
                builder.setOnKeyListener(this.keyListener);
                this.buttons = DialogType.NONE;
        		break;
        	}
        	case RECONNECT:
        	case RECONNECT_RCS:
                this.buttons = DialogType.YESNO;
                message = this.getText(R.string.alertDlg_msg_reconnect);
        		break;
        	case SWITCH_TO_VOICE_CALL:
        		this.buttons = DialogType.OK;
                message = this.getFormattedText(R.string.alertDlg_msg_switch_to_voice_call, this.service.getDefaultRmsServiceModeName());
        		break;
        	case RMS_SERVER_ERROR:
        		this.buttons = DialogType.OK;
                message = this.getText(R.string.alertDlg_msg_server_error);
        		break;
    		default:
    			break;
        	}
            // The volume view takes precedence over a message, and only the VOLUME branch sets it.
            if (this.volumeView != null) {
                builder.setView(this.volumeView);
            }
            else if (message != null) {
                builder.setMessage(message);
            }
        }
        // Each button registers this object, so presses reach onClick; NONE falls to the default
        // case and adds no buttons.
        switch (this.buttons) {
            default: {
                break;
            }
            case OK: {
                builder.setPositiveButton(R.string.alertDlg_btn_ok, this);
                break;
            }
            case YESNO: {
                builder.setPositiveButton(R.string.alertDlg_btn_yes, this);
                builder.setNegativeButton(R.string.alertDlg_btn_no, this);
                break;
            }
            case CANCEL: {
                builder.setNegativeButton(R.string.alertDlg_btn_cancel, this);
                break;
            }
        }
        // VIDEORX requests and accepts and LTE charge notices are marked persistent, and
        // DialogServiceConnection then shows them without the overlay window type.
        switch(type){
        case CHANNEL_REQUESTING:
        case CHANNEL_ACCEPT:
    		if (this.channel.equals("VIDEORX")) {
                this.persistent = true;
            }
    		break;
    	case LTE_CHARGE:
    	    this.persistent = true;
    	    break;
    	default:
    		break;
        }
        // Touching outside does not cancel the dialog. A back press still cancels it, which runs
        // onCancel and sets cancelled before onDismiss runs.
        this.dialog = builder.create();
        this.dialog.setOnCancelListener(this);
        this.dialog.setOnDismissListener(this);
        this.dialog.setCanceledOnTouchOutside(false);
        
        if (this.dialog != null) {
            // Client alerts turn the screen on before the dialog is displayed.
            if (this.service.isClientAlert()) {
                RmsAlertDialog.turnScreenOn();
            }
            if (shouldOverlay) {
                // window type 2010: shown above other windows
                this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            }
            this.dialog.show();
            return true;
        }
        return false;
    }
    
    final boolean isPersistent() {
        return this.persistent;
    }
    
    /**
     * Exceptions thrown by AlertDialog.dismiss are logged and not rethrown, so callers can dismiss
     * without guarding.
     */
    final void dismiss() {
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
            }
            catch (Exception ex) {
                Log.e(RmsAlertDialog.logTag, "exception in AlertDialog.dismiss() " + ex);
            }
        }
    }
    
    /**
     * Marking cancelled before dismissing makes a CANCEL dialog report false from onDismiss, just
     * as a user cancel does.
     */
    final void cancel() {
        this.cancelled = true;
        this.dismiss();
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog) {
        Log.i(RmsAlertDialog.logTag, " onCancel");
        this.cancelled = true;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Log.i(RmsAlertDialog.logTag, " onClick");
        // Any button other than the negative one counts as accepted: Yes or OK reports true, and
        // No or Cancel reports false.
        if (this.service != null && !this.resultSent) {
            this.resultSent = true;
            this.service.onAlertDialogResult(this.type, which != DialogInterface.BUTTON_NEGATIVE, this.channel);
        }
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialog) {
        Log.i(RmsAlertDialog.logTag, " onDismiss");
        if (this.service != null && !this.resultSent) {
            boolean accepted;
            // A dismissal without a press reports false for every button set except CANCEL, which
            // reports true unless the dialog was cancelled. For example, a requesting dialog
            // closed through dismiss reports true, while one closed through cancel reports false.
            switch (this.buttons) {
                default: {
                    accepted = false;
                    break;
                }
                case CANCEL: {
                    accepted = !this.cancelled;
                    break;
                }
            }
            this.service.onAlertDialogResult(this.type, accepted, this.channel);
        }
        // The dialog's activity ends with its dialog, whether a button or the code closed it.
        final SessionDialog listener = this.listener;
        if (listener instanceof Activity) {
            ((Activity) listener).finish();
        }
    }
    
    /**
     * Each listener receives this controller; these field initializers run before the constructor
     * body.
     */
    private SeekBar.OnSeekBarChangeListener volumeSeekListener = new VolumeSeekListener(this);
    private CompoundButton.OnCheckedChangeListener speakerSwitchListener = new SpeakerphoneCheckListener(this);
	private View.OnClickListener clickListener = new AudioClickListener(this);
    private DialogInterface.OnKeyListener keyListener = new VolumeKeyListener(this);
}
