/*
 * Builds and shows the alert popups of a remote session. The constructor reads the SessionEvent
 * and the service's mode, and fills a PopupTimer with an icon, a title, a button set, a message or
 * an inflated content view, and listeners. The checkbox and agreement listeners it creates keep a
 * reference back to it and report through its service and type fields. show() then turns those
 * settings into an AlertDialog whose buttons go to the given RmsPopupDialog. getChannelMessage and
 * getModeName pick localized strings from the event type, the channel code and the service mode,
 * so type and channel must be set before they run.
 */
package com.priralio.rms.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.priralio.rms.DialogType;
import com.priralio.rms.R;
import com.priralio.rms.RmsApplication;
import com.priralio.rms.RmsListener;
import com.priralio.rms.RmsService;
import com.priralio.rms.SessionEvent;

public final class CallAlertDialogHelper implements RmsListener {
    Context context;
    /**
     * A channel code. ADD_CHANNEL compares lowercase names, while the CHANNEL_* events compare
     * uppercase codes such as VIDEORX. It may arrive null and is then filled from the service for
     * requesting and accept events.
     */
    String channel;
    /**
     * Compared with 4007 when a CONNECTION_FAIL message is built.
     */
    int errorCode;
    /**
     * Set to true in the constructor for VIDEORX channel requests or accepts and for LTE_CHARGE,
     * and false otherwise.
     */
    boolean pendingAccept;
    /**
     * Collected dialog settings. In show(), a zero resource id or a null message, view or key
     * listener means that part is left out of the dialog.
     */
    PopupTimer params;
    /**
     * The target of the results the agreement listeners report through onAlertDialogResult; it is
     * also queried for mode flags while texts are chosen.
     */
    RmsService service;
    /**
     * Also used by FirstExecuteCheckListener for its log lines.
     */
    static String logTag = "RMS";
    /**
     * Chooses the layout and text here; getChannelMessage reads it again, and the listeners read
     * it when reporting results.
     */
    SessionEvent type;

