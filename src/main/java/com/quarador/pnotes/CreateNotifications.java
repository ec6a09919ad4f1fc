/*
 * Reposts a notification for each note stored in default shared preferences, as background work
 * queued through enqueueWork. Slots "0" to notifications_counter-1 hold note ids, and "text"+id
 * holds each note's text; these are the same keys that MainActivity writes and DismissReceiver
 * compacts. Each reposted notification has a content intent to DismissReceiver and an Edit action
 * to ActionReceiver.
 */
package com.quarador.pnotes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

public class CreateNotifications extends JobIntentService {
  final String TAG = "CreateNotifications";
  /**
   * JobIntentService needs the same job id on every enqueueWork call for this class.
   */
  static final int JOB_ID = 1000;

  static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, CreateNotifications.class, JOB_ID, work);
  }

  @Override
  protected void onHandleWork(Intent intent) {
    SharedPreferences prefsy = PreferenceManager.getDefaultSharedPreferences(this);
    int notifications_counter = prefsy.getInt("notifications_counter", 0);
    for (int i=0; i<notifications_counter; i++) {
      // Slot keys are the plain index strings. A missing slot reads as 0 and is skipped.
      int notify_id = prefsy.getInt(i+"", 0);
      if (notify_id != 0) {
        String text = prefsy.getString("text" + notify_id, "");
        SendNotification(text, notify_id);
      }
    }
  }

  public void SendNotification(String text, int id) {
    String CHANNEL_ID = "my_channel_01";
    CharSequence name = "Reminder";
    NotificationChannel mChannel = null;

    int importance = NotificationManager.IMPORTANCE_HIGH;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
    }

    Intent intentDismiss = new Intent(this, DismissReceiver.class);
    intentDismiss.putExtra("id", id);
    // Intent equality includes the action, so the id here keeps each note's PendingIntent separate
    // even though every note uses request code 0.
    intentDismiss.setAction(id+"");
    PendingIntent notifyPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDismiss, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
      .setSmallIcon(R.drawable.ic_stat_p)
      .setContentTitle(text)
      .setChannelId(CHANNEL_ID)
      .setOnlyAlertOnce(true)
      .setContentIntent(notifyPIntent);

    NotificationManager mNotificationManager =
      (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    builder.setAutoCancel(true);
    // An ongoing notification can't be swiped away, so tapping it is how a note is dismissed; the
    // tap goes to DismissReceiver, and auto-cancel then clears the notification.
    builder.setOngoing(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      mNotificationManager.createNotificationChannel(mChannel);

    Intent intentAction = new Intent(this,ActionReceiver.class);
    intentAction.putExtra("text", text);
    intentAction.putExtra("id", id);
    intentAction.setAction(id+"");
    PendingIntent editPIntent = PendingIntent.getBroadcast(this, 1, intentAction,
      PendingIntent.FLAG_UPDATE_CURRENT);

    builder.addAction (R.drawable.pencil, "Edit", editPIntent);

    // Posting with the note's id replaces any notification already shown for that note.
    mNotificationManager.notify(id, builder.build());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
