/*
 * Runs a started, unbound foreground service whose only work is to post a notification so that
 * screen capture can continue in the foreground. Each start request registers the notification
 * channel on Android O and later, then builds a notification titled RealDash with the text Screen
 * Capture whose tap opens NutsAndroidActivity. It passes that notification to startForeground
 * under id 1. The builder is filled field by field from a blank Notification and from empty
 * action, person and car-action lists, so most setters receive zero, null or false. Destroying the
 * service removes the notification and leaves the foreground state.
 */
package com.calvivel.nuts.androidframe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.NotificationExtrasHelper;
import unnamed.NotificationBuilderHelper;
import unnamed.ArraySetConstants;
import unnamed.NotificationApi29Helper;
import unnamed.NotificationChannelHelper;
import unnamed.ArraySetCompat;

/// <summary>
///
/// Handles Screen capture presentation. this is required to run a Foreground screen capture.
///
/// </summary>

public class RealDashScreenCaptureService extends Service
{
    /**
     * Channels exist only from Android O (API 26) onward, and on those versions a notification
     * used for startForeground needs a registered channel, so this runs before the notification is
     * built. Registering a channel that already exists does not fail, so every start request can
     * call it.
     */
    private void createNotificationChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = NotificationChannelHelper.createChannel();
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * stopForeground(true) also removes the notification posted in onStartCommand, so it does not
     * linger after the service ends.
     */
    @Override
    public void onDestroy() {
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request reuses this id, so a repeated start replaces the single notification
        // instead of adding a second one.
        int notifyID = 1;

        createNotificationChannel();

        Intent activityIntent = new Intent(this, NutsAndroidActivity.class);
        // FLAG_IMMUTABLE keeps receivers from altering the wrapped intent, and Android 12 and
        // later reject a PendingIntent that declares neither mutable nor immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        ArrayList<Object> actionList = new ArrayList<>();
        ArrayList<Object> personList = new ArrayList<>();
        ArrayList<Object> carActionList = new ArrayList<>();

        // The blank Notification only supplies default values: apart from when and
        // audioStreamType, its icon, flags, sound, vibrate and light fields are still zero or null
        // when they are copied into the builder below.
        Notification notification = new Notification();
        notification.when=System.currentTimeMillis();
        notification.audioStreamType=Notification.STREAM_DEFAULT;

        ArrayList<String> people = new ArrayList<>();

        CharSequence title = "RealDash";
        // The length caps only cut text longer than 5120 characters, and both literals are far
        // shorter, so they pass through unchanged.
        if (title.length() > 5120) {
            title = title.subSequence(0, 5120);
        }
        CharSequence msg = "Screen Capture";
        if (msg.length() > 5120) {
            msg = msg.subSequence(0, 5120);
        }

        Bundle legacyExtras=new Bundle();

        Notification.Builder builder;
        // On O and later the builder comes from NotificationBuilderHelper, while older versions
        // use the plain constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder=NotificationBuilderHelper.createBuilder(this);
        } else {
            builder=new Notification.Builder(this);
        }

