/*
 * Keeps a network RTK correction link running between an Ntrip server and the drone. connectRTK
 * starts a differential-data request through NetWorkServiceNtrip. GGA frames from the drone,
 * received on cyclic byte 0xAE, are forwarded to the server once it is connected. Raw correction
 * bytes from the server pass through RTCMPackager, whose packed output is posted to mHandler and
 * sent to the drone. mConnectStatus, isConnectServer and the two timestamps are shared by the
 * socket callbacks, the handler and a one-second Timer that closes or reconnects the link when
 * data stops arriving.
 */
package com.evralix.api;

import android.os.Handler;
import android.os.Message;

import com.evralix.api.rtk.NetWorkServiceNtrip;
import com.evralix.api.rtk.RTCMPackager;
import com.evralix.api.rtk.UtilNtrip;
import com.evralix.drone.RTKNetConnectStatus;
import com.evralix.gdusocket.GduCommunication;
import com.evralix.gdusocket.SocketCallBack;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

import java.util.Timer;
import java.util.TimerTask;

public class GduRtkManager {

    private static GduRtkManager mGduRtkManager;

    private GduCommunication mGduCommunication;
    private OnRtkListener mOnRtkListener;
    private OnRTKTypeSetListener mOnRTKTypeSetListener;
    private Handler mHandler;
    private RTCMPackager mRTCMPackager;
    private NetWorkServiceNtrip mNetWorkServiceNtrip;

    /**
     * The status becomes SERVER_CONNECTED on server connection and SERVER_COMMUNICATE on the first
     * packed correction block. Connection errors or the timeout set a failure state, and closeRTK
     * sets it back to DISCONNECT.
     */
    private RTKNetConnectStatus mConnectStatus;

    //当前状态是否已经连接上了Ntrip服务器
    private boolean isConnectServer;
    //当前上一次接收差分数据的时间
    private long mLastReceiveRTCMDataTime;
    //上一次请求报文的时间
    private long mLastQueryTime;
    //开始差分数据查询
    private boolean isStartQuery;

    //用来检测如果超时需要采取重连机制
    private Timer mTimeoutTimer;

    //服务器连接失败
    private final int SERVER_CONNECT_FAILED = 3;
    //服务器连接成功
    private final int SERVER_CONNECT_SUCCEED = 4;
    //RTK类型设置成功
    private final int RTK_TYPE_SET_SUCCEED = 5;
    //RTK类型设置失败
    private final int RTK_TYPE_SET_FAILED = 6;
    //获取GGA成功
    private final int REQUEST_GGA_SUCCEED = 7;
    //获取GGA失败
    private final int REQUEST_GGA_FAILED = 8;

    /**
     * These codes are for data posted from callbacks: a new GGA frame, or a packed correction
     * block carried in msg.obj.
     */
    private final int GGA_GOT = 1;
    private final int RTCM_GOT = 2;

    /**
     * This is the latest GGA frame from the drone, replayed to the server when it connects.
     * mCurrentRTCMDatas keeps the last packed block.
     */
    private byte[] mCurrentGGADatas;
    private byte[] mCurrentRTCMDatas;

    /**
     * The single instance is created lazily on the first call, and the constructor reads the
     * communication object from GduDroneApi at that moment.
     */
    public static GduRtkManager getInstance() {
        if (mGduRtkManager == null) {
            mGduRtkManager = new GduRtkManager();
        }
        return mGduRtkManager;
    }

    /**
     * addListener runs before initHandler, which is why the GGA callback checks mHandler for null.
     * The timer is never cancelled here; closeRTK only clears isStartQuery.
     */
    private GduRtkManager() {
        mConnectStatus = RTKNetConnectStatus.DISCONNECT;
        mNetWorkServiceNtrip = new NetWorkServiceNtrip();
        mGduCommunication = GduDroneApi.getInstance().getGduCommunication();
        mRTCMPackager = new RTCMPackager();
        addListener();
        initHandler();
        initTimeoutTimer();
    }

