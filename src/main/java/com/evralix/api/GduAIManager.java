/*
 * Drives target detection on the drone. startTargetDetect and stopTargetDetect send a command
 * through the shared GduCommunication and report its acknowledgement. A cyclic callback for
 * command byte 76, registered in the constructor, receives the detection packets. Each packet is
 * cut into 10-byte target records that collect in mTargetModeList until the last packet of a set
 * arrives, and then the whole list is delivered. Socket callbacks only post messages to mHandler,
 * so every listener call runs on the handler's thread, and onDestroy unregisters the cyclic
 * callback.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;

import com.evralix.drone.TargetMode;
import com.evralix.drone.TargetType;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.util.ByteUtilsLowBefore;
import com.evralix.util.logs.RonLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GduAIManager {

    private GduDroneApi mGduDroneApi;
    private GduCommunication mGduCommunication;
    private Handler mHandler;

    /**
     * These are message codes for mHandler. The first three come from packet parsing, the SEND
     * pair from the start command's acknowledgement and the QUIT pair from the stop command's
     * acknowledgement.
     */
    private final int TARGET_DETECT_SUCCEED = 0;
    private final int TARGET_DETECT_NULL = 1;
    private final int TARGET_DETECT_FAILED = 5;

    private final int TARGET_DETECT_SEND_SUCCEED = 33;
    private final int TARGET_DETECT_SEND_FAILED = 49;

    private final int TARGET_DETECT_QUIT_SUCCEED = 34;
    private final int TARGET_DETECT_QUIT_FAILED = 35;

    //当前是否处于目标识别模式下
    private boolean isTargetDetect;
    //当前识别到的目标
    private List<TargetMode> mTargetModeList;
    //当前接收的id
    private int mReceiveTargetNum;
    /**
     * This is the running id given to each parsed target, incremented before use so a set starts
     * at 1. It is reset to 0 when a set completes, so ids restart for each delivered list.
     */
    private int mTargetId;

    private OnTargetDetectListener mOnTargetDetectListener;

    public void setOnTargetDetectListener(OnTargetDetectListener onTargetDetectListener) {
        this.mOnTargetDetectListener = onTargetDetectListener;
    }

    /**
     * The constructor must run on a thread with a Looper, because initHandler creates a Handler
     * bound to the constructing thread's looper and all listener calls are delivered there.
     */
    public GduAIManager() {
        mGduDroneApi = GduDroneApi.getInstance();
        mGduCommunication = mGduDroneApi.getGduCommunication();
        initCallBack();
        initHandler();
    }

    /**
     * The counter and a fresh thread-safe list are reset before the start command goes out, so
     * later packets collect into an empty list. An acknowledgement with status 0 and a non-null
     * frame becomes SEND_SUCCEED; anything else becomes SEND_FAILED.
     */
    public void startTargetDetect() {
        isTargetDetect = true;
        mReceiveTargetNum = 0;
        mTargetModeList = new CopyOnWriteArrayList<>();
        mGduCommunication.targetDetect((byte) 4, (byte) 1, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0, new SocketCallBack() {
            @Override
            public void callBack(byte b, GduFrame gduFrame) {
                Message message = new Message();
                message.what = TARGET_DETECT_SEND_FAILED;
                if (b == 0 && gduFrame != null) {
                    message.what = TARGET_DETECT_SEND_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * isTargetDetect is cleared before the stop command is sent, so a set that completes
     * afterwards is dropped by the handler instead of reaching the listener.
     */
    public void stopTargetDetect() {
        isTargetDetect = false;
        stopTarget((byte) 2);
    }

    private void stopTarget(byte detectId) {
        mGduCommunication.targetDetect((byte) 4, detectId, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0, new SocketCallBack() {
            @Override
            public void callBack(byte b, GduFrame gduFrame) {
                Message message = new Message();
                message.what = TARGET_DETECT_QUIT_FAILED;
                if (b == 0 && gduFrame != null) {
                    message.what = TARGET_DETECT_QUIT_SUCCEED;
                }
                mHandler.sendMessage(message);
            }
        });
    }

    private void initCallBack() {
        if (mGduCommunication == null) {
            return;
        }
        // This single registration delivers detection packets repeatedly until onDestroy removes
        // the same byte.
        mGduCommunication.addCycleACKCB((byte) 76, targetDetectCallBack);//目标检测
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The accumulated list is delivered and then replaced with a new one, so the
                    // listener keeps the delivered list while later packets fill the next. When
                    // detection has been stopped, the list is discarded without a listener call.
                    case TARGET_DETECT_SUCCEED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        if (!isTargetDetect) {
                            mTargetModeList = new CopyOnWriteArrayList<>();
                            mReceiveTargetNum = 0;
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetecting(mTargetModeList);
                        mTargetModeList = new CopyOnWriteArrayList<>();
                        mReceiveTargetNum = 0;
                        break;
                    case TARGET_DETECT_NULL:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        // A set that announces zero packets is reported as a null list rather than
                        // an empty one.
                        mOnTargetDetectListener.onTargetDetecting(null);
                        break;
                    case TARGET_DETECT_FAILED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        // The listener always gets 532 here, whatever value returnDetectResult put
                        // in msg.obj.
                        mOnTargetDetectListener.onTargetDetectFailed(532);
                        break;
                    case TARGET_DETECT_SEND_SUCCEED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectStart(true);
                        break;
                    case TARGET_DETECT_SEND_FAILED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectStart(false);
                        break;
                    case TARGET_DETECT_QUIT_SUCCEED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectFinished(true);
                        break;
                    case TARGET_DETECT_QUIT_FAILED:
                        if (mOnTargetDetectListener == null) {
                            return;
                        }
                        mOnTargetDetectListener.onTargetDetectFinished(false);
                        break;
                }
            }
        };
    }

    /**
     * Status 0 with a frame means a packet to parse; a parsing exception is logged and that packet
     * is dropped. Any other status is posted as a detection failure.
     */
    private SocketCallBack targetDetectCallBack = new SocketCallBack() {
        @Override
        public void callBack(byte b, GduFrame gduFrame) {
            if (b == 0 && gduFrame != null) {
                try {
                    getDetectTarget(gduFrame);
                } catch (Exception e) {
                    RonLog.LogE("test " + e.getMessage());
                }
            } else {
                Message message = new Message();
                message.what = TARGET_DETECT_FAILED;
                mHandler.sendMessage(message);
            }
        }
    };

    private void getDetectTarget(GduFrame gduFrame) {
        if (gduFrame == null || gduFrame.frame_content == null) {
            returnDetectResult(TARGET_DETECT_FAILED, 532);
            return;
        }
        getDetectTarget(gduFrame.frame_content);
    }

    /**
     * As parsed, whole 10-byte target records start at offset 0. The byte third from the end holds
     * the total packet count in its high nibble and the current index in its low nibble. For
     * example, 23 bytes with package byte 0x21 give (23 - 3) / 10 = 2 targets, total 2 and index
     * 1, so this packet closes the set.
     */
    private void getDetectTarget(byte[] content) {
        int length = content.length;
        //包信息字节
        byte packageInfo = content[length - 3];
        //总包数
        byte totalNum = (byte) ((packageInfo >> 4) & 0x0F);
        //当前包数 0-15
        byte currentNum = (byte) ((packageInfo) & 0x0F);

        //判断该包中目标个数
        int targetNum = (length - 3) / 10;
        List<TargetMode> targetModes = new ArrayList<>();
        for (int i = 0; i < targetNum; i++) {
            byte[] targetBytes = new byte[10];
            for (int j = 0; j < 10; j++) {
                targetBytes[j] = content[i * 10 + j];
            }
            TargetMode targetMode = parseTargetMode(targetBytes);
            targetModes.add(targetMode);
        }

        if (targetModes.size() > 0) {
            mTargetModeList.addAll(targetModes);
        }
        // Only the packet whose index equals total minus one closes a set; earlier packets just
        // add their targets.
        if (currentNum == totalNum - 1) {
            mTargetId = 0;
            returnDetectResult(TARGET_DETECT_SUCCEED, 0);
        }
        // With a total of 0, currentNum (0 to 15) can never equal -1, so only this branch handles
        // the empty result.
        if (totalNum == 0) {
            mTargetId = 0;
            returnDetectResult(TARGET_DETECT_NULL, 0);
        }
    }

    /**
     * Each record is read as shorts via ByteUtilsLowBefore at offsets 0, 2, 4 and 6 for left X,
     * left Y, width and height. Then come a confidence byte and an info byte, whose lowest bit is
     * the flaw type and whose value shifted right by one selects the TargetType.
     */
    private TargetMode parseTargetMode(byte[] content) {
        TargetMode targetMode = new TargetMode();
        mTargetId++;
        //解析每个对象
        short pointX = ByteUtilsLowBefore.byte2short(content, 0);
        short pointY = ByteUtilsLowBefore.byte2short(content, 2);
        short width = ByteUtilsLowBefore.byte2short(content, 4);
        short height = ByteUtilsLowBefore.byte2short(content, 6);
        byte targetConfidence = content[8];
        byte targetInfo = content[9];
        byte flawType = (byte) (targetInfo & 0x01);
        byte targetType = (byte) (targetInfo >> 1);

        targetMode.setId(mTargetId);
        targetMode.setHeight(height);
        targetMode.setWidth(width);
        targetMode.setLeftX(pointX);
        targetMode.setLeftY(pointY);
        targetMode.setTargetConfidence(targetConfidence);
        targetMode.setFlawType(flawType);
        targetMode.setTargetType(TargetType.get(targetType));
        return targetMode;
    }

    /**
     * The code becomes the message type and err goes into msg.obj; the handler switches on the
     * code only.
     */
    private void returnDetectResult(int code, int err) {
        Message message = new Message();
        message.what = code;
        message.obj = err;
        mHandler.sendMessage(message);
    }

    /**
     * This only unregisters the cyclic callback; it sends no stop command.
     */
    public void onDestroy() {
        mGduCommunication.removeCycleACKCB((byte) 76);
    }


    /**
     * All callbacks run on mHandler's thread. onTargetDetecting receives either the completed list
     * of a set or null for an empty set.
     */
    public interface OnTargetDetectListener {

        /**
         * 目标检测中
         *
         * @param modelList 目标数组
         */
        void onTargetDetecting(List<TargetMode> modelList);

        /**
         * 目标检测失败
         */
        void onTargetDetectFailed(int err);

        /**
         * 开启自动目标检测
         */
        void onTargetDetectStart(boolean isSucceed);

        /**
         * 退出自动目标检测
         */
        void onTargetDetectFinished(boolean isSucceed);

    }


}