        // Because notification.flags is 0, each flag test yields false, so these calls do not mark
        // the notification ongoing, only-alert-once, auto-cancel or high priority.
        builder
                .setWhen(notification.when)
                .setSmallIcon(notification.icon,
                        notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB,
                        notification.ledOnMS,
                        notification.ledOffMS)
                .setOngoing((notification.flags&Notification.FLAG_ONGOING_EVENT)!=0)
                .setOnlyAlertOnce((notification.flags&Notification.FLAG_ONLY_ALERT_ONCE)!=0)
                .setAutoCancel((notification.flags&Notification.FLAG_AUTO_CANCEL)!=0)
                .setDefaults(notification.defaults)
                .setContentTitle(title)
                .setContentText(msg)
                .setContentInfo(null)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null,
                        (notification.flags&Notification.FLAG_HIGH_PRIORITY)!=0)
                .setNumber(0)
                .setProgress(0, 0, false)
        ;

        builder.setLargeIcon((Icon) null);
        builder
                .setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_DEFAULT)
        ;

        // The action list is never filled, so no action is added
        Iterator<Object> actionIterator = actionList.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            throw new ClassCastException();
        }

        builder
                .setShowWhen(true);

        builder
                .setLocalOnly(false)
                .setGroup(null)
                .setSortKey(null)
                .setGroupSummary(false)
                .setCategory(null)
                .setColor(Notification.COLOR_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(null)
        ;
        builder.setSound(notification.sound, notification.audioAttributes);

        // Below Android P the person list is merged with people through an ArraySetCompat. Both
        // lists are empty, so newSize is 0, the set keeps its empty arrays and people stays empty,
        // and no addPerson call follows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ArrayList<String> personNames = new ArrayList<>(personList.size());
            Iterator<Object> personIterator = personList.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
            int newSize = people.size() + personNames.size();
            ArraySetCompat merged = new ArraySetCompat();
            merged.hashes = ArraySetConstants.EMPTY_INTS;
            merged.array = ArraySetConstants.EMPTY_OBJECTS;
            if (newSize > 0) {
                merged.hashes = new int[newSize];
                merged.array = new Object[newSize];
            }
            merged.addAll(personNames);
            merged.addAll(people);
            people = new ArrayList<>(merged);
        }

        if (people.isEmpty() == false) {
            for (String person : people) {
                builder
                        .addPerson(person);
            }
        }

        Bundle extras;
        // carActionList is empty, so extras stays null and legacyExtras stays an empty Bundle.
        if(carActionList.size()>0) {
            extras = new Bundle();
            Bundle carExtender = extras.getBundle("android.car.EXTENSIONS");
            if (carExtender == null) {
                carExtender = new Bundle();
            }
            Bundle carExtenderCopy = new Bundle(carExtender);
            Bundle invisibleActions = new Bundle();
            if (carActionList.size() > 0) {
                if (carActionList.get(0) == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
            carExtender.putBundle("invisible_actions", invisibleActions);
            carExtenderCopy.putBundle("invisible_actions", invisibleActions);
            extras.putBundle("android.car.EXTENSIONS", carExtender);
            legacyExtras.putBundle("android.car.EXTENSIONS", carExtenderCopy);
        } else {
            extras = null;
        }

        // On N and later the null extras go to setExtras here, and legacyExtras is attached only
        // on the pre-N path further down.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            builder.setExtras(extras);
            NotificationExtrasHelper.setRemoteInputHistory(builder);
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {

            NotificationBuilderHelper.setBadgeIconType(builder);
            NotificationBuilderHelper.setSettingsText(builder);
            NotificationBuilderHelper.setShortcutId(builder);
            NotificationBuilderHelper.setTimeoutAfter(builder);
            NotificationBuilderHelper.setGroupAlertBehavior(builder);
            // The literal passed to isEmpty is non-empty, so on O and later this branch always
            // runs and clears sound, default alerts, lights and vibration from the notification.
            if(! TextUtils.isEmpty("ScreenRecorder"))
            {
                builder
                        .setSound(null)
                        .setDefaults(0)
                        .setLights(0,0,0)
                        .setVibrate(null);

            }
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            Iterator<Object> personIterator = personList.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
        }
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            NotificationApi29Helper.setAllowSystemGeneratedContextualActions(builder);
            NotificationApi29Helper.setBubbleMetadata(builder);
        }

        Notification notification_to_display;

        // The O and N branches build the same way, and only versions below N receive legacyExtras
        // before build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification_to_display=builder.build();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification_to_display=builder.build();
        }
        else {
            builder.setExtras(legacyExtras);
            notification_to_display=builder.build();
        }

        startForeground(notifyID, notification_to_display);
        // The restart mode returned is whatever Service's default implementation gives.
        return super.onStartCommand(intent, flags, startId);
    }
}
