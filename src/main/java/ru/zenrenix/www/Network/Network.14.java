package ru.zenrenix.www.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;
import ru.zenrenix.www.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.Storage.Tariff.PreservingClassTariffs;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.media.SoundsParams;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

public class Network {

    private byte outBuffer[];
    private static boolean firstConnected = true;
    private boolean isStopConnected;
    private long lastIncomingDataTime;

    private String address;
    private int port;
    private boolean useDelayPingStatistics;
    private boolean longReconnectPause;

    private byte inBuffer[];
    private OutputStream outputStream;
    private InputStream inputStream;
    private String charsetName;
    private Socket tcp;

    private DelayCounter delayCounterPing;
    private MessageBox mMessageBox;
    private int countMsgId;
    private int socketDisconnectTimeout;

    private volatile LinkedList<OutMessage> outMessages;

    private void recvCameraAngleStorage() {
        int offset = 0;
        int version = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        boolean isFullList = inBuffer[offset++] == 1;
        if (isFullList) {
            int camRecCount = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            ArrayList<PhotoStorage.CameraAngle> cameraAngleList = new ArrayList<PhotoStorage.CameraAngle>(camRecCount);
            for (int i = 0; i < camRecCount; i++) {
                int viewId = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                int cameraAngleNameLen = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                String cameraAngleName = Utils.ByteaToString(inBuffer, offset, cameraAngleNameLen, charsetName);
                offset += cameraAngleNameLen;

                PhotoStorage.CameraAngle camAngle = new PhotoStorage.CameraAngle(viewId);
                camAngle.name = cameraAngleName;
                cameraAngleList.add(camAngle);
            }

            PhotoStorage.CameraAngleStorage cameraAngleStorage = new PhotoStorage.CameraAngleStorage(version, cameraAngleList);
            Bundle b = new Bundle();
            b.putSerializable("cameraAngleStorage", cameraAngleStorage);
            sendDataHandler(124, b);
        }
        else { // только версия списка
            if (version != PhotoStorage.getInstance().getVersion()) {
                sendCameraAngleListReq();
            }
        }
    }

    /** Приём заданий на фото проверки */
    private void recvPhotoInspTasks() {
        int offset = 0;
        boolean usePlan = inBuffer[offset++] == 1;
        int nextPlanTimeDelta = Utils.ByteaToInt(inBuffer, offset); offset += 4;// в часах
        float maxPhotoSize = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
        int startTimeNextPlanPassage = Utils.ByteaToInt(inBuffer, offset); offset += 4;

        boolean needPlan = inBuffer[offset++] == 1 ? true : false;
        boolean needExpress = inBuffer[offset++] == 1;
        int planState = (int) inBuffer[offset++];

        int planCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> planInspectionTasks = new ArrayList<>(planCount);

        for (int i = 0; i < planCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            planInspectionTasks.add(viewAngle);
        }

        int planConfirmedCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> planPhotoInspectionTaskConfirmed = new ArrayList<>(planConfirmedCount);
        for (int i = 0; i < planConfirmedCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            planPhotoInspectionTaskConfirmed.add(viewAngle);
        }

        byte cancelIsAllow = inBuffer[offset++];
        int expressCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> expressInspectionTasks = new ArrayList<>(expressCount);
        for (int i = 0; i < expressCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            expressInspectionTasks.add(viewAngle);
        }

        int expressConfirmedCount = Utils.ByteaToInt(inBuffer, offset); offset += 4;
        ArrayList<PhotoStorage.CameraAngle> expressInspectionTaskConfirmed = new ArrayList<>(expressConfirmedCount);
        for (int i = 0; i < expressConfirmedCount; i++) {
            int viewId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            PhotoStorage.CameraAngle viewAngle = new PhotoStorage.CameraAngle(viewId);
            expressInspectionTaskConfirmed.add(viewAngle);
        }

        // Удаляем уже подтверждённые задания
        ArrayList<PhotoStorage.CameraAngle> planTasksList = PhotoStorage.removeCheckedTasks(planInspectionTasks, planPhotoInspectionTaskConfirmed);
        ArrayList<PhotoStorage.CameraAngle> expressTasksList = PhotoStorage.removeCheckedTasks(expressInspectionTasks, expressInspectionTaskConfirmed);

        PhotoStorage.InspData data = new PhotoStorage.InspData();
        data.usePlan = usePlan;
        data.maxPhotoSize = maxPhotoSize;
        data.nextPlanTime = nextPlanTimeDelta * 3600 + startTimeNextPlanPassage;
        data.needPlan = needPlan;
        data.needExpress = needExpress;
        data.planState = planState;
        data.planTasksList = planTasksList;
        data.expressTasksList = expressTasksList;

        Bundle b = new Bundle();
        b.putSerializable("data", data);
        sendDataHandler(125, b);
    }

