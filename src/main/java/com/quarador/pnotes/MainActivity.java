/*
 * Shows a text input dialog for writing or editing a note, posts the note as an ongoing
 * notification, and records it in default shared preferences. When the activity is started from a
 * notification's Edit action, the extras supply the note's text and id, so the same notification
 * and stored text are replaced; otherwise id stays -1 and a new id is made. Each save writes
 * "text"+id. A new note also has its id appended to the next numbered slot, and
 * notifications_counter is raised; CreateNotifications reposts from this list and DismissReceiver
 * shrinks it. After the dialog is shown, the notifications for all stored notes are reposted in
 * the background.
 */
package com.quarador.pnotes;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends Activity {
  String input_text = "";
  /**
   * -1 marks a new note. SendNotification replaces it with a fresh id and resets it to -1 after
   * saving.
   */
  int id = -1;
  private FirebaseAnalytics mFirebaseAnalytics;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      input_text = extras.getString("text", "");
      id = extras.getInt("id", -1);
    }

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    new MaterialDialog.Builder(this)
      .title("")
      .content("")
      .backgroundColor(getResources().getColor(R.color.md_blue_grey_800))
      .widgetColor(getResources().getColor(R.color.md_white_1000))
      .contentColor(getResources().getColor(R.color.md_black_1000))
      .positiveColor(getResources().getColor(R.color.md_white_1000))
      .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
      .autoDismiss(false)
      .input("Write something ...", input_text, new MaterialDialog.InputCallback() {
        @Override
        public void onInput(MaterialDialog dialog, CharSequence input) {
          input_text = input.toString();
          // An empty input saves nothing and only shows a warning.
          if (input_text.equals("")) {
            Toast.makeText(MainActivity.this.getBaseContext(), "Write something!",
              Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(MainActivity.this.getBaseContext(), "Note saved!",
              Toast.LENGTH_LONG).show();
            SendNotification(input_text);
            dialog.getInputEditText().getText().clear();

            Bundle params = new Bundle();
            mFirebaseAnalytics.logEvent("note_saved", params);
          }
        }
      })
      .icon(getResources().getDrawable(R.mipmap.ic_launcher))
      .cancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          finish();
        }
      })
      .dismissListener(new DialogInterface.OnDismissListener() {
                       @Override
                       public void onDismiss(DialogInterface dialog) {
                       }
                       }
      ).show();

    Intent NotificationIntent = new Intent(this, CreateNotifications.class);
    // Reposts the notifications for all stored notes in the background each time the activity is
    // created.
    CreateNotifications.enqueueWork(this, NotificationIntent);
  }

  public void SendNotification(String text) {
    String CHANNEL_ID = "my_channel_01";
    CharSequence name = "Reminder";
    boolean new_notification = false;
    if (id == -1) {
      new_notification = true;
      // Cast to int, the millisecond count keeps only its low 32 bits, so the id may be negative.
      id = (int)System.currentTimeMillis();
    }
    NotificationChannel mChannel = null;

    int importance = NotificationManager.IMPORTANCE_HIGH;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
    }

    Intent intentDismiss = new Intent(this, DismissReceiver.class);
    intentDismiss.putExtra("id", id);
    intentDismiss.setAction(id+"");
    // Every note uses the same request code; the action set from the id keeps their PendingIntents
    // apart.
    PendingIntent notifyPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentDismiss, 0);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
      .setSmallIcon(R.drawable.ic_stat_p)
      .setContentTitle(text)
      .setChannelId(CHANNEL_ID)
      .setContentIntent(notifyPIntent);

    NotificationManager mNotificationManager =
      (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    builder.setAutoCancel(true);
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

    mNotificationManager.notify(id, builder.build());

    SharedPreferences prefsy = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor Edit = prefsy.edit();
    // Stores input_text rather than the text parameter; onInput sets both to the same string.
    Edit.putString("text"+ id, input_text);
    if (new_notification) {
      int notifications_counter = prefsy.getInt("notifications_counter", 0);
      // Example: with notifications_counter 2, the new id goes to slot "2" and the counter becomes
      // 3.
      Edit.putInt(notifications_counter+"", id);
      notifications_counter++;
      Edit.putInt("notifications_counter", notifications_counter);
    }
    Edit.commit();

    // The reset makes the next save in the still-open dialog create a new note instead of
    // overwriting the edited one.
    id = -1;
  }

  @Override
  public void onBackPressed() {
    finish();
  }
}