    /**
     * After a one-second delay the timer checks every second, but acts only while a query is
     * started and the status is one of the three connected states. Its listener calls run on the
     * Timer thread, not through mHandler.
     */
    private void initTimeoutTimer() {
        mTimeoutTimer = new Timer();
        mTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isStartQuery) {
                    return;
                }
                //如果当前连接状态为已连接、已与服务器连接、服务器通讯时才需要进行判断，其他情况下无需
                if (mConnectStatus != RTKNetConnectStatus.CONNECTED && mConnectStatus != RTKNetConnectStatus.SERVER_CONNECTED && mConnectStatus != RTKNetConnectStatus.SERVER_COMMUNICATE) {
                    return;
                }
                //上次请求差分信号时间与当前时间差值
                long currentTime = System.currentTimeMillis();
                // Example: 20 s after the last query and 35 s after the last data, the link is
                // declared failed and closed, and CONNECT_FAILED makes later ticks return early.
                // With only 20 s since the last data, the second branch reconnects, and the
                // refreshed query time holds off further action for another 15 s. Before any data
                // arrives, mLastReceiveRTCMDataTime is 0, so the first branch applies.
                if (currentTime - mLastQueryTime > 15000 && currentTime - mLastReceiveRTCMDataTime > 30000) {
                    //需要重新获取
                    isConnectServer = false;
                    mConnectStatus = RTKNetConnectStatus.CONNECT_FAILED;
                    if (mOnRtkListener != null) {
                        mOnRtkListener.onDisConnect();
                    }
                    if (mNetWorkServiceNtrip != null) {
                        mNetWorkServiceNtrip.close();
                    }
                } else if (currentTime - mLastQueryTime > 15000 && currentTime - mLastReceiveRTCMDataTime > 15000) {
                    //上一次查询差分数据超过15秒，同时15秒内未收到任何数据，则进行重连
                    reConnect();
                    if (mOnRtkListener != null) {
                        mOnRtkListener.onReconnect();
                    }
                }
            }
        }, 1000, 1000);
    }

    public void connectRTK() {
        // Connecting is allowed only when droneFlyState is 1.
        if (GlobalVariable.droneFlyState == 1) {
            getRTCMData();
        } else if (mOnRtkListener != null) {
            mOnRtkListener.onConnectFailed(RTKNetConnectStatus.FORBID_CONNECT);
        }
    }

    /**
     * On success the data request is delayed by 500 ms; a failure is reported as GGA_GOT_FAILED.
     */
    private void requestGGA() {
        mGduCommunication.requestGGA((byte) 1, new SocketCallBack() {
            @Override
            public void callBack(byte b, GduFrame gduFrame) {
                if (b == 0) {
                    mHandler.sendEmptyMessageDelayed(REQUEST_GGA_SUCCEED, 500);
                } else {
                    mHandler.sendEmptyMessage(REQUEST_GGA_FAILED);
                }
            }
        });
    }

    /**
     * The current connection is closed first, so getRTCMData opens a fresh request and restarts
     * the query clock.
     */
    private void reConnect() {
        if (mNetWorkServiceNtrip != null) {
            mNetWorkServiceNtrip.close();
        }
        getRTCMData();
    }

    /**
     * function:设置RTK的参数
     *
     * @param ip         IP地址
     * @param port       端口号
     * @param name       用户名
     * @param pwd        密码
     * @param mountPoint 挂载点
     */
    public void initRTK(String ip, String port, String name, String pwd, String mountPoint) {
        mNetWorkServiceNtrip.initParameter(ip, port, name, pwd, mountPoint);
    }

    /**
     * 设置RTK类型
     */
    public void setRTKType(byte type, OnRTKTypeSetListener onRTKTypeSetListener) {
        // The listener is kept in a field, so a later call replaces it and only the newest
        // listener receives the result.
        mOnRTKTypeSetListener = onRTKTypeSetListener;
        mGduCommunication.setRTKType(type, new SocketCallBack() {
            @Override
            public void callBack(byte b, GduFrame gduFrame) {
                if (b == 0) {
                    mHandler.sendEmptyMessage(RTK_TYPE_SET_SUCCEED);
                } else {
                    mHandler.sendEmptyMessage(RTK_TYPE_SET_FAILED);
                }
            }
        });
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SERVER_CONNECT_FAILED:
                        if (mOnRtkListener == null) {
                            return;
                        }
                        mOnRtkListener.onConnectFailed(mConnectStatus);
                        break;
                    // The last GGA frame is replayed at once, so the server gets a position
                    // without waiting for the drone's next frame.
                    case SERVER_CONNECT_SUCCEED:
                        if (mOnRtkListener != null) {
                            mOnRtkListener.onServerConnected();
                        }
                        mConnectStatus = RTKNetConnectStatus.SERVER_CONNECTED;
                        if (mNetWorkServiceNtrip == null || !isConnectServer) {
                            return;
                        }
                        if (mCurrentGGADatas != null) {
                            mNetWorkServiceNtrip.addGGAData(mCurrentGGADatas);
                        }
                        break;
                    case RTK_TYPE_SET_SUCCEED:
                        if (mOnRTKTypeSetListener != null) {
                            mOnRTKTypeSetListener.onSet(true);
                        }
                        break;
                    case RTK_TYPE_SET_FAILED:
                        if (mOnRTKTypeSetListener != null) {
                            mOnRTKTypeSetListener.onSet(false);
                        }
                        break;
                    case REQUEST_GGA_SUCCEED:
                        getRTCMData();
                        break;
                    case REQUEST_GGA_FAILED:
                        if (mOnRtkListener != null)
                            mOnRtkListener.onConnectFailed(RTKNetConnectStatus.GGA_GOT_FAILED);
                        break;
                    case GGA_GOT:
                        // GGA frames are forwarded only after the server connection is up; earlier
                        // ones are just kept in mCurrentGGADatas.
                        if (mNetWorkServiceNtrip == null || !isConnectServer) {
                            return;
                        }
                        mNetWorkServiceNtrip.addGGAData(mCurrentGGADatas);
                        break;
                    // onCommunicate fires only on the first block after another status. The block
                    // goes to the drone without a callback, and the receive time feeds the timeout
                    // check.
                    case RTCM_GOT:
                        byte[] bytes = (byte[]) msg.obj;

                        if (mOnRtkListener != null) {
                            if (mConnectStatus != RTKNetConnectStatus.SERVER_COMMUNICATE) {
                                mOnRtkListener.onCommunicate();
                            }
                        }
                        mConnectStatus = RTKNetConnectStatus.SERVER_COMMUNICATE;
                        sendRTCM2Drone(bytes, null);
                        mLastReceiveRTCMDataTime = System.currentTimeMillis();
                        break;
                }
            }
        };
    }

    public void setOnRtkListener(OnRtkListener onRtkListener) {
        this.mOnRtkListener = onRtkListener;
    }

    public RTKNetConnectStatus getConnectStatus() {
        return mConnectStatus;
    }

    /**
     * This marks querying as started and stamps the query time, which arms the timer checks and
     * resets their 15-second window.
     */
    private void getRTCMData() {
        //请求差分数据
        mNetWorkServiceNtrip.getDifferentialData();
        isStartQuery = true;
        mLastQueryTime = System.currentTimeMillis();
    }

    private void sendGGAData() {
        byte[] datas = UtilNtrip.getGGA().getBytes();
        mNetWorkServiceNtrip.addGGAData(datas);
    }

    private void sendRTCM2Drone(byte[] datas, SocketCallBack socketCallBack) {
        mGduCommunication.sendRTCM2Drone(datas, socketCallBack);
    }

    private void addListener() {
        //添加获取GGA的回调
        mGduCommunication.addCycleACKCB((byte) 0xAE, new SocketCallBack() {
            @Override
            public void callBack(byte b, GduFrame gduFrame) {
                if (b == 0 && gduFrame != null) {
                    mCurrentGGADatas = gduFrame.frame_content;
                    if (mHandler == null || mCurrentGGADatas == null) {
                        return;
                    }
                    mHandler.sendEmptyMessage(GGA_GOT);
                }
            }
        });
        //获取差分数据的回调
        mNetWorkServiceNtrip.setOnNtripListener(new NetWorkServiceNtrip.OnNtripListener() {

            @Override
            public void onRTCMGot(byte[] datas) {
                // Raw server bytes are not sent directly; RTCMPackager collects them and hands
                // packed blocks to onRTCMPack.
                if (mRTCMPackager == null || datas == null) {
                    return;
                }
                mRTCMPackager.addRawDatas(datas);
            }

            @Override
            public void onServerConnected() {
                isConnectServer = true;
                mHandler.sendEmptyMessage(SERVER_CONNECT_SUCCEED);
            }

            @Override
            public void onConnectFailed(int code) {
                isConnectServer = false;
                // HTTP status 401 becomes SERVER_UNAUTHORIZED; any other code is a generic
                // connection failure. The handler then reports the resulting status to the
                // listener.
                if (code == 401) {
                    mConnectStatus = RTKNetConnectStatus.SERVER_UNAUTHORIZED;
                } else {
                    mConnectStatus = RTKNetConnectStatus.CONNECT_FAILED;
                }

                mHandler.sendEmptyMessage(SERVER_CONNECT_FAILED);
            }
        });
        //差分数据打包回调
        mRTCMPackager.setOnRTCMPackListener(new RTCMPackager.OnRTCMPackListener() {

            @Override
            public void onRTCMPack(byte[] packageData) {
                mCurrentRTCMDatas = packageData;

                if (packageData == null || packageData.length == 0) {
                    return;
                }
                int length = packageData.length;
                // The block is copied, so the posted message holds its own bytes, independent of
                // later changes to packageData.
                byte[] tempBytes = new byte[length];
                System.arraycopy(packageData, 0, tempBytes, 0, length);

                Message message = new Message();
                message.obj = tempBytes;
                message.what = RTCM_GOT;

                mHandler.sendMessage(message);
            }
        });
    }

    private void removeCallback() {
        mGduCommunication.removeCycleACKCB((byte) 0xAE);
    }

    /**
     * 对外接口：移除监听器
     */
    public void removeListener() {
        // This unregisters the 0xAE GGA callback and drops the listener. The Ntrip and packager
        // callbacks and the timer stay in place.
        removeCallback();
        if (mOnRtkListener != null) {
            mOnRtkListener = null;
        }
    }

    /**
     * 对外接口：关闭RTK连接
     */
    public void closeRTK() {
        // Clearing isStartQuery stops the timer checks, so no reconnect follows the close; a new
        // connectRTK sets it again.
        isConnectServer = false;
        isStartQuery = false;
        mConnectStatus = RTKNetConnectStatus.DISCONNECT;
        if (mNetWorkServiceNtrip != null) {
            mNetWorkServiceNtrip.close();
        }
        mRTCMPackager.stop();
        if (mOnRtkListener != null) {
            mOnRtkListener.onDisConnect();
        }
    }

    /**
     * 打印字节流
     *
     * @param datas 数据
     */
    private void printData(String head, byte[] datas) {
        StringBuilder sb = new StringBuilder();
        for (byte data : datas) {
            sb.append(DataUtil.byte2Hex(data) + ",");
        }
    }

    /**
     * function:RTK的监听器
     */

    public interface OnRtkListener {

        void onServerConnected();

        void onReconnect();

        void onCommunicate();

        void onDisConnect();

        void onConnectFailed(RTKNetConnectStatus rtkNetConnectStatus);

    }

    public interface OnRTKTypeSetListener {

        void onSet(boolean isSucceed);

    }
}
