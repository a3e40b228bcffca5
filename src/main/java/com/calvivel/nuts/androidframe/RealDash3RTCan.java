/*
 * Connects a CAN bus, reached through CanBusHelper, to RealDash's serial path, which is held by a
 * native pointer. connect stores the pointer and initializes the bus on a background thread, then
 * reports status 1 or 5 through RealDashSerialCommon. After a successful start a second thread
 * runs mCanRunnable, which reads frames and repacks each format-0 frame into a 16-byte message for
 * nutsSerialDataImmediate. write goes the other way: it parses outgoing 17-byte records and sends
 * each one as a CAN frame. close clears the pointer and uninitializes the bus.
 */
package com.calvivel.nuts.androidframe;

import com.android.canbus.CanBusHelper;
import com.android.canbus.CanBusHelper.CanBusCallback;

class RealDash3RTCan
{
    private static final String TAG = "NUTS-3RTCAN";
    private static final boolean TEST = false;
    private static final boolean LOG = false;

    /**
     * Native serial handle. connect sets it and close resets it to 0; while it is nonzero, close
     * treats the connection as open. Volatile, as the connect and reading threads read it.
     */
    private volatile long mNativeSerialPtr = 0;
    private final CanBusHelper mCanBusHelper = new CanBusHelper();
    /**
     * Runs on the thread that connect starts, and only after initialize has returned 0. It
     * registers one callback with readCan and hands each received frame to onCanFrame. Errors
     * reported through onSetError and onSendError are ignored.
     */
    private final Runnable mCanRunnable = new Runnable()
        {
            @Override
            public void run()
                {
                    mCanBusHelper.readCan(new CanBusCallback()
                    {
                        @Override
                        public void onReceiveCanbusData(int channel, int frameFormat, int frameType, int frameId, int[] frameData)
                        {
                            onCanFrame(channel, frameFormat, frameType, frameId, frameData);
                        }

                        @Override
                        public void onSetError()
                        {
                        }

                        @Override
                        public void onSendError()
                        {
                        }
                    });
                }

            private void onCanFrame(int channel, int frameformat, int frametype, int frameid, int[] framedata)
                {
                    // Only frames whose format value is 0 are forwarded; any other format is
                    // dropped and no message is sent.
                    if (frameformat == 0)
                        {
                            // The message to RealDash consists of
                            //  *  4 byte header 0x11223344 stored little endian as (0x44, 0x33, 0x22, 0x11)
                            //  *  32 bit frame id stored little endian
                            //  *  8 bytes of frame data
                            byte[] bytes = new byte[16];
                            bytes[0] = (byte)0x44;
                            bytes[1] = (byte)0x33;
                            bytes[2] = (byte)0x22;
                            bytes[3] = (byte)0x11;
                            // The frame id is written little endian, so 0x1A2B3C4D gives bytes
                            // 4..7 = 0x4D, 0x3C, 0x2B, 0x1A.
                            bytes[4] = (byte)(frameid & 0xFF);
                            bytes[5] = (byte)((frameid >> 8) & 0xFF);
                            bytes[6] = (byte)((frameid >> 16) & 0xFF);
                            bytes[7] = (byte)((frameid >> 24) & 0xFF);
                            // Data bytes fill offsets 8 onward. With fewer than 8 data bytes the
                            // remaining slots stay 0, because a new Java byte array starts
                            // zero-filled.
                            for (int i = 0; i < framedata.length; i++)
                                {
                                    bytes[8 + i] = (byte)(framedata[i] & 0xFF);
                                }
                            // RealDash expects 16 bytes
                            RealDashSerialCommon.nutsSerialDataImmediate(bytes, 16, mNativeSerialPtr);
                        }
                }
        };

    public int connect(String type, String settings, int baudRate, int canBaudRate, int testParity, int testDatabits, int testStopBits, long nativeSerial)
        {
            // The pointer is stored before the thread starts, so the status calls and the later
            // frame messages both use it.
            mNativeSerialPtr = nativeSerial;
            new Thread(new Runnable()
                {
                    @Override
                    public void run()
                        {
                            // Initialize
                            int initResult = 0;
                            try
                                {
                                    // Initialization runs on this thread rather than the caller's.
                                    // A result of 0 counts as success; any other result, or an
                                    // exception, reports status 5.
                                    initResult = mCanBusHelper.initialize(0, baudRate, canBaudRate);
                                    if (initResult == 0 && mNativeSerialPtr == 0)
                                        {
                                            // close ran first, so the bus is released here
                                            mCanBusHelper.uninitialize();
                                        }
                                    else if (initResult == 0)
                                        {
                                            // All ok so run
                                            RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_OK);
                                            // Reading starts only after status 1 has been
                                            // reported.
                                            new Thread(mCanRunnable).start();
                                        }
                                    else
                                        {
                                            RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_UNSUPPORTED_DEVICE);
                                        }
                                }
                            catch (Exception e)
                                {
                                    RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_UNSUPPORTED_DEVICE);
                                }
                        }
                }).start();
            // Returns 4 at once, before initialization finishes; the real outcome arrives later
            // through nutsSerialOpenImmediate.
            return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
        }

    public void close()
        {
            // The guard makes close a no-op if connect was never called or close has already run.
            // Exceptions from uninitialize are swallowed.
            if (mNativeSerialPtr != 0)
                {
                    mNativeSerialPtr = 0;
                    try
                        {
                            mCanBusHelper.uninitialize();
                        }
                    catch (Exception e)
                        {
                        }
                }
        }

    public boolean write(byte[] data)
        {
            int frame_total = 0;
            try
                {
                    // Each record is 17 bytes: frame id at offset 4..7, 8 data bytes from offset 8
                    for (int offset=0; offset<data.length; offset += 17)
                        {
                            int frameid = ((data[offset + 7] & 0xFF) << 24 | ((data[offset + 6] & 0xFF) << 16) | ((data[offset + 5] & 0xFF) << 8) | (data[offset + 4] & 0xFF));
                            int[] framedata = new int[8];
                            for (int i = 0; i < framedata.length; i++)
                                {
                                    framedata[i] = (data[offset + 8 + i] & 0xFF);
                                }
                            // Each record goes out as an 8-byte frame with the id decoded above;
                            // the three leading zeros are passed as given.
                            int sent = mCanBusHelper.sendFrame(0, 0, 0, framedata.length, frameid, framedata);
                            if (sent > 0)
                                {
                                    frame_total += framedata.length;
                                }
                        }
                }
            catch (Exception e)
                {
                }
            // frame_total grows by 8 for each frame whose sendFrame result is positive, so true
            // means at least one frame was accepted.
            return frame_total > 0;
        }
}
