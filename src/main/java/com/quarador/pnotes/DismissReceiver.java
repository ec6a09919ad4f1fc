package com.quarador.pnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Runs when the notification body is tapped. It deletes that note's text and its id slot.
 */
public class DismissReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // -1 means the intent carried no id, so nothing is removed.
    int id = intent.getIntExtra("id", -1);
    if (id != -1) {
      SharedPreferences prefsy = PreferenceManager.getDefaultSharedPreferences(context);
      int notifications_counter = prefsy.getInt("notifications_counter", 0);
      SharedPreferences.Editor Edit = prefsy.edit();
      Edit.remove("text"+ id);
      boolean start_swapping = false;
      // Shift the stored ids after the dismissed one down by one slot
      for (int i=0; i<notifications_counter; i++) {
        int notify_id = prefsy.getInt(i + "", 0);
        if (start_swapping) {
          if (notify_id != 0)
            Edit.putInt((i-1)+"", notify_id);
        } else {
          if (notify_id == id) {
            start_swapping = true;
          }
        }
      }
      // After the shift, the last slot duplicates its neighbour, so it is dropped. Example: ids
      // [a,b,c], dismiss a, giving [b,c]. An id that is in no slot leaves the slots as they are.
      if (start_swapping) {
        Edit.remove((notifications_counter-1)+"");
        notifications_counter--;
        Edit.putInt("notifications_counter", notifications_counter);
      }
      Edit.commit();
    }
  }
}