    public CallAlertDialogHelper(Context context, RmsService service, SessionEvent type, String requestChannel)
    {
        pendingAccept = false;
        params = new PopupTimer();
        this.context = context;
        this.service = service;
        this.type = type;
        this.channel = requestChannel;
        errorCode = 0;
        // VOLUME and USER_AGREEMENT skip the mode icon and title and pick their own buttons. Every
        // other type starts with a single OK button, which later branches may replace with YESNO
        // or CANCEL.
        if (type != SessionEvent.VOLUME && type != SessionEvent.USER_AGREEMENT)
        {
            // Mirror chat mode is tested first, so it wins over agent mode, and this branch sets
            // no icon.
            if (service.isMirrorChatMode())
            {
                params.titleResId = R.string.svcmode_chat;
            } else
            if (service.isAgentMode())
            {
                params.iconResId = R.drawable.uwa_popup_icon;
                params.titleResId = R.string.svcmode_agent;
            } else
            {
                params.iconResId = R.drawable.rms_ic_ready_64x64;
                params.titleResId = R.string.svcmode_call;
            }
            params.buttonType = DialogType.OK;
        }
        // Most types with a custom layout are handled in this chain; anything else, VOLUME
        // included, falls to the switch at the end.
        if (type == SessionEvent.FIRST_EXECUTE)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // FIRST_EXECUTE and CLIENT_VOLUME both use the privacy layout but attach different
            // checkbox listeners. The alert_text view is used without a null check, so the layout
            // must contain it.
            params.contentView = inflater.inflate(R.layout.rms_alertdialog_privacy, null);
            CheckBox checkbox = (CheckBox)params.contentView.findViewById(R.id.alert_cb1);
            if (checkbox != null)
            {
                checkbox.setOnCheckedChangeListener(new FirstExecuteCheckListener(this));
            }
            ((TextView)params.contentView.findViewById(R.id.alert_text)).setText(R.string.alertDlg_msg_firstExecute);
        } else
        if (type == SessionEvent.LTE_CHARGE)
        {
            params.buttonType = DialogType.YESNO;
            View view = LayoutInflater.from(context).inflate(R.layout.rms_alertdialog_charge, null);
            params.contentView = view;
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.alert_cb1);
            if (checkbox != null)
            {
                checkbox.setOnCheckedChangeListener(new AlertPaymentToggleListener(this));
            }
            TextView textview = (TextView)view.findViewById(R.id.alert_text);
            // For a client alert the text has the current mode name filled in; otherwise a fixed
            // message is shown.
            if (service.isClientAlert())
            {
                textview.setText(getFormattedString(R.string.alertDlg_msg_lteCharge_client, new Object[] {
                    getModeName()
                }));
            } else
            {
                textview.setText(R.string.alertDlg_msg_lteCharge);
            }
        } else
        if (type == SessionEvent.CLOSE_TOPAPPS)
        {
            params.buttonType = DialogType.YESNO;
            View view = LayoutInflater.from(context).inflate(R.layout.rms_alertdialog_close_topapps, null);
            params.contentView = view;
            TextView textview = (TextView)view.findViewById(R.id.alert_text);
            String text;
            // vuTalkOnTop is tested first, so when both flags are set the first fixed fragment is
            // used; the last fragment is used whenever neither flag is set.
            if (service.vuTalkOnTop)
            {
                text = getFormattedString(R.string.alertDlg_msg_close_topapps, new Object[] {
                    getModeName(), "VuTalk\uC744"
                });
            } else
            if (service.quickMemoOnTop)
            {
                text = getFormattedString(R.string.alertDlg_msg_close_topapps, new Object[] {
                    getModeName(), "\uD035\uBA54\uBAA8\uB97C"
                });
            } else
            {
                text = getFormattedString(R.string.alertDlg_msg_close_topapps, new Object[] {
                    getModeName(), "VuTalk \uBC0F \uD035\uBA54\uBAA8\uB97C"
                });
            }
            textview.setText(text);
        } else
        if (type == SessionEvent.CLIENT_VOLUME)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.rms_alertdialog_privacy, null);
            params.contentView = view;
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.alert_cb1);
            if (checkbox != null)
            {
                checkbox.setOnCheckedChangeListener(new AlertClientVolumeToggleListener(this));
            }
            ((TextView)view.findViewById(R.id.alert_text)).setText(getFormattedString(R.string.alertDlg_msg_clientvolume, new Object[] {
                getModeName()
            }));
        } else
        if (type == SessionEvent.VIEWER_AUDIO)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.rms_alertdialog_vieweraudio, null);
            params.contentView = view;
            CheckBox checkbox = (CheckBox)view.findViewById(R.id.alert_cb1);
            if (checkbox != null)
            {
                checkbox.setOnCheckedChangeListener(new AlertViewerAudioToggleListener(this));
            }
            ((TextView)view.findViewById(R.id.alert_text)).setText(getFormattedString(R.string.alertDlg_msg_vieweraudio, new Object[] {
                getModeName()
            }));
        } else
        if (type == SessionEvent.ADD_CHANNEL)
        {
            params.buttonType = DialogType.YESNO;
            View view = LayoutInflater.from(context).inflate(R.layout.rms_alertdialog_addchannel, null);
            params.contentView = view;
            TextView textview = (TextView)view.findViewById(R.id.alert_text);
            // Maps a lowercase channel name to a fixed display fragment. An unknown or null
            // channel leaves channelName null, and that null is still passed as the format
            // argument.
            String channelName = null;
            if (channel != null)
            {
                if (channel.equals("audio"))
                {
                    channelName = "\uC624\uB514\uC624";
                } else
                if (channel.equals("video"))
                {
                    channelName = "\uD654\uBA74";
                } else
                if (channel.equals("sketch"))
                {
                    channelName = "\uC2A4\uCF00\uCE58";
                } else
                if (channel.equals("camera"))
                {
                    channelName = "\uCE74\uBA54\uB77C";
                }
            }
            textview.setText(getFormattedString(R.string.alertDlg_msg_add_channel, new Object[] {
                channelName
            }));
        } else
        if (type == SessionEvent.USER_AGREEMENT)
        {
            // The agreement dialog asks for portrait orientation and offers yes and no buttons.
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            params.buttonType = DialogType.YESNO;
            View view = LayoutInflater.from(context).inflate(R.layout.rms_alertdialog_agreement, null);
            params.contentView = view;
            // Stores 1 under "user agreement" as soon as the dialog is built.
            // AgreementConfirmListener sets it back to 0 only when all three boxes are ticked.
            RmsApplication.putDefaultInt("user agreement", 1);
            // Both agreement listeners report through dialog.service, so they are created only
            // when a service exists.
            if (service != null)
            {
                params.positiveListener = new AgreementConfirmListener(this, view);
                params.negativeListener = new AgreementRejectListener(this);
            }
        } else
        {
            switch (type)
            {
            default:
                break;

            case CHANNEL_REQUESTING:
                params.buttonType = DialogType.CANCEL;
                if (channel == null)
                {
                    // The channel is filled before the message is chosen, because
                    // getChannelMessage compares it.
                    channel = service.getRequestedChannel();
                }
                // Request texts are plain strings; an unknown code gives null, and show() then
                // adds no message.
                params.message = getChannelMessage();
                break;

            case CHANNEL_ACCEPT:
                if (channel == null)
                {
                    channel = service.getRequestedChannel();
                }
                // Accept texts are parsed as HTML, so their resources may carry markup; the other
                // channel messages are shown as plain text. An unknown channel has no text.
                String acceptText = getChannelMessage();
                params.message = acceptText == null ? null : Html.fromHtml(acceptText);
                params.buttonType = DialogType.YESNO;
                break;

            case CHANNEL_REJECTED:
                params.message = getChannelMessage();
                break;

            case CHANNEL_STOPPED:
                params.message = getChannelMessage();
                break;

            case CONNECTING:
                params.buttonType = DialogType.CANCEL;
                params.message = getString(R.string.alertDlg_msg_connecting);
                break;

            case DISCONNECT:
                // The message resource depends on mirror chat mode, while the name filled into it
                // is the agent name in agent mode and otherwise the chat or call name from
                // getModeName.
                params.buttonType = DialogType.YESNO;
                int messageResId;
                if (service.isMirrorChatMode())
                {
                    messageResId = R.string.alertDlg_msg_disconnect_simple;
                } else
                {
                    messageResId = R.string.alertDlg_msg_disconnect;
                }
                String modeName;
                if (service.isAgentMode())
                {
                    modeName = getString(R.string.svcmode_agent);
                } else
                {
                    modeName = getModeName();
                }
                params.message = getFormattedString(messageResId, new Object[] {
                    modeName
                });
                break;

            case WIFI_TO_LTE:
                params.buttonType = DialogType.YESNO;
                params.message = getString(R.string.alertDlg_msg_wifiToLte);
                break;

            case NO_LTEZONE:
                params.message = getString(R.string.alertDlg_msg_noLteZone);
                break;

            case NO_LTEZONE_REMOTE:
                params.message = getString(R.string.alertDlg_msg_noLteZone_Remote);
                break;

            case CALL_ENDED:
                params.message = getString(R.string.alertDlg_msg_callEnded);
                break;

            case CONNECTION_FAIL:
                // For example, a code of 4008 gives the message with the code filled in, while
                // 4007 or lower gives the generic one.
                if (errorCode > 4007)
                {
                    params.message = getFormattedString(R.string.alertDlg_msg_connectionFailed_errCode, new Object[] {
                        Integer.valueOf(errorCode)
                    });
                } else
                {
                    params.message = getString(R.string.alertDlg_msg_connectionFailed);
                }
                break;

            case DISCONNECTED_BY_PEER:
                params.message = getString(R.string.alertDlg_msg_disconnectedByPeer);
                break;

            case DISCONNECTED_BY_ERROR:
                params.message = getString(R.string.alertDlg_msg_disconnectedByError);
                break;

            case VOLUME:
                LayoutInflater inflater = LayoutInflater.from(context);
                params.contentView = inflater.inflate(R.layout.popup_volume, null);
                PopupTimer timer = params;
                View volumeView = timer.contentView;
                // The timer starts before the listeners are attached. The panel's click listener,
                // the key listener and both control listeners all share this same timer object.
                timer.startTimer(new TimeoutResultCallback(this));
                volumeView.setOnClickListener(new RestartTimerClickListener(this, timer));
                timer.keyListener = new VolumeKeyListener(this, volumeView, timer);
                VolumeSeekBarListener seekListener = new VolumeSeekBarListener(this, timer);
                SpeakerphoneToggleListener speakerListener = new SpeakerphoneToggleListener(this, timer);
                // Each bar's max is its stream's max, so progress equals the stream's volume step.
                AudioManager audiomanager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                SeekBar callSeek = (SeekBar)volumeView.findViewById(R.id.call_volume_seek);
                if (callSeek != null)
                {
                    // The listener is attached before setProgress, so a change from the initial
                    // progress reaches it as a non-user change.
                    callSeek.setOnSeekBarChangeListener(seekListener);
                    callSeek.setMax(audiomanager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
                    int i = audiomanager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    // A call volume of 0 is shown on the bar as 1, while the music bar shows its
                    // real level, 0 included.
                    if (i == 0)
                    {
                        i = 1;
                    }
                    callSeek.setProgress(i);
                }
                SeekBar musicSeek = (SeekBar)volumeView.findViewById(R.id.music_volume_seek);
                if (musicSeek != null)
                {
                    musicSeek.setOnSeekBarChangeListener(seekListener);
                    musicSeek.setMax(audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    musicSeek.setProgress(audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                Switch speakerSwitch = (Switch)volumeView.findViewById(R.id.switch_speakerphone);
                if (speakerSwitch != null)
                {
                    // In mirror chat mode the switch is disabled and gets no listener and no
                    // state.
                    if (service.isMirrorChatMode())
                    {
                        speakerSwitch.setEnabled(false);
                    } else
                    {
                        // The listener is attached before setChecked, so if the speakerphone is on
                        // and this sets the switch on, the listener fires.
                        speakerSwitch.setOnCheckedChangeListener(speakerListener);
                        speakerSwitch.setChecked(audiomanager.isSpeakerphoneOn());
                    }
                }
                // No buttons are added, so the panel relies on its timer, key and click listeners.
                params.buttonType = DialogType.NONE;
                break;

            case RECONNECT:
                params.buttonType = DialogType.YESNO;
                params.message = getString(R.string.alertDlg_msg_reconnect);
                break;

            case SWITCH_TO_VOICE_CALL:
                params.buttonType = DialogType.OK;
                params.message = getFormattedString(R.string.alertDlg_msg_switch_to_voice_call, new Object[] {
                    getModeName()
                });
                break;

            case RMS_SERVER_ERROR:
                params.buttonType = DialogType.OK;
                params.message = getString(R.string.alertDlg_msg_server_error);
                break;
            }
        }
        // Every path above has set buttonType. This maps it to button labels; NONE leaves both ids
        // as they were.
        switch (params.buttonType)
        {
        case NONE:
            break;

        case OK:
            params.positiveResId = R.string.alertDlg_btn_ok;
            break;

        case CANCEL:
            params.negativeResId = R.string.alertDlg_btn_cancel;
            break;

        case YESNO:
            params.positiveResId = R.string.alertDlg_btn_yes;
            params.negativeResId = R.string.alertDlg_btn_no;
            break;
        }
        switch (type)
        {
        default:
            return;

        case CHANNEL_REQUESTING:
        case CHANNEL_ACCEPT:
            // The constant is compared first, so a null channel simply does not match.
            if ("VIDEORX".equals(channel))
            {
                pendingAccept = true;
            }
            break;

        case LTE_CHARGE:
            pendingAccept = true;
            break;
        }
        return;
    }

    private String getString(int i)
    {
        return context.getString(i);
    }

    /**
     * Arguments fill the resource's format specifiers in order through context.getString.
     */
    private String getFormattedString(int i, Object aobj[])
    {
        return context.getString(i, aobj);
    }

    /**
     * Returns the chat name in mirror chat mode and the call name otherwise. Agent mode is not
     * considered here, so callers that need it, such as DISCONNECT, check isAgentMode themselves.
     */
    private String getModeName()
    {
        int i = R.string.svcmode_call;
        if (service.isMirrorChatMode())
        {
            i = R.string.svcmode_chat;
        }
        return getString(i);
    }

    /**
     * Picks the text for a channel event from the type and the uppercase channel code, comparing
     * the constant on the left so that a null channel matches nothing. Requesting, accept and
     * stopped events give null for unknown codes, rejected events fall back to a generic message,
     * and any other type gives null.
     */
    private String getChannelMessage()
    {
        switch (type)
        {
        default:
            return null;

        case CHANNEL_REQUESTING:
            if ("SKETCH".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_sketch);
            }
            if ("AUDIORX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_audiorx);
            }
            if ("AUDIOTX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_audiotx);
            }
            if ("VIDEORX".equals(channel))
            {
                String s;
                // For a VIDEORX request, the text depends on the static audio hook check in
                // RmsService.
                if (RmsService.checkAudioHookAvailable())
                {
                    s = getString(R.string.alertDlg_msg_req_videorx);
                } else
                {
                    s = getString(R.string.alertDlg_msg_req_videorx_viewer);
                }
                return s;
            }
            if ("VIDEOTX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_videotx);
            }
            if ("CAMERARX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_camerarx);
            }
            if ("CAMERATX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_cameratx);
            }
            if ("INPUTRX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_inputrx);
            }
            if ("INPUTTX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_req_inputtx);
            } else
            {
                return null;
            }

        case CHANNEL_ACCEPT:
            if ("SKETCH".equals(channel))
            {
                // Most accept texts take the remote device name and then the mode name, in that
                // order.
                return getFormattedString(R.string.alertDlg_msg_accept_sketch, new Object[] {
                    service.getRemoteDeviceName(), getModeName()
                });
            }
            if ("AUDIORX".equals(channel))
            {
                return getFormattedString(R.string.alertDlg_msg_accept_audiorx, new Object[] {
                    service.getRemoteDeviceName(), getModeName()
                });
            }
            if ("AUDIOTX".equals(channel))
            {
                return getFormattedString(R.string.alertDlg_msg_accept_audiotx, new Object[] {
                    service.getRemoteDeviceName(), getModeName()
                });
            }
            if ("VIDEORX".equals(channel))
            {
                return getFormattedString(R.string.alertDlg_msg_accept_videorx, new Object[] {
                    service.getRemoteDeviceName(), getModeName()
                });
            }
            if ("VIDEOTX".equals(channel))
            {
                return getFormattedString(R.string.alertDlg_msg_accept_videotx, new Object[] {
                    service.getRemoteDeviceName(), getModeName()
                });
            }
            if ("CAMERARX".equals(channel))
            {
                return getFormattedString(R.string.alertDlg_msg_accept_camerarx, new Object[] {
                    service.getRemoteDeviceName(), getModeName()
                });
            }
            if ("CAMERATX".equals(channel))
            {
                return getFormattedString(R.string.alertDlg_msg_accept_cameratx, new Object[] {
                    service.getRemoteDeviceName(), getModeName()
                });
            }
            // INPUTRX fills in only the device name, and INPUTTX takes no arguments.
            if ("INPUTRX".equals(channel))
            {
                return getFormattedString(R.string.alertDlg_msg_accept_inputrx, new Object[] {
                    service.getRemoteDeviceName()
                });
            }
            if ("INPUTTX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_accept_inputtx);
            } else
            {
                return null;
            }

        // Only VIDEORX and INPUTRX have their own rejection texts; every other code, null
        // included, gets the generic one.
        case CHANNEL_REJECTED:
            if ("VIDEORX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_rejected_videorx);
            }
            if ("INPUTRX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_rejected_inputrx);
            } else
            {
                return getString(R.string.alertDlg_msg_rejected_channel);
            }

        case CHANNEL_STOPPED:
            if ("SKETCH".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_sketch);
            }
            if ("AUDIORX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_audiorx);
            }
            if ("AUDIOTX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_audiotx);
            }
            if ("VIDEORX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_videorx);
            }
            if ("VIDEOTX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_videotx);
            }
            if ("CAMERARX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_camerarx);
            }
            if ("CAMERATX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_cameratx);
            }
            if ("INPUTRX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_inputrx);
            }
            if ("INPUTTX".equals(channel))
            {
                return getString(R.string.alertDlg_msg_stopped_inputtx);
            } else
            {
                return null;
            }
        }
    }

    final SessionEvent getType()
    {
        return type;
    }

    /**
     * Applies only the settings the constructor filled in. The same RmsPopupDialog receives both
     * button clicks and the created dialog, which is set before the dialog is shown, and that
     * object is returned.
     */
    public final RmsPopupDialog show(RmsPopupDialog rmspopupdialog)
    {
        // Holo light theme, whatever the app's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        if (params.iconResId != 0)
        {
            builder.setIcon(params.iconResId);
        }
        if (params.titleResId != 0)
        {
            builder.setTitle(params.titleResId);
        }
        if (params.contentView != null)
        {
            builder.setView(params.contentView);
        }
        if (params.message != null)
        {
            builder.setMessage(params.message);
        }
        if (params.keyListener != null)
        {
            builder.setOnKeyListener(params.keyListener);
        }
        if (params.positiveResId != 0)
        {
            builder.setPositiveButton(params.positiveResId, rmspopupdialog);
        }
        if (params.negativeResId != 0)
        {
            builder.setNegativeButton(params.negativeResId, rmspopupdialog);
        }
        AlertDialog alertdialog = builder.create();
        rmspopupdialog.setDialog(alertdialog);
        // Taps outside the dialog do not close it, so the buttons or key handling must.
        alertdialog.setCanceledOnTouchOutside(false);
        alertdialog.show();
        return rmspopupdialog;
    }
}
