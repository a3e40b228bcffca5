/*
 * Paces automatic Bluetooth reconnects per device and throttles automatic adapter enabling, all in
 * static state guarded by sLock. A caller takes an id from registerOwner, then calls
 * requestConnect with a device key and an Operation. The attempt is scheduled on one background
 * thread after the device's remaining backoff, and startAttempt runs only if that operation is
 * still pending for that owner. reportConnectFailed grows the backoff and reportConnected clears
 * it, while an adapter STATE_ON broadcast wipes every backoff and wakes waiting attempts at once.
 */
package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class NutsBluetoothRecoveryController
{
	private static final String TAG = "NUTS-BTREC";
	private static final int LOG = 1;
	/**
	 * Indexed by failure count, capped at the last entry: one failure waits 5000 ms, two 15000,
	 * three 30000, and four or more 60000.
	 */
	private static final long[] CONNECT_BACKOFF_MS = new long[] { 0, 5000, 15000, 30000, 60000 };
	/**
	 * Minimum gap between automatic adapter enables; reportAdapterException also restarts this
	 * interval.
	 */
	private static final long AUTOMATIC_ENABLE_RETRY_MS = 30000;
	private static final Object sLock = new Object();
	/**
	 * One entry per device key, created on first use by getDeviceStateLocked and only touched
	 * under sLock.
	 */
	private static final HashMap<String, DeviceState> sDeviceStates = new HashMap<>();
	/**
	 * One daemon thread runs every scheduled attempt in turn, so attempts never overlap and the
	 * thread does not keep the process alive.
	 */
	private static final ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable r)
		{
			Thread thread = new Thread(r, "NutsBluetoothRecovery");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Starts at 1 so that a pendingOwnerId of 0 can mean no pending owner.
	 */
	private static int sNextOwnerId = 1;
	/**
	 * Elapsed-realtime moment from which an automatic enable is allowed again; 0 allows one at
	 * once.
	 */
	private static long sNextAutomaticEnableMs = 0;
	private static boolean sAdapterReceiverRegistered = false;
	/**
	 * On STATE_ON all device backoff is reset; on STATE_OFF the enable throttle is lifted so the
	 * next automatic enable is not held back.
	 */
	private static final BroadcastReceiver sAdapterStateReceiver= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
				return;	

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) == false)
				return;	

			// MIN_VALUE stands for a missing extra and matches neither branch below.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
			Log.i(TAG, "adapter state changed: " + state);
			if (state == BluetoothAdapter.STATE_ON)
				onAdapterOn();
			else if (state == BluetoothAdapter.STATE_OFF)
			{
				synchronized (sLock)
				{
					clearAutomaticEnableThrottle();
				}
			}
		}
	};

	/**
	 * A connect attempt the controller schedules; isCanceled is checked just before startAttempt,
	 * and onCanceled is called when the attempt is dropped or replaced.
	 */
	public interface Operation
	{
		public void startAttempt();
		public boolean isCanceled();
		public void onCanceled();
	}

	/**
	 * Copy of a pending attempt taken under the lock, so resetAllBackoff can reschedule it after
	 * releasing the lock.
	 */
	public static class PendingAttempt
	{
		String deviceKey;
		int ownerId;
		Operation operation;

		public PendingAttempt(String deviceKey, int ownerId, Operation operation)
		{
			this.deviceKey = deviceKey;
			this.ownerId = ownerId;
			this.operation = operation;
		}
	}

	/**
	 * Per-device backoff plus the single attempt waiting to run; a null pendingOperation means
	 * nothing is waiting.
	 */
	public static class DeviceState
	{
		int failureCount;
		long nextAttemptMs;
		Operation pendingOperation;
		int pendingOwnerId;
	}

	/**
	 * Returns the same monitor that guards all static state in this class.
	 */
	public static Object getLock()
	{
		return sLock;
	}

	// Allows at most one automatic adapter enable per retry interval.
	public static boolean canAttemptAutomaticEnable()
	{
		synchronized (sLock)
		{
			long now = SystemClock.elapsedRealtime();
			// Example: a call at 100000 ms passes and moves the window to 130000 ms; a call at
			// 120000 ms is refused and logs 10000 ms.
			if (now >= sNextAutomaticEnableMs)
			{
				sNextAutomaticEnableMs = now + AUTOMATIC_ENABLE_RETRY_MS;
				return true;
			}

			if (LOG != 0)
				Log.i(TAG, "automatic bluetooth enable throttled for " + (sNextAutomaticEnableMs - now) + "ms");
			return false;
		}
	}

	/**
	 * Drops the pending attempt only if ownerId still owns it, so a stale owner cannot cancel a
	 * newer request; onCanceled runs after the lock is released.
	 */
	public static void cancel(String deviceKey, int ownerId)
	{
		if (deviceKey == null)
			return;

		Operation operation = null;
		synchronized (sLock)
		{
			DeviceState state = sDeviceStates.get(deviceKey);
			if (state != null && state.pendingOwnerId == ownerId)
			{
				operation = state.pendingOperation;
				state.pendingOperation = null;
				state.pendingOwnerId = 0;
			}
		}
		if (operation != null)
			operation.onCanceled();
	}

	/**
	 * Does not lock; every caller in this class already holds sLock.
	 */
	public static void clearAutomaticEnableThrottle()
	{
		sNextAutomaticEnableMs = 0;
	}

	public static void onAdapterOn()
	{
		resetAllBackoff("adapter on");
	}

	private static void ensureAdapterReceiver()
	{
		synchronized (sLock)
		{
			// The flag is checked and set under the lock, but registration itself happens outside
			// it.
			if (sAdapterReceiverRegistered)
				return;
		}

		try
		{
			// Without an activity nothing is registered and the flag stays false, so the next
			// requestConnect tries again.
			if (NutsActivityContainer.getActivity() == null)
				return;

			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			NutsActivityContainer.registerReceiver(sAdapterStateReceiver, filter, false);
			synchronized (sLock)
			{
				sAdapterReceiverRegistered = true;
			}
		}
		catch (Throwable e)
		{
			Log.w(TAG, "failed to register bluetooth adapter receiver: " + e);
		}
	}

	/**
	 * Negative counts are treated as zero.
	 */
	private static long backoffDelay(int failureCount)
	{
		if (failureCount < 0)
			failureCount = 0;
		int index = Math.min(failureCount, CONNECT_BACKOFF_MS.length - 1);
		return CONNECT_BACKOFF_MS[index];
	}

	private static DeviceState getDeviceStateLocked(String deviceKey)
	{
		DeviceState state = sDeviceStates.get(deviceKey);
		if (state == null)
		{
			state = new DeviceState();
			sDeviceStates.put(deviceKey, state);
		}
		return state;
	}

	/**
	 * Hands out increasing ids that tell apart whose request is pending for a device.
	 */
	public static int registerOwner()
	{
		synchronized (sLock)
		{
			return sNextOwnerId++;
		}
	}

	/**
	 * Blocks automatic enables for a full retry interval from now, even if a window was already
	 * open.
	 */
	public static void reportAdapterException(String operation, Throwable e)
	{
		synchronized (sLock)
		{
			sNextAutomaticEnableMs = SystemClock.elapsedRealtime() + AUTOMATIC_ENABLE_RETRY_MS;
		}
		Log.w(TAG, operation + " bluetooth adapter exception: " + e);
	}

	/**
	 * Counts the failure, sets the earliest next attempt and clears any pending attempt, so its
	 * scheduled task finds nothing and returns. Example: a third failure at 100000 ms gives
	 * nextAttemptMs 130000.
	 */
	public static void reportConnectFailed(String deviceKey, String reason)
	{
		long delay;
		synchronized (sLock)
		{
			DeviceState state = getDeviceStateLocked(deviceKey);
			state.failureCount++;
			delay = NutsBluetoothRecoveryController.backoffDelay(state.failureCount);
			state.nextAttemptMs = SystemClock.elapsedRealtime() + delay;
			state.pendingOperation = null;
			state.pendingOwnerId = 0;
		}
		Log.w(TAG, "bluetooth connect failed for " + deviceKey + ", next attempt in " + delay + "ms: " + reason);
	}

	/**
	 * Clears backoff entirely, so the next requestConnect for this device runs without delay.
	 */
	public static void reportConnected(String deviceKey)
	{
		synchronized (sLock)
		{
			DeviceState state = getDeviceStateLocked(deviceKey);
			state.failureCount = 0;
			state.nextAttemptMs = 0;
			state.pendingOperation = null;
			state.pendingOwnerId = 0;
		}
		Log.i(TAG, "bluetooth connected: " + deviceKey);
	}

	/**
	 * Only logs; backoff and pending state are left as they are.
	 */
	public static void reportDisconnected(String deviceKey, String reason)
	{
		Log.i(TAG, "bluetooth disconnected: " + deviceKey + ", " + reason);
	}

	/**
	 * Makes operation the device's pending attempt and schedules it after the remaining backoff.
	 * Example: nextAttemptMs 115000 and now 110000 give a 5000 ms delay; once that time has passed
	 * the delay is 0.
	 */
	public static void requestConnect(String deviceKey, int ownerId, Operation operation)
	{
		ensureAdapterReceiver();

		long delay;
		synchronized (sLock)
		{
			DeviceState state = getDeviceStateLocked(deviceKey);
			// A different earlier operation is told it was canceled while sLock is still held;
			// passing the same operation again keeps it without a cancel call.
			if (state.pendingOperation != null && state.pendingOperation != operation)
				state.pendingOperation.onCanceled();

			long now = SystemClock.elapsedRealtime();
			delay = Math.max(0, state.nextAttemptMs - now);
			state.pendingOwnerId = ownerId;
			state.pendingOperation = operation;
		}

		if (delay > 0)
			Log.i(TAG, "delaying bluetooth connect " + delay + "ms for " + deviceKey);
		else
			Log.i(TAG, "scheduling bluetooth connect now for " + deviceKey);

		// Earlier scheduled tasks for this device still run, but fail the owner and identity check
		// in startPendingAttempt.
		sExecutor.schedule(() -> startPendingAttempt(deviceKey, ownerId, operation), delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Zeroes every device's backoff and the enable throttle, then schedules each pending attempt
	 * to run now; their original delayed tasks later find the slot empty and return.
	 */
	private static void resetAllBackoff(String reason)
	{
		ArrayList<PendingAttempt> pending = new ArrayList<>();
		synchronized (sLock)
		{
			for (Map.Entry<String, DeviceState> entry : sDeviceStates.entrySet())
			{
				DeviceState state = entry.getValue();
				state.failureCount = 0;
				state.nextAttemptMs = 0;
				if (state.pendingOperation != null)
					pending.add(new PendingAttempt(entry.getKey(), state.pendingOwnerId, state.pendingOperation));
			}
			clearAutomaticEnableThrottle();
		}

		Log.i(TAG, "bluetooth recovery backoff reset: " + reason);
		for (int i = 0; i < pending.size(); i++)
		{
			PendingAttempt item = pending.get(i);
			Log.i(TAG, "waking pending bluetooth connect for " + item.deviceKey + ": " + reason);
			sExecutor.schedule(() -> startPendingAttempt(item.deviceKey, item.ownerId, item.operation), 0, TimeUnit.MILLISECONDS);
		}
	}

	private static void startPendingAttempt(String deviceKey, int ownerId, Operation operation)
	{
		synchronized (sLock)
		{
			DeviceState state = sDeviceStates.get(deviceKey);
			// Runs only if this exact operation is still pending for this owner; clearing it
			// before starting means a reset wake-up and the original delayed task cannot both
			// start it.
			if (state == null || state.pendingOwnerId != ownerId || state.pendingOperation != operation)
				return;
			state.pendingOperation = null;
			state.pendingOwnerId = 0;
		}

		// A canceled operation gets onCanceled instead of startAttempt.
		if (operation.isCanceled())
		{
			operation.onCanceled();
			return;
		}

		Log.i(TAG, "starting bluetooth connect attempt for " + deviceKey);
		operation.startAttempt();
	}

}