    private void recvBannedAppList() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        ArrayList<String> lst = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            int namelen = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            String val = Utils.ByteaToString(inBuffer, offset, namelen, charsetName);
            offset += namelen;
            lst.add(val);
        }
        Bundle b = new Bundle();
        b.putStringArrayList("val1", lst);
        sendDataHandler(126, b);
    }

    private void recvDriverSoundsParams() {
        int offset = 0;
        int count = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        SoundsParams lst = new SoundsParams(count);
        for (int i = 0; i < count; i++)
        {
            int id = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            int value = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            lst.add(id, value);
        }

        Bundle b = new Bundle();
        b.putSerializable("val1", lst);
        sendDataHandler(129, b);
    }

    private void recvCurrencyName() {
        int offset = 0;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String currencyName = Utils.ByteaToString(inBuffer, offset, cnt, charsetName);
        Bundle b = new Bundle();
        b.putString("val1", currencyName);
        sendDataHandler(131, b);
    }

    private void recvShiftsForSelect() {
        int offset = 0;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        ShiftList lst = new ShiftList(cnt);
        for (int i = 0; i < cnt; i++) {
            Shift sh = new Shift();
            sh.shiftID = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            int len = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.name = Utils.ByteaToString(inBuffer, offset, len, charsetName);
            offset += len;
            sh.startTime = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.finishTime = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.cost = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;
            sh.type = inBuffer[offset++];
            sh.smenType = inBuffer[offset++];
            sh.smenLength = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            sh.status = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            lst.add(sh);
        }
        Bundle b = new Bundle();
        b.putSerializable("val1", lst);
        sendDataHandler(142, b);
    }

    private void recvTariffsVersions() {
        int offset = 0;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        ArrayList<Tariff> lst = new ArrayList<Tariff>(cnt);
        for (int i = 0; i < cnt; i++) {
            Tariff t = new Tariff();
            t.id = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            t.version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            lst.add(t);
        }
        PreservingClassTariffs ph = new PreservingClassTariffs(0, lst);
        Bundle b = new Bundle();
        b.putSerializable("val1", ph);

        sendDataHandler(134, b);
    }

    private void recvGetTariffInfo() {
        int offset = 0;
        Tariff tariff = new Tariff();
        tariff.id = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        tariff.version = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        int cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        tariff.name = Utils.ByteaToString(inBuffer, offset, cnt, charsetName);
        offset += cnt;
        cnt = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        tariff.exec = new byte[cnt];
        System.arraycopy(inBuffer, offset, tariff.exec, 0, cnt);

        Bundle b = new Bundle();
        b.putSerializable("val1", tariff);
        sendDataHandler(135, b);
    }

    private void recvTaximeterState() {
        int offset = 0;
        Bundle b = new Bundle();
        int t = Utils.ByteaToInt(inBuffer, offset);
        b.putInt("status", t);
        offset += 4;
        t = Utils.ByteaToInt(inBuffer, offset);
        b.putInt("id", t);
        sendDataHandler(138, b);
    }

    private void recvTaxophoneOrderTimeBlock() {
        Bundle b = new Bundle();
        int t = Utils.ByteaToInt(inBuffer, 0);
        b.putInt("time", t);
        sendDataHandler(140, b);
    }

    private void recvShortSourceAddressBeforeAccept() {
        Bundle b = new Bundle();
        boolean val = inBuffer[0] == 1;
        b.putBoolean("val1", val);
        sendDataHandler(143, b);
    }

    private void recvForbidViewOrderDetailsBeforeAccept() {
        Bundle b = new Bundle();
        boolean val = inBuffer[0] == 1;
        b.putBoolean("val1", val);
        sendDataHandler(144, b);
    }

    private void writeOneByteCache(byte val) {
        if (mMessageBox == null) {
            mMessageBox = new MessageBox();
        }
        outBuffer[0] = val;
        mMessageBox.push(outBuffer, ++countMsgId, 1);
        writeOneByte(val);
        getInstance().sendMsgId();
    }

    private void writeOneByte(byte val) {
        write(new OutMessage(val));
    }

    private void writeCache(OutMessage outMessage) {
        writeCache(outMessage, null);
    }

    private void writeCache(OutMessage outMessage, OrderBox ob) {
        if (mMessageBox == null) {
            mMessageBox = new MessageBox();
        }
        countMsgId++;
        mMessageBox.push(outMessage.getBuffer(), countMsgId, outMessage.getSize());
        if(ob != null) {
            OrderStorage.getInstance().saveOrderBox(countMsgId, ob);
            firstConnected = true;
        }
        write(outMessage);
        getInstance().sendMsgId();
    }

    private void write(OutMessage outMessage) {
        outMessages.add(outMessage);
    }

    private class OutThread extends Thread implements Runnable {
        private void writeOutMessage(OutMessage outMessage) throws IOException {
            outputStream.write(outMessage.getBuffer(), 0, outMessage.getSize());
        }

        private void sleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) { }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    while (outputStream == null || !isConnectionServer()) {
                        outMessages.clear();
                        sleep(500);
                    }

                    if (outMessages.isEmpty()) {
                        sleep(100);
                    } else {
                        OutMessage out = outMessages.getFirst();
                        writeOutMessage(out);
                        outMessages.removeFirst();
                    }
                } catch (Exception e) {
                    Logger.error(e);
                    outMessages.clear();
                }
            }
        }
    }

    private class ReadThread extends Thread implements Runnable {
        @Override
        public void run() {
            int i = 0;

            while (true) {
                if ("".equals(address) || isStopConnected) {
                    try {
                        sleep(300);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                SocketAddress sockaddr = null;
                try {
                    sockaddr = new InetSocketAddress(address, port);
                } catch (IllegalArgumentException e) {
                    Logger.error(e);
                }
                if (sockaddr != null) {
                    try {
                        sleep(500);
                        if (longReconnectPause) {
                            i = 0;
                            while (longReconnectPause && i < 20) {
                                sleep(500);
                                i++;
                            }
                        }
                        tcp = new Socket();
                        tcp.connect(sockaddr, socketDisconnectTimeout);
                        setConnectionServerState(Enums.NetworkStateEnum.connected);
                        inputStream = tcp.getInputStream();
                        outputStream = tcp.getOutputStream();
                        try {
                            getInstance().sendVersion();
                            getInstance().sendProtoVersion();
                            getInstance().sendExtraProtoVersion();
                            getInstance().sendDeviceId();
                            getInstance().sendAuth();
                            setDefautData();
                            readThreadProc();
                        } catch (Exception ignored) {
                        }
                        tcp.close();
                    } catch (Exception ignored) {
                    }
                }
                setConnectionServerState(Enums.NetworkStateEnum.disconected);
                tcp = null;
                inputStream = null;
                outputStream = null;
                delayCounterPing.clearList();
                try {
                    sleep(4000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /// Таймер для отправки данных по ping-ам обмена
    private class DelayTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (useDelayPingStatistics && delayCounterPing.getTotalCount() > 0) {
                getInstance().sendStatistic(1);
                delayCounterPing.clearCounters();
            }
            removeMessages(0);
            sendEmptyMessageDelayed(0, 60000);
        }
    }

    /// Таймер для отправки ping-ов
    private class SendPingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(isConnectionServer()) {
                getInstance().sendPing();
                long timeFromLastIncomingDataTime = SystemClock.uptimeMillis() - lastIncomingDataTime;
                if(lastIncomingDataTime != 0 && timeFromLastIncomingDataTime > socketDisconnectTimeout) {
                    disconnect();
                    Logger.error(new TimeoutException("Disconnect: socket timeout " + timeFromLastIncomingDataTime));
                }
            }
            resetTimer();
            removeMessages(0);
            sendEmptyMessageDelayed(0, 3000);
        }
    }
}
