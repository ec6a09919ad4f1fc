/*
 * Reopens the note editor from a notification's Edit action. It closes system dialogs such as the
 * notification shade, then starts MainActivity with the note's text and id.
 */
package com.quarador.pnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    context.sendBroadcast(closeIntent);

    String text = intent.getStringExtra("text");
    // A missing id reads as -1, which MainActivity treats as a new note.
    int id = intent.getIntExtra("id", -1);
    Intent main_activity = new Intent(context, MainActivity.class);
    main_activity.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
    main_activity.putExtra("text", text);
    main_activity.putExtra("id", id);
    context.startActivity(main_activity);
  }
}
