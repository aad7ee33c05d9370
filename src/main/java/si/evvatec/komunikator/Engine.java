/*
 * Extends the doubango NgnEngine as the app-wide engine and manages the app's status-bar
 * notifications. Calls get the one shared instance through getInstance. Each notification kind has
 * a fixed id, and showNotification builds and posts it only while the engine is started. The
 * cancel and refresh methods check the live AV or MSRP sessions to decide whether a call,
 * content-share or chat notification should stay.
 */
package si.evvatec.komunikator;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnMsrpSession;
import org.doubango.ngn.utils.NgnPredicate;

/**
 * start and stop only delegate to NgnEngine; the notification methods depend on the started state
 * through mStarted.
 */
public class Engine extends NgnEngine {
    private final static String TAG = Engine.class.getCanonicalName();

    private final static String CONTENT_TITLE = "Komunikator";
    /**
     * Each id is used both as the notification id and as the PendingIntent request code. Posting
     * the same kind again replaces the earlier notification, and each kind keeps its own
     * PendingIntent.
     */
    private final static int NOTIF_APP_ID = 19833894;
    private final static int NOTIF_AVCALL_ID = 19833892;
    private final static int NOTIF_CONTSHARE_ID = 19833895;
    private final static int NOTIF_CHAT_ID = 19833896;
    private final static int NOTIF_SMS_ID = 19833893;
    private final static int NOTIF_MISSEDCALL_ID = 19833897;

    /**
     * Creates the Engine lazily on the first call and then returns that same instance.
     * ContactsScreen casts the result to Engine.
     */
    public static NgnEngine getInstance() {
        if (sInstance == null) {
            sInstance = new Engine();
        }
        return sInstance;
    }

    @Override
    public boolean start() {
        return super.start();
    }

    @Override
    public boolean stop() {
        return super.stop();
    }

