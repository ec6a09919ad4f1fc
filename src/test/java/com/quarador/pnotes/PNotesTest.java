/*
 * Tests the note app by driving MainActivity's MaterialDialog, the notifications it posts and the
 * CreateNotifications service, then reading back the default shared preferences, notifications,
 * toasts and log lines. Each note has a slot key "0", "1" and so on that holds its notification
 * id. The key "text" plus that id holds the note's text, and "notifications_counter" holds the
 * slot count. Tests read ids back through the slot keys instead of predicting them. The helpers
 * save and fire drain the main looper, so posted work has finished before anything is asserted.
 */
package com.quarador.pnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PNotesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new instance for each test, so these fields are looked up again for every test.
   */
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private final NotificationManager manager =
    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /** JobIntentService keeps its enqueuers in a static map: each test starts as a new process. */
  @Before
  public void newProcess() throws Exception {
    // The field is private and static, so it is found by name and read with get(null). If the
    // support library renames it, every test fails here with NoSuchFieldException.
    Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
    enqueuers.setAccessible(true);
    ((Map<?, ?>) enqueuers.get(null)).clear();
  }

  private MaterialDialog launch(Intent intent) {
    // setup() takes the activity through create, start and resume, so its dialog is already shown.
    // The cast assumes the latest dialog is the MaterialDialog.
    Robolectric.buildActivity(MainActivity.class, intent).setup();
    return (MaterialDialog) ShadowDialog.getLatestDialog();
  }

  private Intent launcherIntent() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Checks that the manifest's launcher entry resolves to MainActivity, so later tests cannot
    // silently start another activity.
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Types the text and presses OK; the clock moves on so that each new note gets its own id. */
  private void save(MaterialDialog dialog, String text) {
    dialog.getInputEditText().setText(text);
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private void fire(PendingIntent intent) throws Exception {
    // The PendingIntent only hands its work to the main looper, and idle() runs it so its effects
    // can be asserted.
    intent.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String title(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  @Test
  public void launchShowsTheNoteDialogAndEnqueuesTheRepost() {
    MaterialDialog dialog = launch(launcherIntent().putExtra("text", "milk"));
    assertTrue(dialog.isShowing());
    assertEquals("Write something ...", dialog.getInputEditText().getHint().toString());
    assertEquals("milk", dialog.getInputEditText().getText().toString());
    assertEquals("OK", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
    // Only the first pending job is checked. It must carry CreateNotifications.JOB_ID and target
    // that service.
    List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
    assertEquals(CreateNotifications.JOB_ID, jobs.get(0).getId());
    assertEquals(CreateNotifications.class.getName(), jobs.get(0).getService().getClassName());
  }

  @Test
  public void cancellingTheDialogOrBackFinishesTheActivity() {
    ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
    ShadowDialog.getLatestDialog().cancel();
    // The cancel listener runs only after the looper is idled. Back, below, finishes the activity
    // without that step.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(controller.get().isFinishing());

    controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
    controller.get().onBackPressed();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void savingPostsAndStoresEachNoteButNotAnEmptyOne() {
    MaterialDialog dialog = launch(launcherIntent());
    save(dialog, "first");
    assertEquals("Note saved!", ShadowToast.getTextOfLatestToast());
    save(dialog, "second");
    assertTrue(dialog.isShowing());
    assertEquals("", dialog.getInputEditText().getText().toString());
    int first = prefs.getInt("0", 0);
    int second = prefs.getInt("1", 0);
    // getInt returns 0 for a missing slot, so if both slots were missing the ids would be equal.
    // The inequality therefore also shows that both slots exist.
    assertFalse(first == second);
    assertEquals(2, prefs.getInt("notifications_counter", 0));
    assertEquals("first", prefs.getString("text" + first, null));
    assertEquals("second", prefs.getString("text" + second, null));

    Notification notification = shadowOf(manager).getNotification(second);
    assertEquals("second", title(notification));
    assertEquals(R.drawable.ic_stat_p, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
    assertEquals("Edit", notification.actions[0].title.toString());
    assertEquals(2, shadowOf(manager).size());
    // Index 1 is the event from saving "second". Its absence of the text shows the note body is
    // not logged as a parameter.
    String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg;
    assertTrue(event.contains("note_saved"));
    assertFalse(event.contains("second"));

    // Empty text gets a toast and nothing else: the counter and the notification count both stay
    // at 2.
    save(dialog, "");
    assertEquals("Write something!", ShadowToast.getTextOfLatestToast());
    assertEquals(2, prefs.getInt("notifications_counter", 0));
    assertEquals(2, shadowOf(manager).size());
  }

  @Test
  public void editActionReopensTheNoteAndSavingReplacesIt() throws Exception {
    save(launch(launcherIntent()), "old");
    int id = prefs.getInt("0", 0);
    // actions[0] is the Edit action. Robolectric only records the activity it starts, so the test
    // launches the recorded intent itself.
    fire(shadowOf(manager).getNotification(id).actions[0].actionIntent);

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    MaterialDialog dialog = launch(started);
    assertEquals("old", dialog.getInputEditText().getText().toString());
    save(dialog, "new");

    // Editing keeps the id and slot, so the notification is replaced rather than added: one
    // notification, counter 1.
    assertEquals("new", title(shadowOf(manager).getNotification(id)));
    assertEquals(1, shadowOf(manager).size());
    assertEquals("new", prefs.getString("text" + id, null));
    assertEquals(1, prefs.getInt("notifications_counter", 0));
    assertEquals(id, prefs.getInt("0", 0));
  }

  @Test
  public void tappingANoteDeletesItAndShiftsTheLaterSlots() throws Exception {
    MaterialDialog dialog = launch(launcherIntent());
    save(dialog, "a");
    save(dialog, "b");
    save(dialog, "c");
    int a = prefs.getInt("0", 0);
    int b = prefs.getInt("1", 0);
    int c = prefs.getInt("2", 0);
    PendingIntent tap = shadowOf(manager).getNotification(b).contentIntent;
    fire(tap);
    // Firing the same tap twice must delete only once. Slots 0=a, 1=b, 2=c become 0=a, 1=c with
    // slot 2 removed, so the counter goes from 3 to 2, not 1.
    fire(tap);

    assertEquals(2, prefs.getInt("notifications_counter", 0));
    assertEquals(a, prefs.getInt("0", 0));
    assertEquals(c, prefs.getInt("1", 0));
    assertFalse(prefs.contains("2"));
    assertFalse(prefs.contains("text" + b));
    assertEquals("c", prefs.getString("text" + c, null));
  }

  @Test
  public void repostingShowsEveryStoredNoteAndSkipsEmptySlots() {
    // Slot "1" holds id 0, which the repost treats as an empty slot. commit() writes
    // synchronously, before the service runs.
    prefs.edit().putInt("notifications_counter", 3).putInt("0", 11).putInt("1", 0).putInt("2", 33)
      .putString("text11", "eleven").putString("text33", "thirty-three").commit();
    // Calling onHandleWork directly runs the repost on the test thread, without the job scheduler.
    // Three slots with one empty give two notifications.
    Robolectric.buildService(CreateNotifications.class).create().get().onHandleWork(new Intent());

    assertEquals(2, shadowOf(manager).size());
    assertEquals("eleven", title(shadowOf(manager).getNotification(11)));
    Notification notification = shadowOf(manager).getNotification(33);
    assertEquals("thirty-three", title(notification));
    assertEquals("Edit", notification.actions[0].title.toString());
  }
}
