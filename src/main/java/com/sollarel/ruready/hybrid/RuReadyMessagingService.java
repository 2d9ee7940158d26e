/*
 * Decides how each incoming push message is shown on the device. Nothing is shown unless the
 * "enabled" flag in the "notifications" preferences is true and, on API 33 and later, the
 * notification permission is granted. A "call_end" message cancels that call's notification and
 * asks any open RingingActivity to refresh. A "call" message goes to incoming, which asks the
 * server through CallHttp whether the call is still ringing before posting a full-screen call
 * notification that opens RingingActivity. Every other message goes to the base service and, if it
 * has a notification payload, becomes a generic notification that opens MainActivity.
 */
package com.sollarel.ruready.hybrid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class RuReadyMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        SharedPreferences settings = getSharedPreferences("notifications", MODE_PRIVATE);
        // The default is false, so messages are dropped until the flag has been written as true.
        if (!settings.getBoolean("enabled", false)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if ("call_end".equals(message.getData().get("kind"))) {
            String callId = message.getData().get("resourceId");
            // The id must be exactly 36 characters made of hex digits and hyphens; any other value
            // is ignored.
            if (callId == null || !callId.matches("[a-fA-F0-9-]{36}")) return;
            // Uses the same hash that incoming passes to notify, so this removes the notification
            // posted for this call.
            getSystemService(NotificationManager.class).cancel(callId.hashCode());
            // The static field is read once into a local, so the null check and the call see the
            // same instance.
            RingingActivity activity = RingingActivity.active;
            if (activity != null) activity.refreshCall(callId);
            return;
        }

        if ("call".equals(message.getData().get("kind"))) {
            incoming(message);
            return;
        }

        // Only messages that are neither "call_end" nor "call" reach the base service.
        super.onMessageReceived(message);
        RemoteMessage.Notification notification = message.getNotification();
        if (notification == null) return;

        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "ruready_activity",
                "Messages and incoming calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        manager.createNotificationChannel(channel);

        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means all generic notifications share one
        // PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification display = new NotificationCompat.Builder(this, "ruready_activity")
                .setSmallIcon(R.drawable.ic_stat_ruready)
                .setColor(0xFFF2CF8B)
                .setContentTitle(bounded(notification.getTitle(), "RuReady"))
                .setContentText(bounded(notification.getBody(), "You have a notification."))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        // The fixed id 101 makes each generic notification replace the previous one instead of
        // stacking.
        manager.notify(101, display);
    }

    /**
     * Posts nothing if the ids are malformed, the server check fails or throws, a call screen is
     * already open, or the ring window is outside 0 to 45 seconds.
     */
    private void incoming(RemoteMessage message) {
        String callId = message.getData().get("resourceId");
        String token = message.getData().get("ringToken");
        // The token must be 64 lowercase hex characters, a dot, 10 digits, a dot, and 64 more hex
        // characters.
        if (
                callId == null || !callId.matches("[a-fA-F0-9-]{36}") ||
                        token == null || !token.matches("[a-f0-9]{64}\\.\\d{10}\\.[a-f0-9]{64}")
        ) {
            return;
        }

        try {
            JSONObject status = CallHttp.request(
                    new CallMediaPlugin.Session(callId, "", "video", true, token),
                    "",
                    "GET",
                    null
            );
            // The call rings only while the server still reports the status "ringing".
            if (!status.optString("status").equals("ringing")) return;
            // Skips when either a ringing screen or an active call session already exists.
            if (RingingActivity.active != null || CallMediaPlugin.active != null) return;
            // The token's middle part is an expiry in epoch seconds; ringing stops 90 s before it.
            String[] parts = token.split("\\.");
            long expiresMs = (Long.parseLong(parts[1]) - 90L) * 1000L;
            long ringMs = expiresMs - System.currentTimeMillis();
            // Example: if expiresMs falls 30 s from now, ringMs is 30000, which passes and later
            // becomes the notification timeout; a value at or below 0, or above 45000, posts
            // nothing.
            if (ringMs <= 0L || ringMs > 45_000L) return;

            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                    "ruready_calls_v1",
                    "Incoming calls",
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Android ignores later sound and vibration changes to an existing channel, so these
            // settings apply only when this channel id is first created.
            channel.setSound(
                    Settings.System.DEFAULT_RINGTONE_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
            );
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);

            // The per-call data URI and the hash-based request code keep each call's PendingIntent
            // separate.
            Intent intent = new Intent(this, RingingActivity.class)
                    .putExtra("callId", callId)
                    .putExtra("ringToken", token)
                    .setData(Uri.parse("ruready-incoming:" + callId))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pending = PendingIntent.getActivity(
                    this,
                    callId.hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ruready_calls_v1")
                    .setSmallIcon(R.drawable.ic_stat_ruready)
                    .setColor(0xFFF2CF8B)
                    .setContentTitle("Incoming RuReady call")
                    .setContentText("Tap to view and answer")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setTimeoutAfter(ringMs)
                    .setOnlyAlertOnce(true);
            // Before API 34 the full-screen intent is always set; from 34 on, it is set only when
            // the system allows it.
            boolean fullScreenAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent();
            if (fullScreenAllowed) builder.setFullScreenIntent(pending, true);
            // The hash-based id is the one that a later "call_end" message cancels.
            manager.notify(callId.hashCode(), builder.build());
        } catch (Exception failed) {
            return;
        }
    }

    /**
     * Returns the fallback for null or blank text and otherwise the first 200 characters; for
     * example, a 250-character body is cut to 200.
     */
    private static String bounded(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        return value.substring(0, Math.min(value.length(), 200));
    }
}