    /**
     * Does nothing while the engine is not started. Every caller in this class passes one of the
     * six ids, so each call reaches one case of the switch below.
     */
    private void showNotification(int notifId, int iconId, String tickerText) {
        if (mStarted) {
            Notification notification = null;
            Notification.Builder builder = new Notification.Builder(Komunikator.getContext());
            builder.setContentText(tickerText);
            builder.setContentTitle(CONTENT_TITLE);
            builder.setSmallIcon(iconId);

            Intent notificationIntent = new Intent(Komunikator.getContext(), MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and delivers
            // the intent to it, instead of stacking a new instance.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            switch (notifId) {
                case NOTIF_APP_ID: {
                    notificationIntent.putExtra("notif-type", "reg");
                    // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code but replaces
                    // its extras with those of the latest intent.
                    PendingIntent contentIntent = PendingIntent.getActivity(Komunikator.getContext(), notifId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    notification = builder.build();
                    // The registration notification is ongoing, so the user cannot swipe it away.
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;

                    break;
                }

                case NOTIF_AVCALL_ID: {
                    notificationIntent.putExtra("action", MainActivity.ACTION_SHOW_AVSCREEN);
                    PendingIntent contentIntent = PendingIntent.getActivity(Komunikator.getContext(), notifId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    notification = builder.build();

                    break;
                }

                // Missed-call and SMS notifications play the default sound and clear themselves
                // when tapped; their extras tell MainActivity which screen to show.
                case NOTIF_MISSEDCALL_ID: {
                    notificationIntent.putExtra("action", MainActivity.ACTION_SHOW_MC);
                    PendingIntent contentIntent = PendingIntent.getActivity(Komunikator.getContext(), notifId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    notification = builder.build();
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    break;
                }

                // Content-share and chat notifications add no extras, so tapping them just brings
                // MainActivity forward.
                case NOTIF_CONTSHARE_ID: {
                    PendingIntent contentIntent = PendingIntent.getActivity(Komunikator.getContext(), notifId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    notification = builder.build();
                    notification.defaults |= Notification.DEFAULT_SOUND;

                    break;
                }

                case NOTIF_SMS_ID: {
                    notificationIntent.putExtra("action", MainActivity.ACTION_SHOW_SMS);
                    PendingIntent contentIntent = PendingIntent.getActivity(Komunikator.getContext(), notifId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    notification = builder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    break;
                }

                case NOTIF_CHAT_ID: {
                    PendingIntent contentIntent = PendingIntent.getActivity(Komunikator.getContext(), notifId, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    // Appends the number of open chat MSRP sessions to the text, so "Chat" with
                    // two chat sessions reads "Chat (2)".
                    builder.setContentText(String.format("%s (%d)", tickerText, NgnMsrpSession.getSize(new NgnPredicate<NgnMsrpSession>() {
                        @Override
                        public boolean apply(NgnMsrpSession session) {
                            return session != null && NgnMediaType.isChat(session.getMediaType());
                        }
                    })));
                    notification = builder.build();
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    break;
                }
            }

            mNotifManager.notify(notifId, notification);
        }
    }

    public void showAppNotif(int iconResid, String tickerText) {
        Log.d(TAG, "showAppNotif");
        showNotification(NOTIF_APP_ID, iconResid, tickerText);
    }

    public void showAVCallNotif(int iconResid, String tickerText) {
        showNotification(NOTIF_AVCALL_ID, iconResid, tickerText);
    }

    /**
     * Clears the call notification only when no AV session is still active; otherwise the call it
     * describes keeps it shown.
     */
    public void cancelAVCallNotif() {
        if (!NgnAVSession.hasActiveSession()) {
            mNotifManager.cancel(NOTIF_AVCALL_ID);
        }
    }

    /**
     * Reposts the call notification with a new icon and text while a call is active, and removes
     * it once none is.
     */
    public void refreshAVCallNotif(int iconResid, String tickerText) {
        if (!NgnAVSession.hasActiveSession()) {
            mNotifManager.cancel(NOTIF_AVCALL_ID);
        } else {
            showNotification(NOTIF_AVCALL_ID, iconResid, tickerText);
        }
    }

    public void showContentShareNotif(int iconResid, String tickerText) {
        showNotification(NOTIF_CONTSHARE_ID, iconResid, tickerText);
    }

    /**
     * Removes the content-share notification only when no MSRP file-transfer session is still
     * active.
     */
    public void cancelContentShareNotif() {
        if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
            @Override
            public boolean apply(NgnMsrpSession activeSession) {
                return (activeSession != null && NgnMediaType.isFileTransfer(activeSession.getMediaType()));
            }
        })) {
            mNotifManager.cancel(NOTIF_CONTSHARE_ID);
        }
    }

    /**
     * Shows the fixed text "Content sharing" while a file transfer is active, and cancels the
     * notification otherwise.
     */
    public void refreshContentShareNotif(int iconResid) {
        if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
            @Override
            public boolean apply(NgnMsrpSession activeSession) {
                return (activeSession != null && NgnMediaType.isFileTransfer(activeSession.getMediaType()));
            }
        })) {
            mNotifManager.cancel(NOTIF_CONTSHARE_ID);
        } else {
            showNotification(NOTIF_CONTSHARE_ID, iconResid, "Content sharing");
        }
    }

    public void showContentChatNotif(int iconResid, String tickerText) {
        showNotification(NOTIF_CHAT_ID, iconResid, tickerText);
    }

    /**
     * Cancels the chat notification only when no MSRP chat session remains. refreshChatNotif below
     * uses the same check before it reposts with the current session count.
     */
    public void cancelChatNotif() {
        if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
            @Override
            public boolean apply(NgnMsrpSession activeSession) {
                return (activeSession != null && NgnMediaType.isChat(activeSession.getMediaType()));
            }
        })) {
            mNotifManager.cancel(NOTIF_CHAT_ID);
        }
    }

    public void refreshChatNotif(int iconResid) {
        if (!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>() {
            @Override
            public boolean apply(NgnMsrpSession activeSession) {
                return (activeSession != null && NgnMediaType.isChat(activeSession.getMediaType()));
            }
        })) {
            mNotifManager.cancel(NOTIF_CHAT_ID);
        } else {
            showNotification(NOTIF_CHAT_ID, iconResid, "Chat");
        }
    }

    public void showSMSNotif(int iconResid, String tickerText) {
        showNotification(NOTIF_SMS_ID, iconResid, tickerText);
    }

    /**
     * SMS and missed-call notifications are cancelled without any session check.
     */
    public void cancelSMSNotif() {
        mNotifManager.cancel(NOTIF_SMS_ID);
    }

    public void showMCNotif(int iconResid, String tickerText) {
        showNotification(NOTIF_MISSEDCALL_ID, iconResid, tickerText);
    }

    public void cancelMCNotif() {
        mNotifManager.cancel(NOTIF_MISSEDCALL_ID);
    }

    /**
     * Removes every notification this app has posted, the ongoing registration one included.
     */
    public void cancelAllNotif() {
        mNotifManager.cancelAll();
    }
}
