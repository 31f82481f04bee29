/*
 * Sits between the device link and its callers. A HandlerThread's looper handler takes each
 * incoming device message, forwards button presses to the GUI and queues everything else in
 * inQueue. Callers queue outgoing messages in outQueue. SendSolicitedMessage pairs a request with
 * its reply by mid, polling inQueue until a match arrives or the timeout passes. mHandler exists
 * only after the thread has started and its looper is prepared.
 */
package com.cydedex.cssapp.CSDevice;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cydedex.cssapp.CSGuiLink;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CSMessageManager extends HandlerThread{
    /**
     * A concurrent queue, because the handler thread adds to it while callers remove from it.
     */
    public Queue<CSDevMessage> inQueue = new ConcurrentLinkedQueue<>();
    public Queue<CSDevMessage> outQueue = new LinkedList<>();
    public Handler mHandler;

    private final int TIMEOUT = 3000;

    public CSMessageManager(String name) {
        super(name);
    }

    /**
     * Creates the handler that receives incoming device messages
     */
    @Override
    protected  void onLooperPrepared(){
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0){
                    HandleImcomingMessage(msg);
                }
            }

            private void HandleImcomingMessage(Message msg) {
                CSDevMessage csdm = (CSDevMessage)msg.obj;
                // Async-event exec messages never reach inQueue: a press with value 1 is reported,
                // and any other type or value of this kind is dropped.
                if(csdm.header.fcn == CSDevMessage.FCN.FCN_ASYNC_EVENT.getValue() && csdm.header.ctl == CSDevMessage.CTL.CTL_COMMON.getValue() && csdm.header.op == CSDevMessage.OP_EXEC){ // button event
                    byte[] data = csdm.data;
                    int type = ReceiverThread.GetIntFrom2Bytes(data[0], data[1]);
                    int value = ReceiverThread.GetIntFrom2Bytes(data[2], data[3]);
                    if(type == CSDevMessage.BUTTON_PRESS_EVENT && value == 1)  // Button press event
                    {
                        CSGuiLink.ReportIncoming();
                    }
                }
                else {
                    inQueue.offer(csdm);    //queues the message for the waiting readers
                }
            }
        };
    }

    public void SendMessage(CSDevMessage msg){
        outQueue.offer(msg);
    }

    /**
     * Polls inQueue busily for up to 3000 ms. Every message taken whose mid differs from the
     * request's is discarded, not put back. Returns null on timeout.
     */
    public CSDevMessage SendSolicitedMessage(CSDevMessage msg){
        CSDevMessage result = null;
        SendMessage(msg);
        Date sendTime = new Date( );
        while(true){
            Date nowTime = new Date( );
            if(nowTime.getTime() - sendTime.getTime() > TIMEOUT) break;
            if(!inQueue.isEmpty()) {
                CSDevMessage in = inQueue.remove();
                if(in.header.mid == msg.header.mid) {
                    result = in;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Does not wait: returns null when nothing is queued.
     */
    public CSDevMessage GetNextMessage(){
        CSDevMessage ret = null;
        if(!inQueue.isEmpty()) ret = inQueue.remove();
        return ret;
    }
}
