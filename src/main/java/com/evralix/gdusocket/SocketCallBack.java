/*
 * GduCommunication calls this from its receive, timeout or write thread, never from the thread
 * that sent the request.
 */
package com.evralix.gdusocket;

import com.evralix.gdusocketmodel.GduFrame;

public interface SocketCallBack {

    /**
     * @param code  0 on success, else the drone's status or a link failure
     * @param frame the answer or push, null when none arrived
     */
    void callBack(byte code, GduFrame frame);
}
