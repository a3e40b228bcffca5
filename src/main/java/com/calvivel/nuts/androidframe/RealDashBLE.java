/*
 * A serial link over Bluetooth LE (GATT). connect opens GATT on the LE transport, discovers the
 * services and takes the first service that has both a writable characteristic (tx) and a
 * notifying one (rx); notifications of rx are enabled and the listener is told that the link is
 * up. Bytes written go to tx in pieces of at most 20 bytes (the payload of the default MTU), one
 * GATT write at a time; bytes notified on rx go to the listener. A failure before the link is up
 * is a connect error, a disconnect after it an IO error.
 */
package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Acts both as the link object and as its own GATT callback, so the link's state is changed from
 * the caller's thread by connect, write and disconnect, and from the GATT callbacks by the
 * overridden methods.
 */
class RealDashBLE extends BluetoothGattCallback
{
  /**
   * Gets at most one of the two error calls per link, because fail disconnects, and disconnect
   * clears the listener before any later callback can reach it.
   */
  public interface Listener
  {
    void onSerialConnect();
    void onSerialRead(byte[] buffer);
    void onSerialConnectError(Exception e);
    void onSerialIoError(Exception e);
  }

  // Client characteristic configuration descriptor, written to enable notifications.
  private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /**
   * A 45-byte write is queued as pieces of 20, 20 and 5 bytes.
   */
  private static final int MAX_WRITE_SIZE = 20;

  private final Context mContext;
  private final BluetoothDevice mDevice;
  /**
   * Set by connect and cleared by disconnect; every user copies it to a local first because
   * disconnect may null it from another thread.
   */
  private Listener mListener;
  private BluetoothGatt mGatt;
  /**
   * Chosen in onServicesDiscovered; it may be the same characteristic as mRx when one
   * characteristic both takes writes and notifies.
   */
  private BluetoothGattCharacteristic mTx;
  private BluetoothGattCharacteristic mRx;
  /**
   * Written under the mWriteQueue monitor, so write and onCharacteristicWrite see the same value
   * as the code that sets up and tears down the link.
   */
  private boolean mConnected;
  /**
   * True while one GATT write is outstanding; onCharacteristicWrite sends the next piece, so a
   * later write only queues its pieces.
   */
  private boolean mWriting;
  private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();

  public RealDashBLE(Context context, BluetoothDevice device)
  {
    mContext = context;
    mDevice = device;
  }

  /**
   * Returns as soon as the GATT client exists, and the result arrives through
   * onConnectionStateChange; autoConnect false asks for a direct connection.
   */
  public void connect(Listener listener) throws IOException
  {
    mListener = listener;
    mGatt = mDevice.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
    if(mGatt == null)
    {
      throw new IOException("connectGatt failed");
    }
  }

  /**
   * Throws before the link is up or after it is torn down; an empty array queues nothing and
   * starts no write unless pieces are already waiting.
   */
  public void write(byte[] data) throws IOException
  {
    synchronized(mWriteQueue)
    {
      if(!mConnected)
      {
        throw new IOException("BLE link is not connected");
      }
      // For 45 bytes the offsets are 0, 20 and 40, and Math.min cuts the last range at 45.
      for(int offset = 0; offset < data.length; offset += MAX_WRITE_SIZE)
      {
        mWriteQueue.add(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + MAX_WRITE_SIZE)));
      }
      if(!mWriting)
      {
        writeNext();
      }
    }
  }

  // Called with the queue's monitor held.
  private void writeNext()
  {
    // An empty queue sets mWriting to false, so the next write call starts the chain again.
    byte[] piece = mWriteQueue.poll();
    mWriting = piece != null;
    if(piece != null)
    {
      mTx.setValue(piece);
      // On a refused write, fail calls disconnect, which locks mWriteQueue again; this works
      // because the caller already holds that monitor and Java monitors are reentrant.
      if(!mGatt.writeCharacteristic(mTx))
      {
        mWriting = false;
        mWriteQueue.clear();
        fail(new IOException("BLE write failed"));
      }
    }
  }

  /**
   * Clears the listener and the client before closing, so a second call does nothing and callbacks
   * that arrive later reach no one.
   */
  public void disconnect()
  {
    BluetoothGatt gatt = mGatt;
    mListener = null;
    mGatt = null;
    synchronized(mWriteQueue)
    {
      mConnected = false;
      mWriteQueue.clear();
    }
    if(gatt != null)
    {
      gatt.disconnect();
      gatt.close();
    }
  }

  /**
   * Reads the listener and mConnected before disconnect clears them, so the error kind reflects
   * the state at the time of the failure.
   */
  private void fail(Exception e)
  {
    Listener listener = mListener;
    boolean wasConnected = mConnected;
    disconnect();
    if(listener != null)
    {
      if(wasConnected)
      {
        listener.onSerialIoError(e);
      }
      else
      {
        listener.onSerialConnectError(e);
      }
    }
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    // Other states reported with a success status, such as connecting, are ignored.
    if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
    {
      if(!gatt.discoverServices())
      {
        fail(new IOException("service discovery failed to start"));
      }
    }
    else if(newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS)
    {
      // The result is a connect error if this happens before onServicesDiscovered sets mConnected,
      // and an IO error after.
      fail(new IOException("BLE disconnected, status " + status));
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    if(status != BluetoothGatt.GATT_SUCCESS)
    {
      fail(new IOException("service discovery failed, status " + status));
      return;
    }
    // Takes the first service that has both roles; within it, the first writable characteristic
    // and the first notifying one.
    for(BluetoothGattService service : gatt.getServices())
    {
      BluetoothGattCharacteristic tx = null;
      BluetoothGattCharacteristic rx = null;
      for(BluetoothGattCharacteristic characteristic : service.getCharacteristics())
      {
        int properties = characteristic.getProperties();
        if(tx == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
        {
          tx = characteristic;
        }
        if(rx == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
        {
          rx = characteristic;
        }
      }
      if(tx != null && rx != null)
      {
        mTx = tx;
        mRx = rx;
        // This enables delivery only on this side; the descriptor write below asks the device to
        // send notifications.
        if(!gatt.setCharacteristicNotification(rx, true))
        {
          fail(new IOException("notifications could not be enabled"));
          return;
        }
        BluetoothGattDescriptor config = rx.getDescriptor(CLIENT_CONFIG_UUID);
        // A characteristic without the descriptor still counts as connected, with no descriptor
        // write.
        if(config != null)
        {
          config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          // The result is not awaited: the link is reported up without waiting for
          // onDescriptorWrite.
          gatt.writeDescriptor(config);
        }
        synchronized(mWriteQueue)
        {
          mConnected = true;
        }
        if(mListener != null)
        {
          mListener.onSerialConnect();
        }
        return;
      }
    }
    // Reached when no service has both a writable and a notifying characteristic.
    fail(new IOException("no serial service on the device"));
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
  {
    Listener listener = mListener;
    // Compares by identity, so notifications from other characteristics are dropped.
    if(listener != null && characteristic == mRx)
    {
      listener.onSerialRead(characteristic.getValue());
    }
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
    synchronized(mWriteQueue)
    {
      // After a disconnect the queue is already empty, so a late success sends nothing.
      if(status == BluetoothGatt.GATT_SUCCESS)
      {
        if(mConnected)
        {
          writeNext();
        }
        return;
      }
      // Drops the remaining pieces under the monitor, then reports the error outside it.
      mWriting = false;
      mWriteQueue.clear();
    }
    fail(new IOException("BLE write failed, status " + status));
  }
}
