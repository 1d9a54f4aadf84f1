/*
 * Splits a raw byte stream at each 0xD3 0x00 marker and delivers the pieces to a listener.
 * addRawDatas queues single bytes, and a packing thread feeds them to pack1, which fills
 * mCacheData. At the next marker, packBody queues a copy of that body prefixed with 0xD3 0x00, and
 * a delivery thread polls that queue every 10 ms and calls the listener. Only the packing thread
 * touches the packing state.
 */
package com.evralix.api.rtk;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 以 0xD3 0x00 分包
 * 数据长度不能超过255
 */
public class RTCMPackager {

    private BlockingQueue<Byte> mRTCMQueue;
    private BlockingQueue<byte[]> mRTCMPacketQueue;

    private Thread mRTCMPacketThread;
    private Thread mRTCMSendThread;

    /**
     * Holds the body of the packet being built; mCurrentIndex counts its bytes and never exceeds
     * 256.
     */
    private byte[] mCacheData;

    private boolean isStart;
    private boolean isFirst = true;
    private boolean isSecond = true;

    private byte mFirstHeader;
    private byte mSecondHeader;
    private int mCurrentIndex;
    private OnRTCMPackListener mOnRTCMPackListener;

    public RTCMPackager() {
        mRTCMQueue = new LinkedBlockingQueue<>();
        mRTCMPacketQueue = new LinkedBlockingQueue<>();
        mCacheData = new byte[256];

    }

    public void setOnRTCMPackListener(OnRTCMPackListener onRTCMPackListener) {
        mOnRTCMPackListener = onRTCMPackListener;
    }

    public void addRawDatas(byte[] bytes) {
        if (bytes != null) {
            // The first non-null call starts both worker threads, and the first one after stop()
            // starts them again.
            if (!isStart) {
                isStart = true;
                startPacket();
                startPull();
            }
            // 添加进队列
            for (byte aByte : bytes) {
                mRTCMQueue.offer(aByte);
            }
        }
    }

    /**
     * Ends both worker threads.
     */
    public void stop() {
        // Both queues and the partial body are kept, so leftover bytes are packed once the next
        // addRawDatas restarts the threads.
        if (isStart) {
            isStart = false;
            mRTCMPacketThread.interrupt();
            mRTCMSendThread.interrupt();
        }
    }

    private void startPull() {
        // 取出包回调
        mRTCMSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    byte[] rtcmPacket = mRTCMPacketQueue.poll();
                    if (rtcmPacket != null) {
                        // The listener runs on this thread and must be set before the first packet
                        // is queued.
                        mOnRTCMPackListener.onRTCMPack(rtcmPacket);
                    }

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mRTCMSendThread.start();
    }

    private void startPacket() {
        // 取出来打包
        mRTCMPacketThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // poll() does not block, so this loop spins while the queue is empty and ends only
                // through the interrupt sent by stop().
                while (!Thread.currentThread().isInterrupted()) {
                    Byte data = mRTCMQueue.poll();
                    if (data != null) {
                        pack1(data);
                    }
                }
            }
        });
        mRTCMPacketThread.start();
    }

    /**
     * True while a 0xD3 waits for the next byte, which decides whether that 0xD3 was a marker or
     * data.
     */
    private boolean hasFirstHeader = false;

    private void pack1(byte data) {
        if (mCacheData == null) {
            return;
        }

        // 开始
        if (data == (byte) 0xD3) {
            // For D3 D3, the earlier byte is data and goes into the body, while the newer one
            // stays pending.
            if (hasFirstHeader && mCurrentIndex < mCacheData.length) {
                mCacheData[mCurrentIndex++] = mFirstHeader;//pack body
            }
            // 第一次，设置第一个头
            hasFirstHeader = true;
            mFirstHeader = data;
            return;
        }

        // Example: D3 00 41 42 D3 00 yields one packet, D3 00 41 42. The first marker closes an
        // empty body, which packBody drops, and the last packet of a stream waits until a later
        // marker arrives.
        if (data == (byte) 0x00 && hasFirstHeader) {
            hasFirstHeader = false;
            //结束了,
            packBody();
        } else {
            if (hasFirstHeader) {
                if (mCurrentIndex < mCacheData.length) {
                    mCacheData[mCurrentIndex++] = mFirstHeader;
                }
                hasFirstHeader = false;
            }
            // 在包中
            if (mCurrentIndex > 255) {
                mCurrentIndex = 0;
                hasFirstHeader = false;
                mCacheData = new byte[256];
                return;
            }
            mCacheData[mCurrentIndex++] = data;
        }
    }

    private void pack(byte data) {
        // 取出 0xD3 0x00 值的时候，结包
        if (mCacheData == null) {
            return;
        }
        // 其中两个数据需要能过滤
        if (isFirst) {
            mFirstHeader = data;
            isFirst = false;
            return;
        }
        if (isSecond) {
            mSecondHeader = data;
            isSecond = false;
            return;
        }

        if (mFirstHeader == (byte) 0xD3 && mSecondHeader == (byte) 0x00 && mCurrentIndex > 0) {
            // 结包
            packBody();
        } else {
            // 包中添加数据
            mCacheData[mCurrentIndex++] = data;
        }
        mFirstHeader = mSecondHeader;
        mSecondHeader = data;
    }

    private void packBody() {
        if (mCurrentIndex == 0) {
            // 属于空包，不过
            return;
        }
        // The two extra bytes restore the marker, so a 2-byte body gives a 4-byte packet.
        byte[] byteBuffer = new byte[mCurrentIndex + 2];
        byteBuffer[0] = (byte) 0xD3;
        byteBuffer[1] = (byte) 0x00;
        int k=2;
        for (int i = 0; i < mCurrentIndex; i++) {
           byteBuffer[k++] = mCacheData[i];
        }
        mCurrentIndex = 0;
        // 放入结果数组中
        mRTCMPacketQueue.offer(byteBuffer);
        mCacheData = new byte[256];
    }

    public interface OnRTCMPackListener {
        /**
         * 包数据
         *
         * @param packet 以 0xD3 0x00 开头的包
         */
        void onRTCMPack(byte[] packet);
    }

}
