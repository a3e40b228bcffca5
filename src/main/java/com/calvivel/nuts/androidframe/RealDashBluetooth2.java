/*
 * Bridges a native serial object to a Bluetooth device, reached either through a classic RFCOMM
 * socket or through a RealDashBLE link. connect stores the device and native handles, bumps a
 * generation counter and hands an operation to NutsBluetoothRecoveryController, which calls back
 * into startConnectAttempt. startConnectAttempt resolves the device and picks the transport: a
 * reader thread over a socket, or a BLE connection whose events arrive through the Listener
 * methods. Outcomes flow back through completeOpen and notifyIoError, which drop any report whose
 * generation is stale or whose native pointer has been cleared. close zeroes that pointer and
 * bumps the generation first, so callbacks still in flight fall silent, and then tears down both
 * transports.
 */
package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import unnamed.StatusText;

//----------------------------------------------------------
//
// RealDashBluetooth2
//
// Macro:
//    Transfer bytes between real serial object on the
//    native layer and Bluetooth device (via RFCOMM socket
//    or BLE)
//
//----------------------------------------------------------
class RealDashBluetooth2
  implements RealDashBLE.Listener
{
  /**
   * Resolved by startConnectAttempt, used by both connect paths, and cleared at the end of close.
   */
  private BluetoothDevice  mDevice = null;
  private volatile String  mDeviceName;
  private volatile String  mDeviceAddress;
  /**
   * When true, the classic socket path is taken even if the device does not advertise the SPP
   * UUID.
   */
  private volatile boolean mDisableBLE;
  /**
   * The streams and socket are published by the reader thread and by connectSocket, and read by
   * write and close on other threads, hence volatile.
   */
  private volatile OutputStream mOutputStream = null;
  private volatile InputStream  mInputStream  = null;
  private volatile BluetoothSocket mSocket = null;
  /**
   * Set true by completeOpen on success; set false on a failed open, on an IO error and in close.
   */
  private volatile boolean   mConnected;
  /**
   * Handle of the native serial object, where zero means closed; isAttemptCanceled treats zero as
   * canceled, so clearing it silences every pending report.
   */
  private volatile long      mNativeSerialPtr = 0;
  /**
   * Receive session that onSerialRead queues BLE data into; closeBleResources zeroes it before
   * releasing it.
   */
  private volatile long      mBleReceiveSession = 0;
  /**
   * Bumped by each connect and each close, and captured by each attempt; e.g. connect makes it 1,
   * close makes it 2, and a late completeOpen(1, ...) then returns early.
   */
  private volatile int       mConnectGeneration = 0;
  /**
   * Key of the latest connect, used by close and by the BLE callbacks, which carry no key of their
   * own.
   */
  private volatile String    mRecoveryKey = "";
  /**
   * Registered once per instance; passed to requestConnect and cancel so the controller can tell
   * this owner's requests apart.
   */
  private final int          mRecoveryOwnerId = NutsBluetoothRecoveryController.registerOwner();

  /**
   * Reader thread of the classic path; close and a new classic attempt both interrupt it.
   */
  private Thread             mThread = null;

  /**
   * Compile-time switch; every log call in the class is gated on it being 1.
   */
  private static final int LOG = 1;

  //--------------------------------------------------------------------------------------------

  // Standard Serial Port Profile (SPP) service UUID
  private static final UUID mSerialServiceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Non-null while a BLE transport exists; write prefers it over the classic output stream.
   */
  private RealDashBLE         mBLESocket = null;

  //----------------------------------------------------------
  //
  // Constructor
  //
  //----------------------------------------------------------
  public RealDashBluetooth2()
  {
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: Constructor");
  }

  private void closeBleResources()
  {
    // The session is read and zeroed before it is closed, so onSerialRead calls made after this
    // point see zero and stop queuing.
    long bleReceiveSession = mBleReceiveSession;
    mBleReceiveSession = 0;
    if(bleReceiveSession != 0)
    {
      RealDashSerialCommon.nutsCloseBleReceive(bleReceiveSession);
    }

    // A failing BLE disconnect is logged and swallowed so the caller's teardown continues.
    try
    {
      if(mBLESocket != null)
      {
        if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: close, calling BLE disconnect");
        mBLESocket.disconnect();
        mBLESocket = null;
      }
    }
    catch(Exception ee)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: close, Exception while closing the BLE: " + ee);
    }
  }

  /**
   * Releases the output stream, then the input stream, then the socket, each copied to a local
   * first; this runs from close, from a new classic attempt and from the reader thread of the
   * current attempt, and a later call finds the fields already null and skips them.
   */
  private void closeClassicResources()
  {
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: closing output stream");
    OutputStream outputStream = mOutputStream;
    if(outputStream != null)
    {
      // Flush and close failures are ignored so that the input stream and socket are still
      // released.
      try
      {
        outputStream.flush();
      }
      catch(IOException ignored)
      {
      }

      try
      {
        outputStream.close();
      }
      catch(IOException ignored)
      {
      }

      mOutputStream = null;

      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: output stream close complete");
    }

    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: closing input stream");
    InputStream inputStream = mInputStream;
    if(inputStream != null)
    {
      try
      {
        inputStream.close();
      }
      catch(Exception ignored)
      {
      }
      mInputStream = null;
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: input stream close complete");
    }

    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: closing socket");
    BluetoothSocket socket = mSocket;
    if(socket != null)
    {
      closeSocket(socket);
      mSocket = null;
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: socket close complete");
    }
  }

  /**
   * Null-tolerant and exception-swallowing; used to discard sockets from failed or canceled
   * attempts.
   */
  private void closeSocket(BluetoothSocket socket)
  {
    if(socket != null)
    {
      try
      {
        socket.close();
      }
      catch(Exception ignored)
      {
      }
    }
  }

  //----------------------------------------------------------
  //
  // close
  //
  //----------------------------------------------------------
  public void close()
  {
    // Does work only while a native pointer is set; a second close just logs.
    if(mNativeSerialPtr != 0)
    {
      long nativeSerialPtr = mNativeSerialPtr;
      // The pointer and generation change before any teardown, so the reader thread and BLE
      // callbacks see their attempt as canceled while resources are closing.
      mNativeSerialPtr = 0;
      mConnected = false;
      nextConnectGeneration();
      // Drops any pending recovery attempt for this owner before reporting the disconnect.
      NutsBluetoothRecoveryController.cancel(mRecoveryKey, mRecoveryOwnerId);
      NutsBluetoothRecoveryController.reportDisconnected(mRecoveryKey, "closed by app");

      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: close, entering. deviceName: " + mDeviceName);

      closeBleResources();

      Thread thread = mThread;
      mThread = null;
      if(thread != null)
      {
        // An interrupt alone does not end a blocked stream read; closing the classic resources
        // next makes that read fail and ends the loop.
        thread.interrupt();
      }

      closeClassicResources();

      if(thread != null)
      {
        try
        {
          // Waits at most 500 ms, so the reader thread may still be finishing when close returns.
          thread.join(500);
        }
        catch(InterruptedException ignored)
        {
        }
      }

      mDevice = null;

      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: close, leaving. deviceName: " + mDeviceName + ", ptr: " + nativeSerialPtr);
    }
    else
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: close, native serial pointer is 0");
    }
  }

  //----------------------------------------------------------
  //
  // findBluetoothDevice
  //
  //----------------------------------------------------------
  public static BluetoothDevice findBluetoothDevice(String deviceName, String address)
  {
    // Searches only bonded devices, by exact address first and then by exact name, taking the
    // first match; returns null if the adapter is missing or disabled, nothing is bonded, nothing
    // matches, or reading the set throws.
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, entering. deviceName: " + deviceName);

    BluetoothDevice foundDevice = null;

    BluetoothAdapter bluetoothAdapter = NutsBluetooth.getDefaultAdapterSafe("BT2 findBluetoothDevice");
    if(bluetoothAdapter == null)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, no default bluetooth adapter available. deviceName: " + deviceName);
      return null;
    }
    if(!NutsBluetooth.isAdapterEnabledSafe(bluetoothAdapter, "BT2 findBluetoothDevice"))
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, bluetooth adapter is not enabled: " + deviceName);
      return null;
    }

    try
    {
      Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
      if(pairedDevices == null || pairedDevices.isEmpty())
      {
        pairedDevices = null;
      }
      if(pairedDevices != null)
      {
        // Look for the stored MAC address first.
        if(address != null && address.length() > 5)
        {
          for(BluetoothDevice device : pairedDevices)
          {
            if(device != null && device.getAddress() != null && device.getAddress().equals(address))
            {
              foundDevice = device;
              if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, found device per address. deviceName: " + deviceName);
              break;
            }
          }
        }

        // Fall back to the lookup by name.
        if(foundDevice == null && deviceName != null)
        {
          for(BluetoothDevice device : pairedDevices)
          {
            if(device != null && device.getName() != null && device.getName().equals(deviceName))
            {
              foundDevice = device;
              if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, found device per name. deviceName: " + deviceName);
              break;
            }
          }
        }
      }
    }
    catch(Exception ee)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, exception while reading bonded devices: " + ee);
    }

    if(foundDevice == null)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, paired device " + deviceName + " not found");
    }

    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, done. deviceName: " + deviceName);
    return foundDevice;
  }

  //----------------------------------------------------------
  //
  // write
  //
  //----------------------------------------------------------
  public synchronized boolean write(byte[] buffer)
  {
    // Synchronized so concurrent writers cannot interleave buffers. Uses BLE when a BLE link
    // exists and the pointer is set, else the classic stream; returns false when neither is
    // available.
    boolean result = false;
    try
    {
      if(mBLESocket != null && mNativeSerialPtr != 0 )
      {
        mBLESocket.write(buffer);
        result = true;
      }
      else
      if(mNativeSerialPtr != 0 && mOutputStream != null)
      {
        mOutputStream.write(buffer);
        result = true;
      }
      else
      {
        if(mOutputStream == null)
        {
          if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: write: mOutputStream is null");
        }
        if(mNativeSerialPtr == 0)
        {
          if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: write: nativeSerialPtr is 0");
        }
      }
    }
    catch(Exception ee)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: RealDashBluetooth: Exception in write: " + ee);
      // A write failure is reported against the current generation, so it surfaces as an IO error
      // of the live connection.
      notifyIoError(mConnectGeneration, mRecoveryKey, ee);
    }
    return result;
  }

  //----------------------------------------------------------
  //
  // startBleConnectAttempt
  //
  //----------------------------------------------------------
  private void startBleConnectAttempt(final int connectGeneration, final String recoveryKey)
  {
    // The BLE link needs an application context taken from the current activity; with no activity
    // the attempt fails at once with result 0.
    Context dashActivity = NutsActivityContainer.getActivity();
    if(dashActivity == null)
    {
      completeOpen(connectGeneration, recoveryKey, 0, new IOException("no current activity"));
      return;
    }

    try
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, device: " + mDeviceName + " is detected as BLE device");
      // Any earlier BLE link is disconnected before it is replaced. The outcome arrives later
      // through onSerialConnect or onSerialConnectError.
      if(mBLESocket != null)
      {
        mBLESocket.disconnect();
      }
      mBLESocket = new RealDashBLE(dashActivity.getApplicationContext(), mDevice);
      mBLESocket.connect(this);
    }
    catch(Exception e)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, device: " + mDeviceName + ". Exception in BLE connect. " + e.getMessage());
      // Only exceptions thrown synchronously by construction or connect are reported here.
      completeOpen(connectGeneration, recoveryKey, 0, e);
    }
  }

  //----------------------------------------------------------
  //
  // startClassicConnectAttempt
  //
  //----------------------------------------------------------
  private void startClassicConnectAttempt(final int connectGeneration, final String recoveryKey)
  {
    // The previous reader thread is interrupted but not joined; its own generation checks stop it
    // from reporting. Its socket and streams are closed here, as the interrupt alone does not end
    // a blocked read.
    if(mThread != null)
    {
      mThread.interrupt();
      closeClassicResources();
    }

    mThread = new Thread()
    {
      public void run()
      {
        boolean connected = false;
        Exception exception = null;
        BluetoothSocket socket = null;

        try
        {
          BluetoothAdapter adapter = NutsBluetooth.getDefaultAdapterSafe("BT2 classic connect");
          if(adapter != null)
          {
            try
            {
              // An ongoing discovery slows RFCOMM connection setup, so it is stopped first;
              // failure here is not fatal.
              adapter.cancelDiscovery();
            }
            catch(Exception ee)
            {
              if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: cancelDiscovery failed: " + ee);
            }
          }

          socket = connectSocket(mDevice);

          // If close or a newer connect ran during the blocking connect, the socket is discarded
          // and nothing is reported.
          if(isAttemptCanceled(connectGeneration))
          {
            closeSocket(socket);
            return;
          }

          if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: calling socket.getInputStream");
          // connectSocket already set mSocket; it is assigned again together with the streams so
          // write and close see a consistent set.
          mSocket = socket;
          mInputStream = socket.getInputStream();
          mOutputStream = socket.getOutputStream();
          connected = true;

          completeOpen(connectGeneration, recoveryKey, 1, null);
        }
        catch(Exception e)
        {
          if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: exception on connect: " + e + ". deviceName: " + mDeviceName);
          // Any failure up to here, including all three socket strategies failing, is reported as
          // result 0.
          completeOpen(connectGeneration, recoveryKey, 0, e);
        }

        // On failure, anything partly published is released, and the thread ends without entering
        // the read loop. A superseded attempt closes only its own socket, as the shared fields then
        // belong to the newer one.
        if(!connected || mInputStream == null)
        {
          if(isAttemptCanceled(connectGeneration))
          {
            closeSocket(socket);
          }
          else
          {
            closeClassicResources();
          }
          return;
        }

        // One 2048-byte buffer is reused for every read, and only the first bytesRead bytes are
        // passed on.
        byte[] buffer = new byte[2048];
        // The loop ends on interrupt, on a generation change, on a zeroed pointer, or on the first
        // read error.
        while(!isInterrupted() && !isAttemptCanceled(connectGeneration))
        {
          try
          {
            int bytesRead = mInputStream.read(buffer);
            if(bytesRead == -1)
            {
              // End of stream is turned into an exception so a remote close takes the same error
              // path as an IO failure.
              throw new EOFException("Remote closed");
            }
            // Checked again after the blocking read so data that arrives after close or a
            // reconnect is not delivered.
            if(bytesRead > 0 && !isAttemptCanceled(connectGeneration))
            {
              RealDashSerialCommon.nutsSerialDataImmediate(buffer, bytesRead, mNativeSerialPtr);
            }
          }
          catch(IOException ee)
          {
            exception = ee;
            if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: inputStream EOF/IO: " + ee);
            break;
          }
          catch(Exception ee)
          {
            exception = ee;
            if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: exception on inputStream.read: " + ee);
            break;
          }
        }

        // As above, a superseded attempt leaves the newer connection's socket and streams open.
        if(isAttemptCanceled(connectGeneration))
        {
          closeSocket(socket);
        }
        else
        {
          closeClassicResources();
        }

        // An IO error is reported only if a connection had been made, a read error ended the loop,
        // and the attempt is still current; a canceled attempt ends silently.
        if(connected && exception != null && !isAttemptCanceled(connectGeneration))
        {
          notifyIoError(connectGeneration, recoveryKey, exception);
        }
      }
    };

    mThread.start();
  }

  /**
   * Tries a secure SPP socket, then an insecure one, then a reflective socket on RFCOMM channel 1,
   * returning the first that connects.
   */
  private BluetoothSocket connectSocket(BluetoothDevice device) throws IOException
  {
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connectSocket: Connecting...");

    IOException insecureException = null;

    BluetoothSocket socket = null;
    try
    {
      socket = device.createRfcommSocketToServiceRecord(mSerialServiceUuid);
      // mSocket is set before each blocking connect so closeClassicResources can close the socket
      // while connect is still waiting.
      mSocket = socket;
      socket.connect();
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: createRfcommSocketToServiceRecord connected");
      return socket;
    }
    catch(IOException ee)
    {
      closeSocket(socket);
      // mSocket is cleared only if it still refers to this socket, so a socket published since
      // then is left alone.
      if(mSocket == socket)
      {
        mSocket = null;
      }
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: secure connect failed: " + ee);
    }

    socket = null;
    try
    {
      socket = device.createInsecureRfcommSocketToServiceRecord(mSerialServiceUuid);
      mSocket = socket;
      socket.connect();
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: createInsecureRfcommSocketToServiceRecord connected");
      return socket;
    }
    catch(IOException ee)
    {
      insecureException = ee;
      closeSocket(socket);
      if(mSocket == socket)
      {
        mSocket = null;
      }
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: insecure connect failed: " + ee);
    }

    socket = null;
    try
    {
      // Looks up the hidden createRfcommSocket(int) method and calls it with channel 1; any
      // failure here, including reflection errors, is caught.
      Method method = device.getClass().getMethod("createRfcommSocket", new Class[] { Integer.TYPE });
      socket = (BluetoothSocket)method.invoke(device, 1);
      mSocket = socket;
      socket.connect();
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: reflection createRfcommSocket connected");
      return socket;
    }
    catch(Exception ee)
    {
      closeSocket(socket);
      if(mSocket == socket)
      {
        mSocket = null;
      }
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: reflection connect failed: " + ee);
    }

    // When all three strategies fail, the caller sees the insecure attempt's exception; the
    // reflective failure is only logged.
    throw insecureException;
  }

  /**
   * Builds the controller key: the upper-cased address if present (so "aa:bb" and "AA:BB" share a
   * key), else the name as given, else "unknown", which any device lacking both shares.
   */
  private String makeRecoveryKey(String name, String address)
  {
    if(address != null && !address.isEmpty())
    {
      return address.toUpperCase();
    }
    if(name != null && !name.isEmpty())
    {
      return name;
    }
    return "unknown";
  }

  /**
   * Synchronized because ++ on a volatile field is not atomic, and connect and close can bump it
   * from different threads.
   */
  private synchronized int nextConnectGeneration()
  {
    mConnectGeneration++;
    return mConnectGeneration;
  }

  private boolean isAttemptCanceled(int connectGeneration)
  {
    // An attempt counts as canceled once a newer generation exists or close has zeroed the
    // pointer.
    return connectGeneration != mConnectGeneration || mNativeSerialPtr == 0;
  }

  private void completeOpen(int connectGeneration, String recoveryKey, int result, Exception exception)
  {
    // The pointer is read once so that the staleness check and the native call use the same value.
    long serialPtr = mNativeSerialPtr;
    if(connectGeneration != mConnectGeneration || serialPtr == 0)
    {
      return;
    }

    // Result 1 means open; the failure codes seen here are 0, 2 and 3. Whatever code is given is
    // passed to the native side unchanged.
    if(result == 1)
    {
      mConnected = true;
      NutsBluetoothRecoveryController.reportConnected(recoveryKey);
    }
    else
    {
      mConnected = false;
      String error = exception != null ? exception.toString() : StatusText.describe(result, "connect status ");
      NutsBluetoothRecoveryController.reportConnectFailed(recoveryKey, error);
    }

    RealDashSerialCommon.nutsSerialOpenImmediate(serialPtr, result);
  }

  private void notifyIoError(int connectGeneration, String recoveryKey, Exception exception)
  {
    // Same staleness guard as completeOpen. A live IO error is reported to the controller as a
    // failed connection and forwarded as text to the native object.
    long serialPtr = mNativeSerialPtr;
    if(connectGeneration != mConnectGeneration || serialPtr == 0)
    {
      return;
    }

    mConnected = false;
    String error = exception != null ? exception.toString() : "bluetooth io error";
    NutsBluetoothRecoveryController.reportConnectFailed(recoveryKey, error);
    RealDashSerialCommon.nutsSerialError(serialPtr, error);
  }

  //----------------------------------------------------------
  //
  // startConnectAttempt
  //
  //----------------------------------------------------------
  private void startConnectAttempt(final int connectGeneration, final String recoveryKey)
  {
    // Runs when the recovery controller starts an attempt; it stops early if the attempt was
    // canceled while queued.
    if(isAttemptCanceled(connectGeneration))
    {
      return;
    }

    BluetoothAdapter bluetoothAdapter = NutsBluetooth.getDefaultAdapterSafe("BT2 connect");
    if(bluetoothAdapter == null)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, no default bluetooth available.");
      // A missing or disabled adapter reports result 2.
      completeOpen(connectGeneration, recoveryKey, 2, new IOException("no default bluetooth adapter"));
      return;
    }
    if(!NutsBluetooth.isAdapterEnabledSafe(bluetoothAdapter, "BT2 connect"))
    {
      if(LOG== 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, bluetooth is not enabled");
      completeOpen(connectGeneration, recoveryKey, 2, new IOException("bluetooth adapter is not enabled"));
      return;
    }

    // Prefer the stored Bluetooth MAC address when it is available.
    try
    {
      // A stored address resolves the device directly, without requiring it to be bonded; an
      // invalid address throws and yields result 3. Without an address, only the bonded name
      // search can match, because findBluetoothDevice ignores short addresses.
      if(mDeviceAddress != null && !mDeviceAddress.isEmpty())
      {
        mDevice = bluetoothAdapter.getRemoteDevice(mDeviceAddress);
      }
      else
      {
        mDevice = findBluetoothDevice(mDeviceName, mDeviceAddress);
      }
    }
    catch(Exception ee)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, failed to resolve bluetooth device: " + ee);
      completeOpen(connectGeneration, recoveryKey, 3, ee);
      return;
    }

    if(mDevice == null)
    {
      completeOpen(connectGeneration, recoveryKey, 3, new IOException("bluetooth device not found"));
      return;
    }

    // Check if the device advertises the SerialService UUID
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, checking for device UUIDs");
    boolean uuidFound = false;
    try
    {
      // getUuids may return null, for example when nothing is cached for the device; that leaves
      // uuidFound false.
      ParcelUuid[] uuids = mDevice.getUuids();
      if( uuids != null )
      {
        final String uuidStr = mSerialServiceUuid.toString();
        for(ParcelUuid uuid : uuids)
        {
          String adapterUuid = uuid.toString();
          if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: UUID for adapter: " + mDevice.getName() + ", " + uuid);
          // The comparison ignores case and keeps scanning after a match, so duplicates only
          // repeat the log line.
          if(uuidStr.compareToIgnoreCase(adapterUuid) == 0 )
          {
            if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: SerialService UUID found");
            uuidFound = true;
          }
        }
      }
    }
    catch(Exception ee)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, exception while reading device UUIDs: " + ee);
    }
    if(uuidFound == false)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: SerialService UUID not found");
    }

    if(mDisableBLE)
    {
      if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: BLE is disabled by the user");
    }

    // Classic is used if BLE is disabled or SPP is advertised; otherwise BLE is tried, e.g. a
    // device with no cached UUIDs and BLE enabled goes through RealDashBLE.
    if(mDisableBLE || uuidFound)
    {
      startClassicConnectAttempt(connectGeneration, recoveryKey);
    }
    else
    {
      // If the classic UUID was not found, we assume it is a BLE device.
      startBleConnectAttempt(connectGeneration, recoveryKey);
    }
  }

  //----------------------------------------------------------
  //
  // connect
  //
  //----------------------------------------------------------
  public int connect(String deviceName, String deviceAddress, boolean disableBLE, long nativeSerialPtr, long bleReceiveSession)
  {
    // Returns 4 without waiting; the real outcome reaches the native side later through
    // nutsSerialOpenImmediate or nutsSerialError.
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: connect, deviceName: " + deviceName + ", disableBLE: " + disableBLE + ", serialPtr: " + nativeSerialPtr);

    mNativeSerialPtr = nativeSerialPtr;
    mBleReceiveSession = bleReceiveSession;
    mDeviceName = deviceName;
    mDeviceAddress = deviceAddress;
    mDisableBLE = disableBLE;
    mConnected = false;

    // Taking a new generation makes any attempt still running from an earlier connect stale.
    final int connectGeneration = nextConnectGeneration();
    final String recoveryKey = makeRecoveryKey(deviceName, deviceAddress);
    mRecoveryKey = recoveryKey;

    NutsBluetoothRecoveryController.requestConnect(
      recoveryKey,
      mRecoveryOwnerId,
      new NutsBluetoothRecoveryController.Operation()
      {
        // Lets the controller drop a queued attempt once close or a newer connect has superseded
        // it.
        @Override
        public boolean isCanceled()
        {
          return isAttemptCanceled(connectGeneration);
        }

        @Override
        public void startAttempt()
        {
          startConnectAttempt(connectGeneration, recoveryKey);
        }

        @Override
        public void onCanceled()
        {
          if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: recovery connect attempt canceled. deviceName: " + mDeviceName);
        }
      }
    );

    return 4;
  }

  //----------------------------------------------------------
  //
  // onSerialConnect (BLE class)
  //
  //----------------------------------------------------------
  @Override
  public void onSerialConnect()
  {
    // Uses the current generation and key, since the listener carries no attempt identity;
    // completeOpen still ignores it once close has zeroed the pointer.
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialConnect");
    completeOpen(mConnectGeneration, mRecoveryKey, 1, null);
  }

  //----------------------------------------------------------
  //
  // onSerialRead
  //
  //----------------------------------------------------------
  @Override
  public void onSerialRead(byte[] buffer)
  {
    // BLE data is queued to the native layer
    long bleReceiveSession = mBleReceiveSession;
    // The session is copied to a local so the check and the queue call use the same handle; null
    // and empty buffers are dropped.
    if(bleReceiveSession != 0 && buffer != null && buffer.length != 0)
    {
      RealDashSerialCommon.nutsQueueBleData(buffer, bleReceiveSession);
    }
  }

  //----------------------------------------------------------
  //
  // onSerialConnectError
  //
  //----------------------------------------------------------
  @Override
  public void onSerialConnectError(Exception e)
  {
    // BLE resources are released first, which also zeroes the receive session, and then result 0
    // is reported.
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialConnectError. " + e.getMessage());
    closeBleResources();
    completeOpen(mConnectGeneration, mRecoveryKey, 0, e);
  }

  //----------------------------------------------------------
  //
  // onSerialIoError
  //
  //----------------------------------------------------------
  @Override
  public void onSerialIoError(Exception e)
  {
    // After the BLE teardown, the error is reported only if the pointer is still set.
    if(LOG == 1) RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialIoError. " + e.getMessage());
    closeBleResources();
    notifyIoError(mConnectGeneration, mRecoveryKey, e);
  }

} // End of Class: RealDashBluetooth2
